package io.fruitful.helpmebuy.ui.me.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import io.fruitful.helpmebuy.R;

/**
 * Shows the selling fee charged on a purchase order for each subtotal band (the bands of
 * Utils.calculatorFee), opened from the payment screen. The back button closes it.
 */
public class SellingFeesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_selling_fees);
		findViewById(R.id.btnBackSellingFees).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
