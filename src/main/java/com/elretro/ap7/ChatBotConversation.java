package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoChatBot;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoConversation;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatBotConversation extends BaseActivity {
    private ListView listview;
    private TextView txtPartnerName, txtPartnerStatus;
    private ImageButton btnSend, btnMicrophone, btnCamera, btnGallery,
            btnBack, btnSettings, btnTouchpad, btnGraph, btnPulsation, btnEmoji;
    private LinearLayout layoutOption, layoutArrow;
    private EmojiconEditText txtChat;
    private String sMessage;
    private PopupMenu mPopupMenu;
    private ArrayList<dtoConversation> maConversation;
    private ChatConversationAdapter mAdapter;
    private ScrollListener mScrollListener;
    private ServiceBLE svcBLE;
    private ServiceDevice svcDevice;
    private ServiceConnection mConnBLE, mConnDev;
    private BluetoothConnectionListener mConnectionListener;
    private dalChat dbChat;
    private dalUser dbUser;
    private dtoUserProfile oUser;
    private Animation animPopUp;
    private int preLast;
    private String[] temp =null;
    private String[] answerBackValue =null;
    private String[] answer =null;
    private String botName = null;
    private boolean preLastChecker = true;
    private final String BY_SYSTEM = "By_System";
    private final String BY_DATE = "By_Date";
    private ArrayList<dtoChatBot> ChatBot;
    private String botPhotoUrl = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.chat_conversation_new);
        InitPage();
        PopulateData();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BindService();
        LoadMore();
        new CheckPendingChatBotMsg().execute();
    }

    private void PopulateData() {
        Bundle oBundle = getIntent().getExtras();
        if (oBundle == null) {
            finish();
            return;
        } else {
        botName = oBundle.getString("ContactName");
        botPhotoUrl = oBundle.getString("ProfileImage");
        this.txtPartnerName.setText(botName);
        this.txtPartnerStatus.setText("Online");
            if(oUser != null ){
                mAdapter.SetProfileImages(oUser.getPhoto(), botPhotoUrl,
                        oUser.getGender().equals("F") ? R.drawable.img_female_avatar : R.drawable.img_male_avatar,
                        R.drawable.img_male_avatar);
            } else if(botPhotoUrl != null){
                mAdapter.SetProfileImages("", botPhotoUrl,
                        R.drawable.img_male_avatar,
                        R.drawable.img_male_avatar);
            }
        }
    }

    private void InitPage() {
        dbUser = new dalUser(this);
        oUser = dbUser.GetUserProfile(appSettings.getNickname());

        animPopUp = AnimationUtils.loadAnimation(this, R.anim.anim_pop_up);
        maConversation = new ArrayList<dtoConversation>();
        mAdapter = new ChatConversationAdapter(this, R.layout.item_list_chat_conversation, maConversation, true);
        txtChat = (EmojiconEditText) findViewById(R.id.txtChat);
        txtPartnerName = (TextView) findViewById(R.id.txtPartnerName);
        txtPartnerStatus = (TextView) findViewById(R.id.txtPartnerStatus);
        layoutOption = (LinearLayout) findViewById(R.id.layoutOption);
        layoutArrow = (LinearLayout) findViewById(R.id.layoutArrow);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        btnTouchpad = (ImageButton) findViewById(R.id.btnTouchpad);
        btnGraph = (ImageButton) findViewById(R.id.btnGraph);
        btnPulsation = (ImageButton) findViewById(R.id.btnPulsation);
        btnCamera = (ImageButton) findViewById(R.id.btnCamera);
        btnGallery = (ImageButton) findViewById(R.id.btnGallery);
        btnEmoji = (ImageButton) findViewById(R.id.btnEmoji);

        dbChat = new dalChat(this);

        mScrollListener = new ScrollListener();
        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(mAdapter);
        listview.setOnScrollListener(mScrollListener);

        txtChat.addTextChangedListener(new EditTextWatcher());
        txtChat.setOnKeyListener(new KeyListener());

        btnSend = (ImageButton) findViewById(R.id.btnSend);
        btnMicrophone = (ImageButton) findViewById(R.id.btnMicrophone);

        //Set Click listener
        ClickListener oClickListener = new ClickListener();
        btnMicrophone.setOnClickListener(oClickListener);
        btnSend.setOnClickListener(oClickListener);
        btnBack.setOnClickListener(oClickListener);
        btnSettings.setOnClickListener(oClickListener);
        layoutArrow.setOnClickListener(oClickListener);

        btnTouchpad.setOnClickListener(oClickListener);
        btnGraph.setOnClickListener(oClickListener);
        btnPulsation.setOnClickListener(oClickListener);
        btnCamera.setOnClickListener(oClickListener);
        btnGallery.setOnClickListener(oClickListener);
        btnEmoji.setOnClickListener(oClickListener);

        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(layoutOption.getVisibility()!=View.GONE){
                            layoutOption.setVisibility(View.GONE);
                            layoutArrow.setVisibility(View.VISIBLE);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if(layoutArrow.getVisibility()!=View.GONE) {
                            layoutArrow.setVisibility(View.GONE);
                            layoutOption.setVisibility(View.VISIBLE);
                            int delay = 100;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(preLastChecker == true) {
                                        mAdapter.notifyDataSetChanged();
                                        if (mAdapter.getCount() > 1)
                                            listview.setSelection(mAdapter.getCount() - 1);
                                    }
                                }
                            }, delay);
                        }
                        return true;
                }
                return false;
            }
        });

        mPopupMenu = new PopupMenu(this, btnSettings);
        mPopupMenu.getMenuInflater().inflate(R.menu.chat_conversation, mPopupMenu.getMenu());
        mPopupMenu.getMenu().getItem(0).setVisible(false);
        mPopupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
    }

    private void AskDeleteChat() {
        String sMessage = GetString(R.string.delete_chat_history);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(sMessage)
                .setCancelable(false)
                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DeleteChatHistory();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void DeleteChatHistory() {
        if (!AppSettings.hasInternet()) {
            ShowAlert(GetString(R.string.error), GetString(R.string.no_internet_connection));
            return;
        }
        dbChat.DeleteChatHistory(botName);
        maConversation.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void BindService() {
        mConnectionListener = new BluetoothConnectionListener();
        Intent serviceBLE = new Intent(this, ServiceBLE.class);
        Intent deviceBLE = new Intent(this, ServiceDevice.class);
        startService(serviceBLE);
        startService(deviceBLE);

        mConnBLE = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                svcBLE = ((ServiceBLE.ServiceBLEBinder) service).getService();
                svcBLE.setOnConnectionCallBacks(mConnectionListener);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                svcBLE = null;
            }
        };
        mConnDev = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                svcDevice = ((ServiceDevice.ServiceDeviceBinder) service).getService();
                svcDevice.setOnConnectionCallBacks(mConnectionListener);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                svcDevice = null;
            }
        };
        bindService(serviceBLE, mConnBLE, BIND_AUTO_CREATE);
        bindService(deviceBLE, mConnDev, BIND_AUTO_CREATE);
    }

    private void UnBindService() {
        if (mConnBLE != null)
            unbindService(mConnBLE);
        if (mConnDev != null)
            unbindService(mConnDev);
    }

    private void LoadMore() {
        int i;
        ArrayList<dtoChatMessage> maMessage = new ArrayList<dtoChatMessage>();
        maMessage = dbChat.GetChatMessageList(botName, mScrollListener.getFirstMessageID());
        if (maMessage.size() > 0) {
            mScrollListener.setFirstMessageID(maMessage.get(0).getID());
            if(maConversation.size() > 0)
                maConversation.remove(0);
        } else {
            mScrollListener.setNoMoreData();
        }

        if (mScrollListener.IsMoreData()) {
            Date dtLast = null;
            dtoConversation oConversation = null;
            for (i = maMessage.size() - 1; i >= 0; i--) {
                oConversation = new dtoConversation();
                oConversation.setID(maMessage.get(i).getID());
                oConversation.setMessage(maMessage.get(i).getMessage());
                oConversation.setSender(maMessage.get(i).getSender());
                oConversation.setTimeStamp(maMessage.get(i).getTimeStamp());
                oConversation.setTime(maMessage.get(i).getTime());
                oConversation.setStatus(maMessage.get(i).getStatus());
                if (oConversation.getSender().equalsIgnoreCase(AppSettings.getNicknameStatic())) {
                    if (oConversation.getMessage().startsWith("[*SHAREDPHOTO"))
                        oConversation.setType(4);
                    else if (oConversation.getMessage().startsWith("[*VIDEOCALL") || oConversation.getMessage().startsWith("[*VOICECALL"))
                        oConversation.setType(6);
                    else if (oConversation.getMessage().startsWith("[*SHAREDVOICE"))
                        oConversation.setType(7);
                    else
                        oConversation.setType(0);
                } else if (oConversation.getSender().equalsIgnoreCase(BY_SYSTEM))
                    oConversation.setType(2);
                else {
                    if (oConversation.getMessage().startsWith("[*SHAREDPHOTO"))
                        oConversation.setType(5);
                    else if (oConversation.getMessage().startsWith("[*VIDEOCALL") || oConversation.getMessage().startsWith("[*VOICECALL"))
                        oConversation.setType(6);
                    else if (oConversation.getMessage().startsWith("[*SHAREDVOICE"))
                        oConversation.setType(8);
                    else
                        oConversation.setType(1);
                }
                if (!IsSameDate(dtLast, maMessage.get(i).getDate())) {
                    dtLast = maMessage.get(i).getDate();
                    dtoConversation oTmpConversation = new dtoConversation();
                    oTmpConversation.setSender(BY_DATE);
                    oTmpConversation.setMessage(ShowDateName(dtLast));
                    oTmpConversation.setTimeStampNow();
                    oTmpConversation.setType(3);
                     maConversation.add(0, oTmpConversation);
                }
                maConversation.add(1,oConversation);
            }

            mAdapter.notifyDataSetChanged();
            listview.setSelection(maConversation.isEmpty()? 0 : 13*1 - 1);
        }
    }

    private boolean IsSameDate(Date d1, Date d2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            String s1 = sdf.format(d1);
            String s2 = sdf.format(d2);
            return s1.equals(s2);
        } catch (Exception ex) {
            return false;
        }
    }

    private String ShowDateName(Date dtMessage) {
        SimpleDateFormat formatter = new SimpleDateFormat(" EEE, d MMM ", Locale.US); //Mon, 12 Jan
        String strDate = formatter.format(dtMessage);
        return strDate;
    }

    private void SendMsg() {
        String UserName = appSettings.getNickname();
        String ContactName = botName;
        if (!txtChat.getText().toString().equals("")) {
            sMessage = txtChat.getText().toString().trim();
            sMessage = sMessage.replace("[*", "(*");
            sMessage = sMessage.replace("!]", "!)");

            dtoConversation oConversation = new dtoConversation();
            oConversation.setID(dbChat.AddMessage(UserName, ContactName, sMessage));
            oConversation.setMessage(sMessage);
            oConversation.setSender(appSettings.getNickname());
            oConversation.setTimeStampNow();
            oConversation.setType(0);
            maConversation.add(oConversation);
            mAdapter.notifyDataSetChanged();
            listview.setSelection(mAdapter.getCount() - 1);
            new SendChatBotMsg().execute();
            txtChat.setText("");
        }
    }

    private synchronized void CheckText(String sText) {
        StringBuilder sb = new StringBuilder(sText);
        char[] sChar = sText.toCharArray();
        for (int i = 0; i < sChar.length; i++) {
            if (toUnicode(sChar[i]).startsWith("\\ud83")) {
                if ((i + 1) < sChar.length) {
                    if (!(toUnicode(sChar[i + 1]).startsWith("\\ud"))
                            || toUnicode(sChar[i + 1]).startsWith("\\ud83")) {
                        sb.deleteCharAt(i);
                        sText = sb.toString();
                        txtChat.setText(sText);
                        txtChat.setSelection(i);
                        break;
                    }
                } else {
                    sb.deleteCharAt(i);
                    sText = sb.toString();
                    txtChat.setText(sText);
                    txtChat.setSelection(sText.length());
                    break;
                }
            }
        }
    }

    private String toUnicode(Character ch) {
        if (ch == null) return null;
        return unicodeEscaped(ch);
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

    /**
     * This will show answer button when there is a question from bot
     */
    private void generateMessage(String sMsg) {
        String botCommand = null, sMessage = sMsg;
        if(sMsg.contains("[*") && sMsg.contains("!]")) {
            sMsg = sMsg.replace("!}", "");
            String[] sMessageValue = sMsg.split("\\{\\$");
            sMessage = sMessageValue[0];
            if (sMessage.contains("[*VIBE:") || sMessage.contains("[*vibe:")) {
                answer = sMessageValue[1].split("\\|");
                final int no = answer.length;
                int tmpPosition = 0;
                if(sMessage.contains("[*VIBE:"))
                    tmpPosition = sMessage.lastIndexOf("[*VIBE:");
                else
                    tmpPosition = sMessage.lastIndexOf("[*vibe:");
                botCommand = sMessage.substring(tmpPosition);
                botCmd(botCommand);
                sMessage = sMessage.substring(0, tmpPosition);


                // Dynamically Create Button
                final Button[] button = new Button[no];

                if (answer.length > 0) {
                    layoutOption.setVisibility(View.VISIBLE);
                    layoutOption.removeAllViews();
                }

                for (int x = 0; x < no; x++) {
                    button[x] = new Button(this);
                    button[x].setText(answer[x]);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(10, 10, 10, 10);
                    button[x].setLayoutParams(lp);
                    button[x].setBackgroundResource(R.drawable.btn_rounded_corners);
                    final int finalX = x;
                    button[x].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dtoConversation oConversation = new dtoConversation();
                            oConversation.setMessage(answer[finalX].toString());
                            oConversation.setSender(appSettings.getNickname());
                            oConversation.setTimeStampNow();
                            oConversation.setType(0);
                            maConversation.add(oConversation);
                            mAdapter.notifyDataSetChanged();
                            listview.setSelection(mAdapter.getCount() - 1);
                            String UserName = appSettings.getNickname();
                            String ContactName = botName;
                            dbChat.AddMessage(UserName, ContactName, answer[finalX].toString());
                            ChatBotConversation.this.sMessage = answer[finalX].toString();
                            new SendChatBotMsg().execute();
                            layoutOption.setVisibility(View.GONE);
                            layoutArrow.setVisibility(View.GONE);
                        }
                    });
                    layoutOption.addView(button[x]);
                }
            } else {
                if(sMessageValue[1].contains("[*") && sMessageValue[1].contains("!]"))
                    answer = sMessageValue[1].split("\\|");
                final int no = answer.length;
                answerBackValue = new String[no];
                for(int x = 0;x<answer.length;x++){
                    int tmpPosition = answer[x].lastIndexOf("[*");
                    answerBackValue[x] = answer[x].substring(tmpPosition);
                    answer[x] = answer[x].substring(0, tmpPosition);
                }
                layoutOption.setVisibility(View.VISIBLE);
                layoutOption.removeAllViews();
                final Button[] button = new Button[no];
                for (int x = 0; x < no; x++) {
                    button[x] = new Button(this);
                    button[x].setText(answer[x]);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(10, 10, 10, 10);
                    button[x].setLayoutParams(lp);
                    button[x].setBackgroundResource(R.drawable.btn_rounded_corners);
                    final int finalX = x;
                    button[x].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dtoConversation oConversation = new dtoConversation();
                            oConversation.setMessage(answer[finalX].toString());
                            oConversation.setSender(appSettings.getNickname());
                            oConversation.setTimeStampNow();
                            oConversation.setType(0);
                            maConversation.add(oConversation);
                            mAdapter.notifyDataSetChanged();
                            listview.setSelection(mAdapter.getCount() - 1);
                            String UserName = appSettings.getNickname();
                            String ContactName = botName;
                            dbChat.AddMessage(UserName, ContactName, answer[finalX].toString());
                            if (!ServiceDevice.IsConnected() && !ServiceBLE.IsConnected()) {
                                if (!answer[finalX].contains("NO")) {
                                    UserName = appSettings.getNickname();
                                    ContactName = botName;
                                    dbChat.AddIncomingMessage(ContactName, UserName, getString(R.string.device_not_connected));
                                    oConversation = new dtoConversation();
                                    oConversation.setMessage(getString(R.string.device_not_connected));
                                    oConversation.setSender(BY_DATE);
                                    oConversation.setTimeStampNow();
                                    oConversation.setType(1);
                                    maConversation.add(oConversation);
                                    int delay = 100;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                            if (mAdapter.getCount() > 1)
                                                listview.setSelection(mAdapter.getCount() - 1);
                                        }
                                    }, delay);
                                } else {
                                    ChatBotConversation.this.sMessage = answer[finalX].toString();
                                    new SendChatBotMsg().execute();
                                }
                            } else {
                                botCmd(answerBackValue[finalX]);
                                ChatBotConversation.this.sMessage = answer[finalX].toString();
                                new SendChatBotMsg().execute();
                            }
                            layoutOption.setVisibility(View.GONE);
                            layoutArrow.setVisibility(View.GONE);
                        }
                    });
                    layoutOption.addView(button[x]);
                }
            }
        } else if(sMsg.contains("{$")){
            sMsg = sMsg.replace("!}", "");
            String[] sMessageValue = sMsg.split("\\{\\$");
            sMessage = sMessageValue[0];
            answer = sMessageValue[1].split("\\|");
            final int no = answer.length;
            // Dynamically Create Button
            final Button[] button = new Button[no];

            if (answer.length > 0) {
                layoutOption.setVisibility(View.VISIBLE);
                layoutOption.removeAllViews();
            }

            for (int x = 0; x < no; x++) {
                button[x] = new Button(this);
                button[x].setText(answer[x]);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(10, 10, 10, 10);
                button[x].setLayoutParams(lp);
                button[x].setBackgroundResource(R.drawable.btn_rounded_corners);
                final int finalX = x;
                button[x].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dtoConversation oConversation = new dtoConversation();
                        oConversation.setMessage(answer[finalX].toString());
                        oConversation.setSender(appSettings.getNickname());
                        oConversation.setTimeStampNow();
                        oConversation.setType(0);
                        maConversation.add(oConversation);
                        mAdapter.notifyDataSetChanged();
                        listview.setSelection(mAdapter.getCount() - 1);
                        String UserName = appSettings.getNickname();
                        String ContactName = botName;
                        dbChat.AddMessage(UserName, ContactName, answer[finalX].toString());
                        ChatBotConversation.this.sMessage = answer[finalX].toString();
                        new SendChatBotMsg().execute();
                        layoutOption.setVisibility(View.GONE);
                        layoutArrow.setVisibility(View.GONE);
                    }
                });
                layoutOption.addView(button[x]);
            }
        }
        if(sMessage != null && !sMessage.equals("")) {
            String UserName = appSettings.getNickname();
            String ContactName = botName;
            dbChat.AddIncomingMessage(ContactName, UserName, sMessage);
            dtoConversation oConversation = new dtoConversation();
            oConversation.setMessage(sMessage);
            oConversation.setSender(BY_DATE);
            oConversation.setTimeStampNow();
            oConversation.setType(1);
            maConversation.add(oConversation);
        }
        int delay = 100;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                if (mAdapter.getCount() > 1)
                    listview.setSelection(mAdapter.getCount() - 1);
            }
        }, delay);
    }

        private void generateMessagewithoutShow(String sMsg, String ContactName) {
        String sMessage = sMsg;
        if(sMsg.contains("[*") && sMsg.contains("!]")) {
            sMsg = sMsg.replace("!}", "");
            String[] sMessageValue = sMsg.split("\\{\\$");
            sMessage = sMessageValue[0];
            if(sMessage.contains("[*VIBE:") || sMessage.contains("[*vibe:")){
                int tmpPosition = 0;
                if(sMessage.contains("[*VIBE:"))
                    tmpPosition = sMessage.lastIndexOf("[*VIBE:");
                else
                    tmpPosition = sMessage.lastIndexOf("[*vibe:");
                sMessage = sMessage.substring(0, tmpPosition);
            }
        }
        String UserName = appSettings.getNickname();
        dbChat.AddIncomingMessage(ContactName, UserName, sMessage);
    }

    public void botCmd(String cmd){
        if(cmd.startsWith("[*VIBE:") || cmd.startsWith("[*vibe:")) {
            cmd = cmd.replace("!]","");
            cmd = cmd.replace("[*VIBE:", "");
            cmd = cmd.replace("[*vibe:", "");
            String sData = cmd.substring(0, 1) + "|" + cmd.substring(1);
            sentVibration(sData);
        }
    }

    public void sentVibration(String sData){
        if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected()) {
            if (AppSettings.isBLE())
                svcBLE.BTVibeWithDuration(sData);
            else
                svcDevice.BTVibeWithDuration(sData);
        }
    }

    public void dialogNotSupport() {
        String sMessage = GetString(R.string.bot_service_not_support);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnBindService();
    }

    @Override
    protected void onResume() {
        Log.i("ChatBot","onResume");
        new asyncPing().execute();
        super.onResume();
    }

    class asyncPing extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        JSONObject jsonData;

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonRequest;
            try {
                jsonRequest = new JSONObject();
                jsonRequest.put("AppName", "ExampleApp-Android");
                WebService oWS = new WebService(ChatBotConversation.this);
                oWS.SetRequestType(WebService.WebRequestType.PING_SERVER);
                dtoHttpRequest oReturn = oWS.HTTPSPostGetJson(jsonRequest);
                if (oReturn.HasJSONResult()) {
                    jsonData = oReturn.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");

                    if(bStatus){
                        String strDate = new SimpleDateFormat(AppSettings.getDBDateTimeFormat()).format(new Date());
                        appSettings.setPingServerTime(strDate);
                    }
                }

            } catch (Exception ex) {
                VibeLog.e(PAGENAME, ex);
                bStatus = false;
            }
            return null;
        }

    }


    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnSend) {
                SendMsg();
            }
            else if (v == btnBack) {
                onBackPressed();
            }
            else if (v == layoutArrow) {
                layoutOption.setVisibility(View.VISIBLE);
                layoutArrow.setVisibility(View.GONE);
            }
            else if (v == btnSettings) {
                mPopupMenu.show();
            }
            else if (v == btnTouchpad||v == btnGraph||v == btnPulsation||v == btnCamera||v == btnGallery){
                dialogNotSupport();
            }
            else if (v == btnEmoji){

            }
        }
    }


    private class SendChatBotMsg extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String Message = null;
        String sRequest = sMessage;
        ArrayList<dtoChatBot> ChatBot = new ArrayList<dtoChatBot>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonRequest;
            try {
                jsonRequest = new JSONObject();
                jsonRequest.put("Message", sRequest);
                jsonRequest.put("ContactName", botName);
                jsonRequest.put("OS", "android");

                WebService oWS = new WebService(ChatBotConversation.this);
                oWS.SetRequestType(WebService.WebRequestType.CHATBOT);
                dtoHttpRequest oReturn = oWS.HttpChatBot(jsonRequest);
                sMessage = "";
                ChatBot = new ArrayList<dtoChatBot>();
                if (oReturn.HasJSONResult()) {
                    JSONObject jsonData = oReturn.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    Message = jsonData.getString("Message");
                    if(!jsonData.isNull("BotResponseList") && jsonData.getJSONArray("BotResponseList").length() > 0) {
                        JSONArray jsonbotResposnelist = jsonData.getJSONArray("BotResponseList");
                        for(int i=0; i<jsonbotResposnelist.length(); i++){
                            dtoChatBot dtChatBot = new dtoChatBot();
                            dtChatBot.setBotName(jsonbotResposnelist.getJSONObject(i).getString("Key"));
                            JSONArray jsonbotcollection = jsonbotResposnelist.getJSONObject(i).getJSONArray("Value");
                            String[] botMessageArray = new String[jsonbotcollection.length()];
                            for(int j=0; j<jsonbotcollection.length();j++) {
                                botMessageArray[j] = jsonbotcollection.getString(j);
                            }
                            dtChatBot.setMessage(botMessageArray);
                            ChatBot.add(dtChatBot);
                        }
                    }

                }
            } catch (Exception ex) {
                bStatus = false;
                Log.i("ChatBotReturn",ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if(ChatBot.size() > 0) {
                for(int i=0;i<ChatBot.size();i++) {
                    if(ChatBot.get(i).getBotName().equals(botName)) {
                        String[] botMessages = ChatBot.get(i).getMessage();
                        for (int j = 0; j < botMessages.length; j++) {
                            generateMessage(botMessages[j]);
                        }
                    }
                    else{
                        String[] botMessages = ChatBot.get(i).getMessage();
                        for (int j = 0; j < botMessages.length; j++) {
                            if(!ChatBot.get(i).equals(botName))
                                generateMessagewithoutShow(botMessages[j],ChatBot.get(i).getBotName());
                            else
                                generateMessage(botMessages[j]);
                        }
                    }
                }
            }
            if(Message != null) {
                Log.i("Message",Message);
                if(!Message.equals(""))
                   generateMessage(Message);
            }
            if(!bStatus && Message == null)
                ShowAlert(GetString(R.string.error), GetString(R.string.no_internet_connection));
        }
    }

    private class CheckPendingChatBotMsg extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String Message = null;
        ArrayList<dtoChatBot> ChatBot = new ArrayList<dtoChatBot>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> maParams = new HashMap<String, String>();
                WebService oWS = new WebService(ChatBotConversation.this);
                oWS.SetRequestType(WebService.WebRequestType.CHATBOT_PENDING_RESPONSE);
                dtoHttpRequest oReturn = oWS.HttpNewGet(maParams, null);
                sMessage = "";
                ChatBot = new ArrayList<dtoChatBot>();
                if (oReturn.HasJSONResult()) {
                    JSONObject jsonData = oReturn.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    Message = jsonData.getString("Message");
                    if(!jsonData.isNull("BotResponseList") && jsonData.getJSONArray("BotResponseList").length() > 0){
                        JSONArray jsonbotResposnelist = jsonData.getJSONArray("BotResponseList");
                        for(int i=0; i<jsonbotResposnelist.length(); i++){
                            dtoChatBot dtChatBot = new dtoChatBot();
                            dtChatBot.setBotName(jsonbotResposnelist.getJSONObject(i).getString("Key"));
                            JSONArray jsonbotcollection = jsonbotResposnelist.getJSONObject(i).getJSONArray("Value");
                            String[] botMessageArray = new String[jsonbotcollection.length()];
                            for(int j=0; j<jsonbotcollection.length();j++) {
                                botMessageArray[j] = jsonbotcollection.getString(j);
                            }
                            dtChatBot.setMessage(botMessageArray);
                            ChatBot.add(dtChatBot);
                        }
                    }

                }
            } catch (Exception ex) {
                bStatus = false;
                Log.i("ChatBotReturn",ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if(ChatBot.size() > 0) {
                for(int i=0;i<ChatBot.size();i++) {
                    if(ChatBot.get(i).getBotName().equals(botName)) {
                        String[] botMessages = ChatBot.get(i).getMessage();
                        for (int j = 0; j < botMessages.length; j++) {
                            generateMessage(botMessages[j]);
                        }
                    }
                    else{
                        String[] botMessages = ChatBot.get(i).getMessage();
                        for (int j = 0; j < botMessages.length; j++) {
                            if(!ChatBot.get(i).equals(botName))
                                generateMessagewithoutShow(botMessages[j], ChatBot.get(i).getBotName());
                            else
                                generateMessage(botMessages[j]);
                        }
                    }
                }
            }
            if(Message != null) {
                Log.i("Message",Message);
                if(!Message.equals(""))
                    generateMessage(Message);
            }
        }
    }

    private class KeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER){
                SendMsg();
                return false;
            }
            return false;
        }
    }

    private class EditTextWatcher implements TextWatcher {
        private int old_length = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Backspace bug (Emoticon)
                if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
                    int new_length = txtChat.getText().toString().length();
                    if (new_length < old_length) {
                        CheckText(txtChat.getText().toString());
                    }
                    old_length = new_length;
                }
            } catch (Exception e) {
            }

            if(txtChat.getText().toString().length() == 0) {
                if(btnMicrophone.getVisibility() == View.GONE) {
                    btnSend.setVisibility(View.GONE);
                    btnMicrophone.setVisibility(View.VISIBLE);
                    btnMicrophone.startAnimation(animPopUp);
                }
            }
            else {
                if(btnSend.getVisibility() == View.GONE) {
                    btnMicrophone.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                    btnSend.startAnimation(animPopUp);
                }
            }
        }
    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        private boolean mbLoadData = false, mbHasMoreData = true;
        private int firstmessageid;
        public void setFirstMessageID(int firstmessageid) {this.firstmessageid = firstmessageid;}
        public int getFirstMessageID (){return firstmessageid;
        }
        public void setNoMoreData() {
            mbHasMoreData = false;
        }
        public boolean IsMoreData(){return mbHasMoreData;}

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                mbLoadData = true;
            else
                mbLoadData = false;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mbLoadData == true && firstVisibleItem < 2 && mbHasMoreData){
                LoadMore();
            }
            if (listview.getAdapter() == null)
                return;
            if (listview.getAdapter().getCount() == 0)
                return;
            int l = firstVisibleItem + visibleItemCount;
            if (l >= totalItemCount - 2) {
                preLastChecker = true;
            }
            else
                preLastChecker = false;
        }
    }

    private class BluetoothConnectionListener extends CustomInterface.OnConnectionCallBacks {
        @Override
        public void OnConnect() {
        }

        @Override
        public void OnDisconnect() {
        }

        @Override
        public void OnConnected() {
        }

        @Override
        public void OnError(String message, ServiceBLE.CALLBACK_ERROR err_type) {
        }

        @Override
        public void OnRSSIUpdate(int rssi) {

        }
    }

    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.btnClearChat)
                AskDeleteChat();

            mPopupMenu.dismiss();
            return true;
        }
    }
}
