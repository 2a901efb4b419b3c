package com.elretro.ap7;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elretro.ap7.dal.dalUser;

/**
 * Opened when the credit is too low for a purchase. It shows the stored balance and tells the
 * user where credits are bought (the website); it grants nothing.
 */
public class MarketCredit extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME = "MarketCredit";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_credit);

		int nBalance = new dalUser(this).GetUserProfile(appSettings.getNickname()).getBalance();
		((TextView) findViewById(R.id.txtCredit)).setText(getString(R.string.x_credits, nBalance));
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		}
	}
}
