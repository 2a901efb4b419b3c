/*
 * Guides the user through a yes/no checklist about the device's light before opening the
 * connection diagnostic. The current QUESTION value is the only step state. Yes calls NextStep and
 * No calls PrevStep; each moves to another question, rewrites the instruction and relabels the two
 * buttons. Backing out of the reset step repeatedly offers support, and confirming the last
 * question replaces this screen with DiagnosticDevice. Two Runnables on one Handler play the light
 * animations while the animation question is shown, and they are stopped when that question is
 * left or the screen is destroyed.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DiagnosticQuestion extends BaseActivity {

    /**
     * Checklist steps. The order of the constants is not used; the transitions are written out in
     * NextStep and PrevStep.
     */
    private enum QUESTION {TURN_ON, CONSTANT, ANIMATION, RESET, CONTINUE};

    private LinearLayout layoutAnimation;
    private QUESTION currentQ;
    private Button btnYes, btnNo, btnBack;
    private TextView txtInstruction, txtOldInst;
    private ImageView imgBlue, imgBlue2, imgPink, imgPink2;
    /**
     * Counts Back presses on the reset step; support is offered on the third press and the count
     * starts over.
     */
    private int mnFail;
    /**
     * History of every instruction, each stored as "- text" plus a newline, shown above the
     * current one.
     */
    private String msInstruction;

    private Handler mHandler;
    private NewLightAnimation mNewLight;
    private OldLightAnimation mOldLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_question);
        InitPage();
    }

    @Override
    protected void onDestroy() {
        // Stops the animations before teardown so that no queued frame touches the views after the
        // activity is gone.
        StopAnimation();
        super.onDestroy();
    }

    //region general method
    private void InitPage(){
        currentQ = QUESTION.TURN_ON;
        mnFail = 0;
        msInstruction = "";

        layoutAnimation = (LinearLayout) findViewById(R.id.layoutAnimation);
        txtInstruction = (TextView) findViewById(R.id.txtInstruction);
        txtOldInst = (TextView) findViewById(R.id.txtOldInst);
        imgBlue = (ImageView) findViewById(R.id.imgBlue);
        imgBlue2 = (ImageView) findViewById(R.id.imgBlue2);
        imgPink = (ImageView) findViewById(R.id.imgPink);
        imgPink2 = (ImageView) findViewById(R.id.imgPink2);

        btnYes = (Button) findViewById(R.id.btnYes);
        btnNo = (Button) findViewById(R.id.btnNo);
        btnBack = (Button) findViewById(R.id.btnBack);

        mHandler = new Handler();
        mNewLight = new NewLightAnimation();
        mOldLight = new OldLightAnimation();

        ClickListener listener = new ClickListener();
        btnYes.setOnClickListener(listener);
        btnNo.setOnClickListener(listener);
        btnBack.setOnClickListener(listener);

        // The first instruction, shown while currentQ is TURN_ON.
        NextInstruction("Please turn on the device by pressing 1 second.");
    }
    //endregion

    private void NextStep(){
        // Yes/Next transitions: TURN_ON and RESET both lead to CONSTANT, CONSTANT leads to
        // ANIMATION and starts the lights, ANIMATION leads to CONTINUE and stops them, and
        // CONTINUE opens DiagnosticDevice and closes this screen.
        if(currentQ == QUESTION.TURN_ON){
            currentQ = QUESTION.CONSTANT;
            NextInstruction("Do you see a constant blue light blinking?");
            ShowYesNo(true);
        } else if(currentQ == QUESTION.CONSTANT) {
            currentQ = QUESTION.ANIMATION;
            NextInstruction("Does either of these animations replicate on your device?");
            StartAnimation();
            ShowYesNo(true);
        } else if(currentQ == QUESTION.RESET){
            currentQ = QUESTION.CONSTANT;
            NextInstruction("Do you see a constant blue light blinking?");
            ShowYesNo(true);
        } else if(currentQ == QUESTION.ANIMATION){
            currentQ = QUESTION.CONTINUE;
            NextInstruction("You are good to continue. Are you sure you want to continue? Diagnostic will make your life more miserable");
            StopAnimation();
            ShowYesNo(true);
        } else if(currentQ == QUESTION.CONTINUE){
            startActivity(new Intent(this, DiagnosticDevice.class));
            finish();
        }
    }

    private void PrevStep(){
        // No/Back transitions: TURN_ON and CONTINUE close the screen, CONSTANT goes to RESET with
        // Next/Back labels, RESET returns to CONSTANT and counts a failure, and ANIMATION returns
        // to TURN_ON with the reset instruction.
        if(currentQ == QUESTION.TURN_ON){
            finish();
        } else if(currentQ == QUESTION.CONSTANT) {
            currentQ = QUESTION.RESET;
            NextInstruction("Please turn off the device. Then turn it on by pressing 5 seconds ");
            ShowYesNo(false);
        } else if(currentQ == QUESTION.RESET){
            currentQ = QUESTION.CONSTANT;
            NextInstruction("Do you see a constant blue light blinking?");
            ShowYesNo(true);
            mnFail++;
            // Recommend support after repeated failed resets
            if(mnFail > 2){
                // Example: the third Back on RESET raises mnFail to 3, shows support and resets
                // the count to 0, so the sixth Back shows support again.
                mnFail = 0;
                ShowSupport();
            }
        } else if(currentQ == QUESTION.ANIMATION){
            currentQ = QUESTION.TURN_ON;
            // The lights must be stopped here because TURN_ON is reached from ANIMATION while they
            // are still running.
            StopAnimation();
            NextInstruction("Please turn off the device. Then turn it on by pressing 5 seconds ");
            ShowYesNo(false);
        } else if(currentQ == QUESTION.CONTINUE){
            finish();
        }
    }

    //region Display
    private void NextInstruction(String msg){
        // The history is shown before the new message is appended, so the old text never includes
        // the current instruction: after a second call it holds only "- first".
        txtOldInst.setText(msInstruction);
        txtInstruction.setText(msg);
        msInstruction += "- " + msg + "\n";
    }

    /**
     * true gives Yes/No labels for questions and false gives Next/Back for steps that are only
     * instructions. The buttons keep their roles (advance, go back) under either label.
     */
    private void ShowYesNo(boolean isState){
        if(isState){
            btnYes.setText(GetString(R.string.yes));
            btnNo.setText(GetString(R.string.no));
        } else {
            btnYes.setText(GetString(R.string.next));
            btnNo.setText(GetString(R.string.back));
        }
    }
    //endregion

    //region Animation
    private void StartAnimation(){
        // start() resets each animation's state before its first post, so every restart begins at
        // the first frame.
        layoutAnimation.setVisibility(View.VISIBLE);
        mNewLight.start();
        mOldLight.start();
        mHandler.post(mNewLight);
        mHandler.post(mOldLight);
    }

    private void StopAnimation(){
        layoutAnimation.setVisibility(View.INVISIBLE);
        mNewLight.stop();
        mOldLight.stop();
        // Removing the callbacks drops any queued frames; the cleared run flag makes a frame that
        // still executes return without posting the next one.
        mHandler.removeCallbacks(mNewLight);
        mHandler.removeCallbacks(mOldLight);
    }

    /**
     * Plays seven alternating frames 500 ms apart, starting with blue at count 0 and then pink.
     * From count 7 on it blinks blue alone every 500 ms, with no end state, until stop() is
     * called.
     */
    private class NewLightAnimation implements Runnable {
        private boolean run;
        /**
         * When true, blue is showing and the next frame switches to pink.
         */
        private boolean white;
        private int count;

        public NewLightAnimation(){
            run = false;
            white = false;
            count = 0;
        }

        public void start(){
            run = true;
            white = false;
            count = 0;
        }

        public void stop(){
            run = false;
        }
        public void run() {
            if(run){
                if(count < 7){
                    if (white) {
                        imgPink.setVisibility(View.VISIBLE);
                        imgBlue.setVisibility(View.INVISIBLE);
                        white = false;
                        count++;
                        mHandler.postDelayed(mNewLight, 500);
                    } else {
                        imgPink.setVisibility(View.INVISIBLE);
                        imgBlue.setVisibility(View.VISIBLE);
                        white = true;
                        count++;
                        mHandler.postDelayed(mNewLight, 500);
                    }
                } else {
                    // Frame 6 left blue shown and pink hidden. Odd counts now hide blue and even
                    // counts show it, so count 7 hides it, count 8 shows it, and so on.
                    if(count % 2 == 0){
                        count++;
                        imgBlue.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(mNewLight, 500);
                    } else {
                        count++;
                        imgBlue.setVisibility(View.INVISIBLE);
                        mHandler.postDelayed(mNewLight, 500);
                    }
                }
            }
        }
    }

    /**
     * Plays the same seven alternating 500 ms frames. Counts 7 to 13 then blink blue every 300 ms
     * (7 hides, 8 shows, ... 13 hides), count 14 shows pink for 1000 ms, and count 15 ends the
     * sequence, so it plays once per start().
     */
    private class OldLightAnimation implements Runnable {
        private boolean run;
        private boolean white;
        private int count;

        public OldLightAnimation(){
            this.run = false;
            this.white = false;
            count = 0;
        }

        public void start(){
            run = true;
            white = false;
            count = 0;
        }

        public void stop(){
            this.run = false;
        }

        public void run() {
            if(run){
                if(count < 7){
                    if (white) {
                        imgPink2.setVisibility(View.VISIBLE);
                        imgBlue2.setVisibility(View.INVISIBLE);
                        white = false;
                        count++;
                        mHandler.postDelayed(mOldLight, 500);
                    } else {
                        imgPink2.setVisibility(View.INVISIBLE);
                        imgBlue2.setVisibility(View.VISIBLE);
                        white = true;
                        count++;
                        mHandler.postDelayed(mOldLight, 500);
                    }
                } else if(count == 14){
                    imgBlue2.setVisibility(View.INVISIBLE);
                    imgPink2.setVisibility(View.VISIBLE);
                    count++;
                    mHandler.postDelayed(mOldLight, 1000);
                } else if(count == 15){
                    // Ends this run; the next StartAnimation call plays it again from the
                    // beginning.
                    run = false;
                    mHandler.removeCallbacks(mOldLight);
                } else {
                    if(count % 2 == 0){
                        count++;
                        imgBlue2.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(mOldLight, 300);
                    } else {
                        count++;
                        imgBlue2.setVisibility(View.INVISIBLE);
                        mHandler.postDelayed(mOldLight, 300);
                    }
                }
            }
        }
    }

    //endregion

    //region Support
    private void ShowSupport(){
        // Yes opens MoreSupport with support category 1 and the unable-to-connect title; No only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(GetString(R.string.recommend_support))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        Intent support = new Intent(DiagnosticQuestion.this, MoreSupport.class);
                        support.putExtra("SupportCategory", 1);
                        support.putExtra("SupportTitle", GetString(R.string.unable_connect_device));
                        startActivity(support);
                    }
                })
                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
    //endregion

    //region Listener
    private class ClickListener implements View.OnClickListener{
        public void onClick (View v){
            // Yes always advances and No always steps back, whatever their current labels; the
            // Back button uses the standard back handling.
            if(v == btnYes) {
                NextStep();
            } else if(v == btnNo) {
                PrevStep();
            }else if (v == btnBack) {
                onBackPressed();
            }
        }
    }
    //endregion
}
