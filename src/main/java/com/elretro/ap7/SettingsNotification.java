/*
 * A notification-settings screen with two rows, one for the notification tone and one for the
 * conversation tone. Tapping a row opens the system ringtone picker, preselected with the tone
 * stored in appSettings. onActivityResult uses the request code to decide which setting receives
 * the picked URI. PAGENAME, appSettings and GetString come from BaseActivity.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsNotification extends BaseActivity {

    /**
     * Distinct request codes let onActivityResult tell which of the two rows started the picker.
     */
    private final int RESULT_RINGTONE = 1010;
    private final int RESULT_CHAT_RINGTONE = 1011;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PAGENAME = "SettingsNotification";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_notification);
        InitPage();
    }

    private void InitPage() {
        ArrayList<String> parentList = new ArrayList<String>();
        parentList.add(GetString(R.string.notifcation_tone));
        parentList.add(GetString(R.string.conversation_tone));

        LinearLayout layoutList = (LinearLayout) findViewById(R.id.layoutSettings);
        // Each row's click listener keeps its own label, which OnClickMenu matches against the
        // localized strings to pick the tone.
        for (int i = 0; i < parentList.size(); i++) {

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View m = null;
            m = mInflater.inflate(R.layout.item_list_key_value, null);
            final String label = (String) parentList.get(i);
            if (label != null) {
                TextView txtKey = (TextView) m.findViewById(R.id.txtKey);
                txtKey.setText(label);
            }
            // Only the first row hides its top border line.
            if (i == 0) {
                m.findViewById(R.id.lineBorderTop1).setVisibility(View.INVISIBLE);
            }
            ImageView imgArrow = (ImageView) m.findViewById(R.id.imgArrow);
            imgArrow.setVisibility(View.VISIBLE);
            m.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OnClickMenu(label);
                }
            });


            layoutList.addView(m);
        }
    }

    private void OnClickMenu(String value) {
        if (value.equals(GetString(R.string.notifcation_tone))) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
            // An empty stored tone passes a null existing URI, so the picker opens with nothing
            // preselected.
            if (appSettings.getNotificationTone().length() > 0) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(appSettings.getNotificationTone()));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
            }
            startActivityForResult(intent, RESULT_RINGTONE);
        } else if (value.equals(GetString(R.string.conversation_tone))) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Both rows ask for the notification tone type; they differ only in which stored value
            // is preselected and which request code is used.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
            if (appSettings.getChatTone().length() > 0) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(appSettings.getChatTone()));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
            }
            startActivityForResult(intent, RESULT_CHAT_RINGTONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_RINGTONE) {
            // A cancelled picker leaves the stored tone unchanged.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // The picker returns a null URI when "Silent" is chosen; that choice is not saved,
                // so the previous tone stays.
                if (uri != null) {
                    appSettings.setNotificationTone(uri.toString());
                }
            }
        } else if (requestCode == RESULT_CHAT_RINGTONE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    appSettings.setChatTone(uri.toString());
                }
            }
        }
    }

    /**
     * For the back button it goes straight to the superclass onBackPressed; clicks on any other
     * view do nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            SettingsNotification.super.onBackPressed();
        }
    }
}
