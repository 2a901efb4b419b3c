/*
 * Shows and edits the signed-in user's gender and birthday. On open, the form is filled from the
 * local profile cache. When the last-fetch stamp is missing or older than 900 seconds,
 * GetProfileAsync fetches the profile from the web service, refreshes the form, rewrites the cache
 * and stamps the time. Saving runs ValidateEntry and then the 18-years check. After that,
 * UpdateProfileAsync posts the username, the stored email, the birthday as yyyyMMdd and the
 * gender, and it updates the cache when Status is true. The birthday is kept both as the Date
 * oDOB, used for display and upload, and as mnYear/mnMonth/mnDay, which seed the date picker; each
 * path that loads or picks a birthday sets both.
 */
package com.elretro.ap7;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.UtilDate;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * UserProfileEdit
 * ============================================================
 * Controller for edit user profile page.
 */
public class UserProfileEdit extends BaseActivity {
    private RadioGroup radioGroupGender;
    private RadioButton radMale, radFemale;
    private TextView txtDOB;
    private ProgressDialog dialogProgress;
    private UtilCommon moUtil;
    private UtilDate oUtilDate;

    /**
     * msGender and msDOB are rebuilt by ValidateEntry and overwritten by both async tasks. msEmail
     * comes only from the cache or the server and is sent back unchanged on save.
     */
    private String msGender, msDOB, msEmail;
    private JSONObject jsonProfile;
    private dalUser dbUser;
    private Date oDOB, oDateNow;
    /**
     * The month is zero-based, as in Calendar and DatePickerDialog, so these values go straight
     * into the picker.
     */
    private int mnYear, mnMonth, mnDay;
    private final int DIALOG_CALENDAR = 0;
    private final Calendar oCal = Calendar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PAGENAME = "UserProfileEdit";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_edit);
        InitPage();
        PopulateData();
    }

    /**
     * Initialize the page views and helpers
     */
    public void InitPage() {
        // Until a profile loads, the picker starts at today's date, taken from oCal when the
        // activity was constructed.
        mnYear = oCal.get(Calendar.YEAR);
        mnMonth = oCal.get(Calendar.MONTH);
        mnDay = oCal.get(Calendar.DAY_OF_MONTH);
        // The deprecated Date constructor counts years from 1900, so 2024 is passed as 124. This
        // gives midnight of today.
        oDateNow = new Date(mnYear - 1900 , mnMonth, mnDay);
        // Holds the current instant as a placeholder; the cache, the picker or the server fetch
        // replaces it.
        oDOB = new Date();

        txtDOB = (TextView)findViewById(R.id.txtDOB);
        radioGroupGender = (RadioGroup) findViewById(R.id.radioGroupGender);
        radMale = (RadioButton)findViewById(R.id.radMale);
        radFemale = (RadioButton)findViewById(R.id.radFemale);

        moUtil = new UtilCommon(this);
        dbUser = new dalUser(this);
        oUtilDate = new UtilDate();
    }

    private void PopulateData(){
        dtoUserProfile dto;
        boolean bRefreshData = false;
        // The cache is keyed by nickname. A null result leaves the form blank and relies on the
        // server fetch below.
        dto = dbUser.GetUserProfile(appSettings.getNickname());
        if (dto != null){
            // Any gender other than "M" (in any case) checks Female.
            if (dto.getGender().equalsIgnoreCase("M"))
                radMale.setChecked(true);
            else
                radFemale.setChecked(true);

            msEmail = dto.getEmail();
            oDOB = dto.getDOB();
            oDOB.setYear(oDOB.getYear());
            // getYear counts from 1900 and getMonth is zero-based, so a stored 95/2 becomes 1995
            // and March for the picker.
            mnYear = oDOB.getYear() +1900;
            mnMonth = oDOB.getMonth();
            mnDay = oDOB.getDate();

            txtDOB.setText(moUtil.GetDateName(dto.getDOB()));
        }

        // Refresh from the server when the cached profile is older than 15 minutes
        Date lastProfileUpdate = appSettings.getLastProfileUpdate();
        if (lastProfileUpdate != null) {
            Date now = new Date();
            // Elapsed milliseconds are truncated to whole seconds. For example, 16 minutes is 960
            // > 900 and triggers a fetch, while exactly 900 does not.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lastProfileUpdate.getTime());
            if (seconds > 900)
                bRefreshData = true;
        }else
            bRefreshData = true;

        if (bRefreshData) {
            // The dialog is not cancelable, and GetProfileAsync dismisses it in onPostExecute.
            dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", false);
            new GetProfileAsync().execute();
        }
    }

    /**
     * Cancel goes back without saving anything. Tapping the birthday text opens the managed picker
     * dialog.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                UpdateProfile();
                break;
            case R.id.txtDOB:
                showDialog(DIALOG_CALENDAR);
                break;
            case R.id.btnCancel:
                super.onBackPressed();
                break;
        }

    }


    /*===================== COMMON FUNCTION =====================*/
    /**
     * Validate the profile form.
     * Gathers gender and birthday from the form and shows an alert when incomplete.
     */
    private boolean ValidateEntry() {
        String sMessage = "";
        msGender = "";
        msDOB = "";

        // If neither radio is checked, msGender stays empty and adds the gender line to the alert.
        if (radioGroupGender.getCheckedRadioButtonId() == R.id.radMale) {
            msGender = "M";
        } else if (radioGroupGender.getCheckedRadioButtonId() == R.id.radFemale) {
            msGender = "F";
        }
        if (msGender.length() < 1)
            sMessage += "- " + "Gender is not selected\n";

        // Emptiness is judged from the displayed text, not from oDOB, which always holds a value.
        if (txtDOB.getText().length()<1)
            sMessage += "- " + "Birthday is empty\n";
        else {
            //DOB: yyyyMMdd
            SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
            // For example, 7 March 1995 becomes "19950307".
            msDOB = dateFmt.format(oDOB);
        }

        // Messages accumulate, so a form missing both fields shows two lines in one alert.
        if (sMessage.length() == 0)
            return true;
        else{
            ShowAlert(GetString(R.string.incomplete_form), sMessage);
            return false;
        }
    }

    public void UpdateProfile() {
        if (!ValidateEntry())
            return;

        // When CheckIf18 returns false for oDOB, the warning_18_years alert is shown and nothing
        // is sent.
        if (!oUtilDate.CheckIf18(oDOB)){
            ShowAlert(GetString(R.string.error), GetString(R.string.warning_18_years));
            return;
        }

        // UpdateProfileAsync dismisses this dialog from its background method.
        dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", false);
        new UpdateProfileAsync().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused on later showDialog calls, which is
        // why onPrepareDialog resyncs the date.
        switch (id) {

            case DIALOG_CALENDAR:
                DatePickerDialog oCalender =  new DatePickerDialog(this, mDateSetListener, mnYear,  mnMonth, mnDay);
                oCalender.setTitle("Birthday");
                return oCalender;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_CALENDAR)
            ((DatePickerDialog) dialog).updateDate(mnYear, mnMonth, mnDay);
    }

    /*===================== LISTENERS =====================*/
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mnYear = year;
            mnMonth = monthOfYear;
            mnDay = dayOfMonth;
            // Mutates the shared Date in place, so the next save and display use the picked date.
            // The year is stored minus 1900.
            oDOB.setDate(mnDay);
            oDOB.setMonth(mnMonth);
            oDOB.setYear(mnYear-1900);
            updateDisplay();
        }
    };

    private void updateDisplay() {
        // Locale.US keeps English month abbreviations, for example "07 Mar 1995".
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        String str = sdf.format(oDOB);
        txtDOB.setText(str);
    }

    private void ShowMessage(String sMessage){
        ShowAlert(GetString(R.string.error), sMessage);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy avoids leaking the dialog window when the page closes
        // while a task runs.
        if (dialogProgress != null && dialogProgress.isShowing())
            dialogProgress.dismiss();
        super.onDestroy();
    }

    /* ************************* ASYNC TASK ***********************************/

    class UpdateProfileAsync extends AsyncTask<String, String, String> {
        /**
         * bStatus starts true, and each failure branch sets it false. onPostExecute reads it on
         * the UI thread.
         */
        boolean bStatus = true;
        String sMessage = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject mOBjProfile = new JSONObject();
                mOBjProfile.put("Username", appSettings.getNickname());
                mOBjProfile.put("EmailAddress", msEmail);

                //DOB: yyyyMMdd
                SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
                // oDOB is formatted again here with Locale.US, in the same yyyyMMdd pattern as
                // ValidateEntry.
                msDOB = dateFmt.format(oDOB);
                mOBjProfile.put("DateOfBirth", msDOB);

                // Any state other than Male is sent as "F". ValidateEntry has already required one
                // radio to be checked.
                if (radioGroupGender.getCheckedRadioButtonId() == R.id.radMale)
                    msGender = "M";
                else
                    msGender = "F";
                mOBjProfile.put("GenderName", msGender);

                WebService oWS = new WebService(getApplicationContext());
                oWS.SetRequestType(WebService.WebRequestType.UPDATE_PROFILE);
                // When HasJSONResult is false, the request produced no JSON, and GetErrorMessage
                // supplies the text to show.
                dtoHttpRequest httpRequest = oWS.HttpPostGetJson(mOBjProfile);

                if (httpRequest.HasJSONResult()) {
                    JSONObject json = httpRequest.GetJSONResult();
                    // If Status is false, the server's Message is shown. getBoolean throws when
                    // Status is missing, which lands in the catch below.
                    bStatus = json.getBoolean("Status");
                    if (bStatus) {
                        dtoUserProfile dto = new dtoUserProfile();
                        dto.setNickname(appSettings.getNickname());
                        dto.setDOB(oDOB);
                        dto.setGender(msGender);
                        // The cache is written only after the server confirms. The row carries
                        // nickname, birthday and gender.
                        dbUser.UpdateUserProfile(dto);
                        dialogProgress.dismiss();
                    } else {
                        sMessage = json.getString("Message");
                    }
                } else {
                    bStatus = false;
                    sMessage = httpRequest.GetErrorMessage();
                }

            }catch (Exception ex){
                bStatus = false;
                // Falls back to toString when the exception has no message, so the alert never
                // gets null.
                sMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            dialogProgress.dismiss();
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Success shows nothing and the page stays open.
            if (!bStatus)
                ShowMessage(sMessage);

        }
    }

    class GetProfileAsync extends AsyncTask<String, String, String> {
        /**
         * bStatus starts false here, so the non-JSON branch needs no explicit assignment to report
         * failure.
         */
        boolean bStatus = false;
        String sMessage = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject mOBjProfile = new JSONObject();
                mOBjProfile.put("Username", appSettings.getNickname());

                WebService oWS = new WebService(getApplicationContext());
                oWS.SetRequestType(WebService.WebRequestType.GET_PROFILE);
                dtoHttpRequest httpRequest = oWS.HttpPostGetJson(mOBjProfile);

                if (httpRequest.HasJSONResult()) {
                    // Stored in the activity field so that onPostExecute, on the UI thread, can
                    // read it.
                    jsonProfile = httpRequest.GetJSONResult();
                    bStatus = jsonProfile.getBoolean("Status");
                    if (!bStatus)
                        sMessage = jsonProfile.getString("Message");
                } else {
                    sMessage = httpRequest.GetErrorMessage();
                }

            }catch (Exception ex){
                VibeLog.e(PAGENAME, ex);
                bStatus = false;
                sMessage = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (!bStatus)
                ShowMessage(sMessage);
            else {
                try {
                    // getString throws for any missing key. The catch then logs it, and the form
                    // may be left partly updated.
                    msGender = jsonProfile.getString("GenderName");
                    msDOB = jsonProfile.getString("DateOfBirth");
                    msEmail = jsonProfile.getString("EmailAddress");
                    String profileImg = jsonProfile.getString("ProfilePhotoURI");

                    // The server date string is parsed into oDOB, and the picker fields are
                    // derived from it as in PopulateData.
                    oDOB = moUtil.ConvertStringToDate(msDOB);
                    oDOB.setYear(oDOB.getYear());
                    mnYear = oDOB.getYear() +1900;
                    mnMonth = oDOB.getMonth();
                    mnDay = oDOB.getDate();

                    txtDOB.setText(moUtil.GetDateName(moUtil.ConvertStringToDate(msDOB)));

                    if (msGender.equalsIgnoreCase("M")) {
                        radMale.setChecked(true);
                    } else {
                        radFemale.setChecked(true);
                    }

                    // The cache row is built from the server values, including the photo URI that
                    // this form does not display.
                    dtoUserProfile dto = new dtoUserProfile();
                    dto.setNickname(appSettings.getNickname());
                    dto.setDOB(moUtil.ConvertStringToDate(msDOB));
                    dto.setGender(msGender);
                    dto.setPhoto(profileImg);
                    dbUser.UpdateUserProfile(dto);

                    Date now = new Date();
                    // Stamped only after the cache save succeeds, so a failure here makes the next
                    // opening of the page fetch again.
                    appSettings.setLastProfileUpdate(now);

                } catch (Exception ex) {
                    VibeLog.e(PAGENAME, ex);
                }
            }

            // Dismissed on every outcome: success, a false Status, a transport failure or a parse
            // exception.
            dialogProgress.dismiss();
        }
    }
}
