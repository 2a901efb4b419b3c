/*
 * Screen for an incoming call that lets the user answer or reject it. InitPage binds
 * ServiceChatNew; once connected, the activity registers a SinchListener under PAGENAME, looks up
 * the caller of the current call through dalContact and shows the name and photo. Answering first
 * checks READ_PHONE_STATE and RECORD_AUDIO on API 23 and up, asks for them when missing, and
 * resumes in onRequestPermissionsResult. It then answers through the service, opens
 * ChatConversationNew for video or ChatVoiceCall otherwise, and finishes. Close, run on back and
 * on destroy, ends an unanswered call, removes the callback and unbinds.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sinch.android.rtc.calling.Call;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.util.ImageManager;

public class ChatIncomingCall extends BaseActivity {
	/**
	 * Null until the binding connects and again after disconnect; the answer path returns early
	 * while it is null.
	 */
	private ServiceChatNew svcChat;
    private ServiceConnection mConnChat;

    private ImageManager imgManager;
    
    /**
     * Set once a call is answered, so Close leaves that call running instead of ending it.
     */
    private boolean answered;
    /**
     * Request code shared by both permission requests and checked in onRequestPermissionsResult.
     */
    public static final int REQUEST_RECORD_AUDIO = 101;

    private dtoContact contact;
    
    // UI
    private TextView txtName;
    private ImageView imgContact;
    private ImageButton btnAnswerCall;
    private ImageButton btnEndCall;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_incoming_call);

        InitPage();
    }

    private void InitPage(){
    	PAGENAME = "ChatIncomingCall";
    	
    	answered = false;
    	
        imgManager = new ImageManager(this);
		imgManager.SetRoundCorner(.5);
		imgManager.SetShowRounded(true);
    	
	    txtName = (TextView) findViewById(R.id.txtName);
	    imgContact = (ImageView) findViewById(R.id.imgContact);
        btnAnswerCall = (ImageButton) findViewById(R.id.btnAnswerCall);
        btnEndCall = (ImageButton) findViewById(R.id.btnEndCall);
        
        ClickListener objClickListener = new ClickListener();
        btnAnswerCall.setOnClickListener(objClickListener);
        btnEndCall.setOnClickListener(objClickListener);

        BindService();
    }
    
    private void BindService() {
		mConnChat = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast expects the service's binder to be a ServiceChatNew.ChatBinder.
				svcChat = ((ServiceChatNew.ChatBinder)binder).getService();
				
				// Registered under PAGENAME so Close can remove the same callback.
				svcChat.addSinchCallback(PAGENAME, new SinchListener());
				Call call = svcChat.GetSinchCurrentCall();
				if (call != null) {
					String sRemoteUserId = call.getRemoteUserId();
					contact = new dalContact(ChatIncomingCall.this).GetContact(sRemoteUserId);
	        		if (contact != null) {
	        			// Gender 0 gets the male avatar and any other value the female one; it is
	        			// set before DisplayImage is asked for the profile photo.
	        			int nResource = R.drawable.img_male_avatar;
						if (contact.getGender() != 0) {
							nResource = R.drawable.img_female_avatar;
						}
						imgContact.setImageResource(nResource);
						txtName.setText(contact.getName());
						
						imgManager.SetShowRounded(true);
						imgManager.SetRoundCorner(.5);
		    			imgManager.DisplayImage(contact.getProfilePhotoURI(), imgContact);
	        		}
				}
			}
			
			public void onServiceDisconnected(ComponentName name) {
				svcChat = null;
			}
		};

    	Intent i = new Intent(ChatIncomingCall.this, ServiceChatNew.class);
    	// BIND_AUTO_CREATE creates the service if needed; call details are filled in only once
    	// onServiceConnected runs.
    	bindService(i, mConnChat, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Both onBackPressed and onDestroy call this, so after back it runs twice; the second
     * unbindService throws IllegalArgumentException, which the empty catch absorbs.
     */
    private void Close(){
    	try{
			if (svcChat != null) {
		   		// An unanswered call is ended, so leaving by back or destroy acts as a rejection.
		   		if (!answered) svcChat.EndSinchCall();
		   		svcChat.removeSinchCallback(PAGENAME);
			}
			unbindService(mConnChat);
    	} catch (Exception ex) {
    	}
    }
    
    @Override
    public void onBackPressed(){
    	Close();
    	super.onBackPressed();
    }
    
    @Override
    protected void onDestroy(){
    	Close();
    	super.onDestroy();
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO) {
        	// Any denied entry clears the flag, and an empty result array counts as denial through
        	// the length check below.
        	boolean bAllPermissionGranted = true;
        	for (int grantResult : grantResults) {
        		if (grantResult != PackageManager.PERMISSION_GRANTED)
        			bAllPermissionGranted = false;
        	}
        	
            if (grantResults.length > 0 && bAllPermissionGranted) {
            	// answer call
        		svcChat.AnswerSinchCall();
        		btnAnswerCall.setEnabled(false);
        		Call call = svcChat.GetSinchCurrentCall();
        		if (call != null) {
        			answered = true;
        			if (call.getDetails().isVideoOffered())
						trackEvent(PAGENAME, "AnswerVideoCall", "");
					else
						trackEvent(PAGENAME, "AnswerVoiceCall", "");
        			
					Class<?> cls = ChatVoiceCall.class;
					if (call.getDetails().isVideoOffered()) {
						cls = ChatConversationNew.class;
					}
					
        			Intent it = new Intent(ChatIncomingCall.this, cls);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
					if (contact != null) {
						it.putExtra("ContactID", contact.getID());
						it.putExtra("ContactName", contact.getName());
						it.putExtra("ProfileImage", contact.getProfilePhotoURI());
					}
					it.putExtra("incomingStatus", "incomingCall");
	    			startActivity(it);
        		}
        		
        		finish();
		    } else {
		    	// On API 23 and up, when a rationale should be shown, an explanation dialog is
		    	// offered whose OK asks again; in every other denied case a denial toast appears.
		    	if (Build.VERSION.SDK_INT >= 23) {
		    		if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
		    			showMessageOKCancel(GetString(R.string.permission_explain_error),
		                    new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    	                        requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO},
		    	                                REQUEST_RECORD_AUDIO);
		                        	}
		                        }
		                    });
		              return;
		    		}
		    	}
		    	Toast.makeText(this, GetString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
		    }
        }
    }
	
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show();
    }
    
    private class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v == btnAnswerCall) {
				if (svcChat == null) return;
				// The runtime check applies only on API 23 (M) and up; earlier versions go
				// straight to answering.
				if ((ActivityCompat.checkSelfPermission(ChatIncomingCall.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
		                || ActivityCompat.checkSelfPermission(ChatIncomingCall.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
		            return;
		        }
				
				// answer call
	    		svcChat.AnswerSinchCall();
	    		btnAnswerCall.setEnabled(false);
	    		Call call = svcChat.GetSinchCurrentCall();
	    		if (call != null) {
	    			answered = true;
	    			
	    			if (call.getDetails().isVideoOffered())
						trackEvent(PAGENAME, "AnswerVideoCall", "");
					else
						trackEvent(PAGENAME, "AnswerVoiceCall", "");
	    			
	    			// A video offer routes to ChatConversationNew and voice to ChatVoiceCall;
	    			// contact extras are added only when the lookup found the caller.
	    			Class<?> cls = ChatVoiceCall.class;
					if (call.getDetails().isVideoOffered()) {
						cls = ChatConversationNew.class;
					}
					
        			Intent it = new Intent(ChatIncomingCall.this, cls);
					// FLAG_ACTIVITY_NEW_TASK is set on the intent that starts the call screen.
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
					if (contact != null) {
						it.putExtra("ContactID", contact.getID());
						it.putExtra("ContactName", contact.getName());
						it.putExtra("ProfileImage", contact.getProfilePhotoURI());
					}
					it.putExtra("incomingStatus", "incomingCall");
	    			startActivity(it);
	    		}
	    		
	    		// finish runs even when the service reports no current call, so the screen can
	    		// close without opening a call screen.
	    		finish();
			} else if (v == btnEndCall) {
				// With svcChat null, the rejection is tracked as a voice call and no call is
				// ended.
				Call currentCall = svcChat != null ? svcChat.GetSinchCurrentCall() : null;
				if (currentCall != null && currentCall.getDetails().isVideoOffered())
					trackEvent(PAGENAME, "RejectVideoCall", "");
				else
					trackEvent(PAGENAME, "RejectVoiceCall", "");

	    		if (svcChat != null) svcChat.EndSinchCall();
	    		btnEndCall.setEnabled(false);
	    		
	    		finish();
			}
		}
	}
    
    /**
     * Closes the screen when the service reports the call ended, disabling the end button first.
     */
    private class SinchListener extends CustomInterface.OnSinchCallback {
    	public void OnCallEnded(Call call) {
    		btnEndCall.setEnabled(false);
			finish();
    	}
    }
}
