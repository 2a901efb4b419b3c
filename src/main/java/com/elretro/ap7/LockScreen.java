package com.elretro.ap7;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elretro.ap7.util.PinLocker;

/**
 * App-wide PIN screen, started by PinLocker when the app comes back locked. Only the right PIN
 * closes it; Back sends the app to the background instead of revealing the screen below.
 */
public class LockScreen extends BaseActivity {
	private EditText txtPIN;
	private TextView lblResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PAGENAME = "LockScreen";
		super.onCreate(savedInstanceState);
		// This screen is the lock itself, so its own resume must not start another one.
		SkipLock();
		setContentView(R.layout.lock_screen);

		txtPIN = (EditText) findViewById(R.id.txtPIN);
		lblResult = (TextView) findViewById(R.id.lblResult);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnOk) {
			ValidateInput();
		}
	}

	private void ValidateInput() {
		String sPIN = txtPIN.getText().toString().trim();
		if (new PinLocker().checkInput(getApplicationContext(), sPIN)) {
			PinLocker.pinUnlock(this);
			finish();
		} else {
			txtPIN.setText("");
			lblResult.setText(GetString(R.string.invalid_pin));
			lblResult.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}
}
