/*
 * Signs a user in and prepares local data for the session. The Login button, or Enter in either
 * field once both hold text, runs CheckLogin, which hides the keyboard, validates, locks the
 * orientation, shows a non-cancelable progress dialog and starts Authenticate. On a worker thread
 * Authenticate posts the credentials and stores the returned token, expiry and nickname in
 * appSettings, then broadcasts a splash action. It fetches and stores the profile the first time a
 * nickname is missing locally, copies ID, age and gender from the local profile, and upgrades
 * pulse data when the local user version is below 562. onPostExecute dismisses the dialog, shows
 * the error or opens MainTab, and releases the orientation lock.
 */
package com.elretro.ap7;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.UtilDate;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;


import org.json.JSONObject;

public class UserLogin extends BaseActivity
{
	private final int DIALOG_YES_NO = 1;	
	
	private TextView lblUserName;
	private TextView lblPassword;
	private TextView txtNickname;
	private TextView txtPassword;

	private ProgressDialog dialogProgress;
    
	/**
	 * Lowercased, trimmed nickname from ValidateInput; Authenticate later replaces it with the
	 * Username the server returns, and that value is what gets saved and looked up locally.
	 */
	private String msNickname = "";
	private String msPassword = "";		
		
	/**
	 * Created in onCreate and created again inside Authenticate after a token arrives;
	 * FirstTimeLogin writes the fetched profile through it.
	 */
	private dalUser dbUser;
	/**
	 * Used by FirstTimeLogin; UpgradePulse creates its own instance instead.
	 */
	private dalPulse dbPulse;
		
	private boolean mbShowPassword = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		this.PAGENAME="UserLogin";
        super.onCreate(savedInstanceState);
	
        setContentView(R.layout.user_login);
        
		dbUser = new dalUser(getApplicationContext());
		dbPulse = new dalPulse(getApplicationContext());
        
        txtNickname = (TextView)findViewById(R.id.txtNickname);
        txtPassword = (TextView)findViewById(R.id.txtPassword);
        
        // Prefills the nickname held in appSettings, which Authenticate sets on each successful
        // login.
        txtNickname.setText(appSettings.getNickname());        
   
