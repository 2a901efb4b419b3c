/*
 * Entry screen that offers email login, sign-up and Facebook login, and on first run prepares
 * local storage before anything else. A successful Facebook login triggers a Graph "me" request,
 * whose id, gender and email feed the Authenticate task. That task posts the id to the
 * FACEBOOKLOGIN service and stores the returned token, nickname and profile in appSettings and the
 * local user database. It then opens MainTab, or UserSocialSignUp with the Facebook data whenever
 * its status ends false. First-run setup runs in asyncFirstTime behind a modal dialog, while a GCM
 * registration task publishes its id through CONST.RegisterIdGCM for later login requests.
 */
package com.elretro.ap7;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elretro.ap7.dal.DBAdapter;
import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.InitApp;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class Main extends BaseActivity {
	/**
	 * Broadcast action that receiverSplash listens for; any sender of it closes this screen.
	 */
	public static final String FILTER_SPLASH = "com.elretro.ap7.filter.splash";
	private LinearLayout layoutTop, layoutBottom;

	
	private CallbackManager callbackManager;
	private LoginButton loginButton;
	/**
	 * Filled from the Graph response in FacebookCallBackResult and forwarded as extras by
	 * RedirectToSocialSignUp; FacebookAccountId is also the SocialLoginID that Authenticate sends.
	 */
	private String FacebookAccountId,FBgraphObject,FbGender,FbEmaiL;
	
	private Button btnSignUp, btnLogin;
	/**
	 * Set while a first-run task started here is live; RunFirstTime starts a task only when this
	 * is null, and onStop nulls it after cancelling.
	 */
	private asyncFirstTime oAsync;
	/**
	 * Set by RunFirstTime and nulled only in asyncFirstTime.onPostExecute, so onStart reads a
	 * non-null value with no task as an interrupted first run.
	 */
	private ProgressDialog dialogProgress;
	private dalUser dbUser;
	/**
	 * Username returned by the login service, written on the background thread and used as the key
	 * for the local user and pulse records.
	 */
	private String msNickname = "";
	private dalPulse dbPulse;
	private static Analytics analytics;

	//For Google Cloud Messaging

	private GoogleCloudMessaging gcm;
	// Sender ID used for GCM registration
	private String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	private String regid;

	/**
	 * Holds the UUID read at the start of asyncFirstTime so logAppError can send it as
	 * ErrorDescription.
	 */
	private String tempMessage = "";

	@Override
	public void onCreate(Bundle bundle) {
		PAGENAME = "Main";
		super.onCreate(bundle);
		// The SDK is initialised before setContentView because the layout inflates a Facebook
		// LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.main);
		appSettings.setCallMode(0);
		
		// On first run, setup is delayed one second and then posted to the Facebook button's
		// queue, so it runs after that view is attached; SkipLock is called first.
		if(appSettings.IsFirstTimeRun())
		{
			SkipLock();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.authButton).post(new Runnable() {
						@Override
						public void run() {
							RunFirstTime();
						}
					});

				}
			}, 1000);
		}
		analytics = new Analytics(this);

		InitPage();
		getRegId();
		appSettings.SetPreferenceInt("PreviousPage", -1); // we need to reset our previous page when start our app.
	}

	private void InitPage()
	{
		// The app folder is created only when external storage is mounted; otherwise nothing is
		// created here.
		if ("mounted".equals(Environment.getExternalStorageState())) {
            File file = new File(AppSettings.GetPathSDCard());
            if (!file.exists()) {
                file.mkdirs();
            }

        }
		// Records 562 as the version string; Authenticate compares the stored user version against
		// the same number.
		appSettings.SetPreference("VERSION_NO",String.valueOf(562));

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		layoutTop = (LinearLayout) findViewById(R.id.layoutTopContent);
		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottomContent);

        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton)findViewById(R.id.authButton);
        loginButton.setReadPermissions("email");
        Drawable drawable = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        // The Facebook icon is scaled to 1.45 times its intrinsic size, so a 40-pixel icon becomes
        // 58 pixels; the paddings come from dimension resources.
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*1.45f), (int)(drawable.getIntrinsicHeight()*1.45f));
        loginButton.setCompoundDrawables(drawable, null, null, null);
        loginButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        loginButton.setPadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0,
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
        // Login results reach FacebookCallBackResult only through callbackManager, which
        // onActivityResult feeds.
        loginButton.registerCallback(callbackManager, new FacebookCallBackResult());
		ClickListener click = new ClickListener();

		btnLogin.setOnClickListener(click);
		btnSignUp.setOnClickListener(click);
		loginButton.setOnClickListener(click);
		
		IntentFilter intentFilter = new IntentFilter(FILTER_SPLASH);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(receiverSplash, intentFilter);

		// The top block slides up from a quarter of the screen height (480 pixels on a 1920-pixel
		// screen) while the bottom block fades in. Both start after 700 ms and last 700 ms, and
		// fillBefore shows the start state during the delay.
		TranslateAnimation slide = new TranslateAnimation(0, 0, (getResources().getDisplayMetrics().heightPixels/4), 0);
		slide.setFillEnabled(false);
		slide.setFillBefore(true);
		slide.setFillAfter(false);
		slide.setStartOffset(700);
		slide.setDuration(700);
		layoutTop.startAnimation(slide);
		
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setFillEnabled(false);
		alpha.setFillBefore(true);
		alpha.setFillAfter(false);
		alpha.setStartOffset(700);
		alpha.setDuration(700);
		layoutBottom.startAnimation(alpha);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts setup after onStop cancelled it mid-run, because onStop nulls oAsync but leaves
		// dialogProgress set.
		if(dialogProgress != null && oAsync == null && appSettings.IsFirstTimeRun())
			RunFirstTime();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the Facebook login activity result to the SDK, which then calls
		// FacebookCallBackResult.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		
	}

	private void RunFirstTime()
	{
		// The dialog cannot be cancelled, so it blocks the screen until
		// asyncFirstTime.onPostExecute dismisses it.
		dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.first_time_process) + "...", false, false);
		dialogProgress.setCancelable(false);

		if(oAsync == null)
		{
			oAsync = new asyncFirstTime();
			oAsync.execute();
		}
	}
	
	private void ShowMessage(String sMessage)
	{
		ShowAlert(GetString(R.string.error), sMessage);
		VibeLog.e(PAGENAME,sMessage);
	}
	/**
	 * Called after a failed Authenticate run, so the sign-up screen receives the Facebook data
	 * collected before login was tried.
	 */
	public void RedirectToSocialSignUp()
	{
		Intent i = new Intent(this,UserSocialSignUp.class);
		i.putExtra("jsonFb", FBgraphObject);
		i.putExtra("FacebookAccountId", FacebookAccountId);
		i.putExtra("FbGender", FbGender);
		i.putExtra("FbEmaiL", FbEmaiL);
		this.startActivity(i);
	}
	//============================================================
	// Event capture & Handling
	//============================================================
	private class ClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Matches the clicked view by identity. Email login and sign-up open their own
			// screens, and the Facebook button only records an analytics event here.
			if(v == btnLogin)
			{
				Intent newActivity = new Intent(getApplicationContext(), UserLogin.class);
				startActivity(newActivity);
			}
			else if(v == btnSignUp)
			{
				Intent newActivity = new Intent(getApplicationContext(), UserSignUp.class);
				startActivity(newActivity);
			}
			else if(v == loginButton)
			{
				trackEvent(PAGENAME, "Facebook Button Click", "");
			}
		}
	}

	/**
	 * Logs in with the Facebook id on a background thread. bStatus and sMessage collect the
	 * outcome, and onPostExecute picks the next screen from bStatus alone.
	 */
	public class Authenticate extends AsyncTask<String, String, String> 
	{
		ProgressDialog loadingDialog;
		boolean bStatus = true;
		String sMessage = "";
		String sToken = "";
		String sTokenExpiry = "";
		
		@Override
		protected void onPreExecute() {
			loadingDialog = ProgressDialog.show(Main.this, GetString(R.string.please_wait), GetString(R.string.processing), true, false);
		}
		@Override
		protected String doInBackground(String... params) {
			dtoHttpRequest httpResponse = null;
			
			try
			{
				JSONObject json = new JSONObject();
				// LoginType 1 is sent with the Facebook id as SocialLoginID; the device token is
				// whatever getRegId has stored by then.
				json.put("LoginType",1);
				json.put("SocialLoginID",FacebookAccountId);
				json.put("AppVersion","2.60.7");
				json.put("AndroidDeviceToken",CONST.RegisterIdGCM);

				WebService ws = new WebService(getApplicationContext());
				
				ws.SetRequestType(WebService.WebRequestType.FACEBOOKLOGIN);
				httpResponse = ws.HTTPSPostGetJson(json);

				if (httpResponse.HasJSONResult()) {
					json = httpResponse.GetJSONResult();

					bStatus = json.getBoolean("Status");
					// Username is read before Status is checked, so a response missing it throws
					// and is handled as a failure in the catch.
					msNickname = json.getString("Username");
					if(bStatus)
					{
						sToken = json.getString("AuthorizationToken");
						
						// An empty token counts as a failure even when Status is true.
						if(sToken.length() == 0)
						{
							bStatus = false;
							return null;
						}
						
						//Initialising Database User
						dbUser = new dalUser(getApplicationContext());
						//Saving data into local variables
						appSettings.setToken(sToken);
						sTokenExpiry = json.getString("TokenExpiryDateTime");
						appSettings.setTokenExpiry(sTokenExpiry);
						appSettings.setNickname(msNickname);

						//Initialising User table database
						if (!dbUser.IsUserExistsLocally(msNickname))
							FirstTimeLogin();

						dtoUserProfile userProfile = dbUser.GetUserProfile(msNickname);

						if (userProfile != null) {
							appSettings.setID(userProfile.getUserID());
							// Gender is stored as 1 for "M" and 0 for anything else.
							byte gender = userProfile.getGender().equals("M") ? (byte) 1 : (byte) 0;
							appSettings.setGender(gender);

							// Users stored with a version below 562 get their pulse data upgraded
							// once, then their stored version is updated.
							if(dbUser.GetUserVersion() < 562){
								UpgradePulse();
								dbUser.UpdateUserVersion();
							}
						}
						return null;
					}
					else
					{
						sMessage += json.getString("Message");
						return null;
					}
				} 
				else 
				{
					// With no JSON result, control falls through to append the response's error
					// message below.
					bStatus = false;
				}
				
			}
			catch(Exception e)
			{
				Log.v("Catch Error","ERROR");
				bStatus = false;
				VibeLog.e(PAGENAME, e);
				sMessage += GetString(R.string.please_try_again);
				return null;
			}
			
			try
			{
				// Errors while reading the message are ignored, leaving sMessage unchanged.
				sMessage += httpResponse.GetErrorMessage();
			}
			catch(Exception e){}
			
			return null;
		}

		/**
		 * Fetches the profile by username through GET_PROFILE and adds it to the local user table
		 * when Status is true.
		 */
		public void FirstTimeLogin()
		{
			try 
			{
				JSONObject json = new JSONObject();
				json.put("Username", msNickname);
				WebService ws = new WebService(getApplicationContext());
				ws.SetRequestType(WebService.WebRequestType.GET_PROFILE);
				dtoHttpRequest oResponse = ws.HttpPostGetJson(json);

				if (oResponse.HasJSONResult()) 
				{
					json = oResponse.GetJSONResult();

					bStatus = json.getBoolean("Status");
					if (bStatus) 
					{
						UtilCommon common = new UtilCommon();
						dbUser = new dalUser(getApplicationContext());
						dtoUserProfile userProfile = new dtoUserProfile();
						userProfile.setUserID(json.getInt("UserID"));
						userProfile.setNickname(msNickname);
						userProfile.setGender(json.getString("GenderName"));
						userProfile.setData2(json.getString("Field2"));
						userProfile.setEmail(json.getString("EmailAddress"));
						userProfile.setPhoto(json.getString("ProfilePhotoURI"));
						userProfile.setPhotoThumbnail(json.getString("ProfileThumbnailPhotoURI"));
						//Change string date to date object
						userProfile.setDOB(common.ConvertStringToDate(json.getString("DateOfBirth")));

						//Updating database
						dbUser.AddUserToDB(userProfile);
					}
					else 
					{
						sMessage += json.getString("Message");
					}
				}
				
				// The pulse profile is initialised whether or not the profile request succeeded;
				// only an exception skips it.
				dbPulse = new dalPulse(getApplicationContext());

				dbPulse.SetNickname(msNickname);
				dbPulse.InitProfile();
			} 
			catch (Exception ex) 
			{
				bStatus = false;
				VibeLog.e(PAGENAME, ex);
				sMessage += GetString(R.string.please_try_again);
			}
		}
		public void UpgradePulse(){
			// Resets the per-user pulse image counter, keyed as nickname plus "_pulseimage" (for
			// example "alex_pulseimage"), then upgrades the stored pulses for msNickname.
			String prefKey = appSettings.getNickname() + "_pulseimage";
			appSettings.SetPreferenceInt(prefKey, 0);

			dbPulse = new dalPulse(getApplicationContext());
			dbPulse.SetNickname(msNickname);
			dbPulse.UpgradePulses();
		}
		@Override
		protected void onPostExecute(String result) 
		{
   			if(loadingDialog != null)
   				loadingDialog.dismiss();
			// Any failure, including a rejected login, leads to social sign-up; success opens
			// MainTab and finishes this screen.
			if (!bStatus)
				RedirectToSocialSignUp();
   			else
   				LoginSuccess();
			Main.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	/**
	 * Generates identifiers on first run, copies resources to external storage and opens the
	 * database. Exceptions are only logged, so onPostExecute dismisses the dialog either way.
	 */
	class asyncFirstTime extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
            String UUID = appSettings.getUUID();

            tempMessage = UUID;
            new logAppError().execute();
            try
			{
                // An empty UUID means none is stored yet. A random one is saved, and PinOnOff and
                // PinValue get hash codes of the UUID plus "_pin_off" and of the current GMT time
                // string.
                if (UUID.length() == 0)	//No UUID stored yet, lets create new
				{
					appSettings.setRawKeyVersion(1);
                    UUID = java.util.UUID.randomUUID().toString();
                    appSettings.setUUID(UUID);
                    String	pin_key = UUID + "_pin_off";
                    UUID = String.valueOf(pin_key.hashCode());
                    appSettings.SetPreference("PinOnOff",UUID);
					
					Date date = new Date();
					pin_key = date.toGMTString();
					appSettings.SetPreference("PinValue",String.valueOf(pin_key.hashCode()));
                }
                
                //We need to copy some files to the SDCard
            	InitApp init = new InitApp(getApplicationContext());
        		init.Prepare();
        		init.CopyResourceToSD();
				// The first-run flag is cleared only after the copy succeeds; an exception before
				// this line leaves it set, so setup runs again on the next launch.
				appSettings.setFirstTimeRun(false);
				
				//Lets prepare the database
				DBAdapter.getInstance(getApplicationContext());
			} 
			catch (Exception e) 
			{
				VibeLog.e(PAGENAME, e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			if(dialogProgress != null)
				dialogProgress.dismiss();
			dialogProgress = null;
		}
	}
	/**
	 * Sends tempMessage to LOG_APP_ERROR with code 1006. The response is ignored, and a failure
	 * only sets sMessage to "false".
	 */
	class logAppError extends AsyncTask<String, String, String> {
		boolean bStatus = true;
		String sMessage = "";

		@Override
		protected String doInBackground(String... params) {

			try {
				JSONObject json = new JSONObject();

				json.put("ErrorCode", 1006);
				json.put("ErrorDescription", tempMessage);
				json.put("AppName", "Elretro-Android");
				json.put("AppVersion", "562");


				WebService webs = new WebService(Main.this);
				webs.SetRequestType(WebService.WebRequestType.LOG_APP_ERROR);
				webs.HTTPSPostGetJson(json).HasJSONResult();

			} catch (Exception ex) {
				bStatus = false;
				sMessage = "false";
			}

			return sMessage;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
	private void LoginSuccess()
	{
		// Sets ForceLogout to 1 before opening MainTab; finish removes this screen from the back
		// stack.
		appSettings.SetPreferenceInt("ForceLogout", 1);

		startActivity(new Intent(this, MainTab.class));

		finish();
	}
	//============================================================
	// Receivers
	//============================================================
	private BroadcastReceiver receiverSplash = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			CloseActivity();
		}	
	};
	private void CloseActivity()
	{
		this.finish();
	}

	@Override
	protected void onStop() {
		
		if(oAsync != null)
		{
			try
			{
				// Cancelling here also dismisses the dialog without nulling it, which is what lets
				// onStart restart the task.
				oAsync.cancel(true);
				oAsync = null;
				if(dialogProgress != null && dialogProgress.isShowing())
					dialogProgress.dismiss();
			}
			catch(Exception ex){}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// analytics is static and reassigned in each onCreate, so this stops the session of the
		// latest instance.
		analytics.stopSession();
		unregisterReceiver(receiverSplash);
		super.onDestroy();
	}

	/**
	 * Registers with GCM on a background thread and publishes the id through CONST.RegisterIdGCM,
	 * which Authenticate sends as AndroidDeviceToken. An IOException leaves that value unchanged.
	 */
	public void getRegId(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					if ( gcm != null && gcm.register(PROJECT_NUMBER)!=null) {
						regid = gcm.register(PROJECT_NUMBER);


						msg = "Device registered";
						CONST.RegisterIdGCM = regid;

						Log.i("GCM", "registered");

					} else {

						analytics.trackEvent("Main", "GCM", "Return Null");
						Log.i("GCM", "return null");

					}


				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.i("GCM", "error ");


				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

				Log.i("GCM", msg);

			}
		}.execute(null, null, null);
	}

	private class FacebookCallBackResult implements FacebookCallback<LoginResult> {
		@Override
		public void onSuccess(LoginResult loginResult) {
			// Requests the listed Graph fields and starts Authenticate only when a JSON object
			// comes back; a null object shows a failure toast.
			GraphRequest request = GraphRequest.newMeRequest(
					loginResult.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(final JSONObject object, GraphResponse response) {
							if (object == null) {
								Toast.makeText(getApplicationContext(), GetString(R.string.fail), Toast.LENGTH_LONG).show();
								return;
							}
							FBgraphObject = object.toString();
							FacebookAccountId = object.optString("id");
							FbGender = object.optString("gender");
							FbEmaiL = object.optString("email");
							new Authenticate().execute();
							trackEvent(PAGENAME, "Facebook Success", "");
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id,name,email,first_name,last_name,locale,timezone,gender,link");
			request.setParameters(parameters);
			request.executeAsync();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), GetString(R.string.cancel), Toast.LENGTH_LONG).show();
			trackEvent(PAGENAME, "Facebook Cancel", "");
		}

		@Override
		public void onError(FacebookException e) {
			// On the first error the button switches to web-only login and retries by clicking
			// itself. A later error under web-only shows a failure toast.
			if(loginButton.getLoginBehavior() != LoginBehavior.WEB_ONLY)
			{
				loginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);
				loginButton.performClick();
			}
			else
				Toast.makeText(getApplicationContext(), GetString(R.string.fail), Toast.LENGTH_LONG).show();
		}
	}
}
