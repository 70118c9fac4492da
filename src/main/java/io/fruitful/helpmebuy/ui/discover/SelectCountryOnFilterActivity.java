/*
 * Lets the user pick countries from the Country objects stored on Parse. The list is fetched in
 * the background each time the screen is created, sorted by value, and cached on the application
 * object. While the query runs, handleUpdateDialog shows a loading dialog. The callback builds the
 * adapter, so the list shows no rows and search does nothing until it returns. The application
 * object carries the shared state: the ship-to flag chooses between checking the filter's country
 * and checking earlier selections. On leaving, the selection goes either to the quick-want screen
 * or back as a result string, depending on a code for the screen that started this one.
 */
package io.fruitful.helpmebuy.ui.discover;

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
import io.fruitful.helpmebuy.ui.quickwant.AdapterSelectContry;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Country picker for the filter screen. Tapping a row hands the choice to the filter screen and
 * closes this one. Up and back instead publish the checked suggestions to whichever screen
 * started this one.
 */
public class SelectCountryOnFilterActivity extends BaseSherlockFragmentActivity {
	
	private ListView mListView;
	private AdapterSelectContry mAdapterSelectCountry;	
	/**
	 * In ship-to mode this is the adapter's own list, and search empties and refills it in place,
	 * so row positions keep lining up with it.
	 */
	private ArrayList<Country> mListCountry;
	private ParseQuery<Country> mCountryParseQuery;
	/**
	 * Full copy of the loaded rows, including the leading anywhere row, kept as the source for
	 * every search so that a narrower query can be widened again.
	 */
	private ArrayList<Country> mStoreListCountry;
	/**
	 * Reused buffer of matches, cleared at the start of each search.
	 */
	private ArrayList<Country> mListCountrySearchResult;
	private HMBApplication mHMBApplication;
	private DialogLoading mProgressDialog;	
	/**
	 * Outside ship-to mode this is the same list object as mListCountry, so checks made on one
	 * show in the other.
	 */
	private ArrayList<Country> mListCountrySuggest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.mActionBar.setIcon(android.R.color.transparent);
		this.mActionBar.setTitle(getResources().getString(R.string.select_country));
		this.mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.layout_selectcountry);
		mHMBApplication = HMBApplication.getInstance();		
		mListCountrySearchResult = new ArrayList<Country>();
		// Starts from the application's cached list; the Parse callback replaces it once countries
		// arrive.
		mListCountry = mHMBApplication.getListCountry();
		mStoreListCountry = new ArrayList<Country>();
		mStoreListCountry.clear();
		mListView = (ListView) findViewById(R.id.listView_selectCountry);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mListCountry, which holds only the matches after a search,
				// so it picks the tapped filtered row; no activity result is set on this path.
				Country mCountry = mListCountry.get(position);
				mListCountry.get(position).setIsCheck(true);
				mAdapterSelectCountry.notifyDataSetChanged();
				if (mHMBApplication.categoryFilterActivity != null) {
					mHMBApplication.categoryFilterActivity.doSelectCountry(mCountry);
				}
				finish();
			}
		});	
		
		// Message 0 shows the loading dialog; the callback sends 1 to close it whether the query
		// failed or succeeded.
		handleUpdateDialog.sendEmptyMessage(0);		
		// load the list of countries from Parse
		mCountryParseQuery = ParseQuery.getQuery(Country.class);
		mCountryParseQuery.orderByAscending("value");
		// Caps the fetch at 250 countries; any beyond that are not loaded.
		mCountryParseQuery.setLimit(250);
		mCountryParseQuery.findInBackground(new FindCallback<Country>() {

			@Override
			public void done(List<Country> pCountries, ParseException pParseException) {
				if (pParseException == null) {
					// A null or empty result leaves the adapter unset, so the list stays blank and
					// searchCountry returns early.
					if (pCountries != null && pCountries.size() > 0) {
						mListCountry = new ArrayList<Country>(pCountries);
						mHMBApplication.setListCountry(mListCountry);
						// Single-choice mode (set by the filter screen) checks the filter's country.
						// Otherwise every previously selected country is checked in the suggest
						// list.
						if (mHMBApplication.isCallFromShipTo()) {
							updateListCountry(mListCountry);							
						}
						else {
							mListCountrySuggest = mListCountry;
							if (mHMBApplication.getListCountry() != null && mHMBApplication.getListCountrySelected() != null) {
								updateListCountrySuggest(mListCountrySuggest, mHMBApplication.getListCountrySelected());	
							}
							mHMBApplication.setListCountrySuggest(mListCountrySuggest);	
						}	
						
						// The anywhere row is added after the checks are applied and before the
						// search copy is taken, so it is not checked here but sits at position 0
						// and takes part in searches.
						Country countryDefault = new Country();
						countryDefault.setValue(mContext.getString(R.string.any_where));
						mListCountry.add(0, countryDefault);
						mStoreListCountry.clear();
						mStoreListCountry.addAll(mListCountry);
						
						if (mHMBApplication.isCallFromShipTo()) {
							mAdapterSelectCountry = new AdapterSelectContry(SelectCountryOnFilterActivity.this, mListCountry);
						}
						else {
							mAdapterSelectCountry = new AdapterSelectContry(SelectCountryOnFilterActivity.this, mHMBApplication.getListCountrySuggest());
						}	
						
						mListView.setAdapter(mAdapterSelectCountry);
					}

				} else {
					Log.i("Error", pParseException.toString());
					showToast(SelectCountryOnFilterActivity.this,
							"Has an error while loading Countries.");
				}			
				 handleUpdateDialog.sendEmptyMessage(1);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.currency_menu, menu);
		// The search box is the text field inside the SearchView's action view; it gets
		// mTextWatcher as well as the search-key handler below.
		mEtSearch = (EditText) ((SearchView) menu.findItem(
				R.id.item_menu_search_currency).getActionView())
				.findViewById(R.id.abs__search_src_text);
		mEtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mEtSearch.addTextChangedListener(mTextWatcher);
		MenuItem menuSearch = menu.findItem(R.id.item_menu_search_currency);
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing empties the query, drops focus and makes the box unfocusable, so it
				// cannot take focus again until the next expand.
				mEtSearch.setText("");
				mEtSearch.clearFocus();
				mEtSearch.setFocusableInTouchMode(false);
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						hideSoftKeyboard(SelectCountryOnFilterActivity.this);
					}
				});
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Focus must be allowed again before requestFocus can succeed, since collapse
				// turned it off; the keyboard is then forced open.
				mEtSearch.setFocusableInTouchMode(true);
				mEtSearch.requestFocus();
		        InputMethodManager inputMethodManager = (InputMethodManager) SelectCountryOnFilterActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
		        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);				
				return true;
			}
		});
		
		mEtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action runs a search; other actions return false so
				// their default handling still applies.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
					searchCountry(mEtSearch);
					handled = true;
				}
				return handled;
			}
			
		});
		return true;
	}	
	
	/**
	 * Created on the main thread while the activity is built, so both messages are handled there.
	 */
	Handler handleUpdateDialog = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dialog is created once and reused on later shows.
				if(mProgressDialog == null){
					mProgressDialog = new DialogLoading(SelectCountryOnFilterActivity.this);
				}
				mProgressDialog.show();
				mProgressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	@Override
	protected void onDestroy() {
		// Stops a query that is still running when the screen goes away.
		if (mCountryParseQuery != null) {
			mCountryParseQuery.cancel();
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// The single-choice mode was set for this screen only.
		mHMBApplication.setCallFromShipTo(false);
		super.onDestroy();
	}
	
	/**
	 * Does nothing unless a view has focus and is attached to a window, since hiding the keyboard
	 * needs that view's window token.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity != null && activity.getCurrentFocus() != null
				&& activity.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity
					.getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	private void searchCountry(EditText etSearch) {
		// Does nothing until the adapter exists, that is until countries have loaded.
		if (etSearch != null && etSearch.getText() != null && mAdapterSelectCountry != null) {		
			mListCountrySearchResult.clear();
			// Matching is a case-insensitive substring test in the default locale: "an" keeps
			// Japan and France, and an empty or all-space query keeps every row.
			String mValueSearch = etSearch.getText().toString().trim().toLowerCase(Locale.getDefault());
			for (Country mCountry : mStoreListCountry) {
				if (mCountry.getValue().toLowerCase(Locale.getDefault()).contains(mValueSearch)) {
					mListCountrySearchResult.add(mCountry);
				}
			}
			// The shown list is refilled in place, so notifying the existing adapter is enough.
			mListCountry.clear();
			mListCountry.addAll(mListCountrySearchResult);
			mAdapterSelectCountry.notifyDataSetChanged();
		}
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up publishes the selection the same way back does; see onBackPressed.
			ArrayList<Country> listCountrySelected = Utils.getListCountrySuggest(mHMBApplication.getListCountrySuggest());
			HMBApplication.getInstance().setListCountrySelected(listCountrySelected);
			if (mHMBApplication.quickWantActivity != null && HMBApplication.getInstance().getStartSelectCountryFrom() == 1) {
				mHMBApplication.quickWantActivity.doSuggestBuyFrom(mHMBApplication.getListCountrySuggest());
			}
			if (HMBApplication.getInstance().getStartSelectCountryFrom() == 2) {
				// Joins the selected values with ", ", as in onBackPressed.
				String strSugguestListCountry = "";
				if (listCountrySelected != null) {					
					if (listCountrySelected.size() == 1) {
						strSugguestListCountry = listCountrySelected.get(0).getValue();
					} else {
						for (int i=0; i<listCountrySelected.size(); i++) {
							if (i == (listCountrySelected.size() - 1)) {
								strSugguestListCountry +=  listCountrySelected.get(i).getValue();
							} else {
								strSugguestListCountry += (listCountrySelected.get(i).getValue() + ", ");
							}
						}
					}
				}
				Intent data = new Intent();
		        data.putExtra("suggestBuyFromKey", strSugguestListCountry);
		        setResult(RESULT_OK,data);
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
	/*
	 * configure with country on filter
	 */
	private void updateListCountry(ArrayList<Country> listCountry) {
		// countryFilter is an extra from the starting screen; without it the Hong Kong row is
		// checked by default.
		String countryFilter = getIntent().getStringExtra("countryFilter");
		if (countryFilter != null) {
			for (Country country : listCountry) {
				// Values are compared ignoring case, and every matching non-null row is checked.
				if (country != null && country.getValue().toLowerCase(Locale.getDefault()).equalsIgnoreCase(countryFilter.toLowerCase(Locale.getDefault()))) {
					// The caller passes mListCountry itself, so the index lookup lands on the same
					// row.
					mListCountry.get(mListCountry.indexOf(country)).setIsCheck(true);
				}
			}
		}
		else {
			for (Country country : listCountry) {
				if (country != null && country.getValue().toLowerCase(Locale.getDefault()).equalsIgnoreCase("Hong Kong".toLowerCase(Locale.getDefault()))) {
					mListCountry.get(mListCountry.indexOf(country)).setIsCheck(true);
				}
			}
		}
	}

	private void updateListCountrySuggest(ArrayList<Country> listCountry,
			ArrayList<Country> listCountrySelected) {
		// Compares every selected value with every row, ignoring case, and checks each match; no
		// row is unchecked here, and an empty selection changes nothing.
		for (int i = 0; i < listCountrySelected.size(); i++) {
			for (int j = 0; j < listCountry.size(); j++) {
				if (listCountrySelected.get(i).getValue().equalsIgnoreCase(listCountry.get(j).getValue())) {					
					listCountry.get(j).setIsCheck(true);					
				}
			}		
		}
	}	
	
	@Override
	public void onBackPressed() {
		// Utils turns the suggest list into the selected list, which is stored on the application
		// so the next visit can check those rows again.
		ArrayList<Country> listCountrySelected = Utils.getListCountrySuggest(mHMBApplication.getListCountrySuggest());
		HMBApplication.getInstance().setListCountrySelected(listCountrySelected);
		// Start code 1 hands the suggest list straight to the quick-want screen; code 2 returns a
		// string result instead.
		if (mHMBApplication.quickWantActivity != null && HMBApplication.getInstance().getStartSelectCountryFrom() == 1) {
			mHMBApplication.quickWantActivity.doSuggestBuyFrom(mHMBApplication.getListCountrySuggest());
		}
		if (HMBApplication.getInstance().getStartSelectCountryFrom() == 2) {
			String strSugguestListCountry = "";
			if (listCountrySelected != null) {					
				// Japan and Korea give "Japan, Korea", one country gives just its value, and a
				// null or empty list gives an empty string.
				if (listCountrySelected.size() == 1) {
					strSugguestListCountry = listCountrySelected.get(0).getValue();
				} else {
					for (int i=0; i<listCountrySelected.size(); i++) {
						if (i == (listCountrySelected.size() - 1)) {
							strSugguestListCountry +=  listCountrySelected.get(i).getValue();
						} else {
							strSugguestListCountry += (listCountrySelected.get(i).getValue() + ", ");
						}
					}
				}
			}
			Intent data = new Intent();
	        data.putExtra("suggestBuyFromKey", strSugguestListCountry);
	        setResult(RESULT_OK,data);
		}
		// super finishes the activity, which delivers the result set above.
		super.onBackPressed();
	}
	
}