        // Both fields share keyListener so Enter in either one can submit.
        txtNickname.setOnKeyListener(keyListener);
        txtPassword.setOnKeyListener(keyListener);
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnLogin:
			CheckLogin();
			break;
		case R.id.lblForgot:
			ForgotPassword();
			break;
		case R.id.lblNewAcc:
			RedirectToSignUp();
			break;
		case R.id.btnShowPassword:
        	ShowPassword();
        	break;
		case R.id.btnBack:
        	super.onBackPressed();
			break;
		}
	}
	
	public void RedirectToSignUp()
	{
		Intent intent = new Intent(UserLogin.this, UserSignUp.class);
		startActivity(intent);
		// The login page finishes, so going back from sign-up does not return here.
		finish();
	}
		
	private void ShowPassword()
	{
		if (mbShowPassword == false)
		{
			txtPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
			mbShowPassword = true;
		} 
		else
		{
			txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mbShowPassword = false;
		}
	}
	
	private void ForgotPassword()
	{
		Intent intent = new Intent(UserLogin.this, UserForgot.class);
		// Unlike sign-up, the login page stays open underneath, so the user comes back here when
		// the reset page closes.
		startActivity(intent);
	}

	private void CheckLogin()
	{	
		// The keyboard is hidden first; getCurrentFocus returns null when no view has focus, which
		// is why the check is needed.
		View view = getCurrentFocus();
		if (view != null) {
		    InputMethodManager inputMgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		if (ValidateInput()==true)
		{	
			// Lock the current orientation while the login request runs
			if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			// Created with cancelable false, and setCancelable repeats this, so Back cannot
			// dismiss the dialog while the request runs.
			dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.logging_in) + "...", false, false);
			dialogProgress.setCancelable(false);
			
			Authenticate asyncobj = new Authenticate();
			asyncobj.execute();
		}
	}
	
	private boolean ValidateInput()
	{
		String sError = "";
		
		// Lowercasing happens before the length and format checks, so "Retro.Fan" is checked and
		// sent as "retro.fan", and the field then shows the normalized text.
		msNickname = txtNickname.getText().toString().toLowerCase().trim();
		msPassword = txtPassword.getText().toString().trim();
		
		txtNickname.setText(msNickname);
		
		UtilCommon utilCommon = new UtilCommon();
		// A short nickname reports only the required message; the format check runs only from six
		// characters up.
		if (msNickname.length() < 6)
			sError = "- " + GetString(R.string.nickname_req) + "\n";
		else if (utilCommon.IsValidNicknameWithDot(msNickname) == false)
			sError = "- " + GetString(R.string.nickname_format) + "\n";
			
		// Password errors are appended, so one alert can list a nickname problem and a password
		// problem on separate lines.
		if (msPassword.length() < 6)
		{
			if (msPassword.length() < 6)
				sError += "- " + GetString(R.string.password_req) + "\n";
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
		// Each failure shown to the user is also logged.
		VibeLog.e(this.PAGENAME, p_Message);
	}
	
	//----------------------------------------------------
	// LoginSuccess
	//----------------------------------------------------
	private void LoginSuccess()
	{
		// ForceLogout is set to 1 before MainTab opens; finishing afterwards keeps Back from
		// returning to the login page.
		appSettings.SetPreferenceInt("ForceLogout", 1);
		
		Intent intent = new Intent(UserLogin.this, MainTab.class);
		startActivity(intent);
		finish();
	}
	
	//----------------------------------------------------
	// keyListener
	//----------------------------------------------------
	private View.OnKeyListener keyListener = new View.OnKeyListener()
    {        
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {        	
            // Only the ENTER key-down event acts; key-up is ignored, so one press submits once.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
            {
            	// Both fields must be non-empty here; CheckLogin still runs the full validation.
            	if (txtNickname.getText().toString().length() > 0  &&
            		txtPassword.getText().toString().length() > 0)            	
             	   CheckLogin();
            }

            // Returning false lets the field handle the key as well.
            return false;

        }
    };  	
	
	//---------------------------------------------------------------------------------------------------------
	// Authenticate
	//---------------------------------------------------------------------------------------------------------	
	public class Authenticate extends AsyncTask<String, String, String>
	{
		/**
		 * Starts true; every failure path below sets it false, including a reply without a JSON
		 * result.
		 */
		boolean bStatus = true;
		
		String sToken = "";
		String sTokenExpiry = "";
		String sMessage = "";
		
    	protected String doInBackground(String... aurl)
    	{       		    		
        	dtoHttpRequest httpRequest;
    		JSONObject jsonResult;
        	try
        	{       
        		JSONObject jsonParams = new JSONObject();
                jsonParams.put("Username", msNickname);
                jsonParams.put("Password", msPassword);
                // Sends a fixed app version string and the device token held in
                // CONST.RegisterIdGCM along with the credentials.
                jsonParams.put("AppVersion", "2.60.7");
                jsonParams.put("AndroidDeviceToken", CONST.RegisterIdGCM);                
                
                WebService webService = new WebService(getApplicationContext());
                webService.SetRequestType(WebService.WebRequestType.LOGIN);
                httpRequest = webService.HTTPSPostGetJson(jsonParams);
                
				if (httpRequest.HasJSONResult())
        		{	
					jsonResult = httpRequest.GetJSONResult();
					bStatus = jsonResult.getBoolean("Status");	
					// Username is read before Status is checked, so a reply lacking that key
					// throws and ends in the please-try-again text even for a rejected login.
					msNickname = jsonResult.getString("Username");
					
					if (bStatus==true)
					{
						sToken = jsonResult.getString("AuthorizationToken");
						// An empty token counts as failure even when Status is true, and sMessage
						// stays empty in that case.
						if (sToken.length()==0)
							bStatus = false;
						else
						{
							appSettings.setToken(sToken);
							sTokenExpiry = jsonResult.getString("TokenExpiryDateTime");
							appSettings.setTokenExpiry(sTokenExpiry);
							
							appSettings.setNickname(msNickname);
							dbUser = new dalUser(getApplicationContext());
							
							Intent intent = new Intent();
							// The broadcast goes out once the token and nickname are stored,
							// before any profile work.
							intent.setAction("com.elretro.ap7.filter.splash");
							sendBroadcast(intent);
							
							// The profile is fetched only for nicknames not yet stored locally;
							// FirstTimeLogin may set bStatus false, yet the lookup below still
							// runs.
							if (dbUser.IsUserExistsLocally(msNickname)==false)						
								FirstTimeLogin();
								
							dtoUserProfile dtoProfile = dbUser.GetUserProfile(msNickname);
							if (dtoProfile!=null)
							{							
								appSettings.setID(dtoProfile.getUserID());
								// Age comes from the stored date of birth through UtilDate.
								appSettings.setAge(new UtilDate().GetAge(dtoProfile.getDOB()));
								
								int iGender = 0;
								// Gender is stored as byte 1 for "M" and 0 for any other value.
								if (dtoProfile.getGender().equals("M")==true)
									iGender = 1;
								appSettings.setGender((byte)iGender);								
								
								int iUserVersion = dbUser.GetUserVersion();
								// A local user version below 562 triggers UpgradePulse, followed
								// by UpdateUserVersion.
								if (iUserVersion<562)
								{
									UpgradePulse();
									dbUser.UpdateUserVersion();								
								}
							}							
						}
					}
					else
						sMessage += jsonResult.getString("Message");
        		}
				else
				{
					// With no JSON reply the login fails, using the request's own error text when
					// GetErrorMessage provides it; anything that call throws is ignored.
					bStatus = false;
					try
					{
						sMessage += httpRequest.GetErrorMessage();
					}
					catch (Exception e)
					{
					}
				}
    		}
        	catch (Exception e)
        	{	
        		bStatus = false;
        		Log.i(PAGENAME + " by Morgan", e.toString());
				VibeLog.e(PAGENAME, e);
        		// Any exception replaces the detail with please-try-again text, while the
        		// exception itself is logged.
        		sMessage += GetString(R.string.please_try_again);        	
        	}	
            return null;
        }
    	
		/**
		 * Called from doInBackground on the worker thread; it fetches the profile through
		 * GET_PROFILE and saves it with AddUserToDB. It overwrites bStatus, so a false Status here
		 * turns the whole login into a failure even though the token is already stored.
		 */
		public void FirstTimeLogin()
		{
        	try
        	{
        		JSONObject jsonParams = new JSONObject();
                jsonParams.put("Username", msNickname);
                
                WebService webService = new WebService(getApplicationContext());
                webService.SetRequestType(WebService.WebRequestType.GET_PROFILE);
                dtoHttpRequest httpRequest = webService.HttpPostGetJson(jsonParams);
                
				if (httpRequest.HasJSONResult())
        		{               
					JSONObject jsonResult = httpRequest.GetJSONResult();
		        	bStatus = jsonResult.getBoolean("Status");
		        	if (bStatus==true)
		        	{
                		UtilCommon utilCommon = new UtilCommon();
                		
                		dtoUserProfile dtoProfile = new dtoUserProfile();
                		dtoProfile.setUserID(jsonResult.getInt("UserID"));
                		dtoProfile.setNickname(msNickname);
                		dtoProfile.setGender(jsonResult.getString("GenderName"));
                		dtoProfile.setData2(jsonResult.getString("Field2"));
                		dtoProfile.setEmail(jsonResult.getString("EmailAddress"));
                		dtoProfile.setPhoto(jsonResult.getString("ProfilePhotoURI"));
                		dtoProfile.setPhotoThumbnail(jsonResult.getString("ProfileThumbnailPhotoURI"));
                		// UtilCommon converts the date-of-birth string; the age set after login is
                		// computed from this value.
                		dtoProfile.setDOB(utilCommon.ConvertStringToDate(jsonResult.getString("DateOfBirth")));
                		dtoProfile.setBalance(jsonResult.getInt("Balance"));
                		
                		dbUser.AddUserToDB(dtoProfile);
		        	}
		        	else
		        		sMessage += jsonResult.getString("Message");
        		}
				else
				{
					bStatus = false;
					sMessage += GetString(R.string.please_try_again);
				}
        		
        		// The pulse profile is initialized for this nickname whether or not the profile
        		// fetch succeeded, provided nothing threw first.
        		dbPulse.SetNickname(msNickname);
        		dbPulse.InitProfile();
        	}
        	catch (Exception e)
        	{
        		bStatus = false;
				VibeLog.e(PAGENAME, e);
        		sMessage += GetString(R.string.please_try_again);
        	}
		}
		
		public void UpgradePulse()
		{
			// The preference key is built from the nickname, for example "retro.fan_pulseimage",
			// and reset to 0 before the pulses are upgraded.
			String sPreferenceName = appSettings.getNickname() + "_pulseimage";
			appSettings.SetPreferenceInt(sPreferenceName, 0);
			
			// This local instance shadows the dbPulse field.
			dalPulse dbPulse = new dalPulse(getApplicationContext());
			dbPulse.SetNickname(msNickname);
			dbPulse.UpgradePulses();
		}
		
    	protected void onPostExecute(String result)
		{	
    		dialogProgress.dismiss();

			if (bStatus==false)
				ShowMessage(sMessage);
			else
				LoginSuccess();
			
			// Restores sensor-driven orientation, undoing the lock from CheckLogin after both
			// success and failure.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
	}

}
