package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MoreAbout extends BaseActivity {
    private TextView txtCurrentVersion, txtLatestVersion;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        PAGENAME = "MoreAbout";
        super.onCreate( savedInstanceState );
        setContentView( R.layout.more_about );

        txtCurrentVersion = (TextView) findViewById(R.id.txtCurrentVersion);
        txtLatestVersion = (TextView) findViewById(R.id.txtLatestVersion);

        // Must stay equal to the literal parsed in CheckVersion, or the shown and compared
        // versions disagree.
        txtCurrentVersion.setText("2.60.7");

        CheckVersion();
    }

    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.btnBack:
                this.onBackPressed();
                break;
            case R.id.layoutUpdate:
                AlertDialog.Builder builder = new AlertDialog.Builder(MoreAbout.this);
                builder.setTitle( "" )
                        .setMessage( "Please visit www.appsite.example to update your app to the latest version." )
                        .setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                dialog.dismiss();
                            }
                        } ).create().show();
                break;
        }
    }

    /**
     * Shows the update row only when the stored LATEST_VERSION is higher than the built-in
     * version. An empty preference skips the check.
     */
    private void CheckVersion() {
        String latestVersion = appSettings.GetPreference("LATEST_VERSION");
        if (latestVersion.length() == 0)
            return;

        String latestVersion2 = "";
        String currentVersion2 = "";

        String[] latestVersion3 = latestVersion.split("\\.");
        String[] currentVersion3 = "2.60.7".split("\\.");

        // Each dot-separated part shorter than two characters gets a leading zero before the parts
        // are joined. For example, "2.60.7" becomes "026007", which is 26007, and "2.61.0" becomes
        // 26100, so the second counts as newer.
        for (String version : latestVersion3) {
            if (version.length() < 2)
                version = "0" + version;
            latestVersion2 = latestVersion2 + version;
        }
        for (String version : currentVersion3) {
            if (version.length() < 2)
                version = "0" + version;
            currentVersion2 = currentVersion2 + version;
        }

        // A part that is not numeric makes Integer.valueOf throw NumberFormatException.
        int nLatestVersion2 = Integer.valueOf(latestVersion2);
        int nCurrentVersion2 = Integer.valueOf(currentVersion2);

        if (nCurrentVersion2 < nLatestVersion2) {
            RelativeLayout layoutUpdate = (RelativeLayout) findViewById(R.id.layoutUpdate);
            layoutUpdate.setVisibility( View.VISIBLE );
            txtLatestVersion.setText(latestVersion);
        }
    }
}
