/*
 * Lists the pulse numbers of the most recent pulse profile and opens PulseEditorNew for the tapped
 * row's pulse. When that profile has no numbers yet, GetItemList initialises it and draws a
 * thumbnail for each pulse, then copies entries into asListItem, the list the adapter shares.
 * onResume repeats this so edits made in the editor show on return. A guide screen opens on the
 * first two visits per nickname, and the bound device service stops phone or device vibration on
 * pause and destroy.
 */
package com.elretro.ap7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.dto.dtoPulseProfileNumber;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.PulseImage;

import java.util.ArrayList;

public class PulseNumberList extends BaseActivity {

    /**
     * Suffix added to the user's nickname to form a per-user preference key counting guide views.
     */
    private final String PULSEGUIDE = "PULSEGUIDE";
    private int mnVibrationMode;
    private ServiceDevice svcDevice;
    private ListView lv;
    private PulseNumberAdapter moListAdapter;
    private dalPulse dbPulse;
    private Button btnBack;
    private boolean mbBoundService = false;
    private boolean mbPlay;
    /**
     * Shared with the adapter; GetItemList clears and refills it in place, so the adapter only
     * needs notifyDataSetChanged.
     */
    private ArrayList<dtoPulseProfileNumber> asListItem = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PAGENAME = "PulseNumberList";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulse_number_list);
        dbPulse = new dalPulse(this);

        ShowGuide();


        moListAdapter = new PulseNumberAdapter(this, R.layout.item_list_pulse_number, asListItem);
        lv = (ListView) findViewById(R.id.listPulse);
        lv.setAdapter(moListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's item is the asListItem entry at this position; its pulse id
                // becomes the "ID" extra that PulseEditorNew.InitPulse reads.
                dtoPulseProfileNumber itemDto = (dtoPulseProfileNumber) moListAdapter.getItem(position);
                int nPulseID = itemDto.getPulseID();
                Intent intent = new Intent(getApplicationContext(), PulseEditorNew.class);
                intent.putExtra("ID", nPulseID);
                startActivity(intent);
            }
        });

        GetItemList();
        moListAdapter.notifyDataSetChanged();

        btnBack = (Button)findViewById(R.id.btnBack);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean gives false when "bool" is absent, so the back button appears only when
            // the caller asks for it.
            boolean bBtn = extras.getBoolean("bool");
            if(bBtn)
                btnBack.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        InitService();
    }

    private void InitService() {
        Intent intent = new Intent(this, ServiceDevice.class);
        startService(intent);
        // Bound through the application context; onDestroy unbinds the same way, but only after
        // the connection has been made.
        getApplicationContext().bindService(intent, serviceConnectionDevice, Context.BIND_AUTO_CREATE);
    }

    private void ShowGuide() {
        String key = appSettings.getNickname() + PULSEGUIDE;
        int ngCount = Integer.valueOf(appSettings.GetPreferenceInt(key));
        // The stored count goes 0 to 1, then 1 to 2, and at 2 the guide is no longer shown, so it
        // opens twice per key.
        if (ngCount < 2) {
            ngCount = ngCount > 0 ? ngCount + 1 : 1;
            appSettings.SetPreferenceInt(key, ngCount);
            Intent iGuide = new Intent(this, GuideShow.class);
            iGuide.putExtra("GUIDE", 3001);
            startActivity(iGuide);
        }
    }

    public void onClick(View v){
        switch(v.getId()){
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }


    private ServiceConnection serviceConnectionDevice = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceDevice.ServiceDeviceBinder serviceDeviceBinder = (ServiceDevice.ServiceDeviceBinder) iBinder;
            svcDevice = serviceDeviceBinder.getService();
            mbBoundService = true;
            // Runs only after svcDevice is set, so SelectVibrationMode can call it directly.
            SelectVibrationMode();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            svcDevice = null;
            mbBoundService = false;
        }
    };



    private void SelectVibrationMode(){
        // Connected device: stop the phone vibrator and use mode 1; otherwise pause the device
        // output and use mode 0.
        if(ServiceDevice.IsConnected()){
            svcDevice.PhoneVibeStop();
            mnVibrationMode = 1;
        }else{
            svcDevice.BTPause();
            mnVibrationMode = 0;
        }
    }


    private void GetItemList() {

        asListItem.clear();
        ArrayList<dtoPulseProfileNumber> arrItem = new ArrayList<>();
        // Always shows the numbers of the latest profile returned by the database.
        int profileID = dbPulse.GetLastPulseProfileID();
        arrItem = dbPulse.GetPulseProfileNumberList(profileID);

        if( arrItem.size() == 0 ){

            // An empty profile is filled with its default rows, reread, and a thumbnail drawn for
            // each pulse.
            dbPulse.InitProfile(profileID);
            arrItem = dbPulse.GetPulseProfileNumberList(profileID);
            PulseImage pfi = new PulseImage();

            for(dtoPulseProfileNumber dto : arrItem){

                dtoPulsation dtoPulse = dbPulse.GetPulse(dto.getPulseID());

                String imagePath = AppSettings.GetPathImages() + "pulse_" + String.valueOf( dtoPulse.getID() ) + ".png";
                String stringPattern = dtoPulse.getPattern().toString();
                String[] arrayPattern = stringPattern.split("\\|");
                int[] ma = new int[arrayPattern.length];
                for ( int n = 0; n < ma.length; n++) {
                    // Unparsable fields become 0, e.g. "3|x|5" draws as {3, 0, 5}.
                    try {
                        ma[n] = Integer.parseInt(arrayPattern[n]);
                    } catch (Exception e) {
                        ma[n] = 0;
                    }
                }
                pfi.DrawPulse(imagePath, ma);

            }

        }


        // Starts at index 1, so the first entry returned is left out: five entries give four rows.
        // Each row gets a fresh copy of the entry.
        for(int n = 1; n < arrItem.size(); n++){
            dtoPulseProfileNumber dto = new dtoPulseProfileNumber();
            dto.setID(arrItem.get(n).getID());
            dto.setProfileID(arrItem.get(n).getProfileID());
            dto.setNumber(arrItem.get(n).getNumber());
            dto.setPulseID(arrItem.get(n).getPulseID());
            dto.setPulseName(arrItem.get(n).getPulseName());
            asListItem.add(dto);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (moListAdapter != null) {
            // Rereading here lets names saved in the editor show when this screen returns.
            GetItemList();
            moListAdapter.notifyDataSetChanged();
        }
    }

    private void StopPulse(){
        mbPlay = false;
        // Mode 1 pauses the device; mode 0 stops the phone vibrator. Before the service connects
        // svcDevice is null, and onPause swallows the resulting exception.
        if(mnVibrationMode == 1){
            svcDevice.BTPause();
        }else{
            svcDevice.PhoneVibeStop();
        }
    }


    @Override
    protected void onPause(){
        super.onPause();
        try {
            StopPulse();
        }catch(Exception ex){

        }
    }

    @Override
    public void onDestroy() {

        if(mbBoundService){
            try {
                // Stops both outputs before unbinding; any failure is swallowed so destruction
                // continues.
                svcDevice.PhoneVibeStop();
                svcDevice.BTPause();
                getApplicationContext().unbindService(serviceConnectionDevice);
            }catch(Exception ex){

            }

        }


        super.onDestroy();
    }

}
