/*
 * Registers a new account from a social login: the launching intent supplies the social profile
 * JSON, account id, gender and email, and the user only chooses a nickname. Tapping the sign-up
 * button validates the nickname, shows a blocking progress dialog and runs RegisterSocialLogin in
 * the background. That task posts everything to the sign-up web service, then on success stores
 * the token, id and profile in settings and the local databases. Its post-execute step then either
 * shows the error or opens MainTab. Leaving by back or btnBack logs out of the social session
 * first.
 */
package com.elretro.ap7;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class UserSocialSignUp extends BaseActivity {
	
	
	private ProgressDialog dialogProgress;
	private dalUser dbUser;
	private dalPulse dbPulse;
	
	private EditText userName;
	/**
	 * Both values are copied from the intent extras in onCreate and sent unchanged in the sign-up
	 * request.
	 */
	private String JSONfb = "",FacebookAccountId="";
	private String msNickname = "", msGender="", msEmail = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME = "UserSocialSignUp";
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.user_social_sign_up);
		
		dbUser = new dalUser(this);
		dbPulse = new dalPulse(this);
		
		JSONfb = getIntent().getExtras().getString("jsonFb");
		FacebookAccountId = getIntent().getExtras().getString("FacebookAccountId");
		msGender = getIntent().getExtras().getString("FbGender");
		// Extra keys must match the sender's spelling exactly, including "FbEmaiL".
		msEmail = getIntent().getExtras().getString("FbEmaiL");
		
		// Any gender value other than exactly "male" is stored as "F"; the letter is later turned
		// into 1 or 0 for settings.
		if (msGender.equals("male"))
		{
			msGender ="M";
		}
		else {
			msGender ="F";
		}
			
		
		InitPage();
	}

	public void InitPage()
	{
		userName = (EditText) findViewById(R.id.username);
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
	
			case R.id.btnBack :
				// Ends the social session so an abandoned sign-up does not leave the user logged
				// in.
				LoginManager.getInstance().logOut();
				super.onBackPressed();
				break;
				
			case R.id.signupButton :
				SignUp();
				break;
		}
	}
	
	
	private void SignUp() {
		
		if (ValidateEntry()) {
			// Non-cancelable, so it stays up until onPostExecute dismisses it on either outcome.
			dialogProgress = ProgressDialog.show(this,GetString(R.string.please_wait) + " ...",GetString(R.string.logging_in) + "..." , false, false); 
			dialogProgress.setCancelable(false);

			RegisterSocialLogin register = new RegisterSocialLogin();
			  // Started with no arguments; doInBackground does not read its urls parameter.
			  @SuppressWarnings("unused")
			  AsyncTask<String, String, String> at = register.execute();
		}
	}
	
	
	private boolean ValidateEntry() 
	{
		UtilCommon u = new UtilCommon();
		String message = "";
		// Normalised before checking, e.g. " JohnDoe7 " becomes "johndoe7", 8 characters, which
		// passes the length check.
		msNickname = userName.getText().toString().toLowerCase().trim();

		// The format check runs only when the length is at least 6, so at most one problem is
		// reported.
		if (msNickname.length() < 6) {
			message += "- " + GetString( R.string.nickname_req) + "\n";
		}
		else if(!u.IsValidNickname(msNickname)){
			message += "- " + GetString(R.string.nickname_format) +"\n";
		}
		
		// Writes the normalised nickname back so the user sees the exact value that will be sent.
		userName.setText(msNickname);

		if (message.length() == 0) {
				return true;
		} else {
			ShowAlert(GetString(R.string.incomplete_form), message);
			return false;
		}
		}
	
	
	private void ShowMessage(String message) 
	{
	ShowAlert(GetString(R.string.error), message);
	VibeLog.e(PAGENAME, message);
	}

	/**
	 * Same logout as the btnBack path, but done after the default back handling.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		LoginManager.getInstance().logOut();
		return;
	}
	
	
	//------------------------------------------------------------------------------
		class RegisterSocialLogin extends AsyncTask<String, String, String> {
			private boolean bStatus = true;
			private String sMessage = "";
			private String sToken = "";
			private String sTokenExpiry = "";
			
			protected String doInBackground(String... urls) {

				  try 
				  {
					  JSONObject json = new JSONObject();
					  json.put("Username", msNickname);
					  json.put("SocialLoginID", FacebookAccountId);
					  json.put("LoginType", 1);
					  json.put("SocialLoginData", JSONfb);
					  json.put("AppVersion", "2.60.7");
					  json.put("AndroidDeviceToken", CONST.RegisterIdGCM);
					  
					  WebService oWebService = new WebService(getApplicationContext());
					  oWebService.SetRequestType(WebService.WebRequestType.SOCIAL_SIGN_UP);
					  dtoHttpRequest oResult = oWebService.HTTPSPostGetJson(json);
					  if (oResult.HasJSONResult()) {
						  JSONObject json2 = oResult.GetJSONResult();

						  // A false Status keeps the server's Message text for the error alert.
						  bStatus = json2.getBoolean("Status");
						  if (bStatus) {
							  trackEvent(PAGENAME, "SignUp", "");
							  sToken = json2.getString("AuthorizationToken");
							  
							  appSettings.setToken(sToken);
							  sTokenExpiry = json2.getString("TokenExpiryDateTime");
							  appSettings.setTokenExpiry(sTokenExpiry);
							  
							  appSettings.setNickname(msNickname);
							  dtoUserProfile oUser = new dtoUserProfile();
							  oUser.setUserID(json2.getInt("UserID"));
							  oUser.setNickname(msNickname);
							  oUser.setGender(msGender);
							  oUser.setData2(json2.getString("Field2"));  
							  oUser.setEmail(msEmail);
							  
							  appSettings.setID(json2.getInt("UserID"));
							  // Stored as 1 for "M" and 0 for anything else.
							  appSettings.setGender((byte) (msGender.equals("M")?1:0));
							  dbUser.AddUserToDB(oUser);
							  
							  appSettings.setNickname(msNickname);
							  Intent intent = new Intent();
				              // Tells any receiver registered for this action that sign-up has
				              // finished.
				              intent.setAction("com.elretro.ap7.filter.splash");
				              sendBroadcast(intent);
				              
				              
				              dbPulse.SetNickname(msNickname);
					          dbPulse.InitProfile();
							} else {
							sMessage = json2.getString("Message");
							}
					  }
					  else 
					  {
                           if(oResult.HasError()){
                        	   bStatus = false;
   							   sMessage = oResult.GetErrorMessage();
                        	}
					  }
				  } 
				  catch (Exception e) 
				  {
				  bStatus = false;
				  VibeLog.e(PAGENAME, e);
				  sMessage = e.getMessage();
				  }
				  // The return value is unused; onPostExecute reads the fields instead.
				  return null;
		}

		/**
		 * Runs on the UI thread. On failure the screen stays open so the user can retry. On
		 * success it sets ForceLogout to 1, opens MainTab and finishes, so back does not return to
		 * sign-up.
		 */
		protected void onPostExecute(String result) {
				if (!bStatus)
				{
					ShowMessage(sMessage);
					dialogProgress.dismiss();
				}
				else
				{
					
					appSettings.setNickname(msNickname);
					dialogProgress.dismiss();
					appSettings.SetPreferenceInt("ForceLogout", 1);
					Intent intent = new Intent(getApplicationContext(), MainTab.class);
					startActivity(intent);
					finish();
				}
			
		}
		}
		
		 
}
