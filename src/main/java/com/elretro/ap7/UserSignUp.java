/*
 * Runs the account sign-up screen: it collects a nickname, password, email, gender, birth date and
 * an optional photo, checks them, and registers the account with a web service. ValidateEntry
 * copies the form into the ms* fields, and the background tasks later read those fields. The birth
 * date is kept in oDOB, which the date picker sets. A photo from the camera or gallery arrives in
 * onActivityResult, which writes a resized copy to msTempPhotoUpload. Submitting runs SignUpAsync;
 * when a photo was prepared, UploadPhotoAsync and then UploadFileAsync follow, each started from
 * the previous task's onPostExecute, and whichever step ends the chain dismisses the shared
 * progress dialog and unlocks orientation.
 */
package com.elretro.ap7;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.ImageLib;
import com.elretro.ap7.util.ImageManager;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.UtilDate;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class UserSignUp extends BaseActivity
 {
    private TextView txtNickname,txtPassword,txtEmail,txtDOB,lblDOB,tnc;
	private ImageView imgPhoto;
	private Button btnSignUp;
    private RadioGroup radioGroupGender;
	private dalUser dbUser;
	private dalPulse dbPulse;
    private JSONObject jsonProfile;
    /**
     * Request codes passed to startActivityForResult, matched again in onActivityResult to tell a
     * gallery pick from a camera capture.
     */
    private final int RESULT_SELECT_IMAGE = 1,RESULT_CAMERA_CAPTURE=2;
	/**
	 * Id handed to showDialog and switched on in onCreateDialog to build the birth-date picker.
	 */
	private final int DIALOG_CALENDAR=0;
    private final Calendar oCal = Calendar.getInstance();
    private Date oDateNow,oDOB;
    /**
     * Last date shown or picked in the calendar, with a zero-based month; onCreateDialog uses
     * these values as the picker's starting date.
     */
    private int mnDay,mnMonth,mnYear;
    private UtilDate oUtilDate;
    private Boolean mbShowPassword = false;
    /**
     * mCurrentPhotoPath is the full-size camera file created by createImageFile, and it survives
     * activity recreation through the saved instance state.
     */
    private Uri uriPhoto;
    private String mCurrentPhotoPath,msCameraPhoto="camera.jpg";
    /**
     * Used as both the width and the height bound when the chosen photo is resized.
     */
    private int mnResizeWidth=960;
    /**
     * msTempPhotoUpload is the local resized photo; an empty value means no photo was picked and
     * the upload tasks are skipped. msNewUploadPhoto is set to the photo server address plus the
     * returned file name once the server has prepared the upload.
     */
    private String msNewUploadPhoto="",msTempPhotoUpload="";
    private ProgressDialog dialogProgress;
    private ImageLib imgLib;
    private ImageManager imgManager;
    /**
     * Filled only by ValidateEntry and read later by the sign-up and upload tasks, so they must
     * not change between validation and submission.
     */
    private String msNickname, msPassword, msEmail, msGender, msDOB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PAGENAME = "UserSignUp";
        // PAGENAME is set before the base onCreate, so any use of it there already sees this
        // page's name.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_sign_up);

        // InitPage runs first, so the views and helpers exist before the saved camera path is put
        // back.
        InitPage();
        if (savedInstanceState != null) {
            // Restores the camera file path, because the activity can be destroyed while the
            // camera app is in front and onActivityResult needs the path to find the capture.
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }



    /**
     * Binds the form views and builds the date, image and data-access helpers. oDOB starts as the
     * current moment until a date is picked.
     */
    public void InitPage(){

        mnYear = oCal.get(Calendar.YEAR);
        mnMonth = oCal.get(Calendar.MONTH);
        mnDay = oCal.get(Calendar.DATE);
        // The deprecated Date constructor counts years from 1900, so year Y is passed as Y-1900;
        // the month is zero-based here as it is in Calendar.
        oDateNow = new Date(mnYear-1900,mnMonth,mnDay);
        oDOB = new Date();
        txtNickname = (TextView)findViewById(R.id.txtNickname);
        txtPassword = (TextView)findViewById(R.id.txtPassword);
        txtEmail = (TextView)findViewById(R.id.txtEmail);
        txtDOB = (TextView)findViewById(R.id.txtDOB);
        lblDOB = (TextView)findViewById(R.id.lblDOB);
        imgPhoto  = (ImageView)findViewById(R.id.imgPhoto);
        btnSignUp  = (Button)findViewById(R.id.btnSignUp);

        Typeface.createFromAsset(getAssets(), "ballpark.ttf");

        radioGroupGender = (RadioGroup)findViewById(R.id.radioGroupGender);

        oUtilDate = new UtilDate();
        imgManager = new ImageManager(this);
        imgManager.SetShowRounded(true);
        imgManager.SetDetaultImage(0);
        imgLib = new ImageLib();
        dbUser = new dalUser(this);
        dbPulse = new dalPulse(this);
        initTermAndServTextView();
    
    }

    public void initTermAndServTextView()
    {

        // The span covers the terms-of-use phrase inside the warning text. If the phrase sits at
        // index 20 and is 12 characters long, i is 20 and h is 32 (end exclusive). The warning
        // string must contain the phrase: otherwise indexOf gives -1 and setSpan throws.
        int i = getResources().getString(R.string.warning_18_years_1).indexOf(getResources().getString(R.string.terms_of_use));

        int h = i + getResources().getString(R.string.terms_of_use).length();

        SpannableString str = new SpannableString(getResources().getString(R.string.warning_18_years_1));

        /* Set the Gray color for the terms of use portion */

        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_tns_gray)), i, h, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        /* set the bold font */
        str.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), i, h, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        /* Add Click listener on Terms of user string portion */
        str.setSpan(clickableSpan, i, h, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tnc = (TextView)findViewById(R.id.lblNotify18);
        tnc.setText(str);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tnc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the terms page when tapped. updateDrawState keeps the phrase gray and drops the
     * default link underline.
     */
    public ClickableSpan clickableSpan = new ClickableSpan() {

        @Override
        public void onClick(View widget) {

            ShowTerms();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.text_tns_gray));
            ds.setUnderlineText(false);

        }
    };

       /**
        * Dispatches clicks by view id. The date label and date field both open the same calendar
        * dialog.
        */
       public void onClick(View v)
	{
		switch(v.getId()){
            case R.id.lblDOB:
                // showDialog caches the dialog under this id, so onCreateDialog runs only on the
                // first open; later opens reuse the same picker, which keeps the last selected
                // date.
                showDialog(DIALOG_CALENDAR); break;
            case R.id.txtDOB:
                showDialog(DIALOG_CALENDAR); break;
            case R.id.imgPhoto:
                ChangePhoto(); break;
            case R.id.btnSignUp:
                TermOfUseConfirmation(); break;
            case R.id.btnBack:
                super.onBackPressed(); break;
            case R.id.lblExistAcc:
                RedirectToLogin(); break;
        }
    }


    private void ShowTerms(){

        // The title and address reach ViewWeb through the "Title" and "URL" extras.
        Intent i = new Intent(getApplicationContext(), ViewWeb.class);
        i.putExtra("Title", GetString(R.string.terms_of_use));
        i.putExtra("URL", "https://www.exampleco.example/terms");
        startActivity(i);

    }


    /**
     * Toggles whether the password field shows plain or masked text, with mbShowPassword recording
     * the current mode.
     */
    private void ShowPassword(){

        if (!mbShowPassword){
            txtPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            mbShowPassword = true;

        }else{
            txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mbShowPassword = false;
        }
    }


    /**
     * The confirmation dialog appears only after every field passes validation. Only the button
     * labelled "Agree" goes on to SignUp; the other just closes the dialog.
     */
    private void TermOfUseConfirmation(){

        if (ValidateEntry()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(" I agree to Exampleco's Terms of Use and confirm that I am at least 18 years old.")
                    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton("Agree", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SignUp();
                        }
                    }).show();
        }
    }

    private void SignUp(){

        // The age check uses oDOB, the picked date, and not the text in txtDOB. Under-age users
        // get an alert and no request is sent.
        if (oUtilDate.CheckIf18(oDOB)){

            // Locks the current orientation so a rotation cannot recreate the activity while the
            // progress dialog and the background tasks hold references to it; it is set back to
            // SENSOR when the task chain ends.
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", false);

            new SignUpAsync().execute();

        }else{

            ShowAlert(GetString(R.string.error), GetString(R.string.warning_18_years));
        }
    }

    public void RedirectToLogin(){

        Intent intent = new Intent(this,UserLogin.class);
        startActivity(intent);
        // Finishing stops Back from returning to the sign-up form after the login screen opens.
        finish();
    }



    /**
     * Stores the picked date in the mn* fields and in oDOB, using the same 1900-based year as
     * InitPage, then refreshes the shown text.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mnYear = year;
                    mnMonth = monthOfYear;
                    mnDay = dayOfMonth;

                    oDOB.setDate(mnDay);
                    oDOB.setMonth(mnMonth);
                    oDOB.setYear(mnYear-1900);

                    updateDisplay();
                }
            };


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_CALENDAR:
                DatePickerDialog dialog = new DatePickerDialog(this,
                        mDateSetListener,
                        mnYear, mnMonth, mnDay);
                dialog.setTitle(GetString(R.string.date_of_birth));
                return dialog;
        }
        return null;
    }

    private void updateDisplay() {
        // Locale.US keeps month abbreviations in English whatever the device language, e.g. day 5
        // of month index 2 shows as "05 Mar" followed by the four-digit year.
        SimpleDateFormat sdf_shorttime = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        String msTime = sdf_shorttime.format(oDOB);
        txtDOB.setText(msTime);
    }



    /**
     * Checks every field and collects all failures into one message, one "- " line per failed
     * field; else-if chains report only the first problem within a field. It returns true only
     * when no warning was added, and as a side effect it fills the ms* fields used by the sign-up
     * task.
     */
    private boolean ValidateEntry(){

        String msWarning = "";
        msDOB = "";
        msGender = "";
        msEmail = "";
        msPassword = "";
        msNickname = "";

        UtilCommon oCommon = new UtilCommon();
        //validate nickname
        msNickname = txtNickname.getText().toString().toLowerCase().trim();

        if (msNickname.length()<6){

            msWarning += "- "+GetString(R.string.nickname_req) + "\n";

        }else if (!oCommon.IsValidNickname(msNickname)){

            msWarning += "- " + GetString(R.string.nickname_format) +"\n";

        }

        txtNickname.setText(msNickname);

        //validate password
        msPassword = txtPassword.getText().toString().trim();

        if (msPassword.length()<6){

            msWarning += "- "+GetString(R.string.password_req) + "\n";

        }else if(msPassword.length()>20){

            msWarning += "- "+GetString(R.string.password_req_max) + "\n";

        }
        else if(msPassword.indexOf("'")>=0){
            msWarning += "- " + GetString(R.string.password_cant_have_single_quote) + "\n";
        }

        //validate email
        msEmail = txtEmail.getText().toString().trim();

        if (msEmail.length()<6){

            msWarning += "- " + GetString(R.string.email_req) + "\n";

        }else if (!oCommon.IsValidEmail(msEmail)){

            msWarning += "- " + GetString(R.string.invalid) + " " + GetString(R.string.email)+ "\n";

        }

        //validate gender
        if (radioGroupGender.getCheckedRadioButtonId() == R.id.radMale){

            msGender = "M";

        }else if (radioGroupGender.getCheckedRadioButtonId() == R.id.radFemale){

            msGender = "F";
        }

        if (msGender.length()<1) {

            msWarning += "- " + GetString(R.string.gender_req) + "\n";

        }

        //validate dob
        if (txtDOB.getText().length() < 1) {

            msWarning += "- " + GetString(R.string.dob_req) + "\n";

        }else{

            // The birth date is sent as yyyyMMdd, so month index 2 day 5 ends in "0305".
            SimpleDateFormat sdf_shorttime = new SimpleDateFormat("yyyyMMdd", Locale.US);
            msDOB = sdf_shorttime.format(oDOB);

        }

        if (msWarning.length() == 0) {

            return true;

        }else{

            ShowAlert(GetString(R.string.incomplete_form), msWarning);
            return false;
        }
    }

    /**
     * Shows the message in an error alert and also writes it to the log under this page's name.
     */
    private void ShowMessage(String msMessage){

        ShowAlert(GetString(R.string.error),msMessage);
        VibeLog.e(PAGENAME,msMessage);
    }

    private  void ChangePhoto(){

        // Item position 0 is the camera and 1 is the gallery; SelectPhoto uses these positions.
        final CharSequence[] photoOptions = {GetString(R.string.use_camera),GetString(R.string.choose_from_gallery) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(photoOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                SelectPhoto(item);

            }
        });

        builder.create().show();


    }

    private  void SelectPhoto(int iOption){
        if (iOption == 0){

                // From Android M on, runtime permission is needed. If any of the three permissions
                // is missing, the request is made and this call returns;
                // onRequestPermissionsResult then starts the camera on its own.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

                            ) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                        return;
                    }
                }

                Intent takePictureIntent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Toast.makeText(this, GetString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The content URI is built with the package name as the authority, so the
                        // FileProvider declared for this app must use that same authority. The
                        // camera app writes the full-size image to that URI.
                        Uri photoURI = FileProvider.getUriForFile(this,getPackageName(), photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, RESULT_CAMERA_CAPTURE);
                    }
                }




            }else if (iOption == 1){

                // The gallery result is a content URI, which getImagePath turns into a file path
                // in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, RESULT_SELECT_IMAGE);
        }
    }
    /**
     * Starts the camera capture the same way as option 0 of SelectPhoto but without checking
     * permissions; it is called once permissions have been granted.
     */
    public void funcCamera() {

        Intent takePictureIntent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, GetString(R.string.error), Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,getPackageName(), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, RESULT_CAMERA_CAPTURE);
            }
        }
    }


    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = null;
        // This is the app-specific external pictures folder.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The path must be recorded here because the camera result intent does not carry it back
        // to onActivityResult.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // Any denied permission counts as a refusal. An empty grantResults, which happens
                // when the request is interrupted, is also treated as refused by the length check
                // below.
                boolean denied = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denied = true;
                        break;
                    }
                }
                if (grantResults.length > 0 && !denied) {
                    funcCamera();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // After a refusal, the explanation dialog's OK button asks again for read
                        // storage and camera permission with the same request code, so the answer
                        // comes back through this method.
                        showMessageOKCancel(
                                GetString(R.string.camera_deny_explain),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{  Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 100);
                                        }
                                    }
                                });

                        return;
                    }else{
                        Toast.makeText(this, GetString(R.string.camera_deny_message), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * Looks up the file path in the media store's DATA column for the first row of the given URI.
     * managedQuery ties the cursor's lifetime to this activity, so it is not closed here.
     */
    public String getImagePath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri,   projection, null, null, null);
        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index_data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_SELECT_IMAGE:
                if (resultCode== Activity.RESULT_OK) {

                    trackEvent(PAGENAME, "ChangePhotoByGallery", "");

                    String msOrigPath = getImagePath(data.getData());

                    try {

                        File sd = Environment.getExternalStorageDirectory();
                        Environment.getDataDirectory();

                        if (sd.canWrite()) {

                            // The temp name is the images folder plus the hash of the source path,
                            // so choosing the same gallery file twice reuses and overwrites the
                            // same temp file.
                            msTempPhotoUpload= AppSettings.GetPathImages() + msOrigPath.hashCode();
                            // The resized copy, bounded by mnResizeWidth in both directions, is
                            // what gets uploaded; the original gallery file is left as it is.
                            imgLib.ResizeBitmapToFile(msOrigPath,msTempPhotoUpload, mnResizeWidth, mnResizeWidth, true);
                            imgManager.DisplayImage(msNewUploadPhoto, imgPhoto);

                            // The preview is decoded from the resized copy and cropped to a circle
                            // for display.
                            Bitmap bmp = BitmapFactory.decodeFile(msTempPhotoUpload);
                            imgPhoto.setImageBitmap(imgManager.CropImageToCircle(bmp));

                        }

                    } catch (Exception e) {
                        VibeLog.e(PAGENAME, e);
                    }
                }
                break;
            case RESULT_CAMERA_CAPTURE:
                if (resultCode==Activity.RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), "Camera Cancelled", Toast.LENGTH_SHORT).show();
                }
                else if (resultCode==Activity.RESULT_OK) {

                    trackEvent(PAGENAME, "ChangePhotoByCamera", "");
                    try {

                        File sd = Environment.getExternalStorageDirectory();
                        Environment.getDataDirectory();



                        // The photo is processed only when external storage is writable; otherwise
                        // the capture is ignored and msTempPhotoUpload keeps its previous value.
                        if (sd.canWrite()) {


                            String msOrigPath = mCurrentPhotoPath;

                            // This uses the same naming rule as the gallery branch: the images
                            // folder plus the hash of the camera file path.
                            msTempPhotoUpload= AppSettings.GetPathImages() + mCurrentPhotoPath.hashCode();
                            imgLib.ResizeBitmapToFile(msOrigPath,msTempPhotoUpload, mnResizeWidth, mnResizeWidth, true);
                            imgManager.DisplayImage(msNewUploadPhoto, imgPhoto);

                            Bitmap bmp = BitmapFactory.decodeFile(msTempPhotoUpload);
                            imgPhoto.setImageBitmap(imgManager.CropImageToCircle(bmp));

                            // Remove the original full-size capture
                            File file = new File(mCurrentPhotoPath);
                            if (file.exists())
                                file.delete();

                        }

                    } catch (Exception e) {
                        VibeLog.e(PAGENAME, e);
                    }
                }
                break;
		    }
	}

    @Override
	 public void onStop()
	 {
		super.onStop();
		          
	 }

    /**
     * Sends the registration request in the background. On success it stores the token, identity
     * and profile locally; onPostExecute then either ends on an error or moves on to the photo
     * upload or the main screen.
     */
    class SignUpAsync extends AsyncTask<String,String,String> {

        boolean bStatus = false;
        /**
         * sMessage starts empty, so a response with neither a JSON result nor an error leaves
         * bStatus false and an empty alert is shown.
         */
        String sToken,sTokenExpiry,sMessage="";

        @Override
        protected String doInBackground(String... args) {

            try
            {
                JSONObject oData = new JSONObject();
                oData.put("Username", msNickname);
                oData.put("EmailAddress", msEmail);
                oData.put("Password", msPassword);
                oData.put("DateOfBirth", msDOB);
                oData.put("GenderName", msGender);
                oData.put("AppVersion","2.60.7");
                // The device token comes from CONST.RegisterIdGCM as it is at submission time.
                oData.put("AndroidDeviceToken",CONST.RegisterIdGCM);

                WebService oWeb = new WebService(getApplicationContext());
                oWeb.SetRequestType(WebService.WebRequestType.SIGN_UP);



                dtoHttpRequest oModel = oWeb.HTTPSPostGetJson(oData);

                if (oModel.HasJSONResult()) {

                    JSONObject oJSON = oModel.GetJSONResult();

                    // getBoolean and getString throw JSONException when a key is missing. The
                    // catch below then marks the attempt failed and uses the exception message.
                    bStatus = oJSON.getBoolean("Status");


                    if (bStatus){

                        trackEvent(PAGENAME,"SignUp","");

                        sToken = oJSON.getString("AuthorizationToken");
                        appSettings.setToken(sToken);
                        sTokenExpiry = oJSON.getString("TokenExpiryDateTime");
                        appSettings.setTokenExpiry(sTokenExpiry);

                        appSettings.setNickname(msNickname);

                        dtoUserProfile oUser = new dtoUserProfile();
                        oUser.setUserID(oJSON.getInt("UserID"));
                        oUser.setNickname(msNickname);
                        oUser.setGender(msGender);
                        oUser.setData2(oJSON.getString("Field2"));
                        oUser.setEmail(msEmail);
                        oUser.setDOB(oDOB);

                        appSettings.setID(oJSON.getInt("UserID"));
                        appSettings.setAge(new UtilDate().GetAge(oDOB));
                        int flagGender;
                        // Gender is stored as a byte: 1 for "M", and 0 for anything else, which
                        // after validation can only be "F".
                        if (msGender.equals("M")){
                            flagGender = 1;
                        }else{
                            flagGender = 0;
                        }
                        appSettings.setGender((byte) flagGender);



                        // The local user record holds the server's UserID, the nickname, the
                        // gender, the email, the birth date and the Field2 value returned by the
                        // server.
                        dbUser.AddUserToDB(oUser);

                        appSettings.setNickname(msNickname);
                        dbPulse.SetNickname(msNickname);
                        dbPulse.InitProfile();


                    }else{
                        sMessage = oJSON.getString("Message");
                    }

                } else if (oModel.HasError()){

                    bStatus = false;
                    sMessage = oModel.GetErrorMessage();

                }


            }
            catch (Exception e) {
                bStatus = false;
                VibeLog.e(PAGENAME, e);
                sMessage = e.getMessage();
            }
            return null;
        }

        protected void onPostExecute(String file_url) {

            // On failure the form stays open so the user can correct it, and the orientation lock
            // from SignUp is released.
            if (!bStatus) {

                ShowMessage(sMessage);
                dialogProgress.dismiss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }else{

                appSettings.setNickname(msNickname);

                //Profile
                if (msTempPhotoUpload!=null && msTempPhotoUpload.length()>0){
                    // The progress dialog stays up while the two upload tasks run, and
                    // UploadFileAsync dismisses it.
                    new UploadPhotoAsync().execute();
                }else{
                    dialogProgress.dismiss();

                    // The ForceLogout preference is set to 1 before the main screen opens. The two
                    // flags clear the back stack so Back cannot return to sign-up.
                    appSettings.SetPreferenceInt("ForceLogout",1);
                    Intent intent = new Intent(getApplicationContext(),MainTab.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }



            }
        }
    }

    /**
     * Asks the server to prepare a profile photo upload, sending the file length and extension. It
     * chains to UploadFileAsync only when the reply's Status is true.
     */
    private class UploadPhotoAsync extends AsyncTask<String,String,String> {

        /**
         * bStatus starts true, so a reply without a JSON result still goes on to the file upload,
         * and msNewUploadPhoto keeps its earlier value.
         */
        boolean bStatus = true;
        String sMessage="";

        @Override
        protected String doInBackground(String... args) {

            try
            {
                File oFile = new File(msTempPhotoUpload);
                FileInputStream stream = new FileInputStream(oFile);
                // available() on a newly opened file stream gives the number of bytes that can be
                // read, and that is sent as the file length.
                int iLength = stream.available();
                stream.close();

                JSONObject oData = new JSONObject();
                oData.put("Username", msNickname);
                oData.put("FileLength", iLength);
                oData.put("FileExtension", "jpg");



                WebService oWeb = new WebService(getApplicationContext());
                oWeb.SetRequestType(WebService.WebRequestType.PREPARE_PROFILE_PHOTO);
                dtoHttpRequest oModel = oWeb.HttpPostGetJson(oData);

                if (oModel.HasJSONResult()) {
                    jsonProfile = oModel.GetJSONResult();
                    bStatus = jsonProfile.getBoolean("Status");
                    if (bStatus){

                        // The reply's Filename is joined to the photo server address to make the
                        // public photo address that is saved in the local profile.
                        msNewUploadPhoto = oWeb.GetPhotoServer() +  jsonProfile.getString("Filename");

                    }else{
                        sMessage = jsonProfile.getString("Message");

                    }
                }


            }
            catch (Exception e) {
                bStatus = false;
                VibeLog.e(PAGENAME, e);
                sMessage = e.getLocalizedMessage();
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            // A failure here stops the chain: the account already exists, but the user stays on
            // this screen with the error shown.
            if (!bStatus) {

                ShowMessage(sMessage);
                dialogProgress.dismiss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }else{

                new UploadFileAsync().execute();
            }
        }
    }

    /**
     * Uploads the resized photo file. If that works, it saves the new photo address in the local
     * profile, looked up by the nickname held in appSettings.
     */
    class UploadFileAsync extends AsyncTask<String, String, String> {

        boolean bResult = false;

        @Override
        protected String doInBackground(String... args) {

            try {

                WebService oWeb = new WebService(getApplicationContext());
                oWeb.SetRequestType(WebService.WebRequestType.UPLOAD_PROFILE_PHOTO_FILE);
                // UploadFile reads msTempPhotoUpload, the same file whose length UploadPhotoAsync
                // sent.
                bResult= oWeb.UploadFile(msTempPhotoUpload);

                if (bResult){
                    //update
                    dtoUserProfile oData =  new dtoUserProfile();
                    oData.setNickname(appSettings.getNickname());
                    oData.setPhoto(msNewUploadPhoto);
                    dbUser.UpdateUserProfile(oData);

                    imgManager.DisplayImage(msNewUploadPhoto, imgPhoto);

                }

            }
            catch (Exception e) {
                VibeLog.e(PAGENAME, e);

            }
            return null;
        }

        /**
         * Runs whether or not the upload succeeded: the account is already created, so the dialog
         * is closed, orientation is unlocked, and the app always goes on to the main screen.
         */
        protected void onPostExecute(String file_url) {

            dialogProgress.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            if (bResult){
                // This redraws the preview with rounded corners from the uploaded local file, but
                // only when the upload reported success.
                imgPhoto.setImageBitmap(imgLib.ShowRoundedCornerBitmap(msTempPhotoUpload, "", mnResizeWidth, mnResizeWidth));
            }

            appSettings.SetPreferenceInt("ForceLogout",1);
            // Unlike the no-photo path in SignUpAsync, this intent sets no task-clearing flags;
            // finish() still removes this screen from the stack.
            Intent intent = new Intent(getApplicationContext(),MainTab.class);
            startActivity(intent);
            finish();


        }
    }





}
