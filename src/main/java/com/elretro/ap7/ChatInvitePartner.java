/*
 * Lets the user send a contact request to another user by nickname, with an optional code and
 * message. Pressing btnSend runs ValidateInput, which normalises the three fields and writes them
 * back; if it passes, a progress dialog is shown and asyncUpdate posts the request. On success
 * UpdateSuccess broadcasts CONST.REFRESH_DATA with the partner nickname, logs an event and closes
 * the page after the user confirms. On failure the server or exception message is shown.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class ChatInvitePartner extends BaseActivity {
	private String msPartner;
	private String msCode;
	private String msRemarks;
	private EditText txtNickname;
	private EditText txtCode;
	private EditText txtRemarks;

	private ProgressDialog dialogProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME = "ChatAddRequest";
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.chat_invite_partner);

	    InitPage();
	}

	private void InitPage(){
		txtNickname = (EditText)findViewById(R.id.txtNickname);
		txtCode = (EditText)findViewById(R.id.txtCode);
		txtRemarks = (EditText)findViewById(R.id.txtRemarks);
	}
	
	/**
	 * Only btnSend triggers anything; other view ids fall through the switch.
	 */
	public void onClick(View v){
    	switch (v.getId()) {
	    	case R.id.btnSend:
	    		AddRequest();
	    		break;
    	}
    }
	
	private void AddRequest(){
		if (ValidateInput()) {
			// The progress dialog is shown here and dismissed in asyncUpdate.onPostExecute, so
			// each request pairs one show with one dismiss.
			dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", false);
			new asyncUpdate().execute();
		}
	}
	
	private boolean ValidateInput(){
		boolean bIsValid = true;
		
		String sMessage = "";
		
		UtilCommon objUtil = new UtilCommon();
		
		// The nickname is lowercased and trimmed; fewer than 6 characters, e.g. "alex", gives the
		// please-enter message, otherwise IsValidNickname checks the format.
		msPartner = txtNickname.getText().toString().toLowerCase().trim();
		if (msPartner.length() < 6) {
			sMessage += GetString(R.string.please_enter) + " " + GetString(R.string.nickname);
			bIsValid = false;
		} else {
			boolean bNicknameValid = objUtil.IsValidNickname(msPartner);
			if (!bNicknameValid) {
				sMessage += "- " + GetString(R.string.nickname_format) + "\n";
				bIsValid = false;
			}
		}
		txtNickname.setText(msPartner);

		// Code has single quotes removed, while remarks have each single quote doubled, e.g.
		// "it's" -> "it''s", after the trimmed remarks are written back.
		msCode = txtCode.getText().toString().trim().replace("'", "");
		txtCode.setText(msCode);

		msRemarks = txtRemarks.getText().toString().trim();
		txtRemarks.setText(msRemarks);
		msRemarks = msRemarks.replace("'", "''");

		// Validity follows the message text: any message means failure and shows the
		// incomplete-form alert.
		if (sMessage.length() == 0) return true;
		
		ShowAlert(GetString(R.string.incomplete_form), sMessage);
		return bIsValid;
	}
	
	private void ShowMessage(String message){
		ShowAlert(GetString(R.string.error), message);
	}
	
	// ===========================================================================
	// async task
	// ===========================================================================
	class asyncUpdate extends AsyncTask<String, String, String> {
       	/**
       	 * Starts as success, so a response without JSON counts as sent.
       	 */
       	boolean bStatus = true;
       	String sMessage = "";
       	
		@Override
		protected String doInBackground(String... arg0) {
			try {
				JSONObject json = new JSONObject();
				json.put("Username", appSettings.getNickname());
				json.put("RecipientUsername", msPartner);
				json.put("RequestCode", msCode);
				json.put("Message", msRemarks);

				WebService webservice = new WebService(getApplicationContext());
				webservice.SetRequestType(WebService.WebRequestType.NEW_CONTACT_REQUEST);
				dtoHttpRequest http = webservice.HttpPostGetJson(json);
		    	if (http.HasJSONResult()) {
		    		JSONObject jsonResult = http.GetJSONResult();
		    		
		    		bStatus = jsonResult.getBoolean("Status");
		    		if (!bStatus)
		    			sMessage += jsonResult.getString("Message");
		    	}
			} 
			catch (Exception ex){
				bStatus = false;
				VibeLog.e(PAGENAME, ex);
				sMessage += ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
			}
			
			return null;
		}

		protected void onPostExecute(String unused){
			// The progress dialog is dismissed before either result is shown.
			dialogProgress.dismiss();

			if(!bStatus)
				ShowMessage(sMessage);
			else {
				UpdateSuccess();
			}
		}
    }
	
	private void UpdateSuccess() {
		Intent intent = new Intent();
        // The broadcast carries Type add_partner and the partner nickname for receivers of
        // REFRESH_DATA.
        intent.setAction(CONST.REFRESH_DATA);
        intent.putExtra("Type", "add_partner");
        intent.putExtra("PartnerNickname", msPartner);
        sendBroadcast(intent);
        
        trackEvent(PAGENAME, "AddedContact", "");
        
		new AlertDialog.Builder(ChatInvitePartner.this)
			.setTitle(GetString(R.string.info))
			.setMessage(GetString(R.string.request_sent))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ClosePage();
				}
			})
			.create()
			.show();
	}
	
	private void ClosePage() {
		finish();
	}
}
