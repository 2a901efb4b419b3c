/*
 * Lets the user ask to be notified about a device pre-order using an email address. A click on the
 * order button validates the email, asks for confirmation, then runs asyncUpdate in the background
 * to post the username and email to the web service while a progress dialog is shown. On success
 * the email is saved as the pre-order marker and a thank-you dialog leads to the order
 * confirmation page; on failure the collected message is shown. msEmail is shared by the steps:
 * filled from the profile, overwritten by ValidateInput and read by the confirm dialog and the
 * background task.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

// -----------------------------------------------------------------------
//
// TITLE: Pre-order page
//
// -----------------------------------------------------------------------
public class DevicePreorder extends BaseActivity {

  private dalUser dbUser;
  private EditText txtEmail;
  private Button btnOrder;
  private TextView lblMoreInfo;
  private ImageView imgVideo, imgOffer;

  private String msEmail;
  private ProgressDialog dialogProgress;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the base class already has the page name when it starts.
    PAGENAME = "DeviceOrder";
    super.onCreate(savedInstanceState);
    setContentView(R.layout.device_preorder);
    InitPage();
    PopulateData();
  }

  private void InitPage() {
    dbUser = new dalUser(this);
    imgVideo = findViewById(R.id.imgVideo);
    imgOffer = findViewById(R.id.imgOffer);
    lblMoreInfo = findViewById(R.id.lblMoreInfo);
    txtEmail = findViewById(R.id.txtEmail);
    btnOrder = findViewById(R.id.btnOrder);
    Typeface.createFromAsset(getAssets(), "ballpark.ttf");
    // tweak video image
    Display display = getWindowManager().getDefaultDisplay();
    int imgHeight;
    // The image height follows the longer side: portrait 1080x1920 gives 1920*0.32 = 614 pixels,
    // landscape 1920x1080 gives 1920*0.23 = 441.
    if (display.getHeight() > display.getWidth()) {
      imgHeight = (int) (display.getHeight() * 0.32);
    } else {
      imgHeight = (int) (display.getWidth() * 0.23);
    }
    imgVideo.getLayoutParams().height = imgHeight;
    imgVideo.setImageResource(R.drawable.img_elretro_credit);
  }

  private void PopulateData() {
    // populate user data
    dtoUserProfile dto = dbUser.GetUserProfile(appSettings.getNickname());
    if (dto != null) {
      msEmail = dto.getEmail();
      txtEmail.setText(msEmail);
    }
    // if already requested previously
    if (appSettings.GetPreorder().length() > 0) {
      // user has already registerd
      imgOffer.setVisibility(View.GONE);
    }
  }

  /**
   * Dispatches by view id; ids other than the three listed do nothing.
   */
  public void onClick(View v) {
    int iControl = v.getId();
    switch (iControl) {
      case R.id.imgVideo:
        trackEvent(PAGENAME, "VideoPreOrder", "");
        ShowVideo();
        break;
      case R.id.btnOrder:
        trackEvent(PAGENAME, "ClickOrderNow", "");
        MakePreorder();
        break;
      case R.id.btnBack:
        super.onBackPressed();
        break;
    }
  }

  private void ShowVideo() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=hRgVL6MeHlI"));
    startActivity(intent);
  }

  private void MakePreorder() {
    if (ValidateInput()) {
      AskPreorder();
    }
  }

  private void AskPreorder() {
    trackEvent(PAGENAME, "AskPreorder", "");
    // Shows msEmail as just trimmed by ValidateInput, which always runs first through
    // MakePreorder.
    String msMessage = String.format(GetString(R.string.confirming_order), msEmail);
    new AlertDialog.Builder(this).setMessage(msMessage).setCancelable(false).setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    }).setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        ProcessPreorder();
      }
    }).create().show();
  }

  private boolean ValidateInput() {
    String msMessage = "";
    msEmail = txtEmail.getText().toString().trim();
    if (msEmail.length() < 6) {
      msMessage = GetString(R.string.email_req);
    } else if (!new UtilCommon().IsValidEmail(msEmail)) {
      msMessage += "- " + GetString(R.string.invalid) + " " + GetString(R.string.email) + "\n";
    }
    if (msMessage.length() == 0) {
      return true;
    }
    ShowAlert(GetString(R.string.incomplete_form), msMessage);
    return false;
  }

  private void ProcessPreorder() {
    dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", false);
    new asyncUpdate().execute();
  }

  private void PreorderReceived() {
    new AlertDialog.Builder(this).setMessage(GetString(R.string.order_received)).setTitle(GetString(R.string.thank_you)).setCancelable(false).setPositiveButton(GetString(R.string.ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        VisitWebsite();
      }
    }).create().show();
  }

  private void VisitWebsite() {
    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
    goToMarket.setData(Uri.parse("http://www.shop.example/OrderConfirmation?ref=android"));
    startActivity(goToMarket);
  }

  /**************************************************************************************************************************
   * asynchronous task
   **************************************************************************************************************************/
  class asyncUpdate extends AsyncTask<String, String, String> {

    /**
     * Results are passed to onPostExecute through these fields rather than the return value.
     */
    String sMessage = "";
    boolean bStatus = true;

    @Override
    protected String doInBackground(String... aurl) {
      try {
        JSONObject joUser = new JSONObject();
        joUser.put("Username", appSettings.getNickname());
        joUser.put("EmailAddress", msEmail);
        WebService oService = new WebService(getApplicationContext());
        oService.SetRequestType(WebService.WebRequestType.GET_NOTIFIED);
        dtoHttpRequest request = oService.HttpPostGetJson(joUser);
        // Status true stores the email as the pre-order marker; false appends the server's Message
        // to sMessage.
        if (request.HasJSONResult()) {
          JSONObject joResult = request.GetJSONResult();
          bStatus = joResult.getBoolean("Status");
          if (bStatus) {
            appSettings.SetPreorder(msEmail);
          } else {
            sMessage += joResult.getString("Message");
          }
        }
      } catch (Exception ex) {
        bStatus = false;
        VibeLog.e(PAGENAME, ex);
        // Falls back to toString when the exception has no localized message, so the alert is not
        // skipped for an empty message.
        sMessage += ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      // call UI update
      dialogProgress.dismiss();
      // The progress dialog is dismissed first in both outcomes, then the error alert or the
      // thank-you dialog is shown.
      if (!bStatus) {
        ShowAlert(GetString(R.string.error), sMessage);
      } else {
        PreorderReceived();
      }
    }
  }

}
