/*
 * Lets the user pick one shipping method from a list of up to 100 rows loaded from the Parse
 * "ShippingMethod" class. onCreate wires the row click handler, shows a loading dialog through
 * handleUpdateDialog, and starts the query in the background. The callback flags the current
 * choice with updateListShippingMethod and only then attaches the adapter. A tap stores the choice
 * in the HMBApplication singleton, passes it on according to getStartSelectCountryFrom, and closes
 * the screen.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.ui.BaseSherlockFragmentActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShippingMethodActivity extends BaseSherlockFragmentActivity {
	private ListView mShippingMethodListView;
	private AdapterShippingMethod adapterShipingMethod;
	/**
	 * Stays null until the query returns a non-empty result; rows can only be tapped after that,
	 * because the adapter is attached in the same step.
	 */
	private ArrayList<ShippingMethod> listShipingMethod;
	private DialogLoading progressDialog;
	private HMBApplication hmbApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setIcon(android.R.color.transparent);
		mActionBar.setTitle(getResources().getString(R.string.shiping_method));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.layout_shipingmethod);

		hmbApplication = HMBApplication.getInstance();
		mShippingMethodListView = (ListView) findViewById(R.id.mListView_layoutShipingMethod);
		// The position from the click indexes straight into listShipingMethod, since the adapter
		// was built from that same list.
		mShippingMethodListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {

						ShippingMethod mShippingMethod = listShipingMethod
								.get(position);
						// Only the tapped row is flagged and the others are not cleared, because
						// the activity finishes right after the redraw.
						mShippingMethod.setCheck(true);
						adapterShipingMethod.notifyDataSetChanged();
						hmbApplication
								.setShippingMethod(mShippingMethod);
						// Mode 1 hands the method straight to the live quickWantActivity, if there
						// is one. Mode 2 returns only its value string as the "shipingmethodKey"
						// extra. Any other mode just stores it in the application.
						if (HMBApplication.getInstance()
								.getStartSelectCountryFrom() == 1 && hmbApplication.quickWantActivity != null)
							hmbApplication.quickWantActivity
									.doShipping(mShippingMethod);
						if (HMBApplication.getInstance()
								.getStartSelectCountryFrom() == 2) {
							Intent intent = new Intent();
							intent.putExtra(
									"shipingmethodKey",
									listShipingMethod.get(position)
											.getValue());
							ShippingMethodActivity.this.setResult(
									RESULT_OK, intent);
						}
						// Finishes in every mode; without a setResult call the caller receives the
						// default result.
						ShippingMethodActivity.this.finish();
					}

				});

		ParseQuery<ShippingMethod> query = ParseQuery
				.getQuery("ShippingMethod");
		query.setLimit(100);
		// The dialog is shown before the query and hidden in the callback on both success and
		// failure, so the two messages always come as a pair.
		handleUpdateDialog.sendEmptyMessage(0);
		query.findInBackground(new FindCallback<ShippingMethod>() {

			@Override
			public void done(List<ShippingMethod> parseObjects, ParseException e) {
				if (e == null) {
					// A null or empty result leaves the list without an adapter and shows no
					// message.
					if (parseObjects != null && parseObjects.size() > 0) {
						listShipingMethod = new ArrayList<ShippingMethod>(parseObjects);
						// The check flags are set before the adapter is built, so the first render
						// already shows the saved or "no preference" row.
						updateListShippingMethod(listShipingMethod);
						adapterShipingMethod = new AdapterShippingMethod(
								ShippingMethodActivity.this, listShipingMethod);
						mShippingMethodListView
								.setAdapter(adapterShipingMethod);
					}
				} else {
					Log.i("Error", e.toString());
					showToast(
							ShippingMethodActivity.this,
							getString(R.string.load_shipping_method_fail));
				}
				// Runs on every path, including errors, so the loading dialog is never left open
				// after the query returns.
				handleUpdateDialog.sendEmptyMessage(1);
			}
		});
	}

	// Marks the currently selected shipping method, or "no preference" when none is selected
	private void updateListShippingMethod(
			ArrayList<ShippingMethod> listShipingMethod) {
		// Matching uses getValue(), so every row and the stored method need a non-null value. Only
		// the first match is checked because of the break. Flags left from an earlier opening are
		// cleared first, since a query hands back the same objects.
		for (ShippingMethod shippingMethod : listShipingMethod) {
			shippingMethod.setCheck(false);
		}
		if (hmbApplication.getShippingMethod() != null) {
			for (int i = 0; i < listShipingMethod.size(); i++) {
				if (listShipingMethod
						.get(i)
						.getValue()
						.toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(
								hmbApplication.getShippingMethod().getValue()
										.toLowerCase(Locale.getDefault()))) {
					listShipingMethod.get(i).setCheck(true);
					break;
				}
			}
		} else {
			for (int i = 0; i < listShipingMethod.size(); i++) {
				if (listShipingMethod
						.get(i)
						.getValue()
						.toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(
								getString(R.string.no_preference)
										.toLowerCase(Locale.getDefault()))) {
					listShipingMethod.get(i).setCheck(true);
					break;
				}
			}
		}
	}

	// what == 0 shows the loading dialog, what == 1 hides it
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				// The dialog is created on first use and reused for later show requests.
				if (progressDialog == null)
					progressDialog = new DialogLoading(
							ShippingMethodActivity.this);
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;

			case 1:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Dropping a pending show message keeps the dialog from appearing after the activity is
		// gone; dismissing it stops the window from outliving the activity.
		handleUpdateDialog.removeMessages(0);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		// The action bar's up arrow closes the screen the same way back does, with no result set.
		case android.R.id.home:
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
}
