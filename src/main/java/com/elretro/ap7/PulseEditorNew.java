/*
 * Edits one ten-slot vibration pattern in a PulseEditorView, plays it, and saves it with its speed
 * pairs and a PNG thumbnail. InitPulse loads the pattern, name and speeds for the intent's ID, or
 * starts from ten zeros, and hands the pattern to the view after a delay. Each thumb move reaches
 * OnPulseChangeListener, which sends the single value to the BLE or device service and rebuilds
 * stringPattern. UpdatePulse then stores that string and draws the image. onStart binds both
 * services, the device callback picks the vibration mode and toggles play, and onStop unbinds
 * them.
 */
package com.elretro.ap7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.PulseImage;

import java.util.ArrayList;
import java.util.Locale;

import elretro.pulseeditor.PulseEditorView;

public class PulseEditorNew extends BaseActivity {

    private final int BUTTON_BASE_ID = 1000;
    private final int IMAGE_BASE_ID = 2000;
    private final int MAX_SPEED = 9;
    /**
     * Passed unchanged as the matrix argument to every CreatePulse and UpdatePulse call.
     */
    private final String msMatrix = "10:9";

    private int mnOffsetX;
    private int mnOffsetY;
    /**
     * UpdatePulse reassigns this to the number of "|" fields in the saved pattern.
     */
    private int mnTotalPulse = 10;
    /**
     * Built only in UpdatePulse from the saved pattern and handed to DrawPulse.
     */
    private int[] maPulse;
    /**
     * Sized once from the initial mnTotalPulse of 10, loaded from the pulse's speed reference.
     * UpdatePulse later reassigns mnTotalPulse but never resizes this array, and it reads exactly
     * indexes 0..9.
     */
    private int[] maSpeed = new int[mnTotalPulse];
    private long[] maPhoneVibePattern = new long[2];
    private int mnPulseID = 0;
    private String stringPattern;
    private String msPulseName;

    private float ScreenScaleDP = 1;
    /**
     * 0 while neither service reports a connection, 1 otherwise; only StopPulse reads it, to
     * decide whether the BLE service is paused.
     */
    private int mnVibrationMode = 0;
    private boolean mbBoundService = false;
    /**
     * InitPage sets this true, StopPulse clears it, and PlayPulse picks its branch from it.
     */
    private boolean mbPlay = false;

    private int mnPosX = 0;
    private int mnPosY = 0;

    private Vibrator moPhoneVibe;
    private ServiceBLE svcBLE;
    private ServiceDevice svcDevice;

    private dalPulse dbPulse;
    private SharedPreference sharedPreference;

    private RelativeLayout layoutPulse;
    private RelativeLayout layoutPulseInfo;
    private RelativeLayout layoutSave;


