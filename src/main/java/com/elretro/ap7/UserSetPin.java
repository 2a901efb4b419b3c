/*
 * Collects a new PIN twice and hands it back to the calling activity. On Save, validatePIN trims
 * both fields and requires a 4–8 digit PIN that equals the confirmation. On success, SetPIN
 * returns the PIN in the "PIN" extra with RESULT_OK; on failure, the new-PIN field is hidden and
 * the message appears in its place. Touching either field or the message, or pressing show-PIN,
 * restores the field and hides the message. The show-PIN button swaps both fields between plain
 * and masked text.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UserSetPin
 * ============================================================
 * Controller for user set pin page. Display for input new PIN identification.
 */
public class UserSetPin  extends BaseActivity {
    private EditText txtNewPIN, txtConfirmPIN;
    private TextView lblPINInfo;
    /**
     * Tracks which transformation is applied to both fields; each press of the show-PIN button
     * flips it.
     */
    private boolean mbShowPassword = false;
    /**
     * Holds the last validation failure, set by validatePIN and displayed by SetPIN.
     */
    private String msMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PAGENAME = "UserSetPin";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_set_pin);
        InitPage();
    }

    private void InitPage(){
        txtNewPIN = findViewById(R.id.txtNewPIN);
        txtConfirmPIN = findViewById(R.id.txtConfirmPIN);
        lblPINInfo = findViewById(R.id.lblPINInfo);

        txtNewPIN.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                invisiblePinInfo();
                // Returning false lets the touch still reach the view, so focus and the cursor
                // behave normally.
                return false;
            }
        });

        txtConfirmPIN.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                invisiblePinInfo();
                return false;
            }
        });

        lblPINInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                invisiblePinInfo();
                return false;
            }
        });
    }

    /**
     * OnClick Listener
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                super.onBackPressed();
                break;
            case R.id.btnShowPIN:
                invisiblePinInfo();
                ShowPassword();
                break;
            case R.id.btnSave:
                SetPIN();
                break;
        }
    }

    private void invisiblePinInfo(){
        txtNewPIN.setVisibility(View.VISIBLE);
        lblPINInfo.setVisibility(View.INVISIBLE);
    }
    private void ShowPassword() {
        if (!mbShowPassword){
            txtNewPIN.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            txtConfirmPIN.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            mbShowPassword = true;
        }else{
            txtNewPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
            txtConfirmPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mbShowPassword = false;
        }
    }

    /**
     * The caller reads the result only on RESULT_OK, so backing out returns no PIN.
     */
    private void SetPIN(){
        if (validatePIN()){
            lblPINInfo.setVisibility(View.GONE);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("PIN",txtNewPIN.getText().toString());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }else{
            // INVISIBLE keeps the field's space while the message is shown instead.
            txtNewPIN.setVisibility(View.INVISIBLE);
            lblPINInfo.setVisibility(TextView.VISIBLE);
            lblPINInfo.setText(msMessage);
        }
    }

    /**
     * PIN Field Validation
     */
    private boolean validatePIN(){
        // The trimmed text is written back, so the returned PIN matches what is shown. For
        // example, " 1234 " becomes "1234".
        txtNewPIN.setText(txtNewPIN.getText().toString().trim());
        txtConfirmPIN.setText(txtConfirmPIN.getText().toString().trim());

        String newPIN = txtNewPIN.getText().toString();
        String confirmPIN = txtConfirmPIN.getText().toString();

        // Length is checked first to give a specific message; "12a" fails here, not at the digit
        // check.
        if(newPIN.length()<4){
            msMessage = GetString(R.string.pin_minimum_length);
            return false;
        }

        // matches() needs the whole string to fit, so only 4 to 8 digits pass. Both "123456789"
        // and "12a4" get numeric_value_required.
        Pattern pattern = Pattern.compile("^[0-9]{4,8}");
        Matcher matcher = pattern.matcher(newPIN);

        if (!matcher.matches()){
            msMessage = GetString(R.string.numeric_value_required) ;
            return false;
        }

        // This is an exact string comparison, so "01234" and "1234" count as a mismatch.
        if(!newPIN.equals(confirmPIN)){
            msMessage = GetString(R.string.pins_mismatch);
            return false;
        }

        return true;
    }
}
