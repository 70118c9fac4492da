/*
 * Lets the user pick one or more countries from a list loaded from Parse, then hands the choice
 * back to whichever screen opened it. The mode lives on the shared HMBApplication singleton:
 * isCallFromShipTo, isCallFromMyProfile and getStartSelectCountryFrom (1, 2 or 3) decide which
 * rows start checked, what a row tap does and what leaving the screen reports. The query result
 * becomes mListCountry, the list that row taps and searches work on. mStoreListCountry keeps the
 * full list, so the search box can filter mListCountry in place and still recover every country. A
 * Handler shows the loading dialog before the query starts and hides it when the callback ends.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.ui.BaseSherlockFragmentActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectCountryActivity extends BaseSherlockFragmentActivity {

	private HMBApplication	mHMBApplication;
	private AdapterSelectContry    mAdapterSelectCountry;
	private ListView				mListView;
	/**
	 * The list that row taps index into; searchCountry empties and refills this same object rather
	 * than replacing it.
	 */
	private ArrayList<Country>		mListCountry;
	private ArrayList<Country>		mListCountrySuggest;
	/**
	 * Full, unfiltered list filled once loading succeeds; searches filter from it and the exit
	 * paths build the selection from it.
	 */
	private ArrayList<Country>		mStoreListCountry;
	/**
	 * Scratch buffer reused by every search, cleared at the start of each one.
	 */
	private ArrayList<Country>		mListCountrySearchResult;
	private DialogLoading			mProgressDialog;
	private ParseQuery<Country>	mCountryParseQuery;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActionBar.setIcon(android.R.color.transparent);
		this.mActionBar.setTitle(getResources().getString(R.string.select_country));
		this.mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.layout_selectcountry);
		
		mHMBApplication = HMBApplication.getInstance();
        mListCountrySearchResult = new ArrayList<>();
		// Until the query returns, taps and numberOfChecked work on the application's cached list.
		mListCountry = mHMBApplication.getListCountry();
		mStoreListCountry=new ArrayList<>();
		mStoreListCountry.clear();
		
		mListView = (ListView) findViewById(R.id.listView_selectCountry);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// The index is the tapped row's position, read from mListCountry, which a search
				// may have narrowed to its results.
				Country country = mListCountry.get(index);
				mListCountry.get(index).setIsCheck(true);
				mAdapterSelectCountry.notifyDataSetChanged();
				
				// select item at index on list country from ShipToActivity
				if (mHMBApplication.isCallFromShipTo()) {
					mHMBApplication.setCountry(country);
					if (mHMBApplication.shipToActivity != null) {
						mHMBApplication.shipToActivity.doSelectCountry(country);
					}
				}
				// select item at index on list country from QuickWantActivity
				else if (HMBApplication.getInstance().getStartSelectCountryFrom() == 1 && mHMBApplication.quickWantActivity != null) {
					ArrayList<Country> listCountrySelected = new ArrayList<Country>();
					listCountrySelected.add(country);
					mHMBApplication.setListCountrySelected(listCountrySelected);
					mHMBApplication.quickWantActivity.doSuggestBuyFrom(mHMBApplication.getListCountrySelected());
				}
				// return the selected country as the suggested "buy from" value
				else if (HMBApplication.getInstance().getStartSelectCountryFrom() == 2) {
					Intent intent = new Intent();
					intent.putExtra("suggestBuyFromKey", country.getValue());
					setResult(RESULT_OK, intent);	
				}
				// return the selected country as the home country
				else if (HMBApplication.getInstance().getStartSelectCountryFrom() == 3) {
					// Mode 3 both returns the raw value in the Intent and stores the country on
					// the application object.
					Intent intent = new Intent();
					intent.putExtra("homeCountry", country.getValue());
					setResult(RESULT_OK, intent);	
					mHMBApplication.setCountry(country);
				}
				
				// finish this activity
				finish();
			}
		});

		// load list country
		handleUpdateDialog.sendEmptyMessage(0);
		mCountryParseQuery = ParseQuery.getQuery(Country.class);
		mCountryParseQuery.orderByAscending("value");
		// At most 250 rows come back, sorted by value ascending.
		mCountryParseQuery.setLimit(250);
		mCountryParseQuery.findInBackground(new FindCallback<Country>() {

			@Override
			public void done(List<Country> listCountry, ParseException exception) {
				if (exception == null) {
					// A null or empty result leaves the adapter unset and the list blank, but the
					// dialog still closes below.
					if (listCountry != null && listCountry.size() > 0) {
						
						// add list country
						mListCountry = new ArrayList<Country>(listCountry);
						mHMBApplication.setListCountry(mListCountry);
				
						// setup list country
						if (mHMBApplication.isCallFromShipTo() || mHMBApplication.isCallFromMyProfile()) {
							updateListCountry(mListCountry);
						}
						else {
							mListCountrySuggest = mListCountry;
							if (mHMBApplication.getListCountry()!=null && mHMBApplication.getListCountrySelected()!=null) {
								updateListCountrySuggest(mListCountrySuggest,mHMBApplication.getListCountrySelected());
							}
							mHMBApplication.setListCountrySuggest(mListCountrySuggest);
						}
						
						mStoreListCountry.clear();
						// The stored list holds the same Country objects, so checks set later on
						// rows are seen when the exit paths read mStoreListCountry.
						mStoreListCountry.addAll(mListCountry);
						
						// setup adapter
						if (mHMBApplication.isCallFromShipTo() || mHMBApplication.isCallFromMyProfile()) {
							mAdapterSelectCountry = new AdapterSelectContry(SelectCountryActivity.this, mListCountry);
						}
						else {
							mAdapterSelectCountry = new AdapterSelectContry(SelectCountryActivity.this, mHMBApplication.getListCountrySuggest());
						}
						
						mListView.setAdapter(mAdapterSelectCountry);
					}
				}
				else {
					Log.i("Error", exception.toString());
					showToast(SelectCountryActivity.this, "Has an error while loading Countries.");
				}
				
				handleUpdateDialog.sendEmptyMessage(1);
			}
		});
	}
	
	/**
	 * Returns the positions of checked rows as a comma-terminated string: checks at 0 and 3 give
	 * "0,3,", and no checks give "".
	 */
	String numberOfChecked()
	{
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<mListCountry.size();i++)
		{
			if(mListCountry.get(i).isIsCheck()==true)
			{
				builder.append(i+",");
			}
		}
		return builder.toString();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.currency_menu, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.item_menu_search_currency).getActionView();
		mEtSearch = (EditText) searchView.findViewById(R.id.abs__search_src_text);
		// Setting the Search IME action makes the keyboard's action key reach the editor listener
		// below.
		mEtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		mEtSearch.addTextChangedListener(mTextWatcher);
		
		MenuItem menuSearch = menu.findItem(R.id.item_menu_search_currency);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				mEtSearch.setFocusableInTouchMode(true);
				mEtSearch.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Forces the keyboard up as soon as the search field expands and takes focus.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing empties the query so the next expand starts blank.
				mEtSearch.setText("");
				mEtSearch.clearFocus();
				mEtSearch.setFocusableInTouchMode(false);
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						hideSoftKeyboard(mActivity);
					}
				});
				return true;
			}
		});
		
		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the Search action runs a filter; any other action returns false so default
				// handling goes on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchCountry(mEtSearch);
					return true;
				}
				return false;
			}
		});
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		if (mCountryParseQuery!=null) {
			// Stops a load still in flight when the screen goes away.
			mCountryParseQuery.cancel();
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// Dismisses the dialog so it is not left attached to a destroyed window.
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Uses the focused view's window token, or the window's decor view when nothing has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View focusedView = activity.getCurrentFocus();
	    inputMethodManager.hideSoftInputFromWindow(focusedView != null ? focusedView.getWindowToken() : activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	private void searchCountry(EditText etSearch) {
		// Does nothing until loading has created the adapter.
		if (etSearch!=null && etSearch.getText()!=null && mAdapterSelectCountry!=null) {
	        mListCountrySearchResult.clear();
	        // The query is trimmed and lowercased in the default locale and matched as a
	        // substring: "kor" matches "North Korea" and "South Korea", and an empty query matches
	        // every country, restoring the full list.
	        String mValueSearch = etSearch.getText().toString().trim().toLowerCase(Locale.getDefault());

	        // Filtering the stored full list rather than mListCountry lets a wider query find
	        // more: typing "ja" and then "j" searches all countries again.
	        for (Country mCountry : mStoreListCountry) {
	            // check is contain string to search
	            if (mCountry.getValue().toLowerCase(Locale.getDefault()).contains(mValueSearch)) {
	                mListCountrySearchResult.add(mCountry);
	            }
	        }
	        // Changed in place, not replaced, so the adapter holding this list shows the new rows
	        // after notifyDataSetChanged.
	        mListCountry.clear();
	        mListCountry.addAll(mListCountrySearchResult);
	        mAdapterSelectCountry.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// In ship-to mode a tap picks the country, and leaving keeps the suggest list.
				if (mHMBApplication.isCallFromShipTo()) {
					finish();
					return true;
				}
				// Builds the selected list with Utils from the full list, since a search leaves
				// only its results in the suggest list. This is the same flow as onBackPressed, so
				// keep the two in step.
				ArrayList<Country> listCountrySelected = Utils.getListCountrySuggest(mStoreListCountry);
				HMBApplication.getInstance().setListCountrySelected(listCountrySelected);
				// coming from quick want activity
				if (mHMBApplication.quickWantActivity!=null && HMBApplication.getInstance().getStartSelectCountryFrom() == 1) {
					mHMBApplication.quickWantActivity.doSuggestBuyFrom(listCountrySelected);
				}
				
				// Mode 2 joins the selected values with ", ": [Japan, Korea] gives "Japan, Korea",
				// one country gives "Japan", and a null or empty list gives "".
				if (HMBApplication.getInstance().getStartSelectCountryFrom() == 2) {
					String strSugguestListCountry = "";
					if (listCountrySelected != null) {
						if (listCountrySelected.size() == 1) {
							strSugguestListCountry = listCountrySelected.get(0).getValue();
						}
						else {
							for (int i = 0; i < listCountrySelected.size(); i++) {
								if (i == listCountrySelected.size() - 1) {
									strSugguestListCountry += listCountrySelected.get(i).getValue();
								}
								else {
									strSugguestListCountry += listCountrySelected.get(i).getValue() + ", ";
								}
							}
						}
					}
					Intent intent = new Intent();
					intent.putExtra("suggestBuyFromKey", strSugguestListCountry);
					setResult(RESULT_OK, intent);
				}
				
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows (what == 0) or dismisses (what == 1) the loading dialog
	 */
	Handler handleUpdateDialog = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					if (mProgressDialog == null)
					{
						mProgressDialog = new DialogLoading(SelectCountryActivity.this);
					}
					mProgressDialog.show();
					mProgressDialog.setCanceledOnTouchOutside(false);
					break;
				}
				case 1:
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sets each row's flag to whether its value equals the target, ignoring case, so a stored
	 * "japan" checks "Japan" and all other rows are unchecked.
	 */
	private void updateListCountry(ArrayList<Country> mListCountry) {
		// mark the current country as checked, or Hong Kong when none is set
		if (mHMBApplication.getCountry()!=null) {
			for (Country country : mListCountry) {
				if (country != null && country.getValue().toLowerCase(Locale.getDefault()).equalsIgnoreCase(mHMBApplication.getCountry().getValue().toLowerCase(Locale.getDefault()))) {
					country.setIsCheck(true);
				}
				else {
					country.setIsCheck(false);
				}
			}
		}
		else {
			for (Country country : mListCountry) {
				if ( country != null && country.getValue().toLowerCase(Locale.getDefault()).equalsIgnoreCase("Hong Kong".toLowerCase(Locale.getDefault()))) {
					mListCountry.get(mListCountry.indexOf(country)).setIsCheck(true);
				}
				else {
					country.setIsCheck(false);
				}
			}
		}
	}
	
	/**
	 * Only sets flags and never clears them, so rows checked earlier stay checked; the cost is the
	 * selected count times the list size.
	 */
	private void updateListCountrySuggest(ArrayList<Country> mListCountrySuggest, ArrayList<Country> listCountrySelected) {
		for (int i = 0; i < listCountrySelected.size(); i++) {
			for (int j = 0; j < mListCountrySuggest.size(); j++) {
				if (listCountrySelected.get(i).getValue().equalsIgnoreCase((mListCountrySuggest.get(j).getValue()))) {
					mListCountrySuggest.get(j).setIsCheck(true);
				}
			}
		}
	}

	
	
	@Override
	public void onBackPressed() {
		if (mHMBApplication.isCallFromShipTo()) {
			super.onBackPressed();
			return;
		}
		// Same exit flow as the home button; in ship-to mode back just leaves without writing a
		// selection.
		ArrayList<Country> listCountrySelected = Utils.getListCountrySuggest(mStoreListCountry);
		HMBApplication.getInstance().setListCountrySelected(listCountrySelected);
		// coming from quick want activity
		if (mHMBApplication.quickWantActivity!=null && HMBApplication.getInstance().getStartSelectCountryFrom() == 1) {
			mHMBApplication.quickWantActivity.doSuggestBuyFrom(listCountrySelected);
		}
		
		if (HMBApplication.getInstance().getStartSelectCountryFrom() == 2) {
			String strSugguestListCountry = "";
			if (listCountrySelected != null) {
				if (listCountrySelected.size() == 1) {
					strSugguestListCountry = listCountrySelected.get(0).getValue();
				}
				else {
					for (int i = 0; i < listCountrySelected.size(); i++) {
						if (i == listCountrySelected.size() - 1) {
							strSugguestListCountry += listCountrySelected.get(i).getValue();
						}
						else {
							strSugguestListCountry += listCountrySelected.get(i).getValue() + ", ";
						}
					}
				}
			}
			Intent intent = new Intent();
			intent.putExtra("suggestBuyFromKey", strSugguestListCountry);
			setResult(RESULT_OK, intent);
		}
		
		super.onBackPressed();
	}
}
