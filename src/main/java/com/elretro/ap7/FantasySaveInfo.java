/*
 * Collects a title and description for a new entry and returns them to the caller as a result.
 * When the starting intent carries an Ambience extra, the title is prefilled with a name generated
 * by dalFantasy. Save finishes with RESULT_OK only when the title has non-blank text, while Cancel
 * finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.elretro.ap7;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elretro.ap7.dal.dalFantasy;

import java.util.Date;

public class FantasySaveInfo extends BaseActivity {
    private TextView txtTitle;
    private TextView txtDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set while the base onCreate runs.
        PAGENAME = "FantasySaveInfo";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fantasy_save_info);

        InitPage();
    }

    private void InitPage() {

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDescription = (TextView) findViewById(R.id.txtDescription);

        Bundle extras = getIntent().getExtras();

        Date oDate = new Date();

        if (extras.containsKey("Ambience")) {
            String sAmbience = extras.getString("Ambience");

            dalFantasy dbFantasy = new dalFantasy(this);

            String sTitle = dbFantasy.GenerateMyTunesName(sAmbience);
            txtTitle.setText(sTitle);
        }
    }

    private void SaveInfo() {

        // A blank or whitespace-only title keeps the screen open with no feedback.
        if (txtTitle.getText().toString().trim().length() > 0) {

            Intent intent = new Intent();
            intent.putExtra("Title", txtTitle.getText().toString());
            intent.putExtra("Description", txtDescription.getText().toString());

            setResult(RESULT_OK, intent);
            finish();

        }
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnSave:
                SaveInfo();
                break;
        }
    }

}
