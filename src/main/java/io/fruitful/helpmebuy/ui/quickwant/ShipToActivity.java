/*
 * Shows the ship-to destination, a country plus free-text extra info, and reports both back when
 * the user leaves. It registers itself on HMBApplication as shipToActivity, so
 * SelectCountryActivity, opened in ship-to mode from the country row, can call doSelectCountry to
 * update the shown country. Leaving by the back button or the back key stores the extra info on
 * the application object. It then either calls quickWantActivity.doShipTo (mode 1) or sets an
 * Intent result (mode 2), depending on getStartSelectCountryFrom.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

public class ShipToActivity extends Activity implements View.OnClickListener {

	private ImageButton mBackImageButton;
	private LinearLayout mCountryLinearLayout;
	private TextView mCountryTextView;
	private EditText mExtraInfoEdittext;
	/**
	 * Raw value of the chosen country, while the text view shows its localized form; stays empty
	 * until a country is known.
	 */
	private String mCountryValue = "";
	
	private HMBApplication mHMBApplication;
	private SharedPreferences sharedpreferences; 
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalizationUtils.updateLanguage(this);
		// Must run before setContentView, which makes a later requestFeature throw.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.layout_shipto);
		mHMBApplication = HMBApplication.getInstance();
		sharedpreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		// Kept on the application so the picker can update this screen; onDestroy removes it.
		mHMBApplication.shipToActivity=this;
		
		initLayout();
	}



	private void initLayout() {
		mBackImageButton = (ImageButton)findViewById(R.id.ibBack_layoutShipTo);
		mCountryLinearLayout = (LinearLayout)findViewById(R.id.countryLayout);
		mExtraInfoEdittext = (EditText)findViewById(R.id.extraInfoEdittext_layoutShipTo);
		mCountryTextView = (TextView)findViewById(R.id.countryTextView_layoutShipTo);
		
		mBackImageButton.setOnClickListener(this);
		mCountryLinearLayout.setOnClickListener(this);
		
		if (mHMBApplication.getCountry() != null) {
			mCountryValue = mHMBApplication.getCountry().getValue();
			mCountryTextView.setText(LocalizationUtils.localize(mHMBApplication.getCountry().getValue()));
		}
		
		if (mHMBApplication.getExtraInfo() != null) {
			mExtraInfoEdittext.setText(mHMBApplication.getExtraInfo());
		}
	}



	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibBack_layoutShipTo:
			mHMBApplication.setExtraInfo(mExtraInfoEdittext.getText().toString().trim());
			if (HMBApplication.getInstance().getStartSelectCountryFrom() == 1 && mHMBApplication.quickWantActivity != null) {
				mHMBApplication.quickWantActivity.doShipTo(mHMBApplication.getCountry(), mExtraInfoEdittext.getText().toString().trim());
			}
			
			if (HMBApplication.getInstance().getStartSelectCountryFrom() == 2) {
				Intent intent = new Intent();
				// The country extra is the shown, localized text, not the raw mCountryValue.
				intent.putExtra("shiptoKey_country", mCountryTextView.getText().toString());
				intent.putExtra("shiptoKey_extraInfo", mExtraInfoEdittext.getText().toString().trim());
				setResult(RESULT_OK, intent);
			}
			
			finish();
			break;
			
		case R.id.countryLayout:
			Intent i = new Intent(this, SelectCountryActivity.class);
			// The flag makes the picker check the current country and send a tap back through
			// doSelectCountry; it is not reset here.
			mHMBApplication.setCallFromShipTo(true);
			String country = mCountryValue;
			// Seeds the current country from the raw value of the shown country so the picker
			// pre-checks it. An empty value leaves the stored country as it is.
			if (!country.equalsIgnoreCase("")) {
				mHMBApplication.setCountry(new Country(country, true));
			}
			
			startActivity(i);
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		mHMBApplication.setExtraInfo(mExtraInfoEdittext.getText().toString().trim());
		if (HMBApplication.getInstance().getStartSelectCountryFrom() == 1 && mHMBApplication.quickWantActivity != null) {
			mHMBApplication.quickWantActivity.doShipTo(mHMBApplication.getCountry(), mExtraInfoEdittext.getText().toString().trim());
		}
		
		if (HMBApplication.getInstance().getStartSelectCountryFrom() == 2) {
			Intent intent = new Intent();
			intent.putExtra("shiptoKey_country", mCountryTextView.getText().toString());
			intent.putExtra("shiptoKey_extraInfo", mExtraInfoEdittext.getText().toString().trim());
			setResult(RESULT_OK, intent);
		}
		
		// the result must be set before finishing, otherwise it is not delivered
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Clears the reference only if it still points here, so destroying an older instance never
		// unregisters a newer one.
		if (mHMBApplication != null && mHMBApplication.shipToActivity == this) {
			mHMBApplication.shipToActivity = null;
		}
		super.onDestroy();
	}
	
	
	public void doSelectCountry(Country country) {
		// Keeps the raw value so reopening the picker pre-checks this country.
		mCountryValue = country.getValue();
		mCountryTextView.setText(LocalizationUtils.localize(country.getValue()));
	}
}
