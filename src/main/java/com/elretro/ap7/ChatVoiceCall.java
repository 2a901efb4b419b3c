/*
 * Runs the voice call screen for a call held by a bound chat service. Each create or new intent
 * finds the views, wires the buttons and rebinds to the service. Once connected, it registers a
 * callback and reads the current call to fill in the contact and pick the ringing or connected
 * layout. Clicks hand hang-up, mute and speaker to the service and restyle the buttons. When the
 * call ends, the caller of a connected call reports the duration to a web service. Calls over ten
 * seconds open a rating dialog; shorter ones close the screen, sending a missed-call command if
 * the call never connected.
 */
package com.elretro.ap7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.ui.dialog.DialogRatingCall;
import com.elretro.ap7.util.ImageManager;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class ChatVoiceCall extends BaseActivity {
	private ImageButton btnEndCall, btnMicrophone, btnSpeaker;
	private TextView txtName, txtStatus;
	private ImageView imgContact;
	private Chronometer chronoTimer; 
	private dtoContact contact;
	private ServiceChatNew svcChat;
	private ServiceConnection mConnChat;
	private boolean onCall = false, oneTimeRun = false;
	private ImageManager imgManager;
	private int padding, callDurationForSec = 0;
	private boolean isOnCallingPartner = false; //true while this side is calling the partner
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_voice_call);
		
		// InitPage also runs from onNewIntent, so a reused activity is reset and rebound the same
		// way.
		InitPage();
		
		//Make screen on to view better
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);		
		InitPage();
	}
	
	/**
	 * The views must be found before the binding's async callback reaches CheckCallStatus and
	 * Established, which use them.
	 */
	private void InitPage(){
		PAGENAME = "ChatVoiceCall";

		//Get resource in dimen.xml
		padding = getResources().getDimensionPixelSize(R.dimen.dp_16);
		
		//Init part
		imgManager = new ImageManager(ChatVoiceCall.this);
		imgContact = (ImageView) findViewById(R.id.imgContact);
		txtName = (TextView) findViewById(R.id.txtName);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		btnEndCall = (ImageButton) findViewById(R.id.btnEndCall);
		btnMicrophone = (ImageButton) findViewById(R.id.btnMicrophone);
		btnSpeaker = (ImageButton) findViewById(R.id.btnSpeaker);
		chronoTimer = (Chronometer) findViewById(R.id.chronoTimer);		
		ClickListener listener = new ClickListener();
		btnEndCall.setOnClickListener(listener);
		
		btnMicrophone.setOnClickListener(listener);
		btnSpeaker.setOnClickListener(listener);
		
		//Bind to service
		BindService();		
	}
	
	/**
	 * Runs on every service connection and expects the service to hold a current call. If the
	 * remote id is not in local contacts, the name and photo keep their layout defaults.
	 */
	private void CheckCallStatus(){
		Call call = svcChat.GetSinchCurrentCall();		
		String id = call.getRemoteUserId();
		
		dalContact databaseContact = new dalContact(ChatVoiceCall.this);
		contact = databaseContact.GetContact(id);
		if (contact != null){
			imgContact.setImageResource(contact.getGender() == 0 ? R.drawable.img_male_avatar : R.drawable.img_female_avatar);
			txtName.setText(contact.getName());
			imgManager.SetShowRounded(true);
			imgManager.SetRoundCorner(0.5);
			imgManager.DisplayImage(contact.getProfilePhotoURI(), imgContact);
		}


		// Only INITIATING counts as ringing; every other state takes the connected path.
		if (call.getState() == CallState.INITIATING)
		{
			Calling();
		}
		else
			Established();
	}
	
	private void Calling(){
		// Marks this side as the caller, which OnCallEnded uses to decide who reports the call
		// time.
		isOnCallingPartner = true;
		chronoTimer.setVisibility(View.GONE);
	}
	private void Established(){
		onCall = true; //All time call status online if call was established
		txtStatus.setText(this.GetString(R.string.on_call_with));
		chronoTimer.setVisibility(View.VISIBLE);
		// The base comes from the service's call start, not from now, so a screen reopened
		// mid-call keeps the true running time. OnCallEnded subtracts this base from
		// SystemClock.elapsedRealtime().
		chronoTimer.setBase(svcChat.GetCallStartTime()); 	
		chronoTimer.start();
		
		//Keep sound for the receiver and caller.
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);	

		// Restores the button looks from the service, so a recreated screen matches the current
		// mute and speaker settings.
		if (svcChat.IsMute()){
			btnMicrophone.setBackgroundResource(R.drawable.bg_white_circle);
			btnMicrophone.setImageResource(R.drawable.icon_call_mute_microphone);
		}
		if (svcChat.IsLoudSpeaker()){
			btnSpeaker.setBackgroundResource(R.drawable.bg_white_circle);
			btnSpeaker.setImageResource(R.drawable.icon_call_speaker);
		}
	}
		
	private void BindService(){
		// Drops any earlier binding first so repeated InitPage calls do not stack connections; a
		// failing unbind is ignored.
		if (mConnChat != null){
			try{
				unbindService(mConnChat);
			}
			catch (Exception e){}
		}
		mConnChat = new ServiceConnection() {
		    public void onServiceConnected(ComponentName className, IBinder binder) {
		    	svcChat = ((ServiceChatNew.ChatBinder) binder).getService();
		    	// The callback is keyed by PAGENAME, the same key Close passes to
		    	// removeSinchCallback.
		    	svcChat.addSinchCallback(PAGENAME, new SinchCallback());
		    	CheckCallStatus();
		    }

		    public void onServiceDisconnected(ComponentName className) {
		    	svcChat = null;
		    }
		};
		bindService(new Intent(this, ServiceChatNew.class), mConnChat, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Both onBackPressed and onDestroy call this, so it can run twice; the second unbind throws
	 * and the catch absorbs it.
	 */
	private void Close(){
		onCall = false;
		try{
			chronoTimer.stop();
			if (svcChat != null){
				svcChat.removeSinchCallback(PAGENAME);	
			}
			unbindService(mConnChat);
		}
		catch (Exception e){}		
	}
	
	@Override
	public void onBackPressed() {
		Close();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		Close();
		super.onDestroy();
	}

	/**
	 * The activity finishes only after the dialog reports back through finishs.
	 */
	private void goToRatingCall(int callDuration){
		DialogRatingCall drc = new DialogRatingCall(ChatVoiceCall.this,contact,callDuration, 0);
		drc.show();
		drc.setDialogResult(new DialogRatingCall.OnMyDialogResult(){
			public void finishs(String result) {
				finish();
			}
		});
	}
	
	private class ClickListener implements View.OnClickListener{
		public void onClick(View v) {
			if (v == btnEndCall){
				if (svcChat != null) {
					svcChat.EndSinchCall();
					// Disabled so extra taps cannot end the call again; the screen itself closes
					// from OnCallEnded.
					btnEndCall.setEnabled(false);
					if (onCall) {
					}
				}
			}
			else if (v == btnMicrophone && svcChat != null){
				if (svcChat.IsMute()){
					svcChat.UnMuteCall();
					btnMicrophone.setBackgroundResource(R.drawable.bg_transparent_white_circle);
					btnMicrophone.setImageResource(R.drawable.icon_call_microphone);
				}
				else{
					svcChat.MuteCall();
					btnMicrophone.setBackgroundResource(R.drawable.bg_white_circle);
					btnMicrophone.setImageResource(R.drawable.icon_call_mute_microphone);
				}
				// Padding is set again because a new background drawable can replace the view's
				// padding.
				btnMicrophone.setPadding(padding, padding, padding, padding);
			}
			else if (v == btnSpeaker && svcChat != null){
				if (svcChat.IsLoudSpeaker()){
					svcChat.DisableLoudSpeaker();
					btnSpeaker.setBackgroundResource(R.drawable.bg_transparent_white_circle);
				}
				else{
					svcChat.EnableLoudSpeaker();
					btnSpeaker.setBackgroundResource(R.drawable.bg_white_circle);
				}
			}
		}
	}
	
	/**
	 * Service events for this screen: a started call switches to the connected layout, and an
	 * ended call runs the wrap-up.
	 */
	private class SinchCallback extends CustomInterface.OnSinchCallback{
		@Override
		public void OnCallStarted(Call call) {

			Established();
		}
		
		@Override
		public void OnCallEnded(Call call) {
			chronoTimer.stop();
			super.OnCallEnded(call);
			//Restore the default volume stream
			ChatVoiceCall.this.setVolumeControlStream(Integer.MIN_VALUE);
			
			// Milliseconds since the chronometer base. For example, 65,000 ms gives seconds = 65.
			long chronoTimerVal = SystemClock.elapsedRealtime() - chronoTimer.getBase();
			long millis =  chronoTimerVal;
			long hours = (millis / (1000 * 60 * 60));
			long mins = millis/(1000*60);
			int seconds = (int) millis / 1000;
        	callDurationForSec = seconds;
        	// Only the side that placed the call reports the used time of an established call, and
        	// only once.
        	if (isOnCallingPartner && onCall){
        		new UpdateAvailableCallTime().execute("");
        		isOnCallingPartner = false;
        	}
			
			// For example, a connected 65-second call opens the rating dialog, while an 8-second
			// or unanswered call closes the screen.
			if ( seconds > 10 && onCall ) {
				goToRatingCall(callDurationForSec);
			}
			else{
				// oneTimeRun keeps the missed-call command from going out twice if this callback
				// fires again.
				if (svcChat != null && !onCall && !oneTimeRun){
					svcChat.SendCommand("VOICECALL", "MISSCALL", contact.getID());
					oneTimeRun = true;
				}
				finish();
			}
		}
	}

	/**
	 * Posts callDurationForSec to the UPDATE_AVAILABLE_CALL_TIME request off the main thread. The
	 * reply's Status and Message, or the exception text, land in bStatus and sMessage.
	 */
	private class UpdateAvailableCallTime extends AsyncTask<String, String, String>{
		String sMessage;
		boolean bStatus = true;
		
		@Override
		protected void onPreExecute() {
			sMessage = "";
		}
		
		@Override
		protected String doInBackground(String... params) {
			try{
				JSONObject param = new JSONObject();
				// Reads the outer field when the task runs, so it picks up the value OnCallEnded
				// set just before execute.
				param.put("CallDuration", callDurationForSec);
				WebService httpConn = new WebService(ChatVoiceCall.this);
				httpConn.SetRequestType(WebService.WebRequestType.UPDATE_AVAILABLE_CALL_TIME);
				dtoHttpRequest web_request =  httpConn.HttpPostGetJson(param);
				if (web_request.HasJSONResult()){
					JSONObject jsonResult = web_request.GetJSONResult(); 
					bStatus = jsonResult.getBoolean("Status");
					sMessage += jsonResult.getString("Message");
				}
			}
			catch(Exception e){
				bStatus = false;
				sMessage += e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
		}
	}
}
