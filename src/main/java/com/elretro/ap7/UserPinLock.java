/*
 * Shows a PIN entry screen that checks the typed PIN with PinLocker when Enter is pressed or the
 * OK button is clicked. On a match it returns RESULT_OK with a "Result" extra of "OK" to the
 * caller and closes. Otherwise it clears the field and flashes an invalid-PIN message, using an
 * animation that onCreate builds once.
 */
package com.elretro.ap7;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.EditText;
import android.widget.TextView;

import com.elretro.ap7.util.PinLocker;

public class UserPinLock extends BaseActivity {
    private EditText txtPIN;
    private TextView lblResult;
    /**
     * Fade-in then delayed fade-out, replayed on lblResult after each failed attempt;
     * ValidateInput depends on onCreate having built it.
     */
    private AnimationSet animSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_pin_lock);

        this.txtPIN = (EditText) this.findViewById(R.id.txtPIN);

        this.lblResult = (TextView) this.findViewById(R.id.lblResult);
        this.txtPIN.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getRepeatCount() == 0)) {
                    // Perform action on key press
                    ValidateInput();
                }
                // Returning false lets the EditText still process the key. The repeat-count check
                // above means holding Enter validates only once.
                return false;
            }
        });

        Animation a1 = new AlphaAnimation(0.0f, 1.0f);
        a1.setDuration(150);  // 150ms

        Animation a2 = new AlphaAnimation(1.0f, 0.00f);
        a2.setDuration(500);  // 500ms

        // a1 fades in over 150 ms, and a2 starts at 1500 ms and fades out over 500 ms, so the
        // message shows for about 2 s in all.
        this.animSet = new AnimationSet(true);
        this.animSet.addAnimation(a1);

        a2.setStartOffset(1500);
        this.animSet.addAnimation(a2);

        // Ending the fade-out hides the label, so it stays invisible between failed attempts.
        a2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                UserPinLock.this.lblResult.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                UserPinLock.this.lblResult.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Only the btnOk view triggers validation; other ids are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk) {
            ValidateInput();
        }
    }

    private void ValidateInput() {
        // The trimmed text is written back, so both the field and the check see it without
        // surrounding spaces.
        this.txtPIN.setText(this.txtPIN.getText().toString().trim());
        if (new PinLocker().checkInput(getApplicationContext(), this.txtPIN.getText().toString())) {
            Intent res = new Intent();
            res.putExtra("Result", "OK");
            setResult(RESULT_OK, res);
            finish();
        }
        else {
            this.txtPIN.setText("");
            this.lblResult.setText(getApplicationContext().getResources().getString(R.string.invalid_pin));
            this.lblResult.startAnimation(this.animSet);
        }
    }

}
