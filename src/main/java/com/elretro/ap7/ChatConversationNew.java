package com.elretro.ap7;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoController;
import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.dto.dtoConversation;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.dto.dtoPulseProfileNumber;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.tools.Helper;
import com.elretro.ap7.ui.dialog.DialogRatingCall;
import com.elretro.ap7.util.ImageManager;
import com.elretro.ap7.util.UploadAttachment;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;
import com.elretro.ap7.util.UtilCommon;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;
import org.json.JSONObject;

import elretro.pulseeditor.PulseEditorView;

public class ChatConversationNew extends BaseActivity implements CustomInterface.interfaceTouchPad, EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener {

    private static final int REQUEST_EXTERNAL_STORAGE = 100;
    private static final int REQUEST_RECORD_AUDIO = 101;
    private static final int REQUEST_RECORD_VIDEO_VOICE = 102;
    private static final int REQUEST_RECORD_AUDIO_LONG = 103;

    public enum KEYBOARD_STATE {IDLE, KEYBOARD, LAYOUT}

    private final String BY_SYSTEM = "By_System";
    private final String BY_DATE = "By_Date";

    private EmojiconEditText txtChat;

    private boolean onPages = false;

    private ServiceConnection mConnChat;
    private ServiceChatNew svcChat;

    private Helper helper;

    private elretro.touchpad.TouchPad mTouchpad;
    private PulseEditorView pulseeditorview;
    private TextView txtCallStatus, txtConnection, txtPartnerName, txtPartnerStatus, txtRecordInstruction, txtPartnerOffline, txtPartnerDeviceStatus, txtTouchPadDisabled;
    private ImageButton btnBack, btnSettings, btnGraph, btnTouchpad, btnPulsation, btnCamera, btnGallery, btnMicrophone, btnEmoji, btnSend, btnRecord, btnViewGallery, btnVoiceCall;
    private Button btnRequestAccept, btnRequestReject;
    private RelativeLayout layoutFeedback, layoutBox, layoutGallery, layoutEmoji;
    private RelativeLayout layoutRoot;
    private ChatConversationAdapter mAdapter;
    private PulseNumberAdapter mPulsationAdapter;
    private ArrayList<dtoConversation> maConversation;
    private ArrayList<dtoPulseProfileNumber> maPulsation;
    private ArrayList<String> maGallery, maPartnerFeatures, maPattern;
    private ChatConversationGalleryAdapter maGalleryAdapter;
    private ListView listview;
    private GridView gridPulsation;
    private ViewPager viewGallery;
    private FeedbackView mFeedbackView;

    private Handler mHandler;

    private LayoutListener mLayoutListener;
    private ScrollListener mScrollListener;
    private TouchPadCallback mTouchPadCallback;

    private dalChat dbChat;
    private dalContact dbContact;
    private dalUser dbUser;

    private LinearLayout layoutRecord, llPartnerName, layoutRequest, layoutVideoCall;
    private MediaRecorder mRecorder;
    private Chronometer chronoTimer;
    private UploadAttachment mUpload;
    private ChatReceiver mChatReceiver;
    private IntentFilter intentFilter;

    private Uri mImageUri;
    private String mCurrentPhotoPath;

    private Animation animSlideUp, animSlideDown, animPopUp;

    private EmojiconsFragment emojicons;

    private PopupMenu mPopupMenu;

    private KEYBOARD_STATE mState;

    private float keyboardHeight;

    private ImageView imgRequestContact;
    private RelativeLayout visiblelayoutBox;

    private String audioRecordedPath;

    private int WIDTH;

    private dtoContact oPartner;
    private dtoUserProfile oUser;
    private SimpleDateFormat dateFormat = null;

    private float saveWidth;
    private String IncomingCall;
    private String Timestamp;
    private ProgressDialog progress;
    private final int RESULT_PHOTO_GALLERY = 1001, RESULT_PHOTO_CAMERA = 1002;

    // views of the video call screen
    TextView vtxtTouchPadDisabled, vtxtName, vtxtName2, vtxtRequestName, vtxtChatCount;
    private Button vbtnRequestAccept, vbtnRequestReject;

    private ImageView vimgContact, vimgRequestContact;
    private LinearLayout vlayoutRequest, vlayoutCalling, vlayoutButton, vremoteVideo, vlocalVideo, vlayoutCalling2;
    private RelativeLayout vlayoutBox, layoutChatConversation, tlayoutBox;
    private ImageButton vbtnBack, vbtnChat, vbtnEndCall, vbtnSwitchCamera, vbtnMicrophone, vbtnTouchPad;
    private boolean visTouchpadShown;

    private Chronometer vchronoTimer;

    private elretro.touchpad.TouchPad vtouchpad;
    private Handler vmHandler;
    private TouchPadCallback vmTouchPadCallback;
    private ImageManager vimgManager;
    private Animation vanimSlideUp, vanimSlideDown, vanimFadeIn, vanimFadeOut;
    private ServiceConnection vmConnChat;
    private vChatReceiver vmChatReceiver;
    private ArrayList<String> vmaPattern;
    private dtoContact voContact;
    private int vWIDTH, vpadding;
    private boolean onCall = false;

