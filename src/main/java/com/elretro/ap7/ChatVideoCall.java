/*
 * Shows an ongoing video call whose state lives in a bound chat service, and adds a touchpad
 * session in which one side sends vibe patterns to the other. Setup finds the views and binds the
 * service. Once it connects, CheckCallStatus reads the current call, fills in the contact,
 * attaches the video views and applies the permission flags the service holds. Click handlers,
 * chat broadcasts of the form "TYPE:TEXT" and call callbacks then change those flags and call
 * ToggleControl. A 500 ms handler loop sends the latest touchpad sample while this side controls
 * the other. Close undoes the binding, receiver and loop, and it runs from both back press and
 * destroy.
 */
package com.elretro.ap7;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoController;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.util.ImageManager;
import com.elretro.ap7.util.UtilCommon;

import java.util.ArrayList;

/**
 * Gets touchpad samples through OnUpdateTouchPadListener. Most methods use svcChat, so they only
 * do useful work after onServiceConnected has set it.
 */
public class ChatVideoCall extends BaseActivity implements CustomInterface.interfaceTouchPad {

    // controls
    private LinearLayout layoutButton, layoutCalling, layoutCalling2, layoutRequest;
    private RelativeLayout layoutBox;
    private LinearLayout remoteVideo, localVideo;
    private ImageButton btnBack, btnChat, btnEndCall, btnSwitchCamera, btnMicrophone, btnTouchPad;
    private Button btnRequestAccept, btnRequestReject;
    private Chronometer chronoTimer;
    private TextView txtName, txtName2, txtRequestName;
    private TextView txtTouchPadDisabled;
    private ImageView imgContact, imgRequestContact;
    private TouchPad touchpad;

    // animation
    private Animation animSlideUp;
    private Animation animSlideDown;
    private Animation animFadeIn;
    private Animation animFadeOut;

    // chat service
    private ServiceChatNew svcChat;
    private ServiceConnection mConnChat;

    private Handler mHandler;
    private ChatReceiver mChatReceiver;
    private TouchPadCallback mTouchPadCallback;

    /**
     * The contact on the other end of the call. It is replaced in CheckCallStatus by a lookup on
     * the call's remote user id, and incoming commands are matched against its name.
     */
    private dtoContact oContact;
    private ImageManager imgManager;

