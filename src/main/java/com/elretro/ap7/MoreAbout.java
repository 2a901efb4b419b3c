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

        String[] latestVersion3 = latestVersion.split("\\.");
        String[] currentVersion3 = "2.60.7".split("\\.");

        // Dot-separated parts are compared as numbers from left to right, and a missing part counts
        // as zero. For example, "2.61.0" is newer than "2.60.7" because 61 is greater than 60.
        // A part that is not numeric makes Integer.valueOf throw NumberFormatException.
        int nCompare = 0;
        for (int i = 0; nCompare == 0 && i < Math.max(latestVersion3.length, currentVersion3.length); i++) {
            int nLatest = i < latestVersion3.length ? Integer.valueOf(latestVersion3[i]) : 0;
            int nCurrent = i < currentVersion3.length ? Integer.valueOf(currentVersion3[i]) : 0;
            nCompare = nLatest > nCurrent ? 1 : (nLatest < nCurrent ? -1 : 0);
        }

        if (nCompare > 0) {
            RelativeLayout layoutUpdate = (RelativeLayout) findViewById(R.id.layoutUpdate);
            layoutUpdate.setVisibility( View.VISIBLE );
            txtLatestVersion.setText(latestVersion);
        }
    }
}