    private final String PAGENAME2 = "AppCalling";
    private boolean goToVideo = false;
    private int messageCountOnPages = 0, callDurationForSec = 0;
    private boolean isOnCallingPartner = false;
    private dalPulse dbPulse;
    String strength = "", speed = "";
    private Handler customHandler = new Handler();
    private int ImageButton = 0;
    private int tempv = 0;
    private int tempI = 0;
    private LinearLayout layoutChat;
    private int totalOption;
    private boolean booleanEarphoneJack = false;
    private AudioManager audioManager;
    private NoisyAudioStreamReceiver myNoisyAudioStreamReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.chat_conversation_new);
        InitPage();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        myNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        registerReceiver(myNoisyAudioStreamReceiver, intentFilter);

    }

    // switches the speaker off while an earphone is plugged in
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String Action = intent.getAction();
            if (Action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        booleanEarphoneJack = false;
                        audioManager.setSpeakerphoneOn(true);
                        break;
                    case 1:
                        booleanEarphoneJack = true;
                        audioManager.setSpeakerphoneOn(false);
                        break;
                    default:
                        audioManager.setSpeakerphoneOn(true);
                        break;
                }
            }
        }
    }

    private void CheckPartnerRequest() {
        Date startDate = null;
        Date EndDate = null;
        Timestamp = dbContact.getContactTimestamp(oPartner.getName());
        if (Timestamp != null) {
            Log.i("TimeStamp", Timestamp);
        } else {
            Log.i("TimeStamp", "Null");
        }
        if (Timestamp != null && !Timestamp.equals("")) {
            try {
                startDate = dateFormat.parse(Timestamp);
                EndDate = new Date();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long difference = EndDate.getTime() - startDate.getTime();
            long differenceMinute = difference / (60 * 1000);
            Log.i("TimeStamp", differenceMinute + "");
            // a request accepted less than 5 minutes ago is resumed
            if (5 > differenceMinute) {
                Log.i("TimeStamp", "1");
                AcceptRequestWithoutCheckTrustedPartner();
                ConnectDevice();
            } else {
                Log.i("TimeStamp", "2");
                SendCommand("VIBEREQ", "END");
                dbContact.UpdateContactRequestTimeStamp(oPartner.getName(), "");
            }
        }
    }

    private void ConnectDevice() {
        if (!ServiceDevice.IsProcessing() && !ServiceBLE.IsProcessing() && !ServiceBLE.IsConnected() && !ServiceDevice.IsConnected()) {
            appSettings.SetPreference("VibratePattern", "");
            Intent iConnectGatt;
            dalDevice dbDevice = new dalDevice(this);
            dtoDevice oDevice = dbDevice.GetLastDevice();
            if (oDevice == null) {
                iConnectGatt = new Intent(ChatConversationNew.this, ServiceBLE.class);
                iConnectGatt.setAction("elretro.scan");
                startService(iConnectGatt);
            } else {
                if (oDevice.isBLE()) {
                    iConnectGatt = new Intent(ChatConversationNew.this, ServiceBLE.class);
                    iConnectGatt.setAction("elretro.connect");
                    iConnectGatt.putExtra("elretro.tag_address", oDevice.getAddress());
                    startService(iConnectGatt);
                } else {
                    iConnectGatt = new Intent(ChatConversationNew.this, ServiceDevice.class);
                    iConnectGatt.setAction("elretro.connect");
                    iConnectGatt.putExtra("elretro.tag_address", oDevice.getAddress());
                    startService(iConnectGatt);
                }
            }
        }
    }

    private void AcceptRequestWithoutCheckTrustedPartner() {
        String strDate = dateFormat.format(new Date());
        dbContact.UpdateContactRequestTimeStamp(oPartner.getName(), strDate);
        svcChat.SetPermissionTheyControlMe(oPartner.getID(), true);
        SendCommand("VIBEREQ", "ACP");
        if (ServiceBLE.IsConnected() || ServiceDevice.IsConnected()) {
            SendCommand("VIBEREQ", "CON");
        }
        layoutRequest.setVisibility(View.GONE);
        trackEvent(PAGENAME, "AcceptRequest", "");
        mPopupMenu.getMenu().getItem(2).setVisible(true);

    }

    private void InitPage() {

        helper = new Helper();

        IntentFilter ChatFilter = new IntentFilter("com.elretro.ap7.filter.chat");
        UtilCommon.RegisterOwnReceiver(getApplicationContext(), myReceiver, ChatFilter);

        IntentFilter ChatFilterForVideo = new IntentFilter("com.elretro.ap7.filter.chat.videocall");
        UtilCommon.RegisterOwnReceiver(getApplicationContext(), videoCallReceiver, ChatFilterForVideo);

        IntentFilter ChatFilterForVoice = new IntentFilter("com.elretro.ap7.filter.chat.voicecall");
        UtilCommon.RegisterOwnReceiver(getApplicationContext(), voiceCallReceiver, ChatFilterForVoice);

        IntentFilter bluetoothStatusReceiver = new IntentFilter("com.elretro.ap7.filter.bluetooth.status");
        UtilCommon.RegisterOwnReceiver(getApplicationContext(), BluetoothReceiverBLE, bluetoothStatusReceiver);

        //Register receiver (Logout Receiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(LogoutReceiver, new IntentFilter("Logout"));

        PAGENAME = "ChatConversation";

        maConversation = new ArrayList<dtoConversation>();
        maPartnerFeatures = new ArrayList<String>();
        maPattern = new ArrayList<String>();
        maPulsation = new ArrayList<dtoPulseProfileNumber>();
        maGallery = new ArrayList<String>();
        animSlideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
        animSlideDown = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down);
        animPopUp = AnimationUtils.loadAnimation(this, R.anim.anim_pop_up);
        keyboardHeight = getResources().getDimensionPixelSize(R.dimen.chat_layout_defaut_height);
        mState = KEYBOARD_STATE.IDLE;

        audioRecordedPath = "";

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WIDTH = dm.widthPixels / 2;

        dateFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());

        onPages = true;
        dbChat = new dalChat(this);
        dbContact = new dalContact(this);
        dbUser = new dalUser(this);
        dbPulse = new dalPulse(this);
        mHandler = new Handler();
        mRecorder = new MediaRecorder();
        mUpload = new UploadAttachment(this);
        mTouchPadCallback = new TouchPadCallback();
        mScrollListener = new ScrollListener();
        mAdapter = new ChatConversationAdapter(this, R.layout.item_list_chat_conversation, maConversation);
        mPulsationAdapter = new PulseNumberAdapter(this, R.layout.item_list_pulse_number, maPulsation);
        maGalleryAdapter = new ChatConversationGalleryAdapter(this, maGallery, new GalleryClickListener());

        mFeedbackView = (FeedbackView) findViewById(R.id.feedbackView);
        mTouchpad = (elretro.touchpad.TouchPad) findViewById(R.id.touchpad);
        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(mAdapter);
        gridPulsation = (GridView) findViewById(R.id.gridPulsation);
        gridPulsation.setAdapter(mPulsationAdapter);
        viewGallery = (ViewPager) findViewById(R.id.viewGallery);
        viewGallery.setAdapter(maGalleryAdapter);
        viewGallery.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.dp_8));
        layoutRoot = (RelativeLayout) findViewById(R.id.layoutRoot);
        layoutFeedback = (RelativeLayout) findViewById(R.id.layoutFeedback);
        layoutBox = (RelativeLayout) findViewById(R.id.layoutBox);
        layoutGallery = (RelativeLayout) findViewById(R.id.layoutGallery);
        layoutEmoji = (RelativeLayout) findViewById(R.id.layoutEmoji);
        layoutRequest = (LinearLayout) findViewById(R.id.layoutRequest);
        layoutChat = (LinearLayout) findViewById(R.id.layoutChat);
        layoutRecord = (LinearLayout) findViewById(R.id.layoutRecord);
        llPartnerName = (LinearLayout) findViewById(R.id.llPartnerName);
        emojicons = EmojiconsFragment.newInstance(false);
        getSupportFragmentManager().beginTransaction().add(R.id.layoutEmoji, emojicons, "emoji").disallowAddToBackStack().commit();
        chronoTimer = (Chronometer) findViewById(R.id.chronoTimer);
        txtPartnerName = (TextView) findViewById(R.id.txtPartnerName);
        txtPartnerStatus = (TextView) findViewById(R.id.txtPartnerStatus);
        txtConnection = (TextView) findViewById(R.id.txtConnection);
        txtRecordInstruction = (TextView) findViewById(R.id.txtRecordInstruction);
        txtTouchPadDisabled = (TextView) findViewById(R.id.txtTouchPadDisabled);
        txtCallStatus = (TextView) findViewById(R.id.txtCallStatus);
        txtPartnerOffline = (TextView) findViewById(R.id.txtPartnerOffline);
        txtChat = (EmojiconEditText) findViewById(R.id.txtChat);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        btnGraph = (ImageButton) findViewById(R.id.btnGraph);
        btnTouchpad = (ImageButton) findViewById(R.id.btnTouchpad);
        btnPulsation = (ImageButton) findViewById(R.id.btnPulsation);
        btnCamera = (ImageButton) findViewById(R.id.btnCamera);
        btnGallery = (ImageButton) findViewById(R.id.btnGallery);
        btnMicrophone = (ImageButton) findViewById(R.id.btnMicrophone);
        btnEmoji = (ImageButton) findViewById(R.id.btnEmoji);
        btnSend = (ImageButton) findViewById(R.id.btnSend);
        btnRecord = (ImageButton) findViewById(R.id.btnRecord);
        btnViewGallery = (ImageButton) findViewById(R.id.btnViewGallery);
        btnVoiceCall = (ImageButton) findViewById(R.id.btnVoiceCall);
        btnRequestAccept = (Button) findViewById(R.id.btnRequestAccept);
        btnRequestReject = (Button) findViewById(R.id.btnRequestReject);
        imgRequestContact = (ImageView) findViewById(R.id.imgRequestContact);
        visiblelayoutBox = (RelativeLayout) findViewById(R.id.visiblelayoutBox);
        txtPartnerDeviceStatus = (TextView) findViewById(R.id.txtPartnerDeviceStatus);
        pulseeditorview = (PulseEditorView) findViewById(R.id.pulseeditorview);

        pulseeditorview.SetThumbColor(Color.argb(255, 39, 121, 130));
        pulseeditorview.SetGridColor(Color.argb(100, 39, 121, 130));
        pulseeditorview.SetTextColor(Color.argb(255, 39, 121, 130));
        pulseeditorview.SetSelectedThumbColor(Color.argb(255, 39, 121, 130));
        pulseeditorview.SetGraphColor(Color.argb(100, 39, 121, 130));
        pulseeditorview.SetThumbAmount(12);
        pulseeditorview.SetBackground(Color.argb(255, 255, 255, 255), Color.argb(255, 255, 255, 255));
        pulseeditorview.SetOnPulseChangeListener(new OnPulseChangeListener());

        // Set up the popup menu for the settings button
        mPopupMenu = new PopupMenu(this, btnSettings);
        mPopupMenu.getMenuInflater().inflate(R.menu.chat_conversation, mPopupMenu.getMenu());

        BindServices();
        RegisterReceiver();
        PopulateData();
        LoadMore();

        vmHandler = new Handler();

        // Instantiate new Vibe receiver
        vmChatReceiver = new vChatReceiver();

        // initiate image downloader
        vimgManager = new ImageManager(this);

        voContact = new dtoContact();
        maPattern = new ArrayList<String>();

        visTouchpadShown = false;
        // get width of video call cancelable button
        DisplayMetrics vdm = getResources().getDisplayMetrics();
        vWIDTH = vdm.widthPixels / 2;

        // get padding
        vpadding = (int) getResources().getDimensionPixelSize(R.dimen.dp_16);

        // Initializes animation slide up and slide down
        vanimSlideUp = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up);
        vanimSlideDown = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down);
        vanimFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        vanimFadeOut = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);

        // assign animation's listener
        FadeAnimationListener mFadeAnimationListener = new FadeAnimationListener();
        vanimFadeIn.setAnimationListener(mFadeAnimationListener);
        vanimFadeOut.setAnimationListener(mFadeAnimationListener);

        vtouchpad = (elretro.touchpad.TouchPad) findViewById(R.id.touchpad);

        vlayoutRequest = (LinearLayout) findViewById(R.id.vlayoutRequest);
        vlayoutCalling = (LinearLayout) findViewById(R.id.vlayoutCalling);
        vlayoutButton = (LinearLayout) findViewById(R.id.vlayoutButton);
        vlayoutBox = (RelativeLayout) findViewById(R.id.vlayoutBox);

        vremoteVideo = (LinearLayout) findViewById(R.id.vremoteVideo);
        vlocalVideo = (LinearLayout) findViewById(R.id.vlocalVideo);

        // get Button ,ImageButton,TextView reference from videocallscreen
        vbtnBack = (ImageButton) findViewById(R.id.vbtnBack);
        vbtnChat = (ImageButton) findViewById(R.id.vbtnChat);
        vbtnEndCall = (ImageButton) findViewById(R.id.vbtnEndCall);
        vbtnSwitchCamera = (ImageButton) findViewById(R.id.vbtnSwitchCamera);
        vbtnMicrophone = (ImageButton) findViewById(R.id.vbtnMicrophone);
        vbtnTouchPad = (ImageButton) findViewById(R.id.vbtnTouchpad);
        vtxtName = (TextView) findViewById(R.id.vtxtName);
        vtxtName2 = (TextView) findViewById(R.id.vtxtName2);
        vtxtRequestName = (TextView) findViewById(R.id.vtxtRequestName);
        vtxtTouchPadDisabled = (TextView) findViewById(R.id.txtTouchPadDisabled);
        vimgContact = (ImageView) findViewById(R.id.vimgContact);
        vimgRequestContact = (ImageView) findViewById(R.id.vimgRequestContact);
        vbtnRequestAccept = (Button) findViewById(R.id.vbtnRequestAccept);
        vbtnRequestReject = (Button) findViewById(R.id.vbtnRequestReject);
        vchronoTimer = (Chronometer) findViewById(R.id.vchronoTimer);
        vlayoutCalling2 = (LinearLayout) findViewById(R.id.vlayoutCalling2);
        vtxtChatCount = (TextView) findViewById(R.id.vtxtChatCount);
        tlayoutBox = (RelativeLayout) findViewById(R.id.tlayoutBox);

        vtouchpad.SetParticleColors(new int[]{
                Color.argb(45, 39, 121, 130), Color.argb(140, 39, 121, 130),
                Color.argb(80, 39, 121, 130), Color.argb(45, 230, 230, 230),
                Color.argb(60, 230, 230, 230), Color.argb(75, 230, 230, 230),
                Color.argb(200, 39, 121, 130)
        });
        vtouchpad.SetParticleSize(20, 30);
        vtouchpad.SetBackgroundTextColor(Color.argb(255, 0, 0, 0));
        vtouchpad.SetBackgroundGradient(Color.argb(255, 255, 255, 255), Color.argb(255, 255, 255, 255));
        vtouchpad.SetOnTouchPadListener(new OnTouchPadListener());

        // assign click listeners
        ClickListener mVideoClickListener = new ClickListener();
        vbtnBack.setOnClickListener(mVideoClickListener);
        vbtnChat.setOnClickListener(mVideoClickListener);
        vbtnEndCall.setOnClickListener(mVideoClickListener);
        vbtnSwitchCamera.setOnClickListener(mVideoClickListener);
        vbtnMicrophone.setOnClickListener(mVideoClickListener);
        vbtnTouchPad.setOnClickListener(mVideoClickListener);
        vtxtTouchPadDisabled.setOnClickListener(mVideoClickListener);
        vremoteVideo.setOnClickListener(mVideoClickListener);
        vbtnRequestAccept.setOnClickListener(mVideoClickListener);
        vbtnRequestReject.setOnClickListener(mVideoClickListener);
        vlayoutCalling2.setOnClickListener(mVideoClickListener);
        llPartnerName.setOnClickListener(mVideoClickListener);
        txtPartnerName.setOnClickListener(mVideoClickListener);

        //for video call from incoming
        layoutChatConversation = (RelativeLayout) findViewById(R.id.layoutChatConversation);
        layoutVideoCall = (LinearLayout) findViewById(R.id.layoutVideoCall);

    }

    private void PopulateData() {

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        //for check video call from incoming
        IncomingCall = extras.getString("incomingStatus");

        //get user details
        oUser = dbUser.GetUserProfile(appSettings.getNickname());

        Log.i("StringName :", extras.getString("ContactName"));
        oPartner = dbContact.GetContact(extras.getString("ContactName"));
        oPartner.setProfilePhotoURI(extras.getString("ProfileImage"));

        //Show all the features which partner supports
        String[] arrFeature = oPartner.getAppFeatures().split(",");
        List<String> afeaturesList = new ArrayList<String>();
        afeaturesList.addAll(Arrays.asList(arrFeature));
        maPartnerFeatures.addAll(afeaturesList);

        appSettings.SetChatCount(appSettings.GetChatCount() - oPartner.getChatCount());

        Log.i("StringNameoPartner :", oPartner.getName());
        dbContact.UpdateChatCount(oPartner.getName(), 0);
        appSettings.setPartnerNick(oPartner.getName());

        mUpload.SetContactName(oPartner.getName());

        txtPartnerName.setText(oPartner.getName());

        if (oUser != null) {
            mAdapter.SetProfileImages(oUser.getPhoto(), oPartner.getProfilePhotoURI(), oUser.getGender().equals("F") ? R.drawable.img_female_avatar : R.drawable.img_male_avatar, oPartner.getGender() != 1 ? R.drawable.img_male_avatar : R.drawable.img_female_avatar);
        }

        mLayoutListener = new LayoutListener();
        layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        mPopupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
        mUpload.setOnUploadListener(new UploadListener());
        txtChat.addTextChangedListener(new EditTextWatcher());
        txtChat.setOnKeyListener(new KeyListener());
        txtChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    mState = KEYBOARD_STATE.KEYBOARD;

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtChat, InputMethodManager.SHOW_IMPLICIT);

                    //zero size
                    layoutBox.getLayoutParams().height = 0;
                    setlayoutBox(View.GONE);
                    btnTouchpad.setImageResource(R.drawable.icon_touchpad);
                    btnCamera.setImageResource(R.drawable.icon_camera);
                    btnGallery.setImageResource(R.drawable.icon_gallery);
                    btnEmoji.setImageResource(R.drawable.icon_emoji);

                    ImageButton = 0;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.getCount() > 1) {
                                listview.setSelection(mAdapter.getCount() - 1);
                            }
                        }
                    }, 500);
                }
            }
        });

        mTouchpad.SetParticleColors(new int[]{
                Color.argb(45, 39, 121, 130), Color.argb(140, 39, 121, 130),
                Color.argb(80, 39, 121, 130), Color.argb(45, 230, 230, 230),
                Color.argb(60, 230, 230, 230), Color.argb(75, 230, 230, 230),
                Color.argb(200, 39, 121, 130)
        });
        mTouchpad.SetParticleSize(20, 30);
        mTouchpad.SetBackgroundTextColor(Color.argb(255, 0, 0, 0));
        mTouchpad.SetBackgroundGradient(Color.argb(255, 255, 255, 255), Color.argb(255, 255, 255, 255));
        mTouchpad.SetOnTouchPadListener(new OnTouchPadListener());
        listview.setOnScrollListener(mScrollListener);

        ClickListener mClickListener = new ClickListener();
        btnBack.setOnClickListener(mClickListener);
        btnSettings.setOnClickListener(mClickListener);
        btnTouchpad.setOnClickListener(mClickListener);
        btnPulsation.setOnClickListener(mClickListener);
        btnCamera.setOnClickListener(mClickListener);
        btnGallery.setOnClickListener(mClickListener);
        btnGraph.setOnClickListener(mClickListener);
        btnMicrophone.setOnClickListener(mClickListener);
        btnEmoji.setOnClickListener(mClickListener);
        btnSend.setOnClickListener(mClickListener);
        txtChat.setOnClickListener(mClickListener);
        btnRequestAccept.setOnClickListener(mClickListener);
        btnRequestReject.setOnClickListener(mClickListener);
        btnViewGallery.setOnClickListener(mClickListener);
        txtTouchPadDisabled.setOnClickListener(mClickListener);
        btnVoiceCall.setOnClickListener(mClickListener);
        txtCallStatus.setOnClickListener(mClickListener);
        txtPartnerName.setOnClickListener(mClickListener);


        //Long Click is used to Record
        LongClickListener mLongClickListener = new LongClickListener();
        btnMicrophone.setOnLongClickListener(mLongClickListener);

        TouchListener mTouchListener = new TouchListener();
        btnMicrophone.setOnTouchListener(mTouchListener);

        gridPulsation.setOnItemClickListener(new ItemClickListener());

        layoutFeedback.setOnTouchListener(new FeedbackTouchListener());

    }

    public void photoCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), photoFile));
                startActivityForResult(takePictureIntent, RESULT_PHOTO_CAMERA);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    public Bitmap grabImage() {
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, mImageUri);
        } catch (Exception e) {
            Toast.makeText(ChatConversationNew.this, "Failed to load", Toast.LENGTH_SHORT).show();
        }
        return bitmap;
    }

    @Override
    public void OnUpdateTouchPadListener(String sStrength, String sSpeed) {
        if(!strength.equals(sStrength) || !speed.equals(sSpeed)) {
            strength = sStrength;
            speed = sSpeed;
            Log.i("pattern", "sent" + sStrength + " " + sSpeed);
            String str = sStrength + "|" + sSpeed;
            if (str.equals("1|300"))
                str = "0|0";
            maPattern.add(str);
        }

    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(txtChat);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(txtChat, emojicon);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (svcChat != null && svcChat.getConnetion() != null) {

                if (view == btnBack) {

                    if (onCall) {
                        ShowAlertForCalling(GetString(R.string.on_calling), GetString(R.string.do_you_want_to_end_the_call));

                    } else
                        onBackPressed();


                } else if (view == llPartnerName || view == txtPartnerName)
                    goToProfile();
                else if (view == txtChat) {
                    mState = KEYBOARD_STATE.KEYBOARD;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtChat, InputMethodManager.SHOW_IMPLICIT);

                    //zero size
                    layoutBox.getLayoutParams().height = 0;
                    setlayoutBox(View.GONE);
                    btnTouchpad.setImageResource(R.drawable.icon_touchpad);
                    btnCamera.setImageResource(R.drawable.icon_camera);
                    btnGallery.setImageResource(R.drawable.icon_gallery);
                    btnEmoji.setImageResource(R.drawable.icon_emoji);
                    btnGraph.setImageResource(R.drawable.icon_graph);


                    ImageButton = 0;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.getCount() > 1) {
                                listview.setSelection(mAdapter.getCount() - 1);
                            }
                        }
                    }, 500);


                } else if (view == btnSettings)
                    mPopupMenu.show();

                else if (view == btnTouchpad || view == btnPulsation || view == btnGallery || view == btnGraph) {

                    int width = (int) keyboardHeight;

                    mState = KEYBOARD_STATE.LAYOUT;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtChat.getWindowToken(), 0);

                    if (layoutBox.getHeight() != keyboardHeight) {
                        layoutBox.getLayoutParams().height = width;
                        vlayoutBox.getLayoutParams().height = width;
                        tlayoutBox.getLayoutParams().height = width;
                    }
                    btnTouchpad.setImageResource(R.drawable.icon_touchpad);
                    btnPulsation.setImageResource(R.drawable.icon_equalizer);
                    btnCamera.setImageResource(R.drawable.icon_camera);
                    btnGallery.setImageResource(R.drawable.icon_gallery);
                    btnEmoji.setImageResource(R.drawable.icon_emoji);
                    btnGraph.setImageResource(R.drawable.icon_graph);

                    vlayoutBox.setVisibility(View.GONE);

                    if (view == btnTouchpad) {
                        btnTouchpad.setImageResource(R.drawable.icon_touchpad_selected);
                        ImageButton = R.drawable.icon_touchpad_selected;
                        vlayoutBox.setVisibility(View.VISIBLE);
                        visiblelayoutBox.setVisibility(View.VISIBLE);
                        layoutGallery.setVisibility(View.INVISIBLE);
                        layoutEmoji.setVisibility(View.INVISIBLE);

                        ToggleTouchPad(false);


                    } else if (view == btnGraph) {
                        btnGraph.setImageResource(R.drawable.icon_graph_selected);
                        ImageButton = R.drawable.icon_graph_selected;
                        vlayoutBox.setVisibility(View.VISIBLE);
                        visiblelayoutBox.setVisibility(View.VISIBLE);
                        layoutGallery.setVisibility(View.INVISIBLE);
                        layoutEmoji.setVisibility(View.INVISIBLE);


                        TogglePulseEditor(false);

                    } else if (view == btnPulsation) {
                        btnPulsation.setImageResource(R.drawable.icon_equalizer_selected);
                        ImageButton = R.drawable.icon_equalizer_selected;
                        vlayoutBox.setVisibility(View.VISIBLE);
                        visiblelayoutBox.setVisibility(View.VISIBLE);
                        layoutGallery.setVisibility(View.INVISIBLE);
                        layoutEmoji.setVisibility(View.INVISIBLE);


                        TogglePulsation(false);
                    } else if (view == btnGallery) {
                        btnGallery.setImageResource(R.drawable.icon_gallery_selected);
                        ImageButton = R.drawable.icon_gallery_selected;

                        if ((ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || (ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                            return;
                        }
                        ShowGallery();
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.getCount() > 1) {
                                listview.setSelection(mAdapter.getCount() - 1);
                            }
                        }
                    }, 500);

                } else if (view == btnCamera) {

                    if ((ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                        return;
                    }

                    if (onCall) {
                        alertMessageCamera();
                    } else {
                        photoCamera();
                    }
                } else if (view == btnMicrophone) {

                    if (ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                        return;
                    }
                    if (btnRecord.getVisibility() == View.GONE) {
                        txtRecordInstruction.setVisibility(View.VISIBLE);
                        Animation mAnimation = AnimationUtils.loadAnimation(ChatConversationNew.this, android.R.anim.fade_out);
                        mAnimation.setStartOffset(1000);
                        mAnimation.setFillAfter(true);
                        txtRecordInstruction.startAnimation(mAnimation);
                    }

                } else if (view == btnEmoji) {
                    int width = (int) keyboardHeight;

                    mState = KEYBOARD_STATE.LAYOUT;
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtChat.getWindowToken(), 0);

                    if (layoutBox.getHeight() != keyboardHeight) {
                        layoutBox.getLayoutParams().height = width;
                    }
                    btnTouchpad.setImageResource(R.drawable.icon_touchpad);
                    btnCamera.setImageResource(R.drawable.icon_camera);
                    btnGallery.setImageResource(R.drawable.icon_gallery);
                    btnEmoji.setImageResource(R.drawable.icon_emoji_selected);
                    ImageButton = R.drawable.icon_emoji_selected;

                    vlayoutBox.setVisibility(View.GONE);
                    layoutEmoji.setVisibility(View.VISIBLE);

                    layoutEmoji.bringToFront();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            if (mAdapter.getCount() > 1) {
                                listview.setSelection(mAdapter.getCount() - 1);
                            }
                        }
                    }, 500);
                } else if (view == btnSend) {
                    SendChatMessage();
                } else if (view == btnRequestAccept) {
                    AcceptRequest();
                } else if (view == btnRequestReject) {
                    RejectRequest();
                } else if (view == btnViewGallery) {

                    Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Intent intent = new Intent(Intent.ACTION_PICK, imageUri);
                    startActivityForResult(intent, RESULT_PHOTO_GALLERY);

                } else if (view == txtTouchPadDisabled)
                    SendVibeRequest();
                else if (view == btnVoiceCall || view == txtCallStatus) {

                    if ((ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.READ_PHONE_STATE) !=
                            PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_VIDEO_VOICE);
                        return;
                    }


                    if (!onCall) {
                        new GetAvailableCallTime().execute();
                    } else {
                        goToVideo();
                    }
                } else if (view == vbtnBack || view == vbtnChat) {

                    if (tlayoutBox.getVisibility() != View.VISIBLE)
                        tlayoutBox.setVisibility(View.VISIBLE); // for touchPad setting on video call screen

                    if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {
                        if (tempv == 0) {
                            tempv = tlayoutBox.getHeight();
                        } else {
                            tlayoutBox.getLayoutParams().height = tempv;
                        }
                        tlayoutBox.getLayoutParams().height += tlayoutBox.getLayoutParams().height;
                        tlayoutBox.requestLayout();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (vlayoutCalling.getVisibility() == View.GONE) {
                                    goToChat();
                                }
                            }
                        }, 10);

                    } else {
                        if (vlayoutCalling.getVisibility() == View.GONE) {
                            goToChat();
                        }
                    }

                } else if (view == vbtnEndCall) {
                    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    svcChat.EndSinchCall();

                    if (!onCall) {
                        svcChat.SendCommand("VIDEOCALL", "MISSCALL", voContact.getID());
                    }
                    txtCallStatus.setText(GetString(R.string.call_ended));
                    txtCallStatus.setBackgroundColor(GetColor(R.color.red));
                    Animation mAnimation = AnimationUtils.loadAnimation(ChatConversationNew.this, R.anim.anim_slide_up);
                    mAnimation.setStartOffset(1000);
                    txtCallStatus.startAnimation(mAnimation);
                    txtCallStatus.setVisibility(View.GONE);
                    goToChat();
                    vClose();
                } else if (view == vbtnSwitchCamera) {
                    SwitchCamera();
                } else if (view == vbtnMicrophone) {
                    MuteOrUnmute();
                } else if (view == vbtnTouchPad) {
                    if (mTouchpad.getVisibility() == View.GONE) {
                        setlayoutBox(View.VISIBLE);
                        ToggleControl(true);
                        mTouchpad.setVisibility(View.VISIBLE);

                    } else {
                        setlayoutBox(View.GONE);
                        mTouchpad.setVisibility(View.GONE);

                    }
                } else if (view == vtxtTouchPadDisabled) {
                    SendVibeRequest();
                } else if (view == vremoteVideo) {
                    if (visTouchpadShown) {
                        vlayoutButton.startAnimation(vanimFadeOut);
                    }
                } else if (view == vbtnRequestAccept) {
                    vAcceptRequest();
                } else if (view == vbtnRequestReject) {
                    vRejectRequest();
                } else if (view == vlayoutCalling2 && vlayoutCalling.getVisibility() == View.GONE) {
                    if (!visTouchpadShown) {
                        visTouchpadShown = true;
                        vlayoutButton.startAnimation(vanimFadeOut);

                        saveWidth = vlocalVideo.getTranslationX();
                        vlocalVideo.setTranslationX(WIDTH);
                    } else {
                        visTouchpadShown = false;
                        vlayoutButton.startAnimation(vanimFadeIn);
                        vlocalVideo.setTranslationX(saveWidth);
                    }
                }
            } else {
                if (view == btnBack) {
                    onBackPressed();
                }
            }

        }
    }

    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    btnRecord.setX(event.getRawX() - btnRecord.getWidth() / 2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float coordinatesForX = (float) event.getRawX() - btnRecord.getWidth() / 2;
                    btnRecord.setX(coordinatesForX);

                    // sliding into the left half cancels the recording
                    if (event.getRawX() < WIDTH) {
                        CancelRecording();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    SendVoiceMessage();
                    break;
            }
            return false;
        }
    }

    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private int count = 0;

        @Override
        public void onGlobalLayout() {
            View dummy = findViewById(R.id.dummy);
            int[] dummyLocation = new int[2];
            dummy.getLocationInWindow(dummyLocation);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            float level = (float) (dm.heightPixels - dummyLocation[1] - dummy.getMeasuredHeight());
            if (level > 200 && mState == KEYBOARD_STATE.KEYBOARD) {
                keyboardHeight = level;
                count++;
                if (count >= 2)
                    layoutRoot.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            }
        }
    }

    private class EditTextWatcher implements TextWatcher {

        private int old_length = 0;

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
                    int txtlength = txtChat.getText().toString().length();
                    if (txtlength < old_length){
                        CheckText(txtChat.getText().toString());
                    }
                    old_length = txtlength;
                }
            } catch (Exception ex) {

            }
            if (txtChat.getText().toString().length() == 0) {
                if (btnMicrophone.getVisibility() == View.GONE) {
                    btnSend.setVisibility(View.GONE);
                    btnMicrophone.setVisibility(View.VISIBLE);
                    btnMicrophone.startAnimation(animPopUp);
                }
            } else {
                if (btnSend.getVisibility() == View.GONE) {
                    btnMicrophone.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                    btnSend.startAnimation(animPopUp);
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private class KeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (keyCode == 66) {
                SendChatMessage();

            }
            return false;

        }

    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        private boolean mbLoadData = false;
        private boolean mbHasMoreData = true;
        private int firstmessageid;

        public void setFirstMessageID(int i) {
            firstmessageid = i;
        }

        public int getFirstMessageID() {
            return firstmessageid;
        }

        public void setNoMoreData() {
            mbHasMoreData = false;
        }

        public boolean IsMoreData() {
            return mbHasMoreData;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                mbLoadData = true;
            else
                mbLoadData = false;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mbLoadData) {
                if (firstVisibleItem < 2 && mbHasMoreData)
                    LoadMore();
            }
        }
    }

    private class TouchPadCallback implements Runnable {

        private boolean run = true;

        public void stop() {
            run = false;
        }

        @Override
        public void run() {
            if (run) {
                try {
                    // only the latest pattern is sent
                    if (maPattern.size() > 0) {
                        String patternstring = maPattern.get(maPattern.size() - 1);
                        Log.i("pattern", "sent2");
                        SendVibePattern(patternstring);
                        maPattern.clear();
                    }
                    mHandler.postDelayed(mTouchPadCallback, 500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private class OnTouchPadListener implements elretro.touchpad.OnTouchPadListener {
        @Override
        public void OnTouch(int strength, int seconds) {
            String str = strength + "|" + (seconds * 50);
            if (str.equals("1|300"))
                str = "0|0";
            maPattern.add(str);
        }
    }

    private class OnPulseChangeListener implements elretro.pulseeditor.OnPulseChangeListener {

        @Override
        public void OnEditorTouch() {
        }

        @Override
        public void OnChange(ArrayList<Integer> apulse) {
            String result = "";
            for (int i = 0; i < apulse.size(); i++) {
                result += String.valueOf(apulse.get(i));
                result += "|";
            }
            result = result.substring(0, result.length() - 1);
            SendVibe(result);
            Log.i("result", result);
        }

        @Override
        public void OnChange(int level, int seconds) {
        }
    }

    private class SinchCallBack extends CustomInterface.OnSinchCallback {
        @Override
        public void OnCalling(Call call) {
            super.OnCalling(call);
        }

        @Override
        public void OnCallStarted(Call call) {
            super.OnCallStarted(call);
            txtCallStatus.setText(call.getDetails().isVideoOffered() ? GetString(R.string.currently_on_video_call) : GetString(R.string.currently_on_voice_call));
            txtCallStatus.setBackgroundColor(Color.parseColor("#8000ff00"));
            txtCallStatus.setVisibility(View.VISIBLE);
        }

        @Override
        public void OnCallEnded(Call call) {
            super.OnCallEnded(call);
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            txtCallStatus.setText(GetString(R.string.call_ended));
            txtCallStatus.setBackgroundColor(GetColor(R.color.red));
            Animation mAnimation = AnimationUtils.loadAnimation(ChatConversationNew.this, R.anim.anim_slide_up);
            mAnimation.setStartOffset(1000);
            txtCallStatus.startAnimation(mAnimation);
            txtCallStatus.setVisibility(View.GONE);
            // a video call ended before it was established counts as missed
            if (!onCall && goToVideo) {
                svcChat.SendCommand("VIDEOCALL", "MISSCALL", voContact.getID());
            }
            goToChat();
            vClose();
        }

        @Override
        public void OnVideoTracked(Call call) {
            CheckCallStatus();
        }
    }

    private class UploadListener implements UploadAttachment.OnUploadListener {

        @Override
        public void onUploadStart(String message) {

            // lock the current orientation while uploading
            if (getResources().getConfiguration().orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            int messageType = -1;

            if (message.startsWith("[*SHAREDPHOTO")) {
                messageType = 4;
            } else if (message.startsWith("[*SHAREDVOICE")) {
                messageType = 7;
            } else if (message.startsWith("[*VIDEOCALL") || message.startsWith("[*VOICECALL")) {
                messageType = 6;
            }

            dtoConversation oConversation = new dtoConversation();
            oConversation.setMessage(message);
            oConversation.setSender(appSettings.getNickname());
            oConversation.setTimeStampNow();
            oConversation.setType(messageType);
            maConversation.add(oConversation);
            mAdapter.notifyDataSetChanged();
            listview.setSelection(mAdapter.getCount() - 1);
        }

        @Override
        public void onUploadFinish(boolean success, String url, String message, int ID) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            try {
                int index;
                int iTotal;

                if (success) {

                    if (maConversation.size() == 0)
                        return;

                    iTotal = maConversation.size() - 1;

                    // get latest 10 chat message
                    for (int i = iTotal; i > iTotal - 10; i--) {
                        if (maConversation.get(i).getMessage().contains(message)) {
                            maConversation.get(i).setID(ID);
                            maConversation.get(i).SetUploadStatus(true);
                            maConversation.get(i).setMessage(url);
                            break;
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                    listview.setSelection(mAdapter.getCount() - 1);

                } else {
                    if (maConversation.size() == 0)
                        return;

                    iTotal = maConversation.size() - 1;

                    index = -1;

                    // get latest 10 chat message
                    for (int i = iTotal; i > iTotal - 10; i--) {
                        if (maConversation.get(i).getMessage().contains(message)) {
                            index = i;
                            break;
                        }
                    }
                    if (index > -1) {
                        maConversation.remove(index);
                        mAdapter.notifyDataSetChanged();
                        listview.setSelection(mAdapter.getCount() - 1);
                    }
                    ShowAlert(GetString(R.string.error), GetString(R.string.upload_failed));
                    VibeLog.e(PAGENAME, "Upload Failed");

                }

            } catch (Exception e) {
                VibeLog.e(PAGENAME, "Error loading image");
            }
        }

        @Override
        public void onUploadProgress(int progress) {

        }

    }

    private class FeedbackTouchListener implements View.OnTouchListener {

        private float start_x, initial_x;
        private boolean isMoving = false;

        private int BOUND = (int) ChatConversationNew.this.getResources().getDimensionPixelSize(R.dimen.dp_16);
        private int WIDTH = (int) ChatConversationNew.this.getResources().getDisplayMetrics().widthPixels - BOUND;

        public FeedbackTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            float x = event.getRawX();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMoving = true;
                    start_x = x;
                    initial_x = layoutFeedback.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMoving) {
                        float diff_x = x - start_x;
                        float finalX = initial_x + diff_x;
                        layoutFeedback.setX(finalX);

                        // keep the feedback box inside the screen bounds
                        if (layoutFeedback.getX() < BOUND) {
                            layoutFeedback.setX(BOUND);
                        } else if ((layoutFeedback.getX() + layoutFeedback.getWidth()) > WIDTH) {
                            layoutFeedback.setX(WIDTH - layoutFeedback.getWidth());
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isMoving = false;
                    break;
            }
            layoutFeedback.requestLayout();

            return true;
        }
    }

    private class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {

            if (ActivityCompat.checkSelfPermission(ChatConversationNew.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_LONG);
                return false;
            }

            if (v == btnMicrophone) {
                //Starting Voice Recording
                StartRecording();
            }
            return false;
        }
    }

    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (item.getItemId() == R.id.btnProfile)
                goToProfile();
            else if (item.getItemId() == R.id.btnClearChat)
                AskDeleteChat();
            else if (item.getItemId() == R.id.btnVibeEnd)
                AskEndVibe();

            mPopupMenu.dismiss();
            return true;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            dtoPulseProfileNumber oProfileNumber = maPulsation.get(position);
            dtoPulsation oPulse = dbPulse.GetPulse(oProfileNumber.getPulseID());
            SendVibe(oPulse.getPattern(), oProfileNumber.getPulseName());

        }
    }

    private class GalleryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Object oTag = v.getTag();
            if (oTag != null) {
                int position = (Integer) oTag;
                if (maGallery != null) {
                    mUpload.UploadPhoto(maGallery.get(position));
                }
            }
        }
    }

    private class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;
            if (intent.getAction().equalsIgnoreCase("com.elretro.ap7.filter.chat"))
                HandleChatMessage(intent);
            else if (intent.getAction().equalsIgnoreCase("com.elretro.ap7.filter.chat.presence"))
                HandleContactPresence(intent);
            else if (intent.getAction().equalsIgnoreCase("com.elretro.ap7.filter.chat.status"))
                HandleChatStatus(intent);
            else if (intent.getAction().equalsIgnoreCase(CONST.DOWNLOAD_VOICE_COMPLETE))
                HandleVoiceComplete(intent);
        }

        private void HandleContactPresence(Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;

            String sContactID = "";
            String sPresence = "";

            if (bundle.containsKey("ContactID"))
                sContactID = bundle.getString("ContactID");
            if (bundle.containsKey("Presence"))
                sPresence = bundle.getString("Presence");

            if (sContactID.length() > 0 && sPresence.length() > 0) {
                if (sContactID.equals(oPartner.getID())) {
                    UpdateContactConnectionStatus();
                }
            }
        }

        private void HandleChatStatus(Intent intent) {
            UpdateChatConnectionStatus();
        }

        private void HandleVoiceComplete(Intent intent) {
            Bundle bundle = intent.getExtras();
            String messageText = bundle.getString(CONST.MESSAGE);
            RefreshOneChat(messageText);
        }

        private void HandleChatCommands(String sCmd, String sSubCmd, String sName) {

            if (sCmd.equals("VIBEREQ")) {
                if (sSubCmd.equals("REQ")) {
                    if (oPartner.getTrustedPartner() == 1) {
                        mPopupMenu.getMenu().getItem(2).setVisible(true);
                        return;
                    } else {

                        if (oPartner.getProfilePhotoURI().length() == 0) {
                            imgRequestContact.setImageResource(oPartner.getGender() == 0 ? R.drawable.img_male_avatar : R.drawable.img_female_avatar);
                        } else {

                            if (goToVideo) {
                                ImageManager imgRequest = new ImageManager(ChatConversationNew.this);
                                imgRequest.SetShowRounded(true);
                                imgRequest.DisplayImage(oPartner.getProfilePhotoURI(), vimgRequestContact);
                            } else {
                                ImageManager imgRequest = new ImageManager(ChatConversationNew.this);
                                imgRequest.SetShowRounded(true);
                                imgRequest.DisplayImage(oPartner.getProfilePhotoURI(), imgRequestContact);
                            }
                        }

                        //Show Request Box
                        TextView requestUser = (TextView) findViewById(R.id.txtRequestName);
                        requestUser.setText(oPartner.getName());
                        if (goToVideo) {
                            vlayoutRequest.startAnimation(animSlideDown);
                            vlayoutRequest.setVisibility(View.VISIBLE);
                        } else {
                            layoutRequest.startAnimation(animSlideDown);
                            layoutRequest.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (sSubCmd.equals("ACP")) {
                    ShowNotification(GetString(R.string.request_granted));
                    if (svcChat != null)
                        svcChat.SetPermissionMeControlThem(oPartner.getID(), true);
                    ToggleControl(true);
                } else if (sSubCmd.equals("REJ")) {
                    ShowNotification(GetString(R.string.request_rejected));
                    if (svcChat != null)
                        svcChat.SetPermissionMeControlThem(oPartner.getID(), false);
                    mPopupMenu.getMenu().getItem(2).setVisible(false);
                } else if (sSubCmd.equals("RVK")) {
                    ShowNotification(oPartner.getName() + " " + GetString(R.string.ended_request));
                    if (svcChat != null)
                        svcChat.SetPermissionMeControlThem(oPartner.getID(), false);
                    if (goToVideo) {
                        vlayoutRequest.startAnimation(animSlideUp);
                        vlayoutRequest.setVisibility(View.GONE);
                    } else {
                        layoutRequest.startAnimation(animSlideUp);
                        layoutRequest.setVisibility(View.GONE);
                    }

                    ToggleControl(false);
                } //for End SessionRequest
                else if (sSubCmd.equals("END")) {
                    ShowNotification(oPartner.getName() + " " + GetString(R.string.ended_request));

                    svcChat.setPartnerConnect(false);
                    txtPartnerDeviceStatus.setVisibility(View.VISIBLE);


                    boolean bPermit = svcChat.GetPermissionMeControlThem(oPartner.getID());
                    if (svcChat != null) {
                        svcChat.SetPermissionTheyControlMe(oPartner.getID(), false);
                        svcChat.SetPermissionMeControlThem(oPartner.getID(), false);
                        dbContact.UpdateContactRequestTimeStamp(oPartner.getName(), "");
                    }
                    if (bPermit) {
                        ToggleControl(false);
                    }
                } else if (sSubCmd.equals("CON")) {
                    svcChat.setPartnerConnect(true);
                    txtPartnerDeviceStatus.setVisibility(View.INVISIBLE);
                } else if (sSubCmd.equals("DIS")) {
                    svcChat.setPartnerConnect(false);
                    txtPartnerDeviceStatus.setVisibility(View.VISIBLE);
                }
            } else if (sCmd.equals("VIBEFEEDBACK")) {
                if (sSubCmd != null) {
                    mFeedbackView.setPattern(sSubCmd);
                }
            } else if (sCmd.equals("SYS")) {
                if (sSubCmd.equals(ServiceChatNew.CMD_CONTACT_REMOVE) && sName.equalsIgnoreCase(oPartner.getName())) {
                    finish();
                }
            } else if (sCmd.equals("CHATHISTORY")) {
                if (sSubCmd.equals("CLR")) {
                    maConversation.clear();
                    mAdapter.notifyDataSetChanged();

                    ShowNotification(GetString(R.string.partner_delete_chat));
                }
            }
        }

        private void HandleChatMessage(Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle.getString("Type").equalsIgnoreCase("Receipt")) {
                if (maConversation.size() == 0)
                    return;

                String sMessageID = bundle.getString("ID");

                int iLast = maConversation.size() - 1;
                int iMessageID = Integer.parseInt(sMessageID);
                int index = -1;

                // check last 10 message only
                for (int i = iLast; i > iLast - 10 && i >= 0; i--) {
                    if (maConversation.get(i).getID() == iMessageID) {
                        maConversation.get(i).setStatus(1);
                        index = i;
                        break;
                    }
                }

                int firstItemPostion = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount();
                int lastItemPostion = index - firstItemPostion;
                if (lastItemPostion < 0 || lastItemPostion >= listview.getChildCount())
                    return;

                View v = listview.getChildAt(lastItemPostion);
                if (v != null) {
                    TextView txtStatus = (TextView) v.findViewById(R.id.txtStatus);

                    if (txtStatus != null) {
                        txtStatus.setVisibility(View.VISIBLE);
                    }
                }

                return;
            }

            String sSender = bundle.getString("Sender");
            String sMessage = bundle.getString("Message");
            String sCommand = bundle.getString("Command");
            String sFullSenderID = bundle.getString("FullSenderID");

            if (sSender.equalsIgnoreCase(oPartner.getName())) {
                if (!sCommand.equals("")) {
                    if (sCommand.length() == 0)
                        return;

                    String sCmds[] = sCommand.split(":");
                    if (sCmds.length > 1)
                        HandleChatCommands(sCmds[0], sCmds[1], sSender);

                } else {

                    dbContact.UpdateChatCount(oPartner.getName(), 0);
                    if(onPages){
                        appSettings.SetChatCount(appSettings.GetChatCount() - 1);
                        if (goToVideo)
                            messageCountOnPages++;
                    }
                    dtoConversation oConversation = new dtoConversation();
                    oConversation.setSender(sFullSenderID);
                    oConversation.setMessage(sMessage);
                    oConversation.setTimeStampNow();
                    if (sMessage.startsWith("[*SHAREDPHOTO")) {
                        oConversation.setType(5);
                    } else if (sMessage.startsWith("[*SHAREDVOICE")) {
                        oConversation.setType(8);
                    } else if (sMessage.startsWith("[*VIDEOCALL") || sMessage.startsWith("[*VOICECALL")) {
                        oConversation.setType(6);
                    } else
                        oConversation.setType(1);
                    maConversation.add(oConversation);
                    mAdapter.notifyDataSetChanged();
                    listview.setSelection(mAdapter.getCount() - 1);
                }
            }

        }
    }

    private class vChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;

            Bundle bundle = intent.getExtras();
            if (bundle.getString("Type").equalsIgnoreCase("Receipt")) {
                return;
            }

            String sSender = bundle.getString("Sender");
            String sCommand = bundle.getString("Command");

            if (sSender.equalsIgnoreCase(voContact.getName())) {
                if (sCommand.equals(""))
                    return;

                if (sCommand.length() == 0)
                    return;

                String sCmds[] = sCommand.split(":");
                if (sCmds.length > 1)
                    HandleChatCommands(sCmds[0], sCmds[1], sSender);
            }
        }

        private void HandleChatCommands(String sCmd, String sSubCmd, String sName) {

            if (sCmd.equals("VIBEREQ")) {
                int iCmdIndex = -1;
                if (sSubCmd.equals("REQ")) {
                    iCmdIndex = 0;
                } else if (sSubCmd.equals("ACP")) {
                    iCmdIndex = 1;
                } else if (sSubCmd.equals("REJ")) {
                    iCmdIndex = 2;
                } else if (sSubCmd.equals("RVK")) {
                    iCmdIndex = 3;
                } else if (sSubCmd.equals("END")) {
                    iCmdIndex = 4;
                }

                switch (iCmdIndex) {
                    case 0:
                        if (voContact.getTrustedPartner() == 1) {
                            ToggleControl(true);
                            break;
                        }

                        if (voContact.getProfilePhotoURI().length() == 0) {
                            vimgRequestContact.setImageResource(voContact.getGender() == 0 ? R.drawable.img_male_avatar : R.drawable.img_female_avatar);
                        } else {
                            ImageManager imgRequest = new ImageManager(ChatConversationNew.this);
                            imgRequest.SetShowRounded(true);
                            imgRequest.DisplayImage(oPartner.getProfilePhotoURI(), vimgRequestContact);
                        }

                        //Show Request Box
                        TextView requestUser = (TextView) findViewById(R.id.txtRequestName);
                        requestUser.setText(voContact.getName());
                        vlayoutRequest.startAnimation(vanimSlideDown);
                        vlayoutRequest.setVisibility(View.VISIBLE);

                        break;
                    case 1:

                        if (svcChat != null)
                            svcChat.SetPermissionMeControlThem(voContact.getID(), true);
                        ToggleControl(true);
                        break;
                    case 2:

                        if (svcChat != null)
                            svcChat.SetPermissionMeControlThem(voContact.getID(), false);

                        ShowAlert("", voContact.getName() + " has rejected the vibe session request");
                        break;
                    case 3:

                        if (svcChat != null)
                            svcChat.SetPermissionMeControlThem(voContact.getID(), false);

                        visTouchpadShown = true;
                        ToggleControl(false);
                        break;
                    case 4:
                        if (svcChat != null) {
                            svcChat.SetPermissionTheyControlMe(voContact.getID(), false);
                            svcChat.SetPermissionMeControlThem(voContact.getID(), false);
                            dbContact.UpdateContactRequestTimeStamp(oPartner.getName(), "");
                        }
                        visTouchpadShown = true;
                        ToggleControl(false);
                        break;
                }
            } else if (sCmd.equals("SYS")) {
                if (sSubCmd.equals(ServiceChatNew.CMD_CONTACT_REMOVE) && sName.equalsIgnoreCase(voContact.getName())) {
                    finish();
                }
            }
        }
    }

    private class FadeAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation a) {
            if (a == vanimFadeOut) {
                vlayoutButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation a) {
        }

        @Override
        public void onAnimationStart(Animation a) {
            if (a == vanimFadeIn) {
                vlayoutButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void BindServices() {
        mConnChat = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceChatNew.ChatBinder binder = (ServiceChatNew.ChatBinder) service;
                svcChat = binder.getService();
                svcChat.addSinchCallback(PAGENAME, new SinchCallBack());
                // if call to video call from incoming
                if (IncomingCall != null) {
                    if (IncomingCall.equals("incomingCall")) {
                        ChatVideoCall();
                        CheckCallStatus();
                    }
                }
                CheckStatus();

                if (svcChat.GetSinchCurrentCall() != null) {
                    switch (svcChat.GetSinchCurrentCall().getState()) {
                        case INITIATING:
                            txtCallStatus.setText(GetString(R.string.calling));
                            txtCallStatus.setVisibility(View.VISIBLE);
                            break;
                        case ESTABLISHED:
                            txtCallStatus.setText(GetString(R.string.currently_on_voice_call));
                            txtCallStatus.setVisibility(View.VISIBLE);
                            break;
                        default:
                            txtCallStatus.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                svcChat = null;
            }
        };

        Intent intent = new Intent(this, ServiceChatNew.class);
        intent.setAction("elretro.servicechat.connect");
        startService(intent);
        bindService(intent, mConnChat, BIND_AUTO_CREATE);

    }

    private void RegisterReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elretro.ap7.filter.chat");
        filter.addAction("com.elretro.ap7.filter.chat.presence");
        filter.addAction("com.elretro.ap7.filter.chat.status");
        filter.addAction(CONST.DOWNLOAD_VOICE_COMPLETE);
        mChatReceiver = new ChatReceiver();
        UtilCommon.RegisterOwnReceiver(this, mChatReceiver, filter);
    }

    private void Close() {
        try {
            if (svcChat != null) {
                svcChat.removeSinchCallback(PAGENAME);
                unbindService(mConnChat);
            }
        } catch (Exception ex) {
        }

        try {
            if (mChatReceiver != null)
                unregisterReceiver(mChatReceiver);
        } catch (Exception ex) {
        }

        try {
            getApplicationContext().unregisterReceiver(myReceiver);
            getApplicationContext().unregisterReceiver(videoCallReceiver);
            getApplicationContext().unregisterReceiver(voiceCallReceiver);
            getApplicationContext().unregisterReceiver(BluetoothReceiverBLE);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(LogoutReceiver);
        } catch (Exception ex) {
        }

        if (mTouchPadCallback != null) {
            mTouchPadCallback.stop();
            mHandler.removeCallbacks(mTouchPadCallback);
        }

        try {
            mAdapter.Close();
            mAdapter.ClearImageCache();
            mAdapter.clear();
        } catch (Exception ex) {
        }

        if (mRecorder != null)
            mRecorder.release();
    }

    //update counter
    private void updateCount() {

        Intent statusIntent = new Intent("com.elretro.ap7.filter.chat.status.refersh");
        sendBroadcast(statusIntent);

    }

    @Override
    protected void onResume() {
        Log.i("ChatConversationNew", "onResume");
        new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        onPages = true;
        updateCount();
        appSettings.setCallMode(0);
        super.onResume();
        if (mAdapter != null)
            mAdapter.Resume();

        mState = KEYBOARD_STATE.IDLE;
        layoutBox.getLayoutParams().height = 0;
        layoutBox.requestLayout();
        setlayoutBox(View.GONE);


        new asyncPing().execute();
    }

    class asyncPing extends AsyncTask<String, String, String> {

        JSONObject jsonData;
        boolean bStatus = true;

        @Override
        protected String doInBackground(String... arg0) {
            try {

                JSONObject json = new JSONObject();
                json.put("AppName", "Elretro-Android");


                WebService mWebService = new WebService(ChatConversationNew.this);
                mWebService.SetRequestType(WebService.WebRequestType.PING_SERVER);
                dtoHttpRequest oRequest = mWebService.HTTPSPostGetJson(json);
                if(oRequest.HasJSONResult()) {
                    jsonData = oRequest.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    if(bStatus) {

                        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
                        String pingServerTime = dateFormat.format(new Date());

                        appSettings.setPingServerTime(pingServerTime);
                    }


                }
            } catch (Exception err) {
                VibeLog.e(PAGENAME, err);
                bStatus = false;
            }
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPages = false; // stop updating the chat count

        super.onPause();
        if (mAdapter != null)
            mAdapter.Pause();

        if (mState == KEYBOARD_STATE.KEYBOARD) {
            mState = KEYBOARD_STATE.IDLE;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtChat.getWindowToken(), 0);
        }

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myNoisyAudioStreamReceiver);

        super.onDestroy();
        Close();
    }

    private void CheckStatus() {
        UpdateChatConnectionStatus();
        UpdateContactConnectionStatus();

        if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            if (!goToVideo) {
                ToggleControl(true);
            }
            mPopupMenu.getMenu().getItem(2).setVisible(true);

            SendCommand("VIBEFEAT", "Touch|REQ");
            if (svcChat != null && svcChat.isPartnerConnect()) {
                txtPartnerDeviceStatus.setVisibility(View.INVISIBLE);
            } else {
                txtPartnerDeviceStatus.setVisibility(View.VISIBLE);
            }
        }
        if (svcChat.GetPermissionTheyControlMe(oPartner.getID())) {
            mFeedbackView.stop();
            mPopupMenu.getMenu().getItem(2).setVisible(true);

            SendCommand("VIBEFEAT", "Touch|REQ");
        }

    }

    private String unicodeEscaped(char ch) {
        if (ch < 0x10) {
            return "\\u000" + Integer.toHexString(ch);
        } else if (ch < 0x100) {
            return "\\u00" + Integer.toHexString(ch);
        } else if (ch < 0x1000) {
            return "\\u0" + Integer.toHexString(ch);
        }
        return "\\u" + Integer.toHexString(ch);
    }

    private String toUnicode(Character ch) {
        if (ch == null) {
            return null;
        }
        return unicodeEscaped(ch.charValue());
    }

    // removes a high surrogate that is left without its low surrogate
    private synchronized void CheckText(String text) {

        StringBuilder sb = new StringBuilder(text);
        char[] cs = text.toCharArray(); // Breakdown

        for (int i = 0; i < cs.length; i++) {
            if (toUnicode(cs[i]).startsWith("\\ud83")) {
                if (i + 1 >= cs.length){
                    sb.deleteCharAt(i);
                    text = sb.toString();
                    txtChat.setText(text);

                    txtChat.setSelection(text.length());

                    return;
                }
                else if(!toUnicode(cs[i + 1]).startsWith("\\ud")||toUnicode(cs[i + 1]).startsWith("\\ud83")){
                    sb.deleteCharAt(i);
                    text = sb.toString();
                    txtChat.setText(text);

                    txtChat.setSelection(i);

                    return;
                }
            }
        }
    }

    private void UpdateChatConnectionStatus() {

        if (svcChat != null && svcChat.IsConnected()) {

            if (!svcChat.GetPermissionTheyControlMe(oPartner.getID())) {
                Log.i("P_Q","Checked");
                CheckPartnerRequest();
            }

            if (txtConnection.getVisibility() == View.VISIBLE) {
                txtCallStatus.setBackgroundColor(Color.parseColor("#8000ff00"));
                txtConnection.setText(GetString(R.string.connected));
                txtConnection.startAnimation(animSlideUp);
                txtConnection.setVisibility(View.GONE);
            }
        } else {
            if (txtConnection.getVisibility() == View.GONE) {
                txtConnection.setBackgroundColor(GetColor(R.color.transparent_gray));
                txtConnection.setText(GetString(R.string.connecting));
                txtConnection.startAnimation(animSlideDown);
                txtConnection.setVisibility(View.VISIBLE);

                Log.i("txtPartnerOffline", "offline2");
                txtPartnerStatus.setText(GetString(R.string.offline));
                if (svcChat != null && svcChat.GetPermissionMeControlThem(oPartner.getID())) {

                    if(ImageButton == R.drawable.icon_gallery_selected || ImageButton == R.drawable.icon_emoji_selected){

                    }else {
                        txtPartnerOffline.setVisibility(View.VISIBLE);
                        txtPartnerOffline.bringToFront();
                        Log.i("txtPartnerOffline", "yes");
                    }

                }
            }
        }
    }

    private void UpdateContactConnectionStatus() {

        if (svcChat.IsUserOnline(oPartner.getID())) {
            txtPartnerStatus.setText(GetString(R.string.online));
            if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {

                txtPartnerOffline.setVisibility(View.GONE);
            }
        } else {
            Log.i("txtPartnerOffline","offline");
            txtPartnerStatus.setText(GetString(R.string.offline));

            if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {

                if(ImageButton == R.drawable.icon_gallery_selected || ImageButton == R.drawable.icon_emoji_selected){

                }else {
                    txtPartnerOffline.setVisibility(View.VISIBLE);
                    txtPartnerOffline.bringToFront();
                    Log.i("txtPartnerOffline", "yes");
                }
            }
        }
    }

    private void StartRecording() {

        layoutChat.setVisibility(View.INVISIBLE);
        layoutRecord.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.VISIBLE);
        btnRecord.startAnimation(animPopUp);

        // Setup to audio media recorder

        try {
            audioRecordedPath = AppSettings.GetPathVoice() + GetVoicePath();
            mRecorder.reset();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(audioRecordedPath);
            mRecorder.prepare();
            mRecorder.start();

            ShortVibe(200);

            chronoTimer.setBase(SystemClock.elapsedRealtime());
            chronoTimer.start();

        } catch (Exception err) {
            mRecorder.reset();
            layoutChat.setVisibility(View.VISIBLE);
            layoutRecord.setVisibility(View.GONE);
            btnRecord.setVisibility(View.GONE);
        }
    }

    private void CancelRecording() {

        if (btnRecord.getVisibility() != View.VISIBLE)
            return;

        layoutChat.setVisibility(View.VISIBLE);
        layoutRecord.setVisibility(View.GONE);
        btnRecord.setVisibility(View.GONE);

        try {
            mRecorder.stop();
            mRecorder.reset();
            chronoTimer.stop();
            File file = new File(audioRecordedPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }

    }

    private void ToggleTouchPad(boolean bShow) {

        if (bShow) {
            mTouchpad.setVisibility(View.VISIBLE);
            mTouchpad.bringToFront();

            if (txtPartnerStatus.getText().equals(getString(R.string.offline))) {
                txtPartnerOffline.setVisibility(View.VISIBLE);
                txtPartnerOffline.bringToFront();
                Log.i("txtPartnerOffline", "yes");
            }

            return;
        }

        if (svcChat != null && svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            mTouchpad.setVisibility(View.VISIBLE);
            mTouchpad.bringToFront();
            txtPartnerDeviceStatus.bringToFront();
            if (txtPartnerStatus.getText().equals(getString(R.string.offline))) {
                txtPartnerOffline.setVisibility(View.VISIBLE);
                txtPartnerOffline.bringToFront();
                Log.i("txtPartnerOffline", "yes");
            }
        } else
            txtTouchPadDisabled.bringToFront();
    }

    private void TogglePulseEditor(boolean bShow) {

        if (bShow) {
            pulseeditorview.setVisibility(View.VISIBLE);
            pulseeditorview.bringToFront();

            if (txtPartnerStatus.getText().equals(getString(R.string.offline))) {
                txtPartnerOffline.setVisibility(View.VISIBLE);
                txtPartnerOffline.bringToFront();
                Log.i("txtPartnerOffline", "yes");
            }
            return;
        }

        if (svcChat != null && svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            pulseeditorview.setVisibility(View.VISIBLE);
            pulseeditorview.bringToFront();
            txtPartnerDeviceStatus.bringToFront();
            if (txtPartnerStatus.getText().equals(getString(R.string.offline))) {
                txtPartnerOffline.setVisibility(View.VISIBLE);
                txtPartnerOffline.bringToFront();
                Log.i("txtPartnerOffline", "yes");
            }
        } else
            txtTouchPadDisabled.bringToFront();
    }

    private class GetAvailableCallTime extends AsyncTask<String, String, String> {

        boolean bStatus = true;
        String sMessage = "";
        int AvailableCallTime = 0;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(ChatConversationNew.this, "", "processing", true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> json = new HashMap<String, String>();
                WebService mWebService = new WebService(ChatConversationNew.this);
                mWebService.SetRequestType(WebService.WebRequestType.AVAILABLE_CALL_TIME);
                dtoHttpRequest oRequest = mWebService.HttpNewGet(json, null);
                if (oRequest.HasJSONResult()) {
                    JSONObject jsonData = oRequest.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    if (bStatus) {
                        AvailableCallTime = (jsonData.getInt("AvailableCallTime"));
                    } else
                        sMessage += jsonData.getString("Message");
                }
            } catch (Exception err) {
                bStatus = false;
                sMessage += err.getLocalizedMessage() != null ? err.getLocalizedMessage() : err.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            progress.dismiss();

            if (!bStatus) {
                new AlertDialog.Builder(ChatConversationNew.this).setMessage(GetString(R.string.please_try_again))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }

                        }).create().show();
            } else {
                if (AvailableCallTime <= 0) {
                    new AlertDialog.Builder(ChatConversationNew.this).setMessage(GetString(R.string.credit_insufficient_to_make_call))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }

                            }).create().show();
                } else
                {
                    ShowCallOptions();
                }
            }
        }
    }

    private class UpdateAvailableCallTime extends AsyncTask<String, String, String> {

        boolean bStatus = true;
        String sMessage = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                final JSONObject json = new JSONObject();
                json.put("CallDuration", callDurationForSec);

                WebService mWebService = new WebService(ChatConversationNew.this);
                mWebService.SetRequestType(WebService.WebRequestType.UPDATE_AVAILABLE_CALL_TIME);
                dtoHttpRequest oRequest = mWebService.HttpPostGetJson(json);
                if (oRequest.HasJSONResult()) {
                    JSONObject jsonData = oRequest.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    sMessage += jsonData.getString("Message");
                }
            } catch (Exception err) {
                bStatus = false;
                sMessage += err.getLocalizedMessage() != null ? err.getLocalizedMessage() : err.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    private void MuteOrUnmute() {
        if (svcChat.IsMute()) {
            svcChat.UnMuteCall();
            vbtnMicrophone
                    .setBackgroundResource(R.drawable.bg_transparent_white_circle);
            vbtnMicrophone.setImageResource(R.drawable.icon_call_microphone);
        } else {
            svcChat.MuteCall();
            vbtnMicrophone.setBackgroundResource(R.drawable.bg_white_circle);
            vbtnMicrophone
                    .setImageResource(R.drawable.icon_call_mute_microphone);
        }
        vbtnMicrophone.setPadding(vpadding, vpadding, vpadding, vpadding);

    }

    private void SwitchCamera() {
        VideoController mVideoController = svcChat.GetSinchVideoController();
        if (mVideoController.getCaptureDevicePosition() == 1) {
            mVideoController.setCaptureDevicePosition(0);
        } else {
            mVideoController.setCaptureDevicePosition(1);
        }
    }

    public void ChatVideoCall() {

        // if muted from call then unmute
        if (svcChat.IsMute())
        {
            svcChat.UnMuteCall();// unmute call
            vbtnMicrophone
                    .setBackgroundResource(R.drawable.bg_transparent_white_circle);
            vbtnMicrophone.setImageResource(R.drawable.icon_call_microphone);
        } else {

            // set microphone button
            vbtnMicrophone
                    .setBackgroundResource(R.drawable.bg_transparent_white_circle);
            vbtnMicrophone.setImageResource(R.drawable.icon_call_microphone);
        }
        goToVideo();
        if (visTouchpadShown) {
            visTouchpadShown = false;
            vlayoutButton.startAnimation(vanimFadeIn);
            vlocalVideo.animate().translationXBy(-WIDTH).setDuration(1000).start();
        }

        appSettings.setCallMode(1); // If Video Call
        CheckCallStatus();
    }

    private void CheckCallStatus() {

        Call mCall = svcChat.GetSinchCurrentCall();

        String ContactName = mCall.getRemoteUserId();
        dalContact dbContact = new dalContact(this);
        voContact = dbContact.GetContact(ContactName);

        if (voContact != null) {
            vimgContact
                    .setImageResource(voContact.getGender() == 0 ? R.drawable.img_male_avatar
                            : R.drawable.img_female_avatar);
            vimgManager.SetShowRounded(true);
            vimgManager.SetRoundCorner(0.5);
            vimgManager.DisplayImage(voContact.getProfilePhotoURI(), vimgContact);

            vtxtName.setText(voContact.getName());
            vtxtName2.setText(voContact.getName());
        }

        if (svcChat.IsMute()) {
            vbtnMicrophone.setBackgroundResource(R.drawable.bg_white_circle);
            vbtnMicrophone
                    .setImageResource(R.drawable.icon_call_mute_microphone);
            vbtnMicrophone.setPadding(vpadding, vpadding, vpadding, vpadding);
        }

        if (mCall.getState() == CallState.INITIATING
                || mCall.getState() == CallState.PROGRESSING) {
            vlayoutCalling.setVisibility(View.VISIBLE);

        } else {
            Established();
        }

        // when an earphone is connected the speaker stays off
        if(booleanEarphoneJack) {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    public void goToChat() {

        messageCountOnPages = 0;// Reset to ZERO

        mState = KEYBOARD_STATE.IDLE;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtChat.getWindowToken(), 0);

        setlayoutBox(View.GONE);
        layoutBox.getLayoutParams().height = 0;
        layoutBox.requestLayout();

        goToVideo = false;

        layoutChatConversation.setVisibility(View.VISIBLE);
        layoutVideoCall.setVisibility(View.GONE);

    }

    public void goToVideo() {
        setlayoutBox(View.GONE);
        mState = KEYBOARD_STATE.IDLE;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtChat.getWindowToken(), 0);

        //zero size
        layoutBox.getLayoutParams().height = 0;
        layoutBox.requestLayout();

        goToVideo = true;

        if (this.getCurrentFocus() != null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        updateChatMessageCount();

        layoutChatConversation.setVisibility(View.GONE);
        layoutVideoCall.setVisibility(View.VISIBLE);
        if (onCall) {// means call is on established

            if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {

                setlayoutBox(View.VISIBLE);
                if (tlayoutBox.getHeight() != vlayoutBox.getHeight()) {
                    tlayoutBox.getLayoutParams().height = vlayoutBox.getLayoutParams().height;
                }
                ToggleControl(true);
                if (mTouchpad.getVisibility() == View.GONE) {
                    mTouchpad.setVisibility(View.VISIBLE);
                }
            } else {
                setlayoutBox(View.GONE);
                mTouchpad.setVisibility(View.GONE);
            }
        }
    }

    public void updateChatMessageCount() {

        int iCount = appSettings.GetChatCount() + appSettings.GetIncomingCount() + messageCountOnPages;
        if(iCount != 0){
            vtxtChatCount.setVisibility(View.VISIBLE);
            vtxtChatCount.setText(String.valueOf(iCount));
        } else
            vtxtChatCount.setVisibility(View.INVISIBLE);
    }

    private void Established() {
        vlayoutCalling.setVisibility(View.GONE);

        vbtnTouchPad.setVisibility(View.VISIBLE);
        vchronoTimer.setVisibility(View.VISIBLE);// mean started timer on call
        vchronoTimer.setBase(svcChat.GetCallStartTime());
        vchronoTimer.start();
        mTouchpad.setVisibility(View.GONE);
        setlayoutBox(View.GONE);
        VideoController mVideoController = svcChat.GetSinchVideoController();

        if (mVideoController != null) {
            vlocalVideo.removeAllViews();
            vremoteVideo.removeAllViews();
            vlocalVideo.addView(mVideoController.getLocalView());
            vremoteVideo.addView(mVideoController.getRemoteView());
            onCall = true;
        }

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        AudioController mAudioController = svcChat.GetSinchAudioController();

        if (mAudioController != null) {
            mAudioController.enableSpeaker();
        }

        if (tlayoutBox.getHeight() != vlayoutBox.getHeight()) {
            vlayoutBox.getLayoutParams().height = tlayoutBox.getLayoutParams().height;
        }

        if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            setlayoutBox(View.VISIBLE);
            ToggleControl(true);
            if (mTouchpad.getVisibility() == View.GONE) {
                mTouchpad.setVisibility(View.VISIBLE);
            }
        } else {
            setlayoutBox(View.GONE);
            mTouchpad.setVisibility(View.GONE);
        }
    }


    private void ShowTouchPad() {

        vanimFadeIn.cancel();
        vanimFadeIn.reset();
        vanimFadeOut.cancel();
        vanimFadeOut.reset();
        vlayoutButton.clearAnimation();
        if (!visTouchpadShown) {
            visTouchpadShown = true;
            setlayoutBox(View.VISIBLE);
            vlayoutButton.startAnimation(vanimFadeOut);
        } else {
            visTouchpadShown = false;
            setlayoutBox(View.GONE);
            vlayoutButton.startAnimation(vanimFadeIn);
        }
    }

    private void vAcceptRequest() {
        Log.i("AcceptRequest", "Accept");
        String strDate = dateFormat.format(new Date());
        dbContact.UpdateContactRequestTimeStamp(oPartner.getName(), strDate);
        svcChat.SetPermissionTheyControlMe(voContact.getID(), true);
        svcChat.SendCommand("VIBEREQ", "ACP", voContact.getID());

        if (voContact.getTrustedPartner() != 1)
        {
            vlayoutRequest.startAnimation(vanimSlideUp);
        }

        if (ServiceBLE.IsConnected() || ServiceDevice.IsConnected()){
            SendCommand("VIBEREQ","CON");
        }
        vlayoutRequest.setVisibility(View.GONE);

        trackEvent(PAGENAME, "AcceptRequest", "");

        visTouchpadShown = true;
        ShowTouchPad();
        mTouchpad.setVisibility(View.GONE);

    }

    private void vRejectRequest() {

        svcChat.SetPermissionTheyControlMe(voContact.getID(), false);
        svcChat.SendCommand("VIBEREQ", "REJ", voContact.getID());

        vlayoutRequest.startAnimation(vanimSlideUp);
        vlayoutRequest.setVisibility(View.GONE);

        trackEvent(PAGENAME, "RejectRequest", "");
    }

    private void vSendVibePattern(String pattern) {
        if (svcChat.GetPermissionMeControlThem(voContact.getID())) {
            svcChat.SendCommand("VIBEPATTERN", pattern, voContact.getID());
        }
    }

    private void vClose() {
        if (onCall) {
            vbtnTouchPad.setVisibility(View.GONE);
            vchronoTimer.setVisibility(View.INVISIBLE);// mean stop timer on call

            if (vmTouchPadCallback != null) {
                vmTouchPadCallback.stop();
                vmHandler.removeCallbacks(vmTouchPadCallback);
            }

            vchronoTimer.stop();

            long elapsedMillis = SystemClock.elapsedRealtime() - vchronoTimer.getBase();
            long elapsedHour = (elapsedMillis / (60 * 60 * 1000));
            int elapsed = (int) elapsedMillis;
            int elapsedMinute = elapsed / (60 * 1000);
            callDurationForSec = elapsed / 1000;

            VideoController mVideoController = svcChat.GetSinchVideoController();
            if (mVideoController != null) {
                vlocalVideo.removeView(mVideoController.getLocalView());
                vremoteVideo.removeView(mVideoController.getRemoteView());

            }
            onCall = false;

            if(isOnCallingPartner) {
                new UpdateAvailableCallTime().execute();
            }
            if(callDurationForSec > 10) { // check call duration for rating
                goToRatingCall(callDurationForSec);
            } else {
                if (IncomingCall != null) {
                    if (IncomingCall.equals("incomingCall")) {
                        finish();
                    }
                }
            }
        }
        isOnCallingPartner = false;
    }

    @Override
    public void onBackPressed() {
        if (!goToVideo) {
            setlayoutBox(View.GONE);

            appSettings.SetPreference("pContactID", "");
            appSettings.SetPreference("pContactName", "");
            appSettings.SetPreference("pProfileImage", "");

            switch (mState) {
                case KEYBOARD:
                    mState = KEYBOARD_STATE.IDLE;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtChat.getWindowToken(), 0);
                    break;
                case LAYOUT:
                    mState = KEYBOARD_STATE.IDLE;
                    layoutBox.getLayoutParams().height = 0;
                    layoutBox.requestLayout();
                    break;
                default:
                    try {
                        unregisterReceiver(vmChatReceiver);
                    } catch (Exception ex) {
                    }

                    try {
                        if (svcChat != null) {
                            svcChat.removeSinchCallback(PAGENAME);
                            unbindService(vmConnChat);
                        }
                    } catch (Exception ex) {
                    }

                    super.onBackPressed();
                    break;
            }

        }

    }

    private String ShowDateName(Date mDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(" EEE, d MMM ", Locale.US);
        return formatter.format(mDate);
    }


    private boolean IsSameDate(Date dateBefore, Date dateAfter) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            String dateBefore1 = sdf.format(dateBefore);
            String dateAfter1 = sdf.format(dateAfter);
            return dateBefore1.equals(dateAfter1);
        } catch (Exception e) {
            return false;

        }

    }

    private void LoadMore() {

        ArrayList<dtoChatMessage> aChatMessages = new ArrayList<dtoChatMessage>();
        aChatMessages = dbChat.GetChatMessageList(oPartner.getName(), mScrollListener.getFirstMessageID());

        int iCount = aChatMessages.size();

        if (iCount > 0) {

            dtoChatMessage oMessage = aChatMessages.get(0);
            mScrollListener.setFirstMessageID(oMessage.getID());// the next query starts before this message

            // the first item is a date header which is added again below when the newest loaded message has the same day
            if (maConversation.size() > 0 && maConversation.get(0).getType() == 3
                    && maConversation.get(0).getMessage().equals(ShowDateName(aChatMessages.get(iCount - 1).getDate())))
                maConversation.remove(0);
        } else {
            mScrollListener.setNoMoreData();
        }

        if (mScrollListener.IsMoreData()) {
            iCount--;
            Date dtBefore = null;
            for (int i = iCount; i >= 0; i--) {

                dtoChatMessage oMessage = aChatMessages.get(i);
                dtoConversation oConversation = new dtoConversation();
                oConversation.setID(oMessage.getID());
                oConversation.setMessage(oMessage.getMessage());
                oConversation.setSender(oMessage.getSender());
                oConversation.setTimeStamp(oMessage.getTimeStamp());
                oConversation.setTime(oMessage.getTime());
                oConversation.setStatus(oMessage.getStatus());

                if (oConversation.getSender().equalsIgnoreCase(AppSettings.getNicknameStatic())) { // sent by me

                    if (oConversation.getMessage().startsWith("[*SHAREDPHOTO"))
                        oConversation.setType(4);
                    else if (oConversation.getMessage().startsWith("[*VIDEOCALL") || oConversation.getMessage().startsWith("[*VOICECALL"))
                        oConversation.setType(6);
                    else if (oConversation.getMessage().startsWith("[*SHAREDVOICE"))
                        oConversation.setType(7);
                    else
                        oConversation.setType(0);//Normal message
                }
                else if (oConversation.getSender().equalsIgnoreCase(BY_SYSTEM))
                    oConversation.setType(2);
                else {
                    if (oConversation.getMessage().startsWith("[*SHAREDPHOTO"))
                        oConversation.setType(5);
                    else if (oConversation.getMessage().startsWith("[*VIDEOCALL") || oConversation.getMessage().startsWith("[*VOICECALL"))
                        oConversation.setType(6);
                    else if (oConversation.getMessage().startsWith("[*SHAREDVOICE"))
                        oConversation.setType(8);
                    else
                        oConversation.setType(1); // from partner
                }

                // add a date header whenever the day changes
                if (!IsSameDate(dtBefore, oMessage.getDate())) {
                    dtBefore = oMessage.getDate();
                    dtoConversation oDateConversation = new dtoConversation();
                    oDateConversation.setSender("By_Date");
                    oDateConversation.setMessage(ShowDateName(dtBefore));
                    oDateConversation.setTimeStampNow();
                    oDateConversation.setType(3);
                    maConversation.add(0, oDateConversation);
                }
                maConversation.add(1, oConversation);
            }
            mAdapter.notifyDataSetChanged();
            listview.setSelection(!maConversation.isEmpty() ? 12 : 0);
        }
    }



    private void ToggleControl(boolean bShow) {
        if (bShow) {

            mPopupMenu.getMenu().getItem(2).setVisible(true);

            if (ContainFeature(CONST.APP_FEATURES.FEEDBACK)) {
                layoutFeedback.setVisibility(View.VISIBLE);
                mFeedbackView.setVisibility(View.VISIBLE);
            }

            TogglePulsation(true);
            ToggleTouchPad(true);

            if (mTouchPadCallback == null)
                mTouchPadCallback = new TouchPadCallback();

            mHandler.postDelayed(mTouchPadCallback, 500);

            btnTouchpad.performClick();
            txtPartnerDeviceStatus.bringToFront();

        } else {

            mPopupMenu.getMenu().getItem(2).setVisible(false);
            layoutFeedback.setVisibility(View.GONE);
            mFeedbackView.setVisibility(View.GONE);
            mFeedbackView.stop();
            TogglePulsation(false);
            ToggleTouchPad(false);
            if (mTouchPadCallback != null) {
                mTouchPadCallback.stop();
                mHandler.removeCallbacks(mTouchPadCallback);
                mTouchPadCallback = null;
            }

            if (ServiceBLE.IsConnected()) {
                Intent i = new Intent("com.elretro.ap7.ServiceBLE.VIB_BLE_STOP");
                sendBroadcast(i);
            } else if (ServiceDevice.IsConnected()) {
                Intent i = new Intent("com.elretro.ap7.ServiceDevice.VIB_DEVICE_STOP");
                sendBroadcast(i);
            }

        }

    }

    private void AcceptRequest() {
        Log.i("AcceptRequest", "Accept");
        String strDate = dateFormat.format(new Date());
        dbContact.UpdateContactRequestTimeStamp(oPartner.getName(), strDate);
        svcChat.SetPermissionTheyControlMe(oPartner.getID(), true);
        SendCommand("VIBEREQ", "ACP");

        if (oPartner.getTrustedPartner() != 1)
        {
            layoutRequest.startAnimation(animSlideUp);
        }

        if (ServiceBLE.IsConnected() || ServiceDevice.IsConnected()){
            SendCommand("VIBEREQ","CON");
        }

        layoutRequest.setVisibility(View.GONE);

        trackEvent(PAGENAME, "AcceptRequest", "");

        mPopupMenu.getMenu().getItem(2).setVisible(true);


        if (dbContact.GetTrustedPartner(oPartner.getName()) == -1) {
            PromptForTrustedPartnerSetup();
        }
    }

    private void RejectRequest() {

        svcChat.SetPermissionTheyControlMe(oPartner.getID(), false);
        SendCommand("VIBEREQ", "REJ");

        layoutRequest.startAnimation(animSlideUp);
        layoutRequest.setVisibility(View.GONE);
        trackEvent(PAGENAME, "RejectRequest", "");
    }

    //prompt for trust partner for request
    private void PromptForTrustedPartnerSetup() {
        String message = GetString(R.string.trusted_partner_prompt);
        new AlertDialog.Builder(this).setMessage(message)
                .setCancelable(false)
                .setNegativeButton(GetString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        }

                )
                .setPositiveButton(GetString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dbContact.UpdateTrustedPartner(oPartner.getName(), 1);
                                oPartner.setTrustedPartner(1);

                            }
                        }

                ).create().show();
    }

    private void ShowGallery() {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, "date_added DESC");
        if (cursor != null) {
            maGallery.clear();
            while (cursor.moveToNext()) {
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (imagePath != null && new File(imagePath).exists()) {
                    maGallery.add(imagePath);
                }
            }
            cursor.close();
        }
        maGalleryAdapter.notifyDataSetChanged();
        layoutGallery.setVisibility(View.VISIBLE);
        layoutGallery.bringToFront();
    }

    private void ShowCallOptions() {
        try {
            Call mCall = svcChat.GetSinchCurrentCall();
            if (mCall != null) {
                if (!mCall.getDetails().isVideoOffered()) {
                    Intent oIntent = new Intent(ChatConversationNew.this, ChatVoiceCall.class);
                    oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(oIntent);
                } else
                    ChatVideoCall();

                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        CharSequence options[] = new CharSequence[]{GetString(R.string.voice_call), GetString(R.string.video_call)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Call options");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String callID;
                    if (which == 0) { // voice call
                        callID = svcChat.SendVoiceCall(oPartner.getName());
                    } else {
                        callID = svcChat.SendVideoCall(oPartner.getName());
                    }

                    if (callID != null && callID.length() > 0) {
                        if (which == 0) {
                            trackEvent(PAGENAME, "InitiateVoiceCall", "");
                            Intent oIntent = new Intent(ChatConversationNew.this, ChatVoiceCall.class);
                            oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(oIntent);
                        } else {
                            isOnCallingPartner = true;

                            trackEvent(PAGENAME, "InitiateVideoCall", "");
                            trackPageView("/" + PAGENAME2);
                            ChatVideoCall();
                        }
                    }

                    txtCallStatus.setText(GetString(R.string.calling));
                    txtCallStatus.setBackgroundColor(Color.parseColor("#8000ff00"));
                    txtCallStatus.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    private void TogglePulsation(boolean bShow) {
        if (!bShow && !svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            txtTouchPadDisabled.bringToFront();
            return;
        }
        maPulsation.clear();
        ArrayList<dtoPulseProfileNumber> aLastPulsation = dbPulse.GetPulseProfileNumberList(dbPulse.GetLastPulseProfileID());
        for (int i = 1; i < aLastPulsation.size(); i++)
            maPulsation.add(aLastPulsation.get(i));
        mPulsationAdapter.notifyDataSetChanged();
        gridPulsation.setVisibility(View.VISIBLE);
        gridPulsation.bringToFront();
    }

    private void ShowNotification(String sNotification) {
        dtoConversation oConversation = new dtoConversation();
        oConversation.setSender("By_System");
        oConversation.setMessage(sNotification);
        oConversation.setTimeStampNow();
        oConversation.setType(2);
        maConversation.add(oConversation);
        mAdapter.notifyDataSetChanged();
    }

    private boolean ContainFeature(CONST.APP_FEATURES featureID) {

        String strFeatureID = "";
        switch (featureID) {
            case SHARE_FANTASY:
                strFeatureID = "0";
                break;
            case VOICE_MESSAGE:
                strFeatureID = "1";
                break;
            case DELETE_CHAT:
                strFeatureID = "2";
                break;
            case FEEDBACK:
                strFeatureID = "3";
                break;
        }

        return maPartnerFeatures.contains(strFeatureID);

    }

    public void setlayoutBox(int i) {

        tlayoutBox.setVisibility(i);
        vlayoutBox.setVisibility(i);
        visiblelayoutBox.setVisibility(i);

    }

    private void goToRatingCall(int callDurationForSec) {

        final DialogRatingCall dRating = new DialogRatingCall(this, oPartner, callDurationForSec, 1);
        dRating.show();
        dRating.setDialogResult(new DialogRatingCall.OnMyDialogResult() {
            @Override
            public void finishs(String result) {
                if (IncomingCall != null) {
                    if (IncomingCall.equals("incomingCall")) {
                        onCall = false;
                        finish();
                    }
                }
            }
        });

    }

    protected void ShowAlertForCalling(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

                        svcChat.EndSinchCall();
                        if (svcChat != null) {
                            svcChat.SendCommand("VIDEOCALL", "MISSCALL", voContact.getID());
                        }
                        txtCallStatus.setText(GetString(R.string.call_ended));
                        txtCallStatus.setBackgroundColor(GetColor(R.color.red));
                        Animation mAnimation = AnimationUtils.loadAnimation(ChatConversationNew.this, R.anim.anim_slide_up);
                        mAnimation.setStartOffset(1000);

                        txtCallStatus.startAnimation(mAnimation);
                        txtCallStatus.setVisibility(View.GONE);
                        goToChat();
                        vClose();

                        arg0.dismiss();
                    }
                }).create().show();
    }

    private int GetColor(int resourceID) {
        return getResources().getColor(resourceID);
    }

    public void alertMessageCamera() {
        String message = GetString(R.string.camera_using_by_video_call);
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(GetString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create().show();
    }

    private boolean IsAllGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean bGranted = grantResults.length > 0 && IsAllGranted(grantResults);

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (bGranted) {
                    if (!Arrays.asList(permissions).contains(Manifest.permission.CAMERA)) {
                        ShowGallery();
                    } else if (onCall) {
                        alertMessageCamera();
                    } else {
                        photoCamera();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showMessageOKCancel(GetString(R.string.camera_deny_explain), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_EXTERNAL_STORAGE);
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, GetString(R.string.camera_deny_message), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_RECORD_AUDIO:
                if (bGranted) {
                    if (btnRecord.getVisibility() == View.GONE) {
                        txtRecordInstruction.setVisibility(View.VISIBLE);
                        Animation mAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                        mAnimation.setStartOffset(1000);
                        mAnimation.setFillAfter(true);
                        txtRecordInstruction.startAnimation(mAnimation);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showMessageOKCancel(GetString(R.string.permission_explain_mic), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, GetString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_RECORD_AUDIO_LONG:
                if (!bGranted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showMessageOKCancel(GetString(R.string.permission_explain_mic), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_LONG);
                                }
                            }
                        });
                    } else {
                        Toast.makeText(this, GetString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_RECORD_VIDEO_VOICE:
                if (bGranted) {
                    if (!onCall) {
                        new GetAvailableCallTime().execute();
                    } else {
                        goToVideo();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showMessageOKCancel(GetString(R.string.permission_explain_video_call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_VIDEO_VOICE);
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, GetString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    private void ShortVibe(int duration) {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
    }

    private void SendCommand(String sCmd, String sData) {
        if (svcChat != null)
            svcChat.SendCommand(sCmd, sData, oPartner.getID());
    }

    private void SendVibe(String sPattern, String sName) {
        if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            SendCommand("VIBE", sPattern);
            SendCommand("VIBENAME", sName);
        }
    }

    private void SendVibe(String pattern) {
        if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            SendCommand("VIBE", pattern);
        }
    }

    private void SendVibePattern(String data) {
        if (svcChat.GetPermissionMeControlThem(oPartner.getID())) {
            SendCommand("VIBEPATTERN", data);
        }
    }

    // sends a counter as chat message every second
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            tempI++;
            if(tempI >= 101)
                tempI = 0;

            String sSender = appSettings.getNickname();
            String sTo = oPartner.getName();
            String sTempMessage = String.valueOf(tempI);
            String sMessage = sTempMessage.replace("[*", "(*").replace("!]", "!)");
            if (sMessage.length() == 0)
                return;

            dtoConversation oConversation = new dtoConversation();
            int ID = 0;
            ID = dbChat.AddMessage(sSender, sTo, sMessage);
            try {
                if (svcChat != null)
                    svcChat.SendMessageWithID(ID, sMessage, oPartner.getID());
            } catch (SmackException.NotConnectedException ex) {
                dbChat.MessageFailed(ID);
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            oConversation.setID(ID);
            oConversation.setMessage(sMessage);
            oConversation.setSender(sSender);
            oConversation.setTimeStampNow();
            oConversation.setType(0);

            maConversation.add(oConversation);
            mAdapter.notifyDataSetChanged();
            listview.setSelection(mAdapter.getCount() - 1);
            txtChat.setText("");


            customHandler.postDelayed(this, 1000);
        }
    };

    private void tempSendChatMessage(){
        customHandler.postDelayed(updateTimerThread, 1000);
    }

    private void SendChatMessage() {

        String sSender = appSettings.getNickname();
        String sTo = oPartner.getName();
        String sTempMessage = txtChat.getText().toString().trim();
        String sMessage = sTempMessage.replace("[*", "(*").replace("!]", "!)");
        if (sMessage.length() == 0)
            return;

        ShortVibe(100);

        dtoConversation oConversation = new dtoConversation();
        int ID = 0;
        ID = dbChat.AddMessage(sSender, sTo, sMessage);
        try {
            if (svcChat != null)
                svcChat.SendMessageWithID(ID, sMessage, oPartner.getID());
        } catch (SmackException.NotConnectedException ex) {
            dbChat.MessageFailed(ID);
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        oConversation.setID(ID);
        oConversation.setMessage(sMessage);
        oConversation.setSender(sSender);
        oConversation.setTimeStampNow();
        oConversation.setType(0);

        maConversation.add(oConversation);
        mAdapter.notifyDataSetChanged();
        listview.setSelection(mAdapter.getCount() - 1);
        txtChat.setText("");
    }

    private void SendVibeRequest() {
        try {
            ShortVibe(100);

            boolean bPermit = svcChat.GetPermissionMeControlThem(oPartner.getID());
            if (!bPermit) {
                SendCommand("VIBEREQ", "REQ");
                ShowNotification(GetString(R.string.request_sent));
                AvoidSpamVibeRequest();
            }
        } catch (Exception e) {
            VibeLog.e(PAGENAME, e);
        }


    }

    private void AskEndVibe() {
        String message = GetString(R.string.do_you_want_to_end_session);

        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setNegativeButton(GetString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        }

                )
                .setPositiveButton(GetString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                SendCommand("VIBEREQ", "END");

                                svcChat.SetPermissionMeControlThem(oPartner.getID(), false);
                                svcChat.SetPermissionTheyControlMe(oPartner.getID(), false);

                                ToggleControl(false);
                                vbtnTouchPad.setImageResource(R.drawable.icon_touchpad_white);

                                svcChat.setPartnerConnect(false);
                                txtPartnerDeviceStatus.setVisibility(View.VISIBLE);

                                appSettings.SetPreference("VibratePattern", "");

                                dbContact.UpdateContactRequestTimeStamp(oPartner.getName(), "");

                            }
                        }

                ).create().show();
    }

    private void goToProfile() {
        Intent oIntent = new Intent(ChatConversationNew.this, PartnerProfile.class);
        oIntent.putExtra("ContactID", oPartner.getID());
        oIntent.putExtra("ContactName", oPartner.getName());
        oIntent.putExtra("ProfileImage", oPartner.getProfilePhotoURI());
        startActivity(oIntent);

    }

    private void AskDeleteChat() {
        String message = GetString(R.string.delete_chat_history);

        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setNegativeButton(GetString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        }

                )
                .setPositiveButton(GetString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                DeleteChatHistory();
                            }
                        }

                ).create().show();
    }

    private void DeleteChatHistory() {
        if (!AppSettings.hasInternet()) {
            ShowAlert(GetString(R.string.error), GetString(R.string.no_internet_connection));
            return;
        }

        SendCommand("CHATHISTORY", "CLR");
        dbChat.DeleteChatHistory(oPartner.getName());

        maConversation.clear();
        mAdapter.notifyDataSetChanged();
    }

    // does not send the chat message again when the last own message is already the vibe request
    private void AvoidSpamVibeRequest() {
        if (!maConversation.isEmpty()) {
            for (int i = maConversation.size() - 1; i >= 0; i--) {
                dtoConversation mConversation = maConversation.get(i);
                if (mConversation.getType() == 0) {
                    String strRequestMessage = GetString(R.string.sent_vibe_request);
                    if (mConversation.getMessage().equals(strRequestMessage)) {
                        return;
                    }
                    break;
                }
            }
        }
        txtChat.setText(GetString(R.string.sent_vibe_request));
        SendChatMessage();
    }

    private void RefreshOneChat(String params) {

        String[] arrParam = params.split(",");
        String mesID = arrParam[0];
        String mesURL = params.split(",")[1];

        int iTotal = listview.getCount();
        for (int i = 0; i < iTotal; i++) {
            dtoConversation oConversation = (dtoConversation) listview.getItemAtPosition(i);
            if (oConversation.getMessage().equals(mesURL)) {
                View v = listview.getChildAt(i - listview.getFirstVisiblePosition());
                oConversation.setMessage(mesID);
                listview.getAdapter().getView(i, v, listview);
                break;
            }
        }
    }

    private String GetVoicePath() {
        return String.valueOf((new File(AppSettings.GetPathVoice()).list().length + appSettings.getNickname() + oPartner.getName()).hashCode());
    }

    private void SendVoiceMessage() {

        if (svcChat == null)
            return;

        long time = SystemClock.elapsedRealtime() - chronoTimer.getBase();

        // recordings of one second or less are discarded
        if (time > 1000 && btnRecord.getVisibility() == View.VISIBLE) {
            try {
                mRecorder.stop();
                mRecorder.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            layoutChat.setVisibility(View.VISIBLE);
            layoutRecord.setVisibility(View.GONE);
            btnRecord.setVisibility(View.GONE);
            mUpload.SetDeleteSource(false);
            mUpload.UploadVoiceMessage(audioRecordedPath);
        } else {
            CancelRecording();
        }
    }

    private void SendVoiceCall() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case RESULT_PHOTO_GALLERY:
                if (resultCode == RESULT_OK) {

                    Uri selectedImage = imageReturnedIntent.getData();
                    mUpload.UploadPhoto(selectedImage);

                }
                break;
            case RESULT_PHOTO_CAMERA: {
                if (resultCode == RESULT_OK) {
                    mUpload.UploadCameraPhoto(mCurrentPhotoPath);
                }
                break;
            }

        }

    }

    public void gotoVoiceCall() {
        try {
            Call mCall = svcChat.GetSinchCurrentCall();
            if (mCall != null) {
                Intent oIntent = new Intent(ChatConversationNew.this, ChatVoiceCall.class);
                oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(oIntent);

                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        CharSequence options[] = new CharSequence[]{GetString(R.string.voice_call), GetString(R.string.video_call)};
        try {
            String callID;
            callID = svcChat.SendVoiceCall(oPartner.getName());

            if (callID != null && callID.length() > 0) {
                Intent oIntent = new Intent(ChatConversationNew.this, ChatVoiceCall.class);
                oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(oIntent);
            }

            txtCallStatus.setText(GetString(R.string.calling));
            txtCallStatus.setBackgroundColor(Color.parseColor("#8000ff00"));
            txtCallStatus.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void gotoVideoCall() {
        try {
            mTouchpad.setVisibility(View.GONE);
            Call mCall = svcChat.GetSinchCurrentCall();
            if (mCall != null) {
                ChatVideoCall();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        CharSequence options[] = new CharSequence[]{GetString(R.string.voice_call), GetString(R.string.video_call)};
        try {
            String callID;

            callID = svcChat.SendVideoCall(oPartner.getName());

            if (callID != null && callID.length() > 0) {
                ChatVideoCall();
            }

            txtCallStatus.setText(GetString(R.string.calling));
            txtCallStatus.setBackgroundColor(Color.parseColor("#8000ff00"));
            txtCallStatus.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public BroadcastReceiver videoCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new GetAvailableCallTime().execute();
        }
    };

    public BroadcastReceiver voiceCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new GetAvailableCallTime().execute();
        }
    };

    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChatMessageCount();
        }
    };

    // reports the connection state of the own device to the partner
    public BroadcastReceiver BluetoothReceiverBLE = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String mReceive = intent.getStringExtra("Status");
            if (svcChat.GetPermissionTheyControlMe(oPartner.getID())) {
                if (mReceive != null && mReceive.equals("true")) {
                    SendCommand("VIBEREQ", "CON");
                } else {
                    SendCommand("VIBEREQ", "DIS");
                }
            }

        }
    };

    private BroadcastReceiver LogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sResult = intent.getStringExtra("Result");
            if (sResult != null && "Logout".equalsIgnoreCase(sResult) && onPages) {
                onBackPressed();
            }
        }
    };

}