    /**
     * Tracks whether the touchpad panel (layoutBox) is open. ShowTouchPad flips it, and the RVK
     * and END commands resync it from layoutBox's visibility.
     */
    private boolean isTouchpadShown;
    /**
     * Half the screen width in pixels. The local video preview slides by this much when the
     * touchpad panel opens or closes, e.g. 1080 px wide gives 540.
     */
    private int WIDTH;
    /**
     * Touchpad samples ("x|y") waiting to be sent. The listener appends them and TouchPadCallback
     * drains them every 500 ms.
     */
    private ArrayList<String> maPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_video_call);

        InitPage();
    }


    private void InitPage() {
        PAGENAME = "ChatVideoCall";

        // The handler runs TouchPadCallback on the main thread, so that callback and the touchpad
        // listener both touch maPattern from the same thread.
        mHandler = new Handler();
        mChatReceiver = new ChatReceiver();
        imgManager = new ImageManager(this);
        oContact = new dtoContact();
        maPattern = new ArrayList<String>();
        isTouchpadShown = false;
        WIDTH = getResources().getDisplayMetrics().widthPixels / 2;

        // animation
        animSlideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
        animSlideDown = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down);
        animFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animFadeOut = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);

        // One listener serves both fades. It tells them apart by instance, which is why these
        // animations are kept in fields.
        FadeAnimationListener animListener = new FadeAnimationListener();
        animFadeIn.setAnimationListener(animListener);
        animFadeOut.setAnimationListener(animListener);

        // controls
        touchpad = (TouchPad) findViewById(R.id.touchpad);
        layoutRequest = (LinearLayout) findViewById(R.id.layoutRequest);
        layoutCalling = (LinearLayout) findViewById(R.id.layoutCalling);
        layoutButton = (LinearLayout) findViewById(R.id.layoutButton);
        layoutBox = (RelativeLayout) findViewById(R.id.layoutBox);
        remoteVideo = (LinearLayout) findViewById(R.id.remoteVideo);
        localVideo = (LinearLayout) findViewById(R.id.localVideo);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnChat = (ImageButton) findViewById(R.id.btnChat);
        btnEndCall = (ImageButton) findViewById(R.id.btnEndCall);
        btnSwitchCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);
        btnMicrophone = (ImageButton) findViewById(R.id.btnMicrophone);
        btnTouchPad = (ImageButton) findViewById(R.id.btnTouchpad);
        txtName = (TextView) findViewById(R.id.txtName);
        txtName2 = (TextView) findViewById(R.id.txtName2);
        txtRequestName = (TextView) findViewById(R.id.txtRequestName);
        txtTouchPadDisabled = (TextView) findViewById(R.id.txtTouchPadDisabled);
        imgContact = (ImageView) findViewById(R.id.imgContact);
        imgRequestContact = (ImageView) findViewById(R.id.imgRequestContact);
        btnRequestAccept = (Button) findViewById(R.id.btnRequestAccept);
        btnRequestReject = (Button) findViewById(R.id.btnRequestReject);
        chronoTimer = (Chronometer) findViewById(R.id.chronoTimer);
        layoutCalling2 = (LinearLayout) findViewById(R.id.layoutCalling2);

        // setup controls
        touchpad.setTouchPadListener(this);

        ClickListener clickListener = new ClickListener();
        btnBack.setOnClickListener(clickListener);
        btnChat.setOnClickListener(clickListener);
        btnEndCall.setOnClickListener(clickListener);
        btnSwitchCamera.setOnClickListener(clickListener);
        btnMicrophone.setOnClickListener(clickListener);
        btnTouchPad.setOnClickListener(clickListener);
        txtTouchPadDisabled.setOnClickListener(clickListener);
        remoteVideo.setOnClickListener(clickListener);
        btnRequestAccept.setOnClickListener(clickListener);
        btnRequestReject.setOnClickListener(clickListener);
        layoutCalling2.setOnClickListener(clickListener);

        // Binding comes last because onServiceConnected calls CheckCallStatus, which writes to the
        // views found above.
        BindService();
    }

    /**
     * Needs svcChat, so it runs only from onServiceConnected and from OnVideoTracked. It can run
     * more than once per call. A call still INITIATING or PROGRESSING shows the "calling" panel,
     * and any other state goes to Established.
     */
    private void CheckCallStatus() {
        Call oCall = svcChat.GetSinchCurrentCall();
        String userId = oCall.getRemoteUserId();
        oContact = new dalContact(this).GetContact(userId);

        if (oContact != null) {
            imgContact.setImageResource(oContact.getGender() == 0 ? R.drawable.img_male_avatar : R.drawable.img_female_avatar);
            imgManager.SetShowRounded(true);
            imgManager.SetRoundCorner(0.5);
            imgManager.DisplayImage(oContact.getProfilePhotoURI(), imgContact);

            txtName.setText(oContact.getName());
            txtName2.setText(oContact.getName());
        }

        if (svcChat.IsMute()) {
            btnMicrophone.setBackgroundResource(R.drawable.bg_white_circle);
            btnMicrophone.setImageResource(R.drawable.icon_call_mute_microphone);
        }

        if (oCall.getState() == CallState.INITIATING || oCall.getState() == CallState.PROGRESSING)
            layoutCalling.setVisibility(View.VISIBLE);
        else
            Established();

        // Passes true when either side holds control. ToggleControl then picks the branch, with
        // "me control them" taking precedence.
        if (svcChat.GetPermissionMeControlThem(oContact.getID()) || svcChat.GetPermissionTheyControlMe(oContact.getID()))
            ToggleControl(true);
        else
            ToggleControl(false);
    }

    /**
     * Safe to repeat. A video view is added only when it has no parent, because ViewGroup.addView
     * throws if the child is already attached elsewhere.
     */
    private void Established() {
        layoutCalling.setVisibility(View.GONE);
        btnTouchPad.setVisibility(View.VISIBLE);
        chronoTimer.setVisibility(View.VISIBLE);
        // The base comes from the service, so the timer counts from that stored start rather than
        // from when this screen opened.
        chronoTimer.setBase(svcChat.GetCallStartTime());
        chronoTimer.start();

        VideoController oVideoCtrl = svcChat.GetSinchVideoController();
        if (oVideoCtrl != null) {
            if (oVideoCtrl.getLocalView().getParent() == null)
                localVideo.addView(oVideoCtrl.getLocalView());
            if (oVideoCtrl.getRemoteView().getParent() == null)
                remoteVideo.addView(oVideoCtrl.getRemoteView());
        }

        // Hardware volume keys now adjust the voice call stream. Ending the call resets this with
        // Integer.MIN_VALUE, which is AudioManager.USE_DEFAULT_STREAM_TYPE.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        AudioController oAudioCtrl = svcChat.GetSinchAudioController();
        if(oAudioCtrl != null) {
            oAudioCtrl.enableSpeaker();
        }

        touchpad.ChangeBackground(Color.WHITE);
    }

    /**
     * Toggles the touchpad panel. Both fades are cancelled and reset first so that an unfinished
     * fade-out cannot hide the buttons after they have just been faded back in, or the reverse.
     * Each toggle moves the local preview by ±WIDTH, so open then close returns it to its start.
     */
    private void ShowTouchPad() {
        animFadeIn.cancel();
        animFadeIn.reset();
        animFadeOut.cancel();
        animFadeOut.reset();
        layoutButton.clearAnimation();

        if (!isTouchpadShown) {
            isTouchpadShown = true;
            layoutBox.setVisibility(View.VISIBLE);
            localVideo.animate().translationXBy(WIDTH).setDuration(1000).start();
            layoutButton.startAnimation(animFadeOut);
        } else {
            isTouchpadShown = false;
            layoutBox.setVisibility(View.GONE);
            localVideo.animate().translationXBy(-WIDTH).setDuration(1000).start();
            layoutButton.startAnimation(animFadeIn);
        }
    }

    /**
     * true with "me control them" shows and starts the touchpad, and it schedules the send loop
     * only if none is already scheduled. true with only "they control me" hides the pad and turns
     * the touchpad button into a cancel button. true with neither flag set changes nothing. false
     * hides the pad, shows the "disabled" prompt and stops and clears the loop, so a later true
     * starts a fresh one.
     */
    private void ToggleControl(boolean permission) {
        if (permission) {
            if (svcChat.GetPermissionMeControlThem(oContact.getID())) {
                touchpad.setVisibility(View.VISIBLE);
                txtTouchPadDisabled.setVisibility(View.GONE);
                touchpad.start();

                if (mTouchPadCallback == null) {
                    mTouchPadCallback = new TouchPadCallback();
                    mHandler.postDelayed(mTouchPadCallback, 500);
                }
            } else if (svcChat.GetPermissionTheyControlMe(oContact.getID())) {
                btnTouchPad.setImageResource(R.drawable.icon_vibe_cancel);
                touchpad.setVisibility(View.GONE);
                txtTouchPadDisabled.setVisibility(View.GONE);
            }
        } else {
            btnTouchPad.setImageResource(R.drawable.icon_touchpad_white);
            touchpad.setVisibility(View.GONE);
            txtTouchPadDisabled.setVisibility(View.VISIBLE);
            touchpad.stop();

            if (mTouchPadCallback != null) {
                mTouchPadCallback.stop();
                mHandler.removeCallbacks(mTouchPadCallback);
                mTouchPadCallback = null;
            }
        }
    }

    private void SwitchCamera() {
        // toggles the capture device position between 1 and 0
        VideoController oVideoCtrl = svcChat.GetSinchVideoController();
        // Any position other than 1 becomes 1.
        if (oVideoCtrl.getCaptureDevicePosition() == 1)
            oVideoCtrl.setCaptureDevicePosition(0);
        else
            oVideoCtrl.setCaptureDevicePosition(1);
    }

    /**
     * The service's mute state is read first. The icon and background are then set to match the
     * new state, the same images CheckCallStatus uses for an already-muted call.
     */
    private void MuteOrUnmute() {
        if (svcChat.IsMute()) {
            svcChat.UnMuteCall();

            btnMicrophone.setBackgroundResource(R.drawable.bg_transparent_white_circle);
            btnMicrophone.setImageResource(R.drawable.icon_call_microphone);
        } else {
            svcChat.MuteCall();

            btnMicrophone.setBackgroundResource(R.drawable.bg_white_circle);
            btnMicrophone.setImageResource(R.drawable.icon_call_mute_microphone);
        }
    }

    /**
     * A request is sent only when neither side holds control. Any exception from the service or
     * contact is dropped, so a tap on the disabled prompt never crashes the screen.
     */
    private void SendVibeRequest() {
        try {
            if (!(svcChat.GetPermissionTheyControlMe(oContact.getID()) || svcChat.GetPermissionMeControlThem(oContact.getID())))
                svcChat.SendCommand("VIBEREQ", "REQ", oContact.getID());
        } catch (Exception e) {
        }
    }

    /**
     * Sends only while this side controls the other. The pattern is the raw "x|y" string taken
     * from maPattern.
     */
    private void SendVibePattern(String pattern) {
        if (svcChat.GetPermissionMeControlThem(oContact.getID()))
            svcChat.SendCommand("VIBEPATTERN", pattern, oContact.getID());
    }

    /**
     * Grants the other side control and tells them with "ACP". The slide-up animation runs only
     * for non-trusted partners, because for a trusted partner the REQ handler never shows
     * layoutRequest and goes straight to ToggleControl.
     */
    private void AcceptRequest() {
        svcChat.SetPermissionTheyControlMe(oContact.getID(), true);
        svcChat.SendCommand("VIBEREQ", "ACP", oContact.getID());
        if (oContact.getTrustedPartner() != 1)
            layoutRequest.startAnimation(animSlideUp);
        layoutRequest.setVisibility(View.GONE);

        trackEvent(PAGENAME, "AcceptRequest", "");

        // When the touchpad is shown, ShowTouchPad takes its hiding branch. That hides
        // layoutBox, slides the local video back by -WIDTH and fades the buttons in.
        if (isTouchpadShown)
            ShowTouchPad();
        btnTouchPad.setImageResource(R.drawable.icon_vibe_cancel);
    }

    /**
     * Clears the "they control me" flag and replies "REJ". The touchpad button goes back to its
     * plain icon, as in ToggleControl(false).
     */
    private void RejectRequest() {
        svcChat.SetPermissionTheyControlMe(oContact.getID(), false);
        svcChat.SendCommand("VIBEREQ", "REJ", oContact.getID());
        layoutRequest.startAnimation(animSlideUp);
        layoutRequest.setVisibility(View.GONE);

        trackEvent(PAGENAME, "RejectRequest", "");

        btnTouchPad.setImageResource(R.drawable.icon_touchpad_white);
    }

    @Override
    public void OnUpdateTouchPadListener(String xPercent, String yPercent) {
        // Joins the two values with a pipe, e.g. x "40" and y "75" give "40|75". Exactly "1|300"
        // is sent as "0|0" instead.
        String pattern = xPercent + "|" + yPercent;
        if (pattern.equals("1|300"))
            pattern = "0|0";
        maPattern.add(pattern);
    }

    // region SERVICE, RECEIVER, RUNNABLE
    private void BindService() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elretro.ap7.filter.chat");
        mChatReceiver = new ChatReceiver();
        UtilCommon.RegisterOwnReceiver(this, mChatReceiver, intentFilter);

        mConnChat = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceChatNew.ChatBinder binder = (ServiceChatNew.ChatBinder) service;
                svcChat = binder.getService();
                svcChat.addSinchCallback(PAGENAME, new SinchCallback());

                CheckCallStatus();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                svcChat = null;
            }
        };

        final Intent intent = new Intent(ChatVideoCall.this, ServiceChatNew.class);
        // svcChat is still null on the first call here, so the bind always happens when setup
        // runs.
        if (svcChat == null) {
            bindService(intent, mConnChat, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Can run twice, once from onBackPressed and again from onDestroy. The empty catches absorb
     * failures from the repeated unregister or unbind. The send loop is stopped before the video
     * views are detached so that no pattern is sent while the screen is being torn down.
     */
    private void Close() {
        if (mTouchPadCallback != null) {
            mTouchPadCallback.stop();
            mHandler.removeCallbacks(mTouchPadCallback);
        }

        chronoTimer.stop();

        if (svcChat != null) {
            VideoController oVideoCtrl = svcChat.GetSinchVideoController();
            if (oVideoCtrl != null) {
                localVideo.removeView(oVideoCtrl.getLocalView());
                remoteVideo.removeView(oVideoCtrl.getRemoteView());
            }
        }

        try {
            unregisterReceiver(mChatReceiver);
        } catch (Exception e) {
        }

        try {
            // The callback is removed only while svcChat is set. The connection is always
            // unbound.
            if (svcChat != null) {
                svcChat.removeSinchCallback(PAGENAME);
            }
            unbindService(mConnChat);
        } catch (Exception e) {
        }
    }
    // endregion

    // region OVERRIDE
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
    // endregion

    // region INNER CLASS
    private class TouchPadCallback implements Runnable {
        private boolean run = true;

        public void stop() {
            run = false;
        }

        @Override
        public void run() {
            if (run) {
                try {
                    if (maPattern.size() > 0) {
                        String pattern = maPattern.get(maPattern.size() - 1);
                        SendVibePattern(pattern);
                        maPattern.clear();
                    }
                    // Reposts through the field rather than this. ToggleControl and Close also
                    // remove callbacks through that field.
                    mHandler.postDelayed(mTouchPadCallback, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fade-in makes the buttons visible as it starts so that the fade can be seen. Fade-out hides
     * them only when it ends. Opening the touchpad therefore leaves the buttons GONE, and closing
     * it brings them back.
     */
    private class FadeAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == animFadeIn)
                layoutButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == animFadeOut)
                layoutButton.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == btnBack || view == btnChat) {
                onBackPressed();
            } else if (view == btnEndCall && svcChat != null) {
                // Restores the default volume stream before the call ends. Disabling the button
                // stops a second tap from ending the call again before finish takes effect.
                setVolumeControlStream(Integer.MIN_VALUE);
                svcChat.EndSinchCall();
                btnEndCall.setEnabled(false);
                finish();
            } else if (view == btnSwitchCamera && svcChat != null) {
                SwitchCamera();
            } else if (view == btnMicrophone && svcChat != null) {
                MuteOrUnmute();
            } else if (view == btnTouchPad) {
                // While the other side controls this device, the touchpad button acts as a cancel:
                // it sends "END" and clears both flags on this side. Otherwise it only opens or
                // closes the touchpad panel.
                if (svcChat != null && svcChat.GetPermissionTheyControlMe(oContact.getID())) {
                    svcChat.SendCommand("VIBEREQ", "END", oContact.getID());
                    svcChat.SetPermissionMeControlThem(oContact.getID(), false);
                    svcChat.SetPermissionTheyControlMe(oContact.getID(), false);
                    ToggleControl(false);
                } else {
                    ShowTouchPad();
                }
            } else if (view == txtTouchPadDisabled) {
                SendVibeRequest();
            } else if (view == remoteVideo) {
                // With the touchpad open, a tap on the remote video fades the buttons out again.
                // With it closed the tap does nothing.
                if (isTouchpadShown)
                    layoutButton.startAnimation(animFadeOut);
            } else if (view == btnRequestAccept) {
                AcceptRequest();
            } else if (view == btnRequestReject) {
                RejectRequest();
            } else if (view == layoutCalling2) {
                // Uses INVISIBLE rather than GONE, so the buttons keep their space and the layout
                // does not shift while the calling panel is tapped.
                if (layoutButton.getVisibility() == View.VISIBLE)
                    layoutButton.setVisibility(View.INVISIBLE);
                else
                    layoutButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles chat broadcasts for this screen. Receipts are ignored, and only commands whose
     * sender matches the current contact's name are acted on.
     */
    private class ChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            Bundle bundle = intent.getExtras();
            String dataType = bundle.getString("Type");

            if (dataType.equalsIgnoreCase("Receipt"))
                return;

            String sender = bundle.getString("Sender");
            bundle.getString("Message");
            String command = bundle.getString("Command");
            bundle.getString("FullSenderID");

            // received message from current contact
            if (!sender.equalsIgnoreCase(oContact.getName()))
                return;

            if (command.equals(""))
                return;

            if (command.length() == 0)
                return;

            // Commands look like "TYPE:TEXT", e.g. "VIBEREQ:ACP" gives type "VIBEREQ" and text
            // "ACP". Anything after a second colon is ignored, and a command with no colon is
            // dropped.
            String[] commands = command.split(":");
            if (commands.length > 1)
                HandleChatCommands(commands[0], commands[1], sender);
        }

        /**
         * VIBEREQ texts drive the control handshake: REQ asks, ACP and REJ answer, RVK takes back
         * control, and END stops the session both ways. A SYS contact-removal for this contact
         * closes the screen.
         */
        private void HandleChatCommands(String commandType, String commandText, String contactName) {
            if (commandType.equals("VIBEREQ")) {
                switch (commandText) {
                    case "REQ":
                        // A non-trusted partner gets the accept/reject panel, showing their photo
                        // or a gender avatar when there is no photo URI. A trusted partner skips
                        // the prompt, and ToggleControl(true) then applies whichever permission
                        // flag the service already holds.
                        if (oContact.getTrustedPartner() != 1) {
                            if (oContact.getProfilePhotoURI().length() == 0)
                                imgRequestContact.setImageResource(oContact.getGender() == 0 ? R.drawable.img_male_avatar : R.drawable.img_female_avatar);
                            else {
                                ImageManager imgManager = new ImageManager(ChatVideoCall.this);
                                imgManager.SetShowRounded(true);
                                imgManager.DisplayImage(oContact.getProfilePhotoURI(), imgRequestContact);
                            }

                            TextView txtRequestName = (TextView) findViewById(R.id.txtRequestName);
                            txtRequestName.setText(oContact.getName());

                            layoutRequest.startAnimation(animSlideDown);
                            layoutRequest.setVisibility(View.VISIBLE);
                        } else {
                            ToggleControl(true);
                        }
                        break;
                    case "ACP":
                        if (svcChat != null)
                            svcChat.SetPermissionMeControlThem(oContact.getID(), true);
                        // This side now controls the other, so the touchpad appears and the 500 ms
                        // send loop starts.
                        ToggleControl(true);
                        break;
                    case "REJ":
                        if (svcChat != null)
                            svcChat.SetPermissionMeControlThem(oContact.getID(), false);

                        // Only the control flag is cleared and the user is told. The touchpad
                        // state is left as it was.
                        ShowAlert("", oContact.getName() + " has rejected the vibe session request");
                        break;
                    case "RVK":
                        if (svcChat != null)
                            svcChat.SetPermissionMeControlThem(oContact.getID(), false);
                        // The flag follows the box's visibility so the next ShowTouchPad call
                        // takes the matching branch.
                        isTouchpadShown = layoutBox.getVisibility() == View.VISIBLE;

                        ToggleControl(false);
                        break;
                    case "END":
                        if (svcChat != null) {
                            svcChat.SetPermissionTheyControlMe(oContact.getID(), false);
                            svcChat.SetPermissionMeControlThem(oContact.getID(), false);
                        }
                        // Clears both directions, since END stops the session whichever side held
                        // control.
                        isTouchpadShown = layoutBox.getVisibility() == View.VISIBLE;

                        ToggleControl(false);
                        break;
                }
            } else if (commandType.equals("SYS")) {
                if (commandText.equals(ServiceChatNew.CMD_CONTACT_REMOVE) && contactName.equalsIgnoreCase(oContact.getName()))
                    finish();
            }
        }
    }

    /**
     * Calls the service makes for this screen. It is registered under PAGENAME when the service
     * connects and removed under the same key in Close.
     */
    private class SinchCallback extends CustomInterface.OnSinchCallback {
        @Override
        public void OnCallEnded(Call call) {
            setVolumeControlStream(Integer.MIN_VALUE);
            finish();
        }

        @Override
        public void OnVideoTracked(Call call) {
            // Re-runs the full status check, which attaches any video views that have no parent
            // and re-applies the call state and permissions.
            CheckCallStatus();
        }
    }
    // endregion
}
