/*
 * Lets the signed-in user change their password by sending the current and new values to the
 * server. Save runs ValidateInput, which trims both fields into msCurrent and msNew and checks
 * their length. On success a progress dialog appears and asyncUpdate posts the nickname and both
 * values as an UPDATE_DATA1 request on a worker thread. onPostExecute dismisses the dialog and
 * shows either the error text or a confirmation whose OK button closes the page. A separate toggle
 * switches both fields between hidden and plain text together.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class UserEditPassword extends BaseActivity
{
	private EditText txtPassword;
	private EditText txtPasswordNew;
	private ProgressDialog dialogProgress;

	/**
	 * Set by ValidateInput before the task starts; it stays null until the first Save click.
	 */
	private String msCurrent;
	private String msNew = "";
	
	/**
	 * Records which transformation both fields use now, so each Show Password click flips them to
	 * the other; it starts false, matching fields that begin masked.
	 */
	private boolean mbShowPassword = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.PAGENAME="UserEditPassword";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_edit_password);

		txtPassword = (EditText)findViewById(R.id.txtPassword);
		txtPasswordNew = (EditText) findViewById(R.id.txtPasswordNew);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnSave:
			UpdateData();
			break;
		case R.id.btnShowPassword:
			ShowPassword();
			break;
		case R.id.btnCancel:
			super.onBackPressed();
			break;
		}
	}

	private void ShowPassword()
	{
		if (!mbShowPassword)
		{
			// Plain single-line text reveals both passwords at once; because the two fields always
			// change together, they never get out of step.
			txtPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
			txtPasswordNew.setTransformationMethod(SingleLineTransformationMethod.getInstance());
			mbShowPassword = true;
		}
		else
		{
			// Masks both fields again.
			txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			txtPasswordNew.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mbShowPassword = false;
		}
	}

	private void UpdateData()
	{
		if (ValidateInput() == true)
		{
			dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.updating) + "...", false);
			asyncUpdate asyncobj = new asyncUpdate();
			asyncobj.execute();
		}
	}

	private boolean ValidateInput()
	{
		String sError = "";

		msCurrent = txtPassword.getText().toString().trim();
		// Both fields are checked before anything is reported, so one alert can list both
		// problems.
		if (msCurrent.length() < 6)
			sError = GetString(R.string.please_enter) + " " + GetString(R.string.current_password);

		msNew = txtPasswordNew.getText().toString().trim();
		if (msNew.length() < 6)
		{
			// A newline is added only when a first message exists: two short fields give two
			// lines, and one short field gives a single line with no blank line.
			if (sError.length()>0) sError += "\n";
			sError += GetString(R.string.please_enter) + " " + GetString(R.string.new_password);
		}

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
		// Nothing is stored locally on success; the confirmation just closes the page when the
		// user taps OK.
		new AlertDialog.Builder(this)
            .setTitle(GetString(R.string.info))
            .setMessage(GetString(R.string.password_changed))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();  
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
		 * The task writes these on a worker thread and onPostExecute reads them on the UI thread
		 * once it finishes.
		 */
		boolean bStatus = false;

		String sMessage = "";

		/**
		 * bStatus starts false, so a reply without a JSON result counts as failure. An exception or
		 * a false "Status" shows the error text instead.
		 */
		protected String doInBackground(String... aurl)
		{
			JSONObject jsonResult;

			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("Username", appSettings.getNickname());
				// The current password goes out as Field1 and the new one as Field2.
				jsonParams.put("Field1", msCurrent);
				jsonParams.put("Field2", msNew);

				WebService webService = new WebService(getApplicationContext());
				webService.SetRequestType(WebService.WebRequestType.UPDATE_DATA1);
				dtoHttpRequest httpRequest = webService.HTTPSPostGetJson(jsonParams);
				if (httpRequest.HasJSONResult())
				{
					jsonResult = httpRequest.GetJSONResult();
					bStatus = jsonResult.getBoolean("Status");
					if (bStatus == false)
					{
						sMessage += jsonResult.getString("Message");
					}
				}
			}
			catch (Exception e)
			{
				bStatus = false;
				VibeLog.e(PAGENAME, e);
				// Uses toString when there is no localized message, so the alert text is never
				// null.
				String sError = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
				sMessage += sError;
			}

			// The return value is unused; onPostExecute reads the fields instead.
			return null;
		}

		protected void onPostExecute(String result)
		{
			// The dialog is dismissed first, before either outcome is shown.
			dialogProgress.dismiss();

			if (bStatus == false)
				ShowMessage(sMessage);
			else
				UpdateSuccess();
		}
	}
}
