/*
 * Shows the app's built-in version and, when the stored latest version is newer, reveals an update
 * row; tapping that row shows a dialog that tells the user where to update.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretro.ap7.util.UtilCommon;

public class MoreAbout extends BaseActivity {
    private TextView txtCurrentVersion, txtLatestVersion;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Set before super.onCreate, so the page name is already in place while the base class's
        // onCreate runs.
        PAGENAME = "MoreAbout";
        super.onCreate( savedInstanceState );
        setContentView( R.layout.more_about );

        txtCurrentVersion = (TextView) findViewById(R.id.txtCurrentVersion);
        txtLatestVersion = (TextView) findViewById(R.id.txtLatestVersion);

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

    private void CheckVersion() {
        // appSettings is inherited from the base class; an empty stored value means no latest
        // version is known, so the update row is left untouched.
        String latestVersion = appSettings.GetPreference("LATEST_VERSION");
        if (latestVersion.length() == 0)
            return;

        // The update row and the latest-version text are changed only when IsNewerVersion reports
        // the stored version as newer than the built-in one.
        if (UtilCommon.IsNewerVersion(latestVersion, "2.60.7")) {
            RelativeLayout layoutUpdate = (RelativeLayout) findViewById(R.id.layoutUpdate);
            layoutUpdate.setVisibility( View.VISIBLE );
            txtLatestVersion.setText(latestVersion);
        }
    }
}
