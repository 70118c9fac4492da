/*
 * Shows and edits the user's shopping preferences, kept both in a private SharedPreferences file
 * named "MyPrefs" and in a Parse UserPreference row keyed by the user's object id. onCreateView
 * fills the display strings and text views from the stored keys. Row clicks hand the current
 * choice to the application object and open picker activities, whose results onActivityResult
 * writes back into the same strings; two dialogs report delivery period and language through
 * IPreferenceListener. Save checks the minimum rating, shows a loading dialog through
 * handleUpdateDialog, looks up the user's existing row and then calls doSavePreference.
 * doSavePreference reverse-localizes the values, stages local edits, pushes them to Parse, and
 * commits the local file and applies the language only when the Parse save succeeds.
 */
package io.fruitful.helpmebuy.ui.me.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.me.MeFragment;
import io.fruitful.helpmebuy.ui.quickwant.CategoryActivity;
import io.fruitful.helpmebuy.ui.quickwant.SelectCountryActivity;
import io.fruitful.helpmebuy.ui.quickwant.ShipToActivity;
import io.fruitful.helpmebuy.ui.quickwant.ShippingMethodActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceFragment extends BaseSherlockFragment implements
		View.OnClickListener, IPreferenceListener {

	/**
	 * Used only as a log tag, and also as the prefix of KEY_CONTENT, which is itself only used as
	 * a log tag in onActivityCreated.
	 */
	private static final String TAG = "PreferenceFragment";
	private static final String KEY_CONTENT = TAG + ":Content";

	private RelativeLayout mCategoryRelativeLayout;
	private RelativeLayout mSuggestBuyFromRelativeLayout;
	private RelativeLayout mShipToRelativeLayout;
	private RelativeLayout mShippingMethodRelativeLayout;
	private RelativeLayout mDeliveryPeriodRelativeLayout;
	private RelativeLayout mLanguageRelativeLayout;

	private TextView mTvGeneralSetting;
	private TextView mTvCategory;
	private TextView mTvSuggestBuyFrom;
	private TextView mTvShipTo;
	private TextView mTvShippingMethod;
	private TextView mDeliveryPeriodTextView;

	private TextView mEdtMaxHelper;
	private TextView mEdtMinHelper;

	/**
	 * Reverse-localized copies of the display strings, filled by doSavePreference just before each
	 * save and read by its Parse callbacks.
	 */
	private String mCategoryValue = "";
	private String mSuggestBuyFromValue = "";
	private String mShiptoValue = "";
	private String mShippingMethodValue = "";
	private String mDeliveryBeforeValue = "";
	/**
	 * Stays 10 until a non-empty max helper field is parsed; an empty field keeps the last parsed
	 * value.
	 */
	private int mMaxHelperValue = 10;
	/**
	 * Reset to 0 by doSavePreference whenever the min helper field is empty.
	 */
	private int mMinHelperValue = 10;
	private String mLanguageValue = "";

	/**
	 * Filled by the save button's lookup when the user already has a row; once non-empty,
	 * doSavePreference sets it on the object so the save targets that row, and it stays set for
	 * later saves.
	 */
	private String objectIdPreference = "";


	/**
	 * Ship-to split into extra info and country by doSavePreference; the rlShipto case in onClick
	 * declares a local named country that hides this field only there.
	 */
	private String extraInfo = "";
	private String country = "";

	/**
	 * Current choices in the form read from storage or returned by a picker; doSavePreference
	 * reverse-localizes them before saving.
	 */
	private String mCategoryString = "";
	private String mShippingMethodString = "";
	private String mShipToString = "";
	private String mBuyFromString = "";

	private String mDeliveryPeriodString = "";
	private String mLanguageString = "";

	private SharedPreferences sharedpreferences;
	/**
	 * Created in doSavePreference and committed only after a successful Parse save, so a failed
	 * save leaves the local file unchanged.
	 */
	private SharedPreferences.Editor editor;

	//Progress Dialog
	private DialogLoading progressDialog;

	public static PreferenceFragment newInstance(){

		PreferenceFragment preferenceFragment = new PreferenceFragment();
		return preferenceFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// initControl sets mActivity here, and onCreateView needs it already set to open the
		// SharedPreferences file.
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
		// Refreshes the custom action bar title from HMBPref when asked, only while both the pref
		// object and the custom view exist.
		mIChangeActionBar = new IChangeActionBar(){

			@Override
			public void onChangeActionBar() {
				if (HMBApplication.getInstance().mHMBPref != null) {
					if(mActionBar!=null && mActionBar.getCustomView()!=null){
						TextView tvTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.tvTitle);
						tvTitle.setText(HMBApplication.getInstance().mHMBPref.getTitleActionBar());
					}
				}
			}
		};
		mIBackFragment = new IBackFragment(){
			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};

		mActivity = getSherlockActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_preference, container, false);

		HMBApplication.getInstance().setStartSelectCountryFrom(2);
		// Same file and keys that doSavePreference writes, so a committed save is what the next
		// onCreateView shows.
		sharedpreferences = mActivity.getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);

		mCategoryRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.rlCategory);
		mSuggestBuyFromRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.rlSuggestBuyFrom);
		mShipToRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.rlShipto);
		mShippingMethodRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.rlShippingMethod);
		mDeliveryPeriodRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.rlDeliveryPeriod);
		mLanguageRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.rlGeneralSetting);


		mDeliveryPeriodTextView = (TextView) rootView.findViewById(R.id.tvDeliveryBeforeValuePreference);
		mTvGeneralSetting = (TextView) rootView.findViewById(R.id.tvGeneralSettingValuePreference);

		mTvCategory = (TextView) rootView.findViewById(R.id.tvCategoryValuePreference);
		mTvSuggestBuyFrom = (TextView) rootView.findViewById(R.id.tvSuggestBuyFromValuePreference);
		mTvShipTo = (TextView) rootView.findViewById(R.id.tvShiptoValuePreference);
		mTvShippingMethod = (TextView) rootView.findViewById(R.id.tvShippingMethodValuePreference);

		// The edit text fields are held as TextView, which is enough because only getText and
		// setText are used on them.
		mEdtMaxHelper = (EditText) rootView.findViewById(R.id.edtMaxHelperValuePreference);
		mEdtMinHelper = (EditText) rootView.findViewById(R.id.edtMinHelperValuePreference);


		mCategoryRelativeLayout.setOnClickListener(this);
		mSuggestBuyFromRelativeLayout.setOnClickListener(this);
		mShipToRelativeLayout.setOnClickListener(this);
		mShippingMethodRelativeLayout.setOnClickListener(this);
		mDeliveryPeriodRelativeLayout.setOnClickListener(this);
		mLanguageRelativeLayout.setOnClickListener(this);

		// Each key is read only when present; otherwise the text set in the layout stays.
		if (sharedpreferences.contains("categoryKey")) {
			mCategoryString = sharedpreferences.getString("categoryKey", "");
			mTvCategory.setText(LocalizationUtils.localize(mCategoryString));

		}

		if (sharedpreferences.contains("suggestBuyFromKey")) {
			mBuyFromString = sharedpreferences.getString("suggestBuyFromKey", "");
			mTvSuggestBuyFrom.setText(LocalizationUtils.localizeList(mBuyFromString));

		}

		if (sharedpreferences.contains("shiptoKey_country")) {
			if(sharedpreferences.contains("shiptoKey_extraInfo")){
				// Ship-to is shown as "extra, country", e.g. "Room 5, Japan"; onClick and
				// doSavePreference later split this at the last comma and skip two characters for
				// the ", " separator.
				mShipToString = sharedpreferences.getString("shiptoKey_extraInfo","")+", "+sharedpreferences.getString("shiptoKey_country","");
				mTvShipTo.setText(LocalizationUtils.localize(mShipToString));
			}else{
				mShipToString = sharedpreferences.getString("shiptoKey_country","");
				mTvShipTo.setText(LocalizationUtils.localize(mShipToString));
			}
		}

		if (sharedpreferences.contains("shipingmethodKey")) {
			// The "No Preference" fallback only matters here if the stored value is missing, since
			// contains was checked first.
			mShippingMethodString = sharedpreferences.getString("shipingmethodKey", getString(R.string.no_preference));
			mTvShippingMethod.setText(LocalizationUtils.localize(mShippingMethodString));
		}else{
			// With nothing stored, the method starts as "No Preference" (the sign-up default), so a
			// save writes that value unless the user picks another.
			mShippingMethodString = getString(R.string.no_preference);
			mTvShippingMethod.setText(mShippingMethodString);
		}

		if (sharedpreferences.contains("deliverybeforeKey")) {
			mDeliveryPeriodString = sharedpreferences.getString("deliverybeforeKey", "");
			mDeliveryPeriodTextView.setText(LocalizationUtils.localize(mDeliveryPeriodString));

		}

		if (sharedpreferences.contains("maxhelperKey")) {
			mEdtMaxHelper.setText(sharedpreferences.getInt("maxhelperKey", HMBPref.MAX_HELPER_PER_WANT_USER_DEFAULT)+"");
		}

		if (sharedpreferences.contains("minhelperKey")) {
			mEdtMinHelper.setText(sharedpreferences.getInt("minhelperKey",0)+"");
		}

		if (sharedpreferences.contains("languagesettingKey")) {
			mLanguageString = sharedpreferences.getString("languagesettingKey", "");
			mTvGeneralSetting.setText(LocalizationUtils.localize(mLanguageString));

		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(KEY_CONTENT, "onActivityCreated");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			// The custom bar is inflated again each time the page becomes visible, so the save
			// button and back arrow listeners are attached to the new views and routed into
			// onClick.
			View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_profile, null);
			mActionBar.setCustomView(actionBarView);
			// show custom view
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if(HMBApplication.getInstance().mHMBPref!=null){
				if(mActionBar!=null){
					TextView tvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
					tvTitle.setText(getResources().getString(R.string.preference));

					Button ibtSave = (Button)actionBarView.findViewById(R.id.btSave);
					ibtSave.setOnClickListener(this);

					((View)actionBarView.findViewById(R.id.ibArrowBack)).setOnClickListener(this);
				}

			}
		}


	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.ibArrowBack:
				if(getActivity()!=null){
					hideSoftKeyboard(mActivity);
					backToFragmentPrevious();
				}
				break;

			case R.id.btSave:
				// Only an upper limit of 5 is checked; an empty field passes and is saved as 0.
				// Example: "6" shows the alert and returns before the loading dialog opens, so
				// nothing has to be dismissed.
				String minHelpRating = mEdtMinHelper.getText().toString();
				if(!minHelpRating.equalsIgnoreCase("") && ( Integer.parseInt(minHelpRating) >  5)){
					//alert error: min help rating can't be greater than 5
					Utils.showAlert(mActivity, getString(R.string.error), getString(R.string.min_help_rating_alert), getString(R.string.title_ok));
					return;
				}
				// Message 0 shows the loading dialog; the callbacks below send message 1 to hide
				// it.
				handleUpdateDialog.sendEmptyMessage(0);
				// This lookup only learns the existing row's objectId; doSavePreference queries
				// again for the object it edits.
				ParseQuery<UserPreference> preferenceParseQuery = UserPreference.getQuery();
				preferenceParseQuery.whereEqualTo("userId", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
				preferenceParseQuery.getFirstInBackground(new GetCallback<UserPreference>() {
					@Override
					public void done(UserPreference object, ParseException e) {
						if (e != null) {
							Log.i(TAG, e.toString());
						}
						// OBJECT_NOT_FOUND means the user has no preference row yet, so it is
						// still treated as a save. Any other error only shows the network alert.
						if(e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND){
							handleUpdateDialog.sendEmptyMessage(1);
							Utils.showAlert(mActivity, getString(R.string.error),getString(R.string.connect_error_check_network), getString(R.string.title_ok));

						}else {
							if(object!=null){
								objectIdPreference = object.getObjectId();
							}
							doSavePreference();
						}
					}
				});
				break;
			case R.id.rlCategory:
					// An empty category is passed to the picker as "uncategorised"; the picked
					// value comes back in onActivityResult under request code 8.
					String category = mTvCategory.getText().toString();
					if(category.equalsIgnoreCase("")){
						category = getString(R.string.uncategorised);
					}
					HMBApplication.getInstance().setCategory( new Category(category, true));
					gotoActivityForResult(mActivity, CategoryActivity.class,8);
					break;
			case R.id.rlSuggestBuyFrom:
					// The shown list is split on ", " back into selected countries, e.g. "Japan,
					// Korea" gives two Country entries; with empty text the application's earlier
					// list is left as is.
					String sugguestCountry = mTvSuggestBuyFrom.getText().toString();
					if(!sugguestCountry.equalsIgnoreCase("")){
						ArrayList<Country> countries = new ArrayList<Country>();
						String[] listCountry = sugguestCountry.split(", ");
						for(String item : listCountry){
							countries.add(new Country(item, true));
						}
						HMBApplication.getInstance().setListCountrySelected(countries);

					}
					gotoActivityForResult(mActivity, SelectCountryActivity.class,6);
					HMBApplication.getInstance().setCallFromShipTo(false);
					break;
			case R.id.rlShipto:
					String country = "";
					String shipto = mTvShipTo.getText().toString().trim();
					// Example: "Room 5, Japan" has its last comma at index 6, so country is
					// "Japan" from index 8 and extra info is "Room 5". Without a comma
					// setExtraInfo is not called at all.
					if(shipto.contains(",")){
						country = shipto.substring(shipto.lastIndexOf(",")+2, shipto.length());
						String extrainfo = shipto.substring(0, shipto.lastIndexOf(","));
						HMBApplication.getInstance().setExtraInfo(extrainfo);
					}else{
						country = shipto;
					}
					// The country is shown localized, so it is reverse-localized before being
					// handed to the ship-to picker.
					HMBApplication.getInstance().setCountry( new Country(LocalizationUtils.reverseLocalize(country), true) );
					gotoActivityForResult(mActivity, ShipToActivity.class,5);
					break;

			case R.id.rlShippingMethod:
					// The text on screen, which is localized, is what the picker receives as the
					// current method.
					HMBApplication.getInstance().setShippingMethod( new ShippingMethod(mTvShippingMethod.getText().toString(), true) );
					gotoActivityForResult(mActivity, ShippingMethodActivity.class,4);
					break;
			case R.id.rlDeliveryPeriod:
					// The dialog reports back through onClickDeliveryPeriodListener;
					// onClickGeneralSettingListener serves the general setting dialog below.
					new DialogDeliveryPeriod(mActivity,PreferenceFragment.this).show();
					break;

			case R.id.rlGeneralSetting:
					new DialogGeneralSetting(mActivity,PreferenceFragment.this).show();
					break;

			default:
				break;
		}
	}


	private void backToFragmentPrevious(){
		// A new MeFragment is built each time rather than reusing an earlier one.
		MeFragment meFragment = MeFragment.newInstance();
		mIChangePositionPage.onSwitchToPage(meFragment, 3);
	}

	@Override
	public void onClickDeliveryPeriodListener(String period) {
		// The raw value is kept for saving and only its localized form is shown.
		mDeliveryPeriodString = period;
		mDeliveryPeriodTextView.setText(LocalizationUtils.localize(mDeliveryPeriodString));
	}

	@Override
	public void onClickGeneralSettingListener(String setting) {
		mLanguageString = setting;
		mTvGeneralSetting.setText(LocalizationUtils.localize(setting));
	}

	/**
	 * Must run after the save button's lookup so objectIdPreference is known; the loading dialog
	 * it inherits is hidden in the final save callback.
	 */
	private void doSavePreference(){

		//reverse localize
		mCategoryValue = LocalizationUtils.reverseLocalize(mCategoryString);
		mSuggestBuyFromValue = LocalizationUtils.reverseLocalize(mBuyFromString);
		mShiptoValue = LocalizationUtils.reverseLocalize(mShipToString);
		// Same split as the rlShipto click, but on the reverse-localized value, so country and
		// extraInfo are saved in unlocalized form.
		if(mShiptoValue.contains(",")){
			extraInfo = mShiptoValue.substring(0, mShiptoValue.lastIndexOf(","));
			country = mShiptoValue.substring(mShiptoValue.lastIndexOf(",")+2, mShiptoValue.length());

		}else{
			extraInfo = "";
			country = mShiptoValue;
		}
		mShippingMethodValue = LocalizationUtils.reverseLocalize(mShippingMethodString);
		mDeliveryBeforeValue = LocalizationUtils.reverseLocalize(mDeliveryPeriodString);
		// An empty max field keeps the previous value of mMaxHelperValue, while an empty min field
		// sets 0.
		if (!mEdtMaxHelper.getText().toString().equalsIgnoreCase("")) {
			mMaxHelperValue = Integer.parseInt(mEdtMaxHelper.getText().toString());
		}
		if (!mEdtMinHelper.getText().toString().equalsIgnoreCase("")) {
			mMinHelperValue = Integer.parseInt(mEdtMinHelper.getText().toString());
		}else{
			mMinHelperValue = 0;
		}
		mLanguageValue = LocalizationUtils.reverseLocalize(mLanguageString);

		//edit sharedpreference
		editor = sharedpreferences.edit();

		editor.putString("categoryKey", mCategoryValue);
		editor.putString("suggestBuyFromKey", mSuggestBuyFromValue);


		// Country is always written, even when empty.
		editor.putString("shiptoKey_country", country);
		// An empty extra info removes the key, so the next onCreateView shows the country alone.
		if(!extraInfo.equalsIgnoreCase("")){
			editor.putString("shiptoKey_extraInfo", extraInfo);
		}else{
			if(sharedpreferences.contains("shiptoKey_extraInfo")){
				editor.remove("shiptoKey_extraInfo");
			}
		}
		editor.putString("shipingmethodKey", mShippingMethodValue);
		editor.putString("deliverybeforeKey", mDeliveryBeforeValue);



		// Clearing a helper field removes its key, so the field shows blank next time instead of
		// an old number.
		if (!mEdtMaxHelper.getText().toString().equalsIgnoreCase("")) {
			editor.putInt("maxhelperKey", mMaxHelperValue);
		}else{
			if(sharedpreferences.contains("maxhelperKey")){
				editor.remove("maxhelperKey");
			}
		}
		if (!mEdtMinHelper.getText().toString().equalsIgnoreCase("")) {
			editor.putInt("minhelperKey", mMinHelperValue);
		}else{
			if(sharedpreferences.contains("minhelperKey")){
				editor.remove("minhelperKey");
			}
		}

		editor.putString("languagesettingKey", mLanguageValue);

		ParseQuery<UserPreference> query = ParseQuery.getQuery(UserPreference.class);
		query.whereEqualTo("userId", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
		query.getFirstInBackground(new GetCallback<UserPreference>() {
			@Override
			public void done(UserPreference found, ParseException e) {
				// no row yet (a new user): this save creates it
				final UserPreference userPref = found != null ? found : new UserPreference();
				if (userPref != null) {
					// When the typed max differs from the row's value, every want of this user
					// gets the new max through saveEventually; this runs alongside the preference
					// save with no order between them.
					final String maxHelperPerWantString = mEdtMaxHelper.getText().toString();
					if(maxHelperPerWantString!=null && maxHelperPerWantString.length()>0){
						if(userPref.getMaxHelperPerWant()!=Integer.parseInt(maxHelperPerWantString)) {
							//update max help for all want request
							final ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
							wantQuery.whereEqualTo("wanterId", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
							wantQuery.findInBackground(new FindCallback<Want>() {
								@Override
								public void done(List<Want> list, ParseException e) {
									// A failed or empty want lookup is only logged and does not
									// stop the preference save.
									if (e != null || list == null) {
										Log.i(TAG, e != null ? e.toString() : "no wants");
										return;
									}
									for(Want want : list) {
										want.setMaxHelper(Integer.parseInt(maxHelperPerWantString));
										want.saveEventually();
									}
								}
							});
						}
					}

					// Empty values are skipped, so the row keeps whatever it already held for that
					// field.
					if (!mSuggestBuyFromValue.equalsIgnoreCase("")) {
						userPref.setBuyFrom(mSuggestBuyFromValue);
					}
					if (!mCategoryValue.equalsIgnoreCase("")) {
						userPref.setCategory(mCategoryValue);
					}
					if (!mDeliveryBeforeValue.equalsIgnoreCase("")) {
						userPref.setDeliveryPeriod(mDeliveryBeforeValue);
					}
					if (!mLanguageValue.equalsIgnoreCase("")) {
						userPref.setLanguage(mLanguageValue);
					}
					if (!mEdtMaxHelper.getText().toString().equalsIgnoreCase("")) {
						userPref.setMaxHelperPerWant(mMaxHelperValue);
					}
					// Unlike the other fields, min helper rating is always written, 0 when the
					// field is empty.
					if (!mEdtMinHelper.getText().toString().equalsIgnoreCase("")) {
						userPref.setMinHelperRating(mMinHelperValue);
					}else{
						userPref.setMinHelperRating(0);
					}

					if(!country.equalsIgnoreCase("")){
						userPref.setShipTo(PreferenceFragment.this.country);

					}

					// An empty extra info leaves any earlier value on the row as is, while the
					// local file drops its key.
					if(!extraInfo.equalsIgnoreCase("")){
						userPref.setExtraInfo(PreferenceFragment.this.extraInfo);

					}

					if (!mShippingMethodValue.equalsIgnoreCase("")) {
						userPref.setShippingMethod(mShippingMethodValue);
					}

					String userId = HMBApplication.getInstance().getHMBPref().getObjectIdUser();
					if (userId != null) {
						userPref.setUserId(userId);

					}
					// add user id
					userPref.setUserId(HMBApplication.getInstance().getHMBPref().getObjectIdUser());

					// add objectIdPreference if exist (edit)
					if(!objectIdPreference.equalsIgnoreCase("")){
						userPref.setObjectId(objectIdPreference);
					}
					userPref.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							// Both outcomes send message 1 to hide the loading dialog; only
							// success commits the staged local edits.
							if (e == null) {
								handleUpdateDialog.sendEmptyMessage(1);

								editor.commit();
								Utils.showAlert(mActivity, getResources().getString(R.string.done), getResources().getString(R.string.successful_preference), getResources().getString(R.string.title_ok));
								// new wants read their max helpers from HMBPref
								if (sharedpreferences.contains("maxhelperKey")) {
									HMBApplication.getInstance().getHMBPref().createMaxHelperPerWant(sharedpreferences.getInt("maxhelperKey", HMBPref.MAX_HELPER_PER_WANT_USER_DEFAULT));
								}
								//apply the saved language
								HMBApplication.getInstance().getHMBPref().createAppLanguage(userPref.getLanguage());
								LocalizationUtils.updateLanguage(mContext);
							} else {
								handleUpdateDialog.sendEmptyMessage(1);
								Utils.showAlert(mActivity, getString(R.string.error), getString(R.string.connect_error_check_network), getString(R.string.title_ok));
							}
						}
					});


				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getActivity();

		// Only results with RESULT_OK are handled, and super is called only then; the codes match
		// those in onClick: 8 category, 6 buy from, 5 ship to, 4 shipping method.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
				case 8:
						// The returned Intent is read directly, so each picker must return one
						// with extras on RESULT_OK.
						if(data.getExtras().containsKey("categoryKey")){
							mCategoryString = data.getExtras().getString("categoryKey");
							mTvCategory.setText(LocalizationUtils.localize(mCategoryString));

						}
						break;

				case 6:
						if(data.getExtras().containsKey("suggestBuyFromKey")){
							mBuyFromString = data.getExtras().getString("suggestBuyFromKey");
							// The buy-from list is shown as returned, without localizing, unlike
							// the other results.
							mTvSuggestBuyFrom.setText(data.getExtras().getString("suggestBuyFromKey"));
						}
						break;

				case 5:
						// Rebuilt in the same "extra, country" form that doSavePreference splits;
						// with neither key returned the ship-to becomes empty.
						String strShipto = "";

						if(data.getExtras().containsKey("shiptoKey_extraInfo")){
							strShipto = data.getExtras().getString("shiptoKey_extraInfo");
						}
						if(data.getExtras().containsKey("shiptoKey_country")){
							if(!strShipto.equalsIgnoreCase("")){
								strShipto = strShipto +", "+data.getExtras().getString("shiptoKey_country");
							}else{
								strShipto = data.getExtras().getString("shiptoKey_country");
							}
						}
						mShipToString = strShipto;
						mTvShipTo.setText(LocalizationUtils.localize(mShipToString));

						break;

				case 4:
						if(data.getExtras().containsKey("shipingmethodKey")){
							mShippingMethodString = data.getExtras().getString("shipingmethodKey");
							mTvShippingMethod.setText(LocalizationUtils.localize(data.getExtras().getString("shipingmethodKey")));
						}
						break;

				default:
						break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	//Handle Loading Dialog
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A Handler built without a Looper binds to the creating thread, so the show and hide
			// run there; the dialog is created once and reused, and codes other than 0 and 1 are
			// ignored.
			switch (msg.what) {
				case 0:
					if(progressDialog == null){
						progressDialog = new DialogLoading(mActivity);
					}
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);

					break;
				case 1:
					if(progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

}
