/*
 * Lets the signed-in user change their email address. A Save click runs ValidateInput, which trims
 * the field into msEmail and reports problems through ShowAlert; only input that passes shows a
 * progress dialog and starts asyncUpdate. The task posts the nickname from appSettings and msEmail
 * as an UPDATE_EMAIL request on a worker thread. onPostExecute then dismisses the dialog and
 * either shows the error text or, through UpdateSuccess, stores msEmail in the local user table
 * and closes the page once the user confirms.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class UserEditEmail extends BaseActivity
{
	/**
	 * Created in onCreate and used only after the server reports success.
	 */
	private dalUser dbUser;

	private EditText txtEmail;
	private ProgressDialog dialogProgress;

	/**
	 * Trimmed address written by ValidateInput on the UI thread before the task starts; the task
	 * and UpdateSuccess both read this same value.
	 */
	private String msEmail = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.PAGENAME="UserEditEmail";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_edit_email);

		dbUser = new dalUser(this);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnSave:
			UpdateData();
			break;
		// Cancel goes back without sending or storing anything.
		case R.id.btnCancel:
			super.onBackPressed();
			break;
		}
	}

	private void UpdateData()
	{
		if (ValidateInput() == true)
		{
			// Kept in a field so onPostExecute can dismiss it when the request ends.
			dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.updating) + "...", false);
			asyncUpdate asyncobj = new asyncUpdate();
			asyncobj.execute();
		}
	}

	private boolean ValidateInput()
	{
		String sError = "";

		msEmail = txtEmail.getText().toString().trim();
		if (msEmail.length() < 6)
			sError = GetString(R.string.email_req);
		else
		{
			UtilCommon utilCommon = new UtilCommon();
			// Reached only from six characters up; IsValidEmail alone decides the format.
			if (utilCommon.IsValidEmail(msEmail) == false)
				sError = "- " + GetString(R.string.invalid) + " " + GetString(R.string.email) + "\n";
		}

		// Empty error text means both checks passed.
		if (sError.length() == 0)
			return true;
		else
		{
			ShowAlert(GetString(R.string.incomplete_form), sError);
			return false;
		}
	}

	//----------------------------------------------------
	// ShowMessage
	//----------------------------------------------------
	private void ShowMessage(String p_Message)
	{
		ShowAlert(GetString(R.string.error), p_Message);
	}

	//----------------------------------------------------
	// UpdateSuccess
	//----------------------------------------------------
	private void UpdateSuccess()
	{
		// The local copy changes only after the server accepted the address, so a failed request
		// leaves the stored email as it was.
		dbUser.UpdateUserEmail(msEmail);

		new AlertDialog.Builder(this)
            .setTitle(GetString(R.string.info))
            .setMessage(GetString(R.string.email_updated))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();  
                    // The page closes only once the user taps OK.
                    ClosePage();
                }
            })
            .create()
            .show();
	}

	private void ClosePage()
	{
		finish();
	}

	//---------------------------------------------------------------------------------------------------------
	// asyncUpdate
	//---------------------------------------------------------------------------------------------------------
	class asyncUpdate extends AsyncTask<String, String, String>
	{
		/**
		 * Result and error text live in fields because doInBackground sets them on a worker thread
		 * and onPostExecute reads them on the UI thread afterwards.
		 */
		boolean bStatus = false;

		String sMessage = "";

		/**
		 * bStatus starts false, so a reply without a JSON result shows the error. Any
		 * exception, including a missing "Status" or "Message" key, sets it false.
		 */
		protected String doInBackground(String... aurl)
		{
			JSONObject jsonResult;

			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("Username", appSettings.getNickname());
				jsonParams.put("NewEmailAddress", msEmail);

				WebService webService = new WebService(getApplicationContext());
				webService.SetRequestType(WebService.WebRequestType.UPDATE_EMAIL);
				dtoHttpRequest httpRequest = webService.HTTPSPostGetJson(jsonParams);
				if (httpRequest.HasJSONResult())
				{
					jsonResult = httpRequest.GetJSONResult();
					bStatus = jsonResult.getBoolean("Status");
					if (bStatus == false)
					{
						// On a false Status the server's Message becomes the alert text.
						sMessage += jsonResult.getString("Message");
					}
				}
			}
			catch (Exception e)
			{
				bStatus = false;
				VibeLog.e(PAGENAME, e);
				// Falls back to toString when the exception has no localized message, so the
				// appended text is never null.
				String sError = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.toString();
				sMessage += sError;
			}

			// The return value is unused; results travel through the fields above.
			return null;
		}

		protected void onPostExecute(String result)
		{
			dialogProgress.dismiss();

			// The dialog is already gone here, whichever way the request ended.
			if (bStatus == false)
				ShowMessage(sMessage);
			else
				UpdateSuccess();
		}
	}
}
