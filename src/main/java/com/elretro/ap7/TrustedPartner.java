package com.elretro.ap7;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.elretro.ap7.dal.dalContact;

import java.util.ArrayList;

/**
 * Lists this user's partners with a check box each: a checked (trusted) partner may control the
 * toy without asking first. The flag is the same one PartnerProfile toggles.
 */
public class TrustedPartner extends BaseActivity {
	private dalContact dbContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME = "TrustedPartner";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trusted_partner);

		dbContact = new dalContact(this);
		LinearLayout layoutList = (LinearLayout) findViewById(R.id.layoutList);

		ArrayList<String> alPartner = dbContact.GetTrustedContactList();
		for (final String sPartner : alPartner) {
			CheckBox chkPartner = new CheckBox(this);
			chkPartner.setText(sPartner);
			chkPartner.setChecked(dbContact.GetTrustedPartner(sPartner) == 1);
			chkPartner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean bChecked) {
					dbContact.UpdateTrustedPartner(sPartner, bChecked ? 1 : 0);
				}
			});
			layoutList.addView(chkPartner);
		}
		findViewById(R.id.lblEmpty).setVisibility(alPartner.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		}
	}
}
