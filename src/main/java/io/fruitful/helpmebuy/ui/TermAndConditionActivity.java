package io.fruitful.helpmebuy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import io.fruitful.helpmebuy.R;

/**
 * Shows the terms and conditions text, opened from log-in, sign-up and the Me tab. The back button
 * closes it.
 */
public class TermAndConditionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_term_and_condition);
		findViewById(R.id.btnBackTermAndCondition).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
