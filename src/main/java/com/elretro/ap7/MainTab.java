/*
 * Hosts the app's five-page tabbed home screen (market, fantasy, chat, device, settings) and links
 * it to a chat service and a download service, both of which it starts and binds. onCreate loads
 * settings, registers receivers, checks the database, builds the tabs and starts the services. It
 * then launches background tasks that fetch account state, renew the auth token and ping the
 * server; static flags stop the token check after its first run and the ping check after a
 * successful ping, for the life of the process. Each page change reshapes the toolbar and saves
 * the page in preferences, so the next launch reopens that page and may reopen a saved chat.
 * Broadcasts from the services feed back into the tab fragments through the pager adapter, while
 * Bluetooth signal readings drive the toolbar's signal icon and its blink animation.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elretro.ap7.dal.DBAdapter;
import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.service.ServiceDownload;
import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.SlidingTabLayout;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainTab extends AppCompatActivity implements CustomInterface.interfaceAnimate, CustomInterface.interfaceChat {
    private ImageView imgBluetooth;
    private ImageButton btnCredit, btnSearch, btnAdd;

    private Toolbar tool_bar;
    private SlidingTabLayout sliding_tab;
    private MainTabPagerAdapter pager_adapter;
    /**
     * Set only by PageChangeListener and 0 until the first selection; it gates the button
     * animations and the chat refresh.
     */
    private int mnCurrentPage;

    private LinearLayout linearLayoutBluetoothDevice;
    private ImageView imgBluetoothDeviceIcon;
    private ImageView imgBluetoothSignalIcon;
    private AlphaAnimation mAnimAlpha;
    private Handler mHandler;

    private ViewPager view_pager;
    /**
     * Indexed by page position, so entry 2 is the chat tab icon, matching the positions used in
     * onPageSelected and updateCount.
     */
    private int[] TABS_ICON;

    private final String PAGENAME = "MainTab";
    /**
     * Makes one back press show a toast and a second press leave; onResume clears it.
     */
    private boolean mbExitPressedOnce = false;
    private AppSettings appSettings;
    private SharedPreference sharedPreference;

    /**
     * One-shot flag read by restartMain on the next onRestart and cleared there whatever its
     * value.
     */
    public static boolean ENABLE_RESTART = false;

    /**
     * Intent action that onResume compares against getIntent(); onNewIntent updates the intent so
     * a relaunch with this action is seen too.
     */
    public static final String AUTO_ACCEPT_INVITATION = "elretro.autoacceptinvitiation";
    private String userAgentString;
    /**
     * Static, so both flags outlive this activity instance and are shared by every later instance
     * in the same process.
     */
    private static boolean mbTokenChecked = false;
    private static boolean mbPingServer = false;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 101;
    private static final int REQUEST_RECORD_AUDIO = 100;

    private static Analytics analytics;

    /**
     * Null until serviceConnection reports the bind, and again after a disconnect; callers such as
     * IsUserOnline dereference it without a check.
     */
    public ServiceChatNew svcChat;

    private ServiceDownload svcDownload;
    private ProgressDialog loadingDialog;

    /**
     * Assigned in CheckDBVersion, which must run before setDBValue uses it.
     */
    DBAdapter db;

    private ChatReceiver mChatReceiver;
    /**
     * Maps pager positions 0 to 4 to the page methods and saves the position as "PreviousPage" so
     * onCreate can restore it.
     */
    private ViewPager.OnPageChangeListener PageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Set before the page method runs because changePageChat calls RefreshData, which acts
            // only when mnCurrentPage is already 2.
            mnCurrentPage = position;

            if (position == 0) {
                changePageMarket();
                // Each branch stores the same value as its position, so an index above 4 changes
                // nothing and is not saved.
                appSettings.SetPreferenceInt("PreviousPage", 0);
            } else if (position == 1) {
                changePageFantasy();
                appSettings.SetPreferenceInt("PreviousPage", 1);
            } else if (position == 2) {
                changePageChat();
                appSettings.SetPreferenceInt("PreviousPage", 2);
            } else if (position == 3) {
                changePageDevice();
                appSettings.SetPreferenceInt("PreviousPage", 3);
            } else if (position == 4) {
                changePageSetting();
                appSettings.SetPreferenceInt("PreviousPage", 4);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageScrollStateChanged(int position) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);

        // The static field is replaced by a fresh instance on every onCreate, and trackEvent uses
        // whichever instance is current.
        analytics = new Analytics(this);

        //initial the settings
        this.appSettings = ((AppSettings)getApplicationContext());
        this.appSettings.init(this);
        Fabric.with(this, new Crashlytics());

    	Crashlytics.getInstance();
    	// The nickname is attached to crash reports only after Fabric.with has registered
    	// Crashlytics.
    	Crashlytics.setUserName(appSettings.getNickname());

        //let's init the receiver
        RegisterReceiver();

        //always check the database version
        CheckDBVersion();
        
        //get our account information
        new asyncGetAccountInfo().execute();

        // Only a fresh start builds the tabs; after recreation from saved state, tool_bar,
        // sliding_tab and view_pager stay null, so onStart sees sliding_tab null and RestartApp
        // relaunches through Init.
        if(savedInstanceState == null){
            //let's init the tabs first, before initing the services
            InitTabs();
        }


        //start the chat service
        intentServiceChat = new Intent(this, ServiceChatNew.class);
        // The service is started as well as bound, so it keeps running apart from this activity's
        // binding; svcChat is filled later by serviceConnection.
        startService(intentServiceChat);
        if(svcChat == null) bindService(intentServiceChat, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter messageFilter = new IntentFilter("com.elretro.ap7.filter.chat");
        // receiverMessage refreshes the chat badge on every broadcast with this action.
        UtilCommon.RegisterOwnReceiver(this, receiverMessage, messageFilter);
        IntentFilter filter = new IntentFilter(CONST.DOWNLOAD_COMPLETE);
        filter.addAction(CONST.LOVE_FANTASY);
        filter.addAction(CONST.DOWNLOAD_DOWNLOADING);
        filter.addAction(CONST.DOWNLOAD_CANCEL);
        // One receiver covers all four download and love actions, and receiverRefresh tells them
        // apart by action.
        registerReceiver(receiverRefresh, filter);

        intentServiceDownload = new Intent(MainTab.this, ServiceDownload.class);
        // The static IsRunning flag skips a second start, but the bind always happens so
        // svcDownload gets set; Logout clears the flag so the next onCreate starts the service
        // again.
        if(!ServiceDownload.IsRunning)startService(intentServiceDownload);
        bindService(intentServiceDownload, serviceConnectionDownload, Context.BIND_AUTO_CREATE);

        // Both checks run at most once per process while their static flags hold, and each runs
        // its network call on an AsyncTask.
        CheckTokenExpiry();
        PingServer();

        // Must be assigned before pagesSetting below posts mRunnableGuide and before onResume
        // calls firstTimeInstall, as both read it.
        sharedPreference = new SharedPreference(this);

        CheckVersion();

        int nPreviousPage = appSettings.GetPreferenceInt("PreviousPage");
        // Pages 1 to 4 are restored; page 0 is where the pager already starts, and a null
        // view_pager after recreation skips the restore.
        if(nPreviousPage > 0 && nPreviousPage <= 4 && view_pager != null){
            view_pager.setCurrentItem(nPreviousPage);
            // Applies the toolbar state for the restored page directly, the same way the listener
            // would on a swipe.
            pagesSetting(nPreviousPage);
            if(nPreviousPage == 2){
                // A non-empty saved contact ID means a conversation was open; it is reopened on
                // top of the chat page with the saved name and image.
                if(appSettings.GetPreference("pContactID").equals("") == false){
                    //open the chat window of the saved contact
                    Intent myIntent;
                    // The preference holds the text "true" or something else, which picks the bot
                    // chat screen over the normal one.
                    if(appSettings.GetPreference("BotBoolean").equals("true"))
                    {
                    	myIntent = new Intent(MainTab.this, ChatBotConversation.class);
                    }
                    else
                    {
                    	myIntent = new Intent(MainTab.this, ChatConversationNew.class);
                    }
	   		    	myIntent.putExtra("ContactID", appSettings.GetPreference("pContactID"));
	   		    	myIntent.putExtra("ContactName", appSettings.GetPreference("pContactName"));
	   		    	myIntent.putExtra("ProfileImage",appSettings.GetPreference("pProfileImage"));
                    // Tells the conversation screen that it is opened for a restore and not for an
                    // incoming call.
                    myIntent.putExtra("incomingStatus", "noIncomingCall");
	   		    	startActivity(myIntent);
                }
            }
        }
        
        //force to logout from here
        if(appSettings.GetPreferenceInt("ForceLogout") != 1){
        	// Whenever the stored ForceLogout value is anything but 1, a handler posts this logout
        	// five seconds after creation, as a local "Logout" broadcast through
        	// sendMessageToReceiver.
        	new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	setDBValue();//set this before sendMessageToReceiver
                	sendMessageToReceiver("Logout");
                }
            }, 5000);	
        }
        
    }

    /**
     * Runs only when a LATEST_VERSION preference exists. It joins the version parts and pads them
     * to five digits: "2.60.7" becomes "2607", four digits, so a zero is appended to give 26070. A
     * non-numeric part makes Integer.valueOf throw NumberFormatException, which nothing here
     * catches.
     */
    private void CheckVersion(){
        String sLatestVerion = appSettings.GetPreference("LATEST_VERSION");
        if(sLatestVerion.length() > 0){
            // split takes a regular expression, so the dot is escaped to split on a literal dot.
            String[] sLatestArray = sLatestVerion.split("\\.");
            String[] sCurrentArray = "2.60.7".split("\\.");

            String sLatest = "";
            String sCurrent = "";

            for(String i : sLatestArray){
                sLatest += i;
            }
            for(String j : sCurrentArray){
                sCurrent += j;
            }

            Integer nLatest = 0;
            // Only a join of exactly five digits is used as is; any other length gets a single
            // trailing zero, so "1.2.3" becomes 1230.
            if(sLatest.length() != 5)
                nLatest = Integer.valueOf(sLatest + "0");
            else
                nLatest = Integer.valueOf(sLatest);

            Integer nCurrent = 0;
            if(sCurrent.length() != 5)
                nCurrent = Integer.valueOf(sCurrent + "0");
            else
                nCurrent = Integer.valueOf(sCurrent);
        }
    }

    /**
     * Keeps the shared DBAdapter instance in db and lets it check its schema version before any
     * other database use.
     */
    private void CheckDBVersion(){
        db = DBAdapter.getInstance(MainTab.this);
        db.checkVersion();
    }
    
    /**
     * Needs db from CheckDBVersion; the delayed logout in onCreate calls it just before it
     * broadcasts.
     */
    public void setDBValue() {
    	db.setReCreateDB(false);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // sliding_tab is null when InitTabs was skipped on recreation, so the app is relaunched
        // instead of showing an empty screen.
        if(sliding_tab==null)
            RestartApp();

        VibeLog.InitAnalytics();

        // A missing or non-numeric stored VERSION_NO counts as 0, so the update dialog is shown.
        int nVersionNo = 0;
        String sVersionNo = appSettings.GetPreference("VERSION_NO");
        if(sVersionNo.length() > 0){
            try{
                nVersionNo = Integer.parseInt(sVersionNo);
            }catch (Exception e){
                nVersionNo = 0;
            }
        }

        // The dialog appears on every start until its OK button stores 562 as VERSION_NO; the
        // stored value is then equal and no dialog is built.
        if(nVersionNo != 562){
            String sMessage = GetString(R.string.app_updated);
            // Not cancelable, so only OK can close it, and OK also resets the rating state through
            // ResetRating.
            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(sMessage)
                    .setCancelable(false).setPositiveButton(GetString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appSettings.SetPreference("VERSION_NO", String.valueOf(562));
                            appSettings.ResetRating();
                            dialog.dismiss();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() in the following onResume sees the new action,
        // such as AUTO_ACCEPT_INVITATION.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        Log.i("mainTab", "onResume");
        // Static flag that is true only between onResume and onPause, so the chat service can tell
        // whether the activity is visible.
        ServiceChatNew.isAppActive = true;

    	super.onResume();
        // A back press before leaving and coming back does not count toward the double press.
        mbExitPressedOnce = false;
        RefreshChatMessage();
        RefreshProfileStatus();

        // Pings on every resume without checking mbPingServer, unlike PingServer in onCreate.
        new asyncPing().execute();

        if(getIntent() != null){
            if(getIntent().getAction() != null){
                if(getIntent().getAction().equals(AUTO_ACCEPT_INVITATION)){
                    // A known referral code is accepted at once; without one, only a first-time
                    // install reports itself through processInvitation.
                    if(CONST.referralCode != null)
                        new acceptInvitation().execute();
                    else if(CONST.referralCode == null && sharedPreference.firstTimeInstall()){
                        // The WebView is created on the UI thread only to read the default user
                        // agent, which processInvitation then sends in the background.
                        WebView myWebView = new WebView(this);
                        WebSettings webSettings = myWebView.getSettings();
                        userAgentString = webSettings.getUserAgentString();

                        new processInvitation().execute();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
    	// Cleared before super.onPause so the chat service sees the app as inactive as soon as it
    	// leaves the foreground.
    	ServiceChatNew.isAppActive = false;
        super.onPause();
    }

    /**
     * Relaunches the app from Init through an alarm and closes this activity at once.
     */
    public void RestartApp(){
        Intent mStartActivity = new Intent(this, Init.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed request code with FLAG_CANCEL_CURRENT makes a second call replace any pending
        // restart instead of adding one.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device; Init is launched about one second after this call.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the flag and shows the toast; the second press, while the flag
        // is still set, runs the normal back handling.
        if(mbExitPressedOnce){
            super.onBackPressed();
            return;
        }

        mbExitPressedOnce = true;
        Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wires the toolbar, pager and sliding tabs and creates mHandler and mAnimAlpha; ReadRSSI and
     * the page methods use these, so this must run first.
     */
    private void InitTabs(){
        // Fades from fully opaque to invisible; StartButtonAnimation makes it repeat in reverse so
        // the signal icon blinks.
        mAnimAlpha = new AlphaAnimation(1.0f, 0.0f);
        tool_bar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tool_bar);
        tool_bar.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        imgBluetooth = (ImageView) tool_bar.findViewById(R.id.imgBluetooth);

        btnCredit = (ImageButton) tool_bar.findViewById(R.id.btnCredit);
        btnSearch = (ImageButton) tool_bar.findViewById(R.id.btnSearch);
        btnAdd = (ImageButton) tool_bar.findViewById(R.id.btnAdd);

        linearLayoutBluetoothDevice = (LinearLayout) tool_bar.findViewById(R.id.linearLayoutBluetoothDevice);
        imgBluetoothDeviceIcon = (ImageView) tool_bar.findViewById(R.id.imgBluetoothDeviceIcon);
        imgBluetoothSignalIcon = (ImageView) tool_bar.findViewById(R.id.imgBluetoothSignalIcon);

        // Five icons for positions 0 to 4; the fantasy entry is simply filled first, and order of
        // assignment does not matter.
        TABS_ICON = new int[5];
        TABS_ICON[1] = R.drawable.sel_tab_item_fantasy;
        TABS_ICON[0] = R.drawable.sel_tab_item_market;
        TABS_ICON[2] = R.drawable.sel_tab_item_chat;
        TABS_ICON[3] = R.drawable.sel_tab_item_device;
        TABS_ICON[4] = R.drawable.sel_tab_item_more;

        //init the view page
        view_pager = (ViewPager) findViewById(R.id.view_pager);
        pager_adapter = new MainTabPagerAdapter(getSupportFragmentManager());
        view_pager.setAdapter(pager_adapter);
        // The limit equals the page count, so every page stays loaded when off screen.
        view_pager.setOffscreenPageLimit(pager_adapter.getCount());

        sliding_tab = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        sliding_tab.setDistributeEvenly(true);
        sliding_tab.setTabIcon(TABS_ICON);
        sliding_tab.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab uses the same indicator colour whatever its position.
                return getResources().getColor(R.color.dark_cyan);
            }
        });
        // Each tab is drawn from the icon layout, with imgIcon for the picture and txtIndicator
        // for the count set by updateCount.
        sliding_tab.setCustomTabView(R.layout.item_tab_indicator_icon, R.id.imgIcon, R.id.txtIndicator);
        sliding_tab.setViewPagerIcon(view_pager);
        // The page listener is registered on the sliding tab layout, which is wired to the pager
        // just above.
        sliding_tab.setOnPageChangeListener(PageChangeListener);

        ClickListener clickListener = new ClickListener();
        btnCredit.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);
        btnAdd.setOnClickListener(clickListener);

        // The starting title is fantasy although the pager starts at position 0; the title changes
        // on the next page selection.
        tool_bar.setTitle(GetString(R.string.fantasy));

        // Bound to the main looper so the guide runnable posted by changePageChat runs on the UI
        // thread.
        mHandler = new Handler(getMainLooper());
    }

    /**
     * The market page shows the credit and search buttons and hides the add button and the
     * Bluetooth block.
     */
    private void changePageMarket(){
        tool_bar.setTitle(GetString(R.string.market));

        btnCredit.setVisibility(View.VISIBLE);
        btnSearch.setVisibility(View.VISIBLE);
        btnAdd.setVisibility(View.GONE);

        linearLayoutBluetoothDevice.setVisibility(View.GONE);
    }

    /**
     * The fantasy page shows only the add button, which opens the music screen after the
     * permission check.
     */
    private void changePageFantasy(){
        tool_bar.setTitle(GetString(R.string.fantasy));

        btnCredit.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        btnAdd.setVisibility(View.VISIBLE);

        linearLayoutBluetoothDevice.setVisibility(View.GONE);
    }

    /**
     * The guide check runs 300 ms later through mHandler, and RefreshData then reloads chat data
     * because mnCurrentPage is already 2.
     */
    private void changePageChat(){
        tool_bar.setTitle(GetString(R.string.chat));
        mHandler.postDelayed(mRunnableGuide, 300);

        btnCredit.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        btnAdd.setVisibility(View.GONE);

        linearLayoutBluetoothDevice.setVisibility(View.GONE);
        
        RefreshData();
    }

    /**
     * The device page is the only one that shows the Bluetooth signal block updated by ReadRSSI
     * and DisconnectBluetooth.
     */
    private void changePageDevice(){
        tool_bar.setTitle(GetString(R.string.device));

        btnCredit.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        btnAdd.setVisibility(View.GONE);

        linearLayoutBluetoothDevice.setVisibility(View.VISIBLE);
    }

    /**
     * The settings page hides every toolbar button and the Bluetooth block.
     */
    private void changePageSetting() {
        tool_bar.setTitle(GetString(R.string.action_settings));

        btnCredit.setVisibility(View.GONE);
        btnSearch.setVisibility(View.GONE);
        btnAdd.setVisibility(View.GONE);

        linearLayoutBluetoothDevice.setVisibility(View.GONE);
    }

    /**
     * Same mapping as PageChangeListener, but without updating mnCurrentPage or saving the page;
     * other values do nothing.
     */
    private void pagesSetting(int nPage){
        if(nPage == 0){
            changePageMarket();
        }else if(nPage == 1){
            changePageFantasy();
        }else if(nPage == 2){
            changePageChat();
        }else if(nPage == 3){
            changePageDevice();
        }else if(nPage == 4){
            changePageSetting();
        }
    }

    /**
     * While the first guide has not been seen (status below 2) and SHOW_GUIDE1 is set, the run
     * clears the flag; any other run loads chat data, but only while the chat service is
     * connected.
     */
    private Runnable mRunnableGuide = new Runnable() {
        @Override
        public void run() {
            if(sharedPreference.getGuideKeyStatus(1L) < 2 && CONST.SHOW_GUIDE1){
                CONST.SHOW_GUIDE1 = false;
            }else{
                if(svcChat != null && svcChat.IsConnected()){
                    pager_adapter.getChatTab().LoadData();
                }
            }
        }
    };

    /**
     * Keeps svcDownload in step with the bind so it is null before the connection and after a
     * disconnect.
     */
    private ServiceConnection serviceConnectionDownload = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works because ServiceDownload returns its own binder type from onBind.
            ServiceDownload.ServiceDownloadBinder serviceDownloadBinder = (ServiceDownload.ServiceDownloadBinder) service;
            svcDownload = serviceDownloadBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            svcDownload = null;
        }
    };

    private Intent intentServiceChat, intentServiceDownload;
    /**
     * Gives svcChat the bound chat service instance; the same connection is unbound in
     * destoryServiceConnection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	ServiceChatNew.ChatBinder binder = (ServiceChatNew.ChatBinder) service;

            svcChat = binder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            svcChat = null;
        }
    };
    
    /**
     * Reacts only to the chat status action and reloads the chat tab when the service reports a
     * connection.
     */
    private class ChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent == null)
            {
                return;
            }

            // The action is matched without regard to case; a null intent is ignored above.
            if(intent.getAction().equalsIgnoreCase("com.elretro.ap7.filter.chat.status"))
            {
                UpdateChatConnectionStatus();
            }
        }

        /**
         * Loads chat data only while svcChat is bound and connected; otherwise the status change
         * leaves the tab as it is.
         */
        private void UpdateChatConnectionStatus()
        {
            if(svcChat != null && svcChat.IsConnected()){
                pager_adapter.getChatTab().LoadData();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 5000);

            }
        }

        private void HandleChatCommands(String fromID, String command, String result)
        {
            if(command.equals("VIBEREQ"))
            {
                switch (result)
                {
                    case "CON":
                        svcChat.setPartnerConnect(true);
                        break;

                    case "DIS":
                        svcChat.setPartnerConnect(false);
                        break;
                }
            }
        }
    }
    
    /**
     * Registers ChatReceiver for the chat status action; onDestroy unregisters it again.
     */
    private void RegisterReceiver()
    {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.elretro.ap7.filter.chat.status");

        mChatReceiver = new ChatReceiver();
        UtilCommon.RegisterOwnReceiver(this, mChatReceiver, mIntentFilter);
    }

    @Override
    protected void onDestroy() {
        Log.i("destroy", "maintab");
    	try {
            unregisterReceiver(receiverRefresh);
            unregisterReceiver(receiverMessage);
            unregisterReceiver(mChatReceiver);
    		unbindService(serviceConnectionDownload);
    	 	} catch (Exception e) {
    		 Log.i("destroy", e.toString());
         }
         super.onDestroy();
         DBAdapter.Refresh();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Every return to this activity from a stopped state checks for a pending restart.
        restartMain();
    }

    private void restartMain() {
        // When the flag is set, Init is started with CLEAR_TOP and this activity finishes; either
        // way the flag is cleared.
        if(ENABLE_RESTART) {
            Intent intent = new Intent(this, Init.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        ENABLE_RESTART = false;
    }

    @Override
    public void TriggerButtonAnimation() {
        if(mnCurrentPage == 1)
            pager_adapter.getFantasyTab().AnimateButton();
        if(mnCurrentPage == 2)
            pager_adapter.getChatTab().AnimateButton();
    }

    @Override
    public void TriggerStopButtonAnimation() {
        if(mnCurrentPage == 1)
            pager_adapter.getFantasyTab().StopAnimationButton();
        if(mnCurrentPage == 2)
            pager_adapter.getChatTab().StopAnimationButton();
    }

    @Override
    public void RefreshData() {
        if(mnCurrentPage == 2){
            if(svcChat != null && svcChat.IsConnected())
                pager_adapter.getChatTab().RefreshData();
            else
                pager_adapter.getChatTab().stopRefershing();
        }
    }

    /**
     * Picks signal bars from RSSI in dBm, stronger first. At -75 the first test (> -68) fails and
     * the second (> -80) passes, so three bars are shown and blinking stops. Above -88 gives two
     * bars blinking every 800 ms, and anything lower gives one bar blinking every 1000 ms.
     */
    public void ReadRSSI(int nRSSI)
    {
        if(nRSSI > -68)
        {
            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
            // cancel stops the blink and reset rewinds the animation so the icon stays fully
            // visible.
            mAnimAlpha.cancel();
            mAnimAlpha.reset();
            return;
        }

        if(nRSSI > -80)
        {
            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_3);
            mAnimAlpha.cancel();
            mAnimAlpha.reset();
            return;
        }

        if(nRSSI > -88)
        {
            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_2);
            StartButtonAnimation(800);
            return;
        }

        imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
        imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_1);
        StartButtonAnimation(1000);
    }

    /**
     * Shows the off and idle icons and stops any blink left by ReadRSSI.
     */
    public void DisconnectBluetooth()
    {
        imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
        imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_idle);
        mAnimAlpha.cancel();
        mAnimAlpha.reset();
    }

    /**
     * The duration is one fade, either out or back in; infinite repeat in reverse makes the blink
     * continuous until cancel.
     */
    private void StartButtonAnimation(int durationMills)
    {
        mAnimAlpha.setDuration(durationMills);
        mAnimAlpha.setRepeatCount(Animation.INFINITE);
        mAnimAlpha.setRepeatMode(Animation.REVERSE);
        imgBluetoothSignalIcon.startAnimation(mAnimAlpha);
    }

    /**
     * Short helper that reads a string resource by ID.
     */
    public String GetString(int nResID){
        return getResources().getString(nResID);
    }

    /**
     * Clears the stored nickname and partner name, logs out of chat, then stops both services and
     * unbinds. Any exception, such as a service that was never bound, ends the sequence quietly.
     * IsRunning is cleared so the next onCreate starts the download service again.
     */
    public void Logout()
    {
        try
        {
            appSettings.setNickname("");
            appSettings.setPartnerNick("");
            svcChat.Logout();
            svcChat.unregisterReceiver();
            svcChat.stopService(intentServiceChat);
            // Downloads are paused before the download service is stopped.
            svcDownload.PauseAllDownload();
            ServiceDownload.IsRunning = false;
            svcDownload.stopService(intentServiceDownload);

            unbindService(serviceConnectionDownload);
            destoryServiceConnection();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Finishes this activity and opens Main in its place.
     */
    public void Close()
    {
        finish();
        Intent intent = new Intent(this, Main.class);
        startActivity(intent);
    }

    /**
     * Used by receiverRefresh for download events; sMessage picks the single market item to
     * update.
     */
    public void RefreshFantasy(String sMessage){
        pager_adapter.getFantasyTab().Refresh();
        pager_adapter.getMarketTab().RefreshSingle(sMessage);
    }
    
    /**
     * The chat tab badge shows the chat count plus the incoming count. The null checks cover calls
     * made before InitTabs has built the tabs or the adapter.
     */
    public void RefreshChatMessage() {
    	int nTotalCount = appSettings.GetChatCount() + appSettings.GetIncomingCount();
        if(sliding_tab != null)
            sliding_tab.updateCount(2, nTotalCount);

		if(pager_adapter != null && pager_adapter.getChatTab() != null)
			pager_adapter.getChatTab().UpdateList();
    }

    public void RefreshProfileStatus() {
        appSettings.GetProfileCount();
    }

    /**
     * Passes the approval result straight to the chat tab.
     */
    public void HandleContactRequest(boolean bApproved) {
        pager_adapter.getChatTab().HandleContactRequest(bApproved);
    }

    /**
     * Renews the token when no expiry is stored or when less than five days remain. An unparsable
     * stored date skips renewal. mbTokenChecked is set either way, so this runs once per process.
     */
    private void CheckTokenExpiry(){
        if(!mbTokenChecked){
            SimpleDateFormat df = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
            // Both the stored expiry and "now" are read in UTC so that the two compare in the same
            // zone.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            boolean bRenewToken = false;
            String sTokenExpiryDate = appSettings.getTokenExpiryDate();
            if(sTokenExpiryDate.length() > 0){
                try {
                    Date dateTokenExpiry = df.parse(sTokenExpiryDate);
                    // Formatting and re-parsing now drops any precision the stored format lacks,
                    // so both dates are compared alike.
                    Date dateNow = df.parse(df.format(new Date()));
                    long millionSeconds = dateTokenExpiry.getTime() - dateNow.getTime();
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millionSeconds);
                    // 60*60*24*5 is 432000 seconds. An expiry 3 days away gives 259200, which is
                    // less, so the token is renewed; an expiry already past gives a negative count
                    // and is renewed too.
                    if(seconds < (60*60*24*5))
                        bRenewToken = true;
                } catch (ParseException e) {
                    bRenewToken = false;
                }
            }else{
                bRenewToken = true;
            }

            mbTokenChecked = true;
            if(bRenewToken){
                new asyncRenewToken().execute();
            }
        }
    }

    /**
     * Pings when no ping time is stored or when more than an hour has passed since the last one;
     * an unparsable time skips the ping. Unlike the token check, the static flag is set only by a
     * successful ping.
     */
    private void PingServer(){
        if(!mbPingServer){
            SimpleDateFormat df = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
            boolean bNeedPing = false;

            String sPingServerTime = appSettings.getPingServerTime();
            if(sPingServerTime.length() > 0){
                try{
                    Date pingServerTime = df.parse(sPingServerTime);
                    Date dateNow = df.parse(df.format(new Date()));
                    long millionSeconds = dateNow.getTime() - pingServerTime.getTime();
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millionSeconds);
                    // 60*60 is 3600 seconds; a ping stored 90 minutes ago gives 5400, so a new
                    // ping is sent.
                    if(seconds > (60*60))
                        bNeedPing = true;
                }catch (ParseException e){
                    bNeedPing = false;
                }
            }else{
                bNeedPing = true;
            }

            if(bNeedPing)
                new asyncPing().execute();
        }
    }

    /**
     * Forwards the event to the current static Analytics instance.
     */
    public void trackEvent(String category, String action, String label){
        analytics.trackEvent(category, action, label);
    }

    /**
     * Shows a dialog with a title, a message and one OK button that only closes it.
     */
    public void ShowAlert(String sTitle, String sMessage){
        new AlertDialog.Builder(this).setTitle(sTitle).setMessage(sMessage)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Yes opens MoreSupport with the category and title passed in; No only closes the dialog, and
     * the back key cannot close it.
     */
    public void ShowSupport(String sMessage, final int nSupportCategory, final String sSupportMessage){
        new AlertDialog.Builder(this).setTitle("").setMessage(sMessage)
                .setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(MainTab.this, MoreSupport.class);
                        intent.putExtra("SupportCategory", nSupportCategory);
                        intent.putExtra("SupportTitle", sSupportMessage);
                        startActivity(intent);
                    }
                }).setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Stops the chat service and then unbinds; an exception, such as a null svcChat or an unbound
     * connection, is logged and ends the method.
     */
    public void destoryServiceConnection()
    {
        try
        {
            svcChat.stopService(intentServiceChat);
            unbindService(serviceConnection);
        }catch (Exception e){
            Log.i("destroy", e.toString());
        }
    }

    /**
     * One listener for all three toolbar buttons; it tells them apart by comparing the clicked
     * view with each field.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(view == btnCredit){
                // The credit button only shows an informational dialog with an OK button.
                new AlertDialog.Builder(MainTab.this).setTitle("").setMessage("Please login to our website at store.example to purchase your credits.")
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }else if(view == btnSearch){
                Intent search_intent  = new Intent(MainTab.this, SearchEngine.class);
                search_intent.putExtra("SearchCategory", "Market");
                startActivity(search_intent);
                // Each search is reported with category "MainTab", action "Search" and an empty
                // label.
                trackEvent("MainTab", "Search", "");
            }else if(view == btnAdd){

                // 0 is PackageManager.PERMISSION_GRANTED. Before Android M, permissions are
                // granted at install, so the request is skipped and MusicTabs opens at once.
                if ((ActivityCompat.checkSelfPermission(MainTab.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=0
                        || ActivityCompat.checkSelfPermission(MainTab.this,  android.Manifest.permission.READ_EXTERNAL_STORAGE) != 0
                        || ActivityCompat.checkSelfPermission(MainTab.this, android.Manifest.permission.RECORD_AUDIO) != 0)
                        && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_EXTERNAL_STORAGE, which opens MusicTabs once all three are granted.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE , Manifest.permission.RECORD_AUDIO}, REQUEST_EXTERNAL_STORAGE);
                    return;
                }

                Intent mIntent = new Intent(MainTab.this, MusicTabs.class);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Background ping that posts the app name; the caller does not read its result.
     */
    class asyncPing extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        JSONObject jsonData;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("AppName", "Elretro-Android");

                WebService ws = new WebService(MainTab.this);
                ws.SetRequestType(WebService.WebRequestType.PING_SERVER);
                dtoHttpRequest request = ws.HTTPSPostGetJson(jsonObject);
                if (request.HasJSONResult()) {
                    jsonData = request.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    if (bStatus) {
                        SimpleDateFormat df = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
                        String sPingTime = df.format(new Date());
                        appSettings.setPingServerTime(sPingTime);
                        // Only a successful ping stores the time and sets the static flag, so a
                        // failed ping lets PingServer try again in a later onCreate.
                        mbPingServer = true;
                    }
                }
            } catch (Exception exx) {
                VibeLog.e(PAGENAME, exx);
                bStatus = false;
            }
            return null;
        }
    }

    /**
     * Sends the current user name and token. On success the new token and its expiry replace the
     * stored ones; on failure the server message or exception text is kept in sMessage.
     */
    class asyncRenewToken extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String sMessage = "";
        JSONObject jsonData;

        @Override
        protected String doInBackground(String... arg0) {
            String sResult = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Username", appSettings.getNickname());
                jsonObject.put("CurrentToken", appSettings.getToken());

                WebService ws = new WebService(MainTab.this);
                ws.SetRequestType(WebService.WebRequestType.RENEW_TOKEN);
                dtoHttpRequest request = ws.HTTPSPostGetJson(jsonObject);
                if (request.HasJSONResult()) {
                    jsonData = request.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    if (bStatus) {
                        String sAuthorizationToken = jsonData.getString("AuthorizationToken");
                        String sTokenExpiryDate = jsonData.getString("TokenExpiryDateTime");
                        appSettings.setToken(sAuthorizationToken);
                        // The stored expiry string is what CheckTokenExpiry parses next time, so
                        // it must match the database date-time format or renewal is skipped.
                        appSettings.setTokenExpiry(sTokenExpiryDate);
                    } else {
                        sMessage = jsonData.getString("Message");
                    }
                }
            } catch (Exception exx) {
                VibeLog.e(PAGENAME, exx);
                bStatus = false;
                sMessage = exx.getMessage();
            }
            return sResult;
        }
    }

    /**
     * Fetches the account state and stores the premium flag; a non-premium account loses every
     * premium download from the database and from disk.
     */
    class asyncGetAccountInfo extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        JSONObject jsonData;

        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("AppName", "Elretro-Android");

                WebService ws = new WebService(MainTab.this);
                ws.SetRequestType(WebService.WebRequestType.GETACCOUNTINFO);
                dtoHttpRequest request = ws.HTTPGetJson();
                if (request.HasJSONResult()) {
                    jsonData = request.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    if (bStatus) {
                        int nIsPremium = jsonData.getInt("IsPremium");
                        appSettings.setIsPremium(nIsPremium);
                        // 0 means not premium; in that case the premium download list is removed
                        // one entry at a time.
                        if(nIsPremium == 0){
                             //not premium: remove the premium downloads
                             dalFantasy db = new dalFantasy(MainTab.this);
                             ArrayList<dtoFantasy> list = new ArrayList<dtoFantasy>();
                             // The entries are copied into a local list first, so deleting rows
                             // below does not affect the loop.
                             list.addAll(db.GetMyPremiumDownloadTunesList());

                             for(int i=0;i<list.size();i++){
                                 dtoFantasy data = list.get(i);
                                 db.DeleteMyTunes(data.getID());

                                 String sPath = "";
                                 String sFolder = data.getFolder();
                                 int nType = data.getType();
                                 // Type 0 lives under the my-tunes path and type 1 under the
                                 // downloaded-tunes path; type 2 stores a full path in the folder
                                 // field. Any other type leaves the path empty.
                                 if(nType == 0)
                                     sPath = AppSettings.GetPathMyTunes()+sFolder;
                                 else if(nType == 1)
                                     sPath = AppSettings.GetPathDownloadedTunes()+sFolder;
                                 else if(nType == 2)
                                     sPath = sFolder;

                                 File root = new File(sPath);
                                 if(root.exists()){
                                     // Files are deleted first because File.delete fails on a
                                     // directory that is not empty; only one level is removed, so
                                     // a subfolder that holds files remains.
                                     if(root.list() != null){
                                         String[] names = root.list();
                                         if (names != null) {
                                             for (int j = 0; j < names.length; j++) {
                                                 File file = new File(root, names[j]);
                                                 file.delete();
                                             }
                                         }
                                     }
                                     root.delete();
                                 }

                                 // Only entries with an identifier that are not type 2 also have a
                                 // library record to remove.
                                 if(data.getIdentifier().length() > 0 && data.getType() != 2){
                                	 dalFantasyLibrary dbLibrary = new dalFantasyLibrary(MainTab.this);
                                	 dbLibrary.DeletePremiumDownloadItem(data.getIdentifier());
                                 }
                            }
                        }
                    }
                }
            } catch (Exception exx) {
                VibeLog.e(PAGENAME, exx);
                bStatus = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread and reads the stored flag, so a failed request leaves the
            // credit button as the last stored value says.
            if(appSettings.getIsPremium() == 0)
                btnCredit.setVisibility(View.VISIBLE);
            else
                btnCredit.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts the pending invitation for CONST.referralCode. On success it refreshes data,
     * approves the new contact over chat and moves to the chat page.
     */
    private class acceptInvitation extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String sMessage = "";
        JSONObject jsonResult;
        String username = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try{
            	HashMap<String, String> post_param = new HashMap<String, String>();
                WebService ws = new WebService(MainTab.this);
                ws.SetRequestType(WebService.WebRequestType.ACCEPT_INVITATION);
                // The referral code is passed alongside an empty parameter map.
                dtoHttpRequest request = ws.HttpNewGet(post_param, CONST.referralCode);
                if(request.HasJSONResult()){
                	jsonResult = request.GetJSONResult();
                	bStatus = jsonResult.getBoolean("Status");
                	if(!bStatus){
                		sMessage = jsonResult.getString("Message");
                	}else{
                		username = jsonResult.getString("ContactUsername");
                	}
            	}
            }catch(Exception e){
            	VibeLog.e("MainTab", e);
            	bStatus = false;
            	sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            if(bStatus){
                sendBroadcast(new Intent(CONST.REFRESH_DATA));
                // The contact name from the response is sent as a system approve command through
                // the chat channel.
                UtilCommon.SendCommand(MainTab.this, "SYS", ServiceChatNew.CMD_CONTACT_APPROVE, username);
            	// Clearing the code stops a later onResume with the same intent from accepting it
            	// again.
            	CONST.referralCode = null;
            	
            	// Switches to the chat page only when the pager holds at least three child views.
            	if(view_pager != null && view_pager.getChildCount() >= 3){
                    view_pager.setCurrentItem(2);
            	}
            }
        }
    }
    
    
    /**
     * Sends the device's WebView user agent so the server can match a first install to an
     * invitation.
     */
    private class processInvitation extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String sMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("UserAgent", userAgentString);

                WebService ws = new WebService(MainTab.this);
                ws.SetRequestType(WebService.WebRequestType.PROCESS_INVITATION);
                dtoHttpRequest request = ws.HTTPSPostGetJson(jsonObject);
                if(request.HasJSONResult()){
                    JSONObject jsonObject1 = request.GetJSONResult();
                    bStatus = jsonObject1.getBoolean("Status");
                    if(!bStatus){
                        sMessage = jsonObject1.getString("Message");
                    }
                }else if(request.HasError()){
                    bStatus = false;
                    sMessage = GetString(R.string.please_try_again);
                }
            }catch(Exception e){
                bStatus = false;
                sMessage = GetString(R.string.please_try_again);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
        }
    }
    
    /**
     * Asks the bound chat service; svcChat must already be connected.
     */
    public boolean IsUserOnline(String sContactID) {
        return svcChat.IsUserOnline(sContactID);
    }
    
    /**
     * Counts whole days from the later of the created date and today to the expiry date, each in
     * dd/MM/yyyy form. For example, created 3 days ago and expiring 10 days from today counts from
     * today and returns 10; an expiry already past gives a negative count.
     */
    public Integer getCountOfDays(String createdDateString, String expireDateString) {
		    SimpleDateFormat dateFormat = new SimpleDateFormat(
		    "dd/MM/yyyy", Locale.getDefault());
		
		    Date createdConvertedDate = null, expireCovertedDate = null, todayWithZeroTime = null;
		    try {
		    	createdConvertedDate = dateFormat.parse(createdDateString);
		    	expireCovertedDate = dateFormat.parse(expireDateString);
		
		    	Date today = new Date();
		
		    	todayWithZeroTime = dateFormat.parse(dateFormat.format(today));
		
		    } catch (ParseException e) {
		    	e.printStackTrace();
		    }
		
		    int cYear = 0, cMonth = 0, cDay = 0;
		
		    //count from the later of the created date and today
		    if (createdConvertedDate.after(todayWithZeroTime)) {
			    Calendar cCal = Calendar.getInstance();
			    cCal.setTime(createdConvertedDate);
			    cYear = cCal.get(Calendar.YEAR);
			    cMonth = cCal.get(Calendar.MONTH);
			    cDay = cCal.get(Calendar.DAY_OF_MONTH);
		
		    } else {
			    Calendar cCal = Calendar.getInstance();
			    cCal.setTime(todayWithZeroTime);
			    cYear = cCal.get(Calendar.YEAR);
			    cMonth = cCal.get(Calendar.MONTH);
			    cDay = cCal.get(Calendar.DAY_OF_MONTH);
		    }

		    Calendar eCal = Calendar.getInstance();
		    eCal.setTime(expireCovertedDate);
		
		    int eYear = eCal.get(Calendar.YEAR);
		    int eMonth = eCal.get(Calendar.MONTH);
		    int eDay = eCal.get(Calendar.DAY_OF_MONTH);
		
		    Calendar date1 = Calendar.getInstance();
		    Calendar date2 = Calendar.getInstance();
		
		    // clear() removes every field before the date is set, so both calendars sit at
		    // midnight and the time of day cannot shift the difference.
		    date1.clear();
		    date1.set(cYear, cMonth, cDay);
		    date2.clear();
		    date2.set(eYear, eMonth, eDay);
		
		    long diff = date2.getTimeInMillis() - date1.getTimeInMillis();
		
		    // 24*60*60*1000 is the milliseconds in a day; the cast to int drops any fraction
		    // toward zero.
		    float dayCount = (float) diff / (24 * 60 * 60 * 1000);
		
		    return ((int) dayCount);
    }

    /**
     * Sent only within this app's process, with action "Logout" and the text in the "Result"
     * extra.
     */
    private void sendMessageToReceiver(String Message) {
    	Intent intent = new Intent("Logout");
    	intent.putExtra("Result", Message);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the two request codes; any other code is ignored.
        switch (requestCode){
            case REQUEST_EXTERNAL_STORAGE :
                //succeeds only when every permission was granted
                boolean bSuccess = true;
                for(int nResult : grantResults){
                    if(nResult != PackageManager.PERMISSION_GRANTED){
                        bSuccess = false;
                        break;
                    }
                }
                // The length test is needed because an empty result array, as from an interrupted
                // request, would leave bSuccess true.
                if(grantResults.length > 0 && bSuccess){
                    startActivity(new Intent(MainTab.this, MusicTabs.class));
                }else{
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // On M and later the user gets an explanation, and OK asks for the same
                        // three permissions again.
                        showMessageOKCancel(GetString(R.string.permission_explain),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                                                    REQUEST_EXTERNAL_STORAGE);
                                        }
                                    }
                                });
                    }else{
                        Toast.makeText(this, GetString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_RECORD_AUDIO :
                // bSuccess is the variable declared in the first case, since all cases of a switch
                // share one scope; it is reset here before use.
                bSuccess = true;
                for(int nResult : grantResults){
                    if(nResult != PackageManager.PERMISSION_GRANTED){
                        bSuccess = false;
                        break;
                    }
                }
                if(grantResults.length <= 0 || !bSuccess){
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        showMessageOKCancel(GetString(R.string.permission_explain_error),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                            // Asking again here requests phone state as well as
                                            // audio, under the same request code.
                                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                                                            Manifest.permission.RECORD_AUDIO},
                                                    REQUEST_RECORD_AUDIO);
                                        }
                                    }
                                });
                    }else{
                        Toast.makeText(this, GetString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog; OK runs the given listener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Any broadcast with the chat filter action updates the chat badge and list.
     */
    public BroadcastReceiver receiverMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RefreshChatMessage();
        }
    };

    /**
     * Download progress, completion and cancellation refresh the fantasy tab and one market item;
     * a love event refreshes the single fantasy library entry named in the message.
     */
    public BroadcastReceiver receiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(CONST.DOWNLOAD_COMPLETE.equals(intent.getAction()) || CONST.DOWNLOAD_DOWNLOADING.equals(intent.getAction())
                    || CONST.DOWNLOAD_CANCEL.equals(intent.getAction())){
                String sMessage = intent.getStringExtra(CONST.MESSAGE);
                RefreshFantasy(sMessage);
            }else if(CONST.LOVE_FANTASY.equals(intent.getAction())){
                String sLibrary = intent.getStringExtra(CONST.MESSAGE);
                pager_adapter.getFantasyTab().RefreshSingleData(sLibrary);
            }
        }
    };
}
