/*
 * Loads the categories stored on the Parse backend into a list and lets the user pick one.
 * onCreate starts a background query and shows a loading dialog through a Handler. When the
 * results arrive, the stored selection is marked and the adapter is created. Tapping a row hands
 * the choice back according to the application's getStartSelectCountryFrom value, either as an
 * activity result or directly to the open quick-want screen, records it on the application, and
 * closes the screen.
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
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.ui.BaseSherlockFragmentActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryActivity extends BaseSherlockFragmentActivity {
	private HMBApplication mHMBApplication;
	private AdapterCategory adapterCategory;
	private ListView mCategoryListView;
	private ArrayList<Category> listCategory;
	private DialogLoading progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setIcon(android.R.color.transparent);
		mActionBar.setTitle(getResources().getString(R.string.category));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.layout_category);
		mHMBApplication = HMBApplication.getInstance();
		mCategoryListView = (ListView) findViewById(R.id.categoryListView_layoutCategory);
		// Rows can only be tapped once an adapter is set, which happens only after the query
		// returns at least one category, so listCategory is non-null here.
		mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Category category = listCategory.get(position);
				// With mode 2, the category value goes back to the caller as an OK result under
				// the extra "categoryKey".
				if (HMBApplication.getInstance()
						.getStartSelectCountryFrom() == 2) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("categoryKey", listCategory.get(position).getValue());
					setResult(RESULT_OK, returnIntent);
				}
				// With mode 1, the quick-want screen held on the application receives the category
				// directly, and only while that reference is set.
				if (HMBApplication.getInstance()
						.getStartSelectCountryFrom() == 1 && mHMBApplication.quickWantActivity != null) {
					mHMBApplication.quickWantActivity.doCategory(category);
				}
				// The application's category is set in every mode; updateCategory reads it to
				// preselect the row the next time the screen opens.
				mHMBApplication.setCategory(category);

				listCategory.get(position).setIsCheck(true);
				adapterCategory.notifyDataSetChanged();
				finish();
			}
		});
		
		ParseQuery<Category> query = ParseQuery.getQuery("Category");
		// Caps the query at 1000 results; any categories beyond that are not listed.
		query.setLimit(1000);
		// Message 0 shows the loading dialog. Message 1, sent at the end of the callback, hides it
		// after both success and error.
		handleUpdateDialog.sendEmptyMessage(0);
		query.findInBackground(new FindCallback<Category>() {
			@Override
			public void done(List<Category> list, ParseException e) {
				if (e == null) {
					// A null or empty result leaves the list without an adapter, so nothing is
					// shown and no toast appears.
					if (list != null && list.size() > 0) {
						listCategory = new ArrayList<Category>(list);
						// Flags are set before the adapter exists, so the first draw already shows
						// the selection.
						updateCategory(listCategory);
						adapterCategory = new AdapterCategory(
								CategoryActivity.this, listCategory);
						mCategoryListView.setAdapter(adapterCategory);
					}
				} else {
					Log.i("Error", e.toString());
					showToast(CategoryActivity.this, "Has an error while loading categories.");
				}
				handleUpdateDialog.sendEmptyMessage(1);
			}
		});
	}
	
	/**
	 * The Handler is bound to the thread that creates the activity, so the dialog is shown and
	 * dismissed there, whichever thread sends the message.
	 */
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dialog is created once and reused on later show messages.
				if (progressDialog == null) {
					progressDialog = new DialogLoading(CategoryActivity.this);
				}
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
				// Dismissing only a showing dialog means a message 1 without an earlier 0 does
				// nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the screen without setting a result.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Checks the category matching the one stored on the application, ignoring case. When none is
	 * stored, "Uncategorised" is checked. Every value must be non-null. Flags left from an earlier
	 * opening are cleared first, since a query hands back the same objects.
	 */
	private void updateCategory(ArrayList<Category> listCurrency) {
		for (Category category : listCurrency) {
			category.setIsCheck(false);
		}
		// Every category whose value matches the stored one is checked, so duplicate values are
		// all marked.
		if (mHMBApplication.getCategory() != null) {
			for (Category category : listCurrency) {
				if (category
						.getValue()
						.toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(
								mHMBApplication.getCategory().getValue()
										.toLowerCase(Locale.getDefault()))) {
					listCurrency.get(listCurrency.indexOf(category)).setIsCheck(
							true);
				}
			}

		} else {
			// With no stored choice, the entry whose value is "Uncategorised" is preselected. If
			// no such entry exists, nothing is checked.
			for (Category category : listCurrency) {
				if (category.getValue().toLowerCase(Locale.getDefault())
						.equalsIgnoreCase(
								"Uncategorised".toLowerCase(Locale.getDefault()))) {
					listCurrency.get(listCurrency.indexOf(category)).setIsCheck(
							true);
				}
			}
		}

	}
}