    private TextView lblPulseName;
    private TextView txtPulseName;
    private TextView lblPulseSpeed;
    private TextView lblResult;
    private Button btn_pulse_play;
    private PulseEditorView pulseeditorview;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The name passed as the first argument to every trackEvent call on this page.
        PAGENAME = "PulseEditorNew";
        super.onCreate(savedInstanceState);
        sharedPreference = new SharedPreference(this);
        // Runs before setContentView, so the layout inflates with strings from the stored
        // language.
        setLocalizeWhenLandscape();
        setContentView(R.layout.pulse_editor_new);
        // Must precede InitPulse, which uses dbPulse and lblPulseName set up here.
        InitPage();
        InitPulse();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here pairs with the unbinding in onStop, so each start gets fresh connections.
        InitService();
    }

    private void InitService() {
        Intent intentBLE = new Intent(this, ServiceBLE.class);
        startService(intentBLE);
        // Bound through the application context, so this binding belongs to the application, not
        // the activity. onStop releases both bindings. Bound first, so svcBLE is set
        // when the device connection pauses the pulse.
        getApplicationContext().bindService(intentBLE, serviceConnectionBLE, Context.BIND_AUTO_CREATE);

        Intent intent = new Intent(this, ServiceDevice.class);
        startService(intent);
        // Unlike the BLE binding, this one uses the activity's own context; onStop unbinds it only
        // once mbBoundService is set.
        bindService(intent, serviceConnectionDevice, Context.BIND_AUTO_CREATE);
    }

    private void InitPage() {
        dbPulse = new dalPulse(this);

        moPhoneVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // scaledDensity includes the user's font-size setting as well as screen density.
        ScreenScaleDP = outMetrics.scaledDensity;


        layoutPulseInfo = (RelativeLayout) findViewById(R.id.layoutPulseInfo);
        layoutSave = (RelativeLayout) findViewById(R.id.layoutSave);
        lblPulseName = (TextView) findViewById(R.id.txtTitleText);
        txtPulseName = (TextView) findViewById(R.id.txtPulseName);
        lblPulseSpeed = (TextView) findViewById(R.id.lblPulseSpeed);
        btn_pulse_play = (Button) findViewById(R.id.btn_pulse_play);
        pulseeditorview = (PulseEditorView)findViewById(R.id.pulseeditorview);

        pulseeditorview.SetThumbColor(Color.argb(255, 39, 121, 130));
        pulseeditorview.SetGridColor(Color.argb(100, 39, 121, 130));
        pulseeditorview.SetTextColor(Color.argb(255, 39, 121, 130));
        pulseeditorview.SetSelectedThumbColor(Color.argb(255, 39, 121, 130));
        pulseeditorview.SetGraphColor(Color.argb(100, 39, 121, 130));
        // Ten thumbs, one per slot of the default pattern and of maSpeed.
        pulseeditorview.SetThumbAmount(10);
        pulseeditorview.SetBackground(Color.argb(255, 255, 255, 255), Color.argb(255, 255, 255, 255));
        pulseeditorview.SetOnPulseChangeListener(new OnPulseChangeListener());

        // The screen starts in the playing state: the button offers pause and mbPlay is true.
        btn_pulse_play.setText(GetString(R.string.pause));
        btn_pulse_play.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0);

        mbPlay = true;

    }

    public void setLocalizeWhenLandscape(){

        // Builds a Locale from the stored language code and writes it into the shared Resources
        // configuration, so later lookups on these resources use that language.
        Locale locale = new Locale(sharedPreference.getAppLanguage());
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration,dm);

    }


    private void SelectVibrationMode() {
        // Mode 0 only when both services report no connection; either one connected gives mode 1.
        if (!ServiceDevice.IsConnected() && !ServiceBLE.IsConnected()) { //Mobile Vibration
            mnVibrationMode = 0;
        } else { //Device Vibration
            mnVibrationMode = 1;
        }
    }

    private void InitPulse() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without an "ID" extra mnPulseID stays 0, which the rest of the class treats as a
            // new, unsaved pulse.
            if (extras.containsKey("ID"))
                mnPulseID = extras.getInt("ID");
        }

        //Init Pulsation Information
        if (mnPulseID != 0) {
            dtoPulsation dto = dbPulse.GetPulse(mnPulseID);
            // If no row is found, stringPattern stays null and the name label keeps its layout
            // text.
            if (dto != null) {
                stringPattern = dto.getPattern().toString();
                msPulseName = dto.getName();
                lblPulseName.setText(msPulseName);
                // Speed pairs "0:200|1:50|...", kept so that Save writes them back unchanged.
                for (String pair : dto.getSpeedRef().split("\\|")) {
                    String[] parampair = pair.split(":");
                    // Entries without exactly one ":" are skipped; a non-numeric part throws
                    // NumberFormatException, and an index outside 0..9 throws
                    // ArrayIndexOutOfBoundsException.
                    if (parampair.length == 2)
                        maSpeed[Integer.parseInt(parampair[0])] = Integer.parseInt(parampair[1]);
                }
            }
        } else {
            // Ten zero slots, one per thumb set in InitPage.
            stringPattern = "0|0|0|0|0|0|0|0|0|0";
        }

        Handler handler = new Handler();
        // The Handler is created on the main thread, so SetPattern runs there 500 ms after
        // onCreate returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pulseeditorview.SetPattern(stringPattern);
            }
        }, 500);
    }


    public void onClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.btnSaveOk:
                // Hides the soft keyboard left open by the name field before the panel closes.
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                UpdatePulse();
                break;
            case R.id.btnSaveCancel:
                layoutSave.setVisibility(View.GONE);
                break;

            case R.id.btnCancel:
                onBackPressed();
                break;

            case R.id.btn_pulse_play:
                PlayPulse();
                break;

            case R.id.btn_pulse_save:
                ShowSaveDialog();
                break;
        }

    }


    private void PlayPulse() {
        // Toggles: when playing, switch to paused and stop output; otherwise only the view's
        // animation restarts and no service call is made.
        if (mbPlay) {
            btn_pulse_play.setText(GetString(R.string.play));
            btn_pulse_play.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play, 0, 0, 0);
            StopPulse();
            trackEvent(PAGENAME, "Play", "");

            pulseeditorview.PauseAnimation();
            Handler handler = new Handler();
            // After 500 ms, and only when the BLE setting is on, sends a "0|0" duration to the BLE
            // service.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isBLE())
                        svcBLE.BTVibeWithDuration("0|0");
                }
            }, 500);

        } else {
            btn_pulse_play.setText(GetString(R.string.pause));
            btn_pulse_play.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0);

            mbPlay = true;
            pulseeditorview.PlayAnimation();
        }
    }

    private void StopPulse() {
        mbPlay = false;
        // Only mode 1 with BLE enabled pauses the BLE service; in mode 0 nothing beyond the flag
        // changes here.
        if(mnVibrationMode == 1){
            if(AppSettings.isBLE()){
                svcBLE.PauseVibration();
            }
        }
    }

    private void ShowSaveDialog() {
        // Acts as a toggle: a second press hides the panel without saving.
        if (layoutSave.getVisibility() == View.GONE) {
            String newPulseName;
            if (mnPulseID == 0) {
                // A new pulse gets a database-generated name; an existing one shows its loaded
                // name.
                newPulseName = dbPulse.GeneratePulseName();
            } else {
                newPulseName = msPulseName;
            }
            layoutSave.setVisibility(View.VISIBLE);
            txtPulseName.setText(newPulseName);
            txtPulseName.requestFocus();
        } else {
            layoutSave.setVisibility(View.GONE);
        }
    }


    private void UpdatePulse() {
        // The trimmed name is stored as is; an empty string is not rejected here.
        String sName = txtPulseName.getText().toString().trim();
        String sPattern = "";
        String sSpeed = "";
        // Builds index:speed pairs for slots 0..9. Then the trailing "|" is cut, giving e.g.
        // "0:200|1:50|...|9:450".
        for(int n = 0; n <= 9; n++){
            sSpeed += String.valueOf(n) + ":" + String.valueOf(maSpeed[n]) +"|";
        }
        // Drops the last "|" so the string has exactly ten pairs.
        sSpeed = sSpeed.substring(0, sSpeed.length()-1);
        sPattern = stringPattern;
        // A new pulse (ID 0) is created first; the update below then writes it as an existing
        // one, and the image is drawn under its new ID.
        if (mnPulseID == 0)
            mnPulseID = dbPulse.CreatePulse(sName, 1, sPattern, sSpeed, msMatrix);
        // If CreatePulse returned 0, no update or toast happens, yet the image below is still
        // drawn under ID 0.
        if (mnPulseID != 0) {
            dbPulse.UpdatePulse(mnPulseID, sName, sPattern, sSpeed, msMatrix);
            lblPulseName.setText(sName);
            msPulseName = sName;
            ShowToast("Saved");
        }

        trackEvent(PAGENAME, "Save", "");

        //Draw Image
        PulseImage pfi = new PulseImage();
        // The same pulse_<id>.png path that PulseNumberAdapter loads for list rows.
        String imagePath = AppSettings.GetPathImages() + "pulse_" + String.valueOf(mnPulseID) + ".png";
        // Example: "0|5|9" gives mnTotalPulse 3 and maPulse {0, 5, 9}; a non-numeric field throws
        // NumberFormatException.
        String[] str_array = sPattern.split("\\|");
        mnTotalPulse = str_array.length;
        maPulse = new int[mnTotalPulse];
        for (int n = 0; n <  mnTotalPulse; n++) {
            maPulse[n] = Integer.parseInt(str_array[n]);
        }
        pfi.DrawPulse(imagePath, maPulse);

        layoutSave.setVisibility(View.GONE);
    }



    @Override
    protected void onPause() {
        super.onPause();

        // svcBLE can still be null if the BLE binding has not connected; the resulting exception
        // is swallowed so pausing never fails.
        try {
            StopPulse();
        } catch (Exception ex) {
        }

    }

    @Override
    public void onBackPressed() {
        pulseeditorview.PauseAnimation();

        Handler handler = new Handler();
        // The runnable sits on the main looper, so it still runs 500 ms after super.onBackPressed
        // has begun finishing the activity.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (AppSettings.isBLE())
                    svcBLE.BTVibeWithDuration("0|0");
            }
        }, 500);

        super.onBackPressed();
    }

    @Override
    public void onStop() {

        if (mbBoundService) {
            unbindService(serviceConnectionDevice);
        }
        // Unbinds unconditionally through the application context it was bound with.
        getApplicationContext().unbindService(serviceConnectionBLE);

        try {
            // Blocks the main thread for 100 ms before the phone vibrator is cancelled.
            Thread.sleep(100);
        } catch (Exception e) {

        }
        moPhoneVibe.cancel();

        super.onStop();
    }

    private ServiceConnection serviceConnectionDevice = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Stores the service, then chooses the vibration mode from the current connection
            // state.
            ServiceDevice.ServiceDeviceBinder serviceDeviceBinder = (ServiceDevice.ServiceDeviceBinder) iBinder;
            svcDevice = serviceDeviceBinder.getService();
            mbBoundService = true;
            SelectVibrationMode();

            try {
                Thread.sleep(300);
                // mbPlay is already true from InitPage, so the first connection takes PlayPulse's
                // pausing branch: the button shows play and the animation stops.
                PlayPulse();
            } catch (Exception e) {

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing mbBoundService makes onStop skip unbinding this connection.
            svcDevice = null;
            mbBoundService = false;
        }
    };

    private ServiceConnection serviceConnectionBLE = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBLE.ServiceBLEBinder serviceBLEBinder = (ServiceBLE.ServiceBLEBinder) iBinder;
            svcBLE = serviceBLEBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the field is cleared; later calls through svcBLE depend on the binding
            // reconnecting.
            svcBLE = null;
        }
    };


    private class OnPulseChangeListener implements elretro.pulseeditor.OnPulseChangeListener {

        @Override
        public void OnEditorTouch() {

        }

        @Override
        public void OnChange(int index, int value) {
            // The index is only logged; the value alone is sent.
            Log.i("value", String.valueOf(index) + "|" + String.valueOf(value));
            // Routes by the BLE app setting, not by mnVibrationMode; the payload is the value
            // followed by a literal "100", e.g. 7 gives "7100".
            if(AppSettings.isBLE()){
                svcBLE.SendDataSync(String.valueOf(value) + "100");
            }else{
                svcDevice.SendPulse(String.valueOf(value) + "100");
            }

        }

        @Override
        public void OnChange(ArrayList<Integer> arrayList){
            // Rebuilds the whole pattern from the view's list, e.g. [3, 0, 9] gives "3|0|9"; an
            // empty list makes the substring call throw StringIndexOutOfBoundsException.
            stringPattern = "";
            for(int n = 0; n < arrayList.size(); n++){
                stringPattern += String.valueOf(arrayList.get(n));
                stringPattern += "|";
            }
            stringPattern = stringPattern.substring(0, stringPattern.length()-1);
            Log.i("result", stringPattern);
        }

    }



}
