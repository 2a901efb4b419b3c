/*
 * Asks the server to start a password reset for the nickname or email the user types. Reset runs
 * ValidateInput, which trims the text into msNickname and rejects anything under six characters.
 * Valid input shows a progress dialog and starts ProcessResetPassword, which posts the text as a
 * RESET_PASSWORD request on a worker thread. onPostExecute dismisses the dialog, then shows the
 * server or exception text, falling back to a nickname-not-found message when that text is empty.
 * Otherwise it shows a confirmation that closes the page.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class UserForgot extends BaseActivity
{	
	private EditText txtNickname;
	private ProgressDialog dialogProgress;
	
	/**
	 * Trimmed input shared between ValidateInput and the background task.
	 */
	private String msNickname = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{  
		this.PAGENAME="UserForgot";
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user_forgot_password);
        
        txtNickname = (EditText)findViewById(R.id.txtNickname);
        
        Button btnReset = (Button)findViewById(R.id.btnReset);
        Typeface font = Typeface.createFromAsset(getAssets(), "ballpark.ttf");
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnReset:
				ResetPassword();
				break;
		}
	}
	
	private void ResetPassword()
	{
		if (ValidateInput()==true)
		{	
			// Kept in a field so the task can dismiss it in onPostExecute.
			dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", false);
			ProcessResetPassword asyncobj = new ProcessResetPassword();
			asyncobj.execute();
		}
	}
	
	private boolean ValidateInput()
	{
		String sError = "";
		
		msNickname = txtNickname.getText().toString().trim();
		// Only the length is checked, so any text of six or more characters passes; for example
		// "bob" (three characters) is rejected.
		if (msNickname.length() < 6)
			sError = GetString(R.string.please_enter) + " " + GetString(R.string.nickname_or_email);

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
	// ResetSuccess	
	//----------------------------------------------------
	private void ResetSuccess()
	{
		// No local data changes here; the dialog only informs the user.
		new AlertDialog.Builder(this)
            .setTitle(GetString(R.string.info))
            .setMessage(GetString(R.string.forgot_sent))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                    dialog.dismiss();  
                    // The page closes only after the user acknowledges the message.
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
	// ProcessResetPassword 
	//---------------------------------------------------------------------------------------------------------
	class ProcessResetPassword extends AsyncTask<String, String, String> 
	{
		/**
		 * Starts true, so a reply without a JSON result, with no exception thrown, is reported as
		 * success.
		 */
		boolean bStatus = true;
		
		String sMessage = "";
		
		protected String doInBackground(String... aurl) 
		{
			JSONObject jsonResult;
			
        	try
        	{       
        		JSONObject jsonParams = new JSONObject();
                // The single InputString field carries whatever the user typed, nickname or email
                // alike.
                jsonParams.put("InputString", msNickname);
        		
                WebService webService = new WebService(getApplicationContext());
                webService.SetRequestType(WebService.WebRequestType.RESET_PASSWORD);
                dtoHttpRequest httpRequest = webService.HttpPostGetJson(jsonParams);            
                if (httpRequest.HasJSONResult())
        		{	
                	jsonResult = httpRequest.GetJSONResult();
                	bStatus = jsonResult.getBoolean("Status");
                	if (bStatus == false)
                		sMessage += jsonResult.getString("Message");
        		}
        	}
        	catch (Exception e)
        	{
        		bStatus = false;
				VibeLog.e(PAGENAME, e);
        		// An exception without a localized message adds nothing, which leaves sMessage
        		// empty for the fallback in onPostExecute.
        		String sError = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "";
        		sMessage += sError;
        	}
        	
            return null;
        }
		
		protected void onPostExecute(String result)
		{	
			dialogProgress.dismiss();
			
			if (bStatus==false)
			{
				// Empty text occurs when the server sent an empty Message or an exception had no
				// localized message; in either case the user sees the nickname-not-found text
				// instead of a blank alert.
				if (sMessage.equals(""))
					sMessage = getString(R.string.elretro_nickname_not_found);
				ShowMessage(sMessage);
			}
			else
				ResetSuccess();
		}
	}
	
}
