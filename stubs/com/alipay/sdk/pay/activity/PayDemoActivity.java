/*
 * Stand-in for the payment SDK's payment screen. No payment can be made here: it tells the user
 * so and always answers unpaid (RESULT_CANCELED).
 */
package com.alipay.sdk.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.fenrodex.R;

public class PayDemoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, R.string.no_products, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
