/*
 * Shows a non-cancellable dialog asking the user to rate a finished call with one to five stars,
 * then posts a call log in the background. initDialog builds the view on the first show. A touch
 * listener on the rating bar sets stars. The submit click fires the callback, dismisses the dialog
 * and starts AsyncSentRating, which sends the contact name, duration, rating and video flag.
 * setDialogResult must be called before the back key or submit is used, since both call the
 * callback directly.
 */
package com.elretro.ap7.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.elretro.ap7.R;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.ui.REDialog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class DialogRatingCall extends REDialog {
    private Button btn_submit;
    OnMyDialogResult mDialogResult;// the callback
    private int stars;
    RatingBar ratingBar;
    private ProgressDialog progress;
    private dtoContact dtocontact;
    private int sec,CallWithVideo;

    /**
     * The third argument is kept as sec and sent as CallDuration; the fourth is sent unchanged as
     * CallWithVideo.
     */
    public DialogRatingCall(Context context, dtoContact dtocontact, int bSavedState, int CallWithVideo) {
        super(context);
        this.context = context;
        this.dtocontact = dtocontact;
        sec = bSavedState;
        this.CallWithVideo =  CallWithVideo;

    }

    @Override
    protected void initDialog() {
        dialog = new Dialog(context);
        // REDialog.show builds the dialog here on the first call without showing it, so this call
        // is what makes it visible.
        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_call_log);
        btn_submit = (Button) dialog.findViewById(R.id.btn_submit);
        ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);

        DialogRatingCall.ClickListener click = new DialogRatingCall.ClickListener();
        btn_submit.setOnClickListener(click);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning true for every key consumes all key events, so only the back key has
                // an effect: it reports finish and closes the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mDialogResult.finishs("finish");
                    dialog.dismiss();
                }
                return true;
            }
        });

        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float touchPositionX = event.getX();
                    float width = ratingBar.getWidth();
                    // Maps the touch x to a star count by fifths of the bar width, then clamps to
                    // 1..5. On a 500 px bar, x=230 gives 2.3, cast to 2, plus 1 makes 3 stars. An
                    // x at the right edge gives 6, clamped to 5.
                    float starsf = (touchPositionX / width) * 5.0f;
                    stars = Math.max(1, Math.min(5, (int) starsf + 1));
                    ratingBar.setRating(stars);
                    v.setPressed(false);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                }

                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                }


                // Consuming every event keeps the RatingBar's own touch handling from running, so
                // the pressed state is set by hand above.
                return true;
            }
        });
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        mDialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finishs(String result);
    }

    private class ClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v == btn_submit) {
                // stars is only set by the touch handler, never below 1, so zero means the user
                // has not rated yet and submit does nothing.
                if (stars != 0) {
                    mDialogResult.finishs("finish");
                    dialog.dismiss();
                    new DialogRatingCall.AsyncSentRating().execute();
                }
            }
        }
    }



    private class AsyncSentRating extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String sMessage = "";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Post params
                JSONObject Jpost = new JSONObject();
                Jpost.put("ContactUsername", dtocontact.getName());
                Jpost.put("CallDuration", sec);
                Jpost.put("CallRating", stars);
                Jpost.put("CallWithVideo", CallWithVideo);
                WebService ws = new WebService(context);
                ws.SetRequestType(WebService.WebRequestType.NEW_CALL_LOG);
                dtoHttpRequest result = ws.HttpPostGetJson(Jpost);

                // A JSON result sets bStatus from its Status field and appends Message when false.
                // Any exception, including a missing field, sets bStatus false and appends its
                // message or, if none, its toString.
                if (result.HasJSONResult()) {
                    JSONObject Jresult = result.GetJSONResult();
                    bStatus = Jresult.getBoolean("Status");
                    if (!bStatus)
                        sMessage += Jresult.getString("Message");
                }
            } catch (Exception ex) {
                bStatus = false;
                sMessage += ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (bStatus == true) {

            } else {

            }
        }
    }
}
