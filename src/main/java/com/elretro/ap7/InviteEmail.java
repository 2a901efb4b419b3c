/*
 * Checks the typed address, then posts the nickname, address and referral code to the
 * INVITE_PARTNER service on a background task while a progress dialog covers the screen. onClick
 * starts the flow, ValidateInput fills msEmail, and asyncInvite reads msEmail and msReferralCode
 * off the UI thread. Its onPostExecute then either shows the server's or the exception's message,
 * or calls InviteSent, which closes the screen once the user confirms.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

/**
 * Sends an invitation e-mail carrying the referral code (extra "referralCode") to the address the
 * user types; the server writes and sends the mail.
 */
public class InviteEmail extends BaseActivity
{
	private EditText txtEmail;
	private ProgressDialog dialogProgress;

	/**
	 * Replaced in onCreate by the intent extra; null if the intent carries no "referralCode".
	 */
	private String msReferralCode = "";
	private String msEmail = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.PAGENAME = "InviteEmail";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_email);

		msReferralCode = getIntent().getStringExtra("referralCode");
		txtEmail = (EditText) findViewById(R.id.txtEmail);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnSend:
			if (ValidateInput())
			{
				// The dialog is not cancelable (last argument false), so Back cannot dismiss it
				// while the request is still running.
				dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", false);
				new asyncInvite().execute();
			}
			break;
		case R.id.btnCancel:
			super.onBackPressed();
			break;
		}
	}

	private boolean ValidateInput()
	{
		String sError = "";

		msEmail = txtEmail.getText().toString().trim();
		if (msEmail.length() < 6)
			sError = GetString(R.string.email_req);
		else if (!new UtilCommon().IsValidEmail(msEmail))
			sError = "- " + GetString(R.string.invalid) + " " + GetString(R.string.email) + "\n";

		if (sError.length() == 0)
			return true;

		ShowAlert(GetString(R.string.incomplete_form), sError);
		return false;
	}

	private void InviteSent()
	{
		trackEvent(PAGENAME, "InviteEmail", "");

		new AlertDialog.Builder(this)
			.setTitle(GetString(R.string.info))
			.setMessage(GetString(R.string.invite_sent))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					finish();
				}
			})
			.create()
			.show();
	}

	class asyncInvite extends AsyncTask<String, String, String>
	{
		/**
		 * Starts true, so only a false Status, a missing JSON result or an exception marks
		 * failure; with no JSON result the message stays empty.
		 */
		boolean bStatus = true;
		String sMessage = "";

		protected String doInBackground(String... aurl)
		{
			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("Username", appSettings.getNickname());
				jsonParams.put("EmailAddress", msEmail);
				jsonParams.put("ReferralCode", msReferralCode);

				WebService webService = new WebService(getApplicationContext());
				webService.SetRequestType(WebService.WebRequestType.INVITE_PARTNER);
				dtoHttpRequest httpRequest = webService.HttpPostGetJson(jsonParams);
				if (httpRequest.HasJSONResult())
				{
					JSONObject jsonResult = httpRequest.GetJSONResult();
					// Message is read only on failure; a missing Message key throws into the
					// catch, which then appends the exception text instead.
					bStatus = jsonResult.getBoolean("Status");
					if (!bStatus)
						sMessage += jsonResult.getString("Message");
				}
				else
					bStatus = false;
			}
			catch (Exception e)
			{
				bStatus = false;
				VibeLog.e(PAGENAME, e);
				sMessage += e.getLocalizedMessage();
			}
			return null;
		}

		protected void onPostExecute(String result)
		{
			// onPostExecute runs on the UI thread, so the dialog opened in onClick can be
			// dismissed here.
			dialogProgress.dismiss();

			if (!bStatus)
				ShowAlert(GetString(R.string.error), sMessage);
			else
				InviteSent();
		}
	}
}
