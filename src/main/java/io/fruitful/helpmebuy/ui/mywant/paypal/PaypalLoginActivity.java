package io.fruitful.helpmebuy.ui.mywant.paypal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import io.fruitful.helpmebuy.R;

/**
 * Explains that refunds are made in the user's PayPal account and opens PayPal's log-in page
 * (the paypal_login_url setting) in the browser. Started from the refund steps of the chats and
 * purchase orders; it returns no result. The back button closes it.
 */
public class PaypalLoginActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_paypal_login);
		findViewById(R.id.btnBackPaypalLogin).setOnClickListener(this);
		findViewById(R.id.btnOpenPaypalLogin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBackPaypalLogin:
			finish();
			break;
		case R.id.btnOpenPaypalLogin:
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.paypal_login_url)));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.paypal_login_no_browser, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}
}
