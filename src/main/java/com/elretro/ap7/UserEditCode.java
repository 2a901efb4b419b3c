/*
 * Loads the stored code into the field, and on save strips quotes, rejects an empty result, and
 * posts the nickname and code to the UPDATE_CODE service over HTTPS on a background task behind a
 * progress dialog. Only when the server answers with a true Status does UpdateSuccess write the
 * code to dalUser and close the screen after the user confirms. Any other outcome leaves the local
 * code unchanged and shows an error.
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
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

/**
 * Screen that changes the request code partners must give to send this user a contact request,
 * on the server and, once the server accepts it, in the local user store.
 */
public class UserEditCode extends BaseActivity
{
	private dalUser dbUser;

	private EditText txtCode;
	private ProgressDialog dialogProgress;

	private String msCode = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.PAGENAME = "UserEditCode";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_edit_code);

		dbUser = new dalUser(this);
		txtCode = (EditText) findViewById(R.id.txtCode);
		txtCode.setText(dbUser.GetUserCode());
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnSave:
			UpdateData();
			break;
		case R.id.btnCancel:
			super.onBackPressed();
			break;
		}
	}

	private void UpdateData()
	{
		if (ValidateInput())
		{
			dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.updating) + "...", false);
			new asyncUpdate().execute();
		}
	}

	/**
	 * Fills msCode, with single quotes removed as the contact request sends it.
	 */
	private boolean ValidateInput()
	{
		msCode = txtCode.getText().toString().trim().replace("'", "");
		// Writing the cleaned value back shows the user exactly what will be sent; input " it's "
		// becomes "its".
		txtCode.setText(msCode);

		// A code made only of spaces or quotes becomes empty here and is refused.
		if (msCode.length() > 0)
			return true;

		ShowAlert(GetString(R.string.incomplete_form), GetString(R.string.please_enter) + " " + GetString(R.string.request_code));
		return false;
	}

	private void UpdateSuccess()
	{
		// The local store changes only after the server has accepted the code, so the two stay in
		// step.
		dbUser.UpdateUserCode(msCode);

		new AlertDialog.Builder(this)
			.setTitle(GetString(R.string.info))
			.setMessage(GetString(R.string.code_updated))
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

	class asyncUpdate extends AsyncTask<String, String, String>
	{
		/**
		 * Starts false, so a response without a JSON result counts as failure, with an empty
		 * message.
		 */
		boolean bStatus = false;
		String sMessage = "";

		protected String doInBackground(String... aurl)
		{
			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("Username", appSettings.getNickname());
				jsonParams.put("RequestCode", msCode);

				WebService webService = new WebService(getApplicationContext());
				webService.SetRequestType(WebService.WebRequestType.UPDATE_CODE);
				dtoHttpRequest httpRequest = webService.HTTPSPostGetJson(jsonParams);
				if (httpRequest.HasJSONResult())
				{
					JSONObject jsonResult = httpRequest.GetJSONResult();
					bStatus = jsonResult.getBoolean("Status");
					if (!bStatus)
						sMessage += jsonResult.getString("Message");
				}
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
			// Runs on the UI thread after doInBackground, so dismissing the dialog and building
			// the success dialog here is allowed.
			dialogProgress.dismiss();

			if (!bStatus)
				ShowAlert(GetString(R.string.error), sMessage);
			else
				UpdateSuccess();
		}
	}
}
