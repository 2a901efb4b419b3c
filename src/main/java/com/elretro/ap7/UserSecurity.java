/*
 * Security settings page with a PIN-lock toggle, an analytics toggle, and menu rows for changing
 * the password and requesting a code. The PIN toggle's touch handler flips the button and calls
 * TogglePIN, which either opens UserSetPin for a result or clears the PIN; onActivityResult then
 * stores a returned PIN through PinLocker. When a PIN lock is active on open, the content stays
 * invisible and asyncPinLock launches UserPinLock after a short background wait. An OK result from
 * the lock reveals the content, and any other result code closes the page. The analytics toggle
 * tracks its state in btnCheck and writes 0 or 1 to the "AnalyticsSetting" preference.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.elretro.ap7.util.PinLocker;

import java.util.ArrayList;

/**
 * UserSecurity
 * ============================================================
 * Controller for user security page.
 */
public class UserSecurity extends BaseActivity {
    private ScrollView scrollView1;
    private ToggleButton btnPIN, btnAnalytics;
    /**
     * Request codes that tell the two child activities apart in onActivityResult.
     */
    private final int RESULT_SET_PIN = 1001, RESULT_PIN_LOCK=1002;
    private LinearLayout layoutPassword , layoutCode;
    private TextView lblPass;
    /**
     * Mirrors the analytics preference; ToogleTouchListener flips it on each click and writes the
     * matching preference.
     */
    private Boolean btnCheck = true;
    private int anaylticsSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK is initialized before InitPage reads AccessToken.
        FacebookSdk.sdkInitialize(getApplicationContext());
        PAGENAME = "UserSecurity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_security);
        InitPage();
    }

    /**
     * Initialize the page views and settings
     */
    private void InitPage(){
        scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
        btnPIN = (ToggleButton)findViewById(R.id.btnPIN);
        btnAnalytics = (ToggleButton)findViewById(R.id.btnAnalytics);
        btnAnalytics.setOnClickListener(new ToogleTouchListener());

        //Set PIN button
        if (PinLocker.IsLock(getApplicationContext()))
            btnPIN.setChecked(true);
        else
            btnPIN.setChecked(false);

        //Set Analytics button
        anaylticsSetting = appSettings.GetPreferenceInt("AnalyticsSetting");
        // Zero means off; any nonzero value counts as on.
        if (anaylticsSetting == 0) {
            btnCheck = false;
            btnAnalytics.setChecked(false);
        } else {
            btnCheck = true;
            btnAnalytics.setChecked(true);
        }

        btnPIN.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the ToggleButton never toggles itself.
                // For example, an unchecked button is flipped to checked, then TogglePIN unchecks
                // it again and opens UserSetPin; it ends up checked only when a PIN comes back.
                if (event.getAction() == MotionEvent.ACTION_UP){
                    btnPIN.setChecked(!btnPIN.isChecked());
                    TogglePIN();
                }
                return true;
            }
        });

        ArrayList<String> oList = new ArrayList<>();
        lblPass = (TextView)findViewById(R.id.lblPass);
        layoutPassword = (LinearLayout)findViewById(R.id.layoutPassword);

        //Check current access token is available
        oList.add(GetString(R.string.password));
        // With a current, unexpired Facebook token, the password label and row are hidden;
        // otherwise the password row is built.
        if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()){
            lblPass.setVisibility(View.GONE);
            layoutPassword.setVisibility(View.GONE);
        }else{
            DisplayMenu(layoutPassword, oList);
        }
        // The list is reused, so it is cleared to give the code layout only its own row.
        oList.clear();

        layoutCode = (LinearLayout)findViewById(R.id.layoutCode);
        oList.add(GetString(R.string.request_code));
        DisplayMenu(layoutCode, oList);

        PinLocker locker = new PinLocker();
        // Content stays invisible until UserPinLock returns an OK result.
        if (locker.IsLock(this)){
            new asyncPinLock().execute();
            scrollView1.setVisibility(View.INVISIBLE);
        }
        else{
            scrollView1.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Create Dynamic Layout
     * Inflates a key row for each menu item and adds it to the layout
     */
    private void DisplayMenu(LinearLayout oLayout, ArrayList<String> sMenuItem ){
        for(int i=0; i< sMenuItem.size(); i++){
            LayoutInflater vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.item_list_key_value, null);

            // The label is captured for the click listener, which routes by matching the text.
            final String key = sMenuItem.get(i);
            if (key != null) {
                final TextView txtKey = v.findViewById(R.id.txtKey);
                txtKey.setText(key);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickSection3(key);
                }
            });

            // The first row gets the top border, the last row the bottom border and the others a
            // middle line. A single row gets both top and bottom.
            if (i == 0)
                v.findViewById(R.id.lineBorderTop).setVisibility(View.VISIBLE);
            if (i == sMenuItem.size()-1)
                v.findViewById(R.id.lineBorderBottom).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.lineBorderMid).setVisibility(View.VISIBLE);

            oLayout.addView(v);
        }
    }

    private void Lock(){
        Intent intent = new Intent(this, UserPinLock.class);
        startActivityForResult(intent, RESULT_PIN_LOCK);
    }

    /**
     * Method section (Password & Request code)
     * @param sKey
     */
    private void OnClickSection3(String sKey) {
        // Matching is on the localized label text, so it must equal the strings used to build the
        // rows.
        if (sKey.equals(GetString(R.string.password))) {
            Intent intent = new Intent(getApplicationContext(), UserEditPassword.class);
            startActivity(intent);
        } else if (sKey.equals(GetString(R.string.request_code))) {
            Intent intent = new Intent(getApplicationContext(), UserEditCode.class);
            startActivity(intent);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }

    private void TogglePIN(){
        if (btnPIN.isChecked()) {
            btnPIN.setChecked(false);
            Intent intent = new Intent(this, UserSetPin.class);
            startActivityForResult(intent, RESULT_SET_PIN);
        } else {
            PinLocker locker = new PinLocker();
            // Passes 0 and an empty PIN, the opposite of the 1 and the PIN stored when UserSetPin
            // returns one.
            locker.setPIN(getApplicationContext(), 0, "");
            trackEvent(PAGENAME, "DeactivatePin","");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_SET_PIN) {
            if (resultCode == RESULT_OK) {
                // UserSetPin returns the new PIN in the "PIN" extra along with RESULT_OK.
                Bundle bundleParam = data.getExtras();
                String PIN = bundleParam.getString("PIN");
                PinLocker locker = new PinLocker();
                locker.setPIN(getApplicationContext(), 1, PIN);
                btnPIN.setChecked(true);
                trackEvent(PAGENAME, "ActivatePin","");
            }
        } else if (requestCode == RESULT_PIN_LOCK) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Bundle bundleParam = data.getExtras();
                String result = bundleParam.getString("Result");
                // Only a "Result" of "OK" (in any case) reveals the content; any other value
                // leaves it invisible.
                if (result.equalsIgnoreCase("OK")) {
                    scrollView1.setVisibility(View.VISIBLE);
                }

            } else {
                // Backing out of or cancelling the lock closes this page, so its content is never
                // shown without passing the lock.
                finish();
            }
        }
    }

    class asyncPinLock extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            try {
                // The short background wait means onPostExecute runs on the UI thread after
                // onCreate has returned, and only then is the lock launched.
                Thread.sleep(10);
            } catch (Exception ex){}

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            Lock();
        }
    }

    private class ToogleTouchListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The preference is toggled independently of the button; ToggleButton flips its own
            // checked state on the same click.
            if(btnCheck) {
                appSettings.SetPreferenceInt("AnalyticsSetting", 0);
                btnCheck = false;
            } else {
                appSettings.SetPreferenceInt("AnalyticsSetting", 1);
                btnCheck = true;
            }
        }
    }
}
