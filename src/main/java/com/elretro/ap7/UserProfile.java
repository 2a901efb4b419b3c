/*
 * Shows the signed-in user's profile screen, with gender, email, subscription tier and photo. It
 * fills the screen first from the local dalUser store and then refreshes it from the server.
 * onCreate binds the views and registers a connectivity receiver that swaps the online/offline
 * icon. onStart calls PopulateData, which fills dicProfile, calls UpdateView and starts
 * asyncGetProfile when online. A photo change goes through a choice dialog, a permission check,
 * the camera or gallery activity, and onActivityResult, which resizes the image into
 * msTempPhotoUpload. UploadPhotoAsync then asks the server for a filename and chains to
 * UploadFileAsync, which sends the file; the tasks and the activity share state through fields
 * such as jsonProfile, msTempPhotoUpload, msNewUploadPhoto, dExpiryDate and dialogProgress.
 */
package com.elretro.ap7;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.ImageLib;
import com.elretro.ap7.util.ImageManager;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * PAGENAME, appSettings, GetString, ShowAlert and trackEvent are not declared here, so they come
 * from BaseActivity or above.
 */
public class UserProfile extends BaseActivity {
    private ProgressBar progressLoading;
    private LinearLayout layoutCode;
    private LinearLayout layoutEmail;
    private LinearLayout layoutList;
    private Button btnEdit;
    private ImageView imgPhoto;
    private TextView lblNickname;
    private EditText txtEmail;
    private EditText txtGender;
    private TextView txtSubscription;
    private TextView txtSubscriptionInfo;
    private ImageView imgOnlineStatus;

    /**
     * Set to the current time in InitPage, then replaced by the stored date of birth whenever a
     * local profile record exists.
     */
    private Date oDOB;
    private UtilCommon moUtil;
    private ImageManager imgManager;
    /**
     * Holds the last JSON response from either the photo-prepare call or the profile call; it is
     * written on a background thread and read in onPostExecute.
     */
    private JSONObject jsonProfile;
    /**
     * Kept so onStop can cancel an in-flight profile refresh; a new task is created on every
     * onStart while online.
     */
    private asyncGetProfile oGetProfile;
    private dalUser dbUser;
    private ImageLib imgLib;

    // Constants
    private final int RESULT_SELECT_IMAGE = 1;
    /**
     * Request codes, together with RESULT_SELECT_IMAGE, that onActivityResult switches on to tell
     * the gallery result from the camera result.
     */
    private final int RESULT_CAMERA_CAPTURE = 2;

    /**
     * Created when the activity object is constructed, so InitPage's year, month and day reflect
     * that moment rather than any later time.
     */
    private final Calendar oCal = Calendar.getInstance();
    private int mnYear;
    private int mnMonth;
    private int mnDay;

    // Variables
    private HashMap<String, String> dicProfile = new HashMap<String, String>();
    private Uri uriPhoto;
    /**
     * Absolute path of the file the camera is told to write into; it is set by createImageFile and
     * read back when the camera returns, because the result intent does not carry it.
     */
    private String mCurrentPhotoPath;
    private String msCameraPhoto = "camera.jpg";
    /**
     * Used as both the width and the height bound when resizing and when drawing the rounded
     * bitmap, so images are capped at 960 on each side.
     */
    private int mnResizeWidth = 960;
    /**
     * Photo-server base plus the server-assigned filename from UploadPhotoAsync; it is written to
     * the local profile only after UploadFileAsync succeeds.
     */
    private String msNewUploadPhoto = "";
    /**
     * Path of the resized copy that is uploaded and displayed; it is the images folder plus the
     * source path's hashCode, so a hash of -123 gives a file named "-123" in that folder.
     */
    private String msTempPhotoUpload = "";
    /**
     * Stays null until the local record or the server supplies an expiry date.
     */
    private Date dExpiryDate = null;

    /**
     * Request code for the camera-permission request, matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 0x64;

    // Dialog
    private ProgressDialog dialogProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set during base-class creation;
        // this class also passes it as the tag to trackEvent and VibeLog.
        PAGENAME = "UserProfile";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        // Must run after setContentView, since every findViewById call in InitPage needs the
        // inflated layout.
        InitPage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running the load from onStart means that returning from UserProfileEdit reloads both the
        // cached and the server data.
        PopulateData();
    }

    private void InitPage() {
        progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
        moUtil = new UtilCommon(this);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        // Connectivity is checked only once, at creation, so the Edit button stays hidden even if
        // the network comes back while the screen is open.
        if (AppSettings.hasInternet() == false) {
            btnEdit.setVisibility(View.GONE);
        }

        imgManager = new ImageManager(this);
        imgManager.SetShowRounded(true);
        imgManager.SetDetaultImage(0);

        imgLib = new ImageLib();

        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        imgOnlineStatus = (ImageView) findViewById(R.id.imgUserOnlineStatus);
        lblNickname = (TextView) findViewById(R.id.lblNickname);
        // The nickname is also the key used for the local database lookup and for every server
        // request below.
        lblNickname.setText(appSettings.getNickname());
        txtGender = (EditText) findViewById(R.id.txtGender);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtSubscription = (TextView) findViewById(R.id.txtSubscription);
        txtSubscriptionInfo = (TextView) findViewById(R.id.txtSubscriptionInfo);

        mnYear = oCal.get(Calendar.YEAR);
        mnMonth = oCal.get(Calendar.MONTH);
        mnDay = oCal.get(Calendar.DAY_OF_MONTH);
        oDOB = new Date();

        dbUser = new dalUser(UserProfile.this);

        // set action to update user availability status
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered here and unregistered in onDestroy; the two calls must stay paired across the
        // same lifecycle span.
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Public with a single View parameter so layout click handlers can target it; it dispatches on
     * the clicked view's id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnEdit:
                startActivity(new Intent(getApplicationContext(), UserProfileEdit.class));
                break;
            case R.id.btnChgPhoto:
                ChangePhoto();
                break;
        }
    }

    // Populate data
    private void PopulateData() {
        // Get from database
        dtoUserProfile userProfile = dbUser.GetUserProfile(appSettings.getNickname());
        // No local record yields null, for example on first use; the fields then stay empty until
        // the server response arrives.
        if (userProfile != null) {
            if (!userProfile.getPhoto().isEmpty()) {
                imgManager.DisplayImage(userProfile.getPhoto(), imgPhoto);
            }
            // Only "M" in any case counts as male, so "F", an empty string or any other value
            // shows the female text and avatar.
            if (userProfile.getGender().equalsIgnoreCase("M")) {
                dicProfile.put("Gender", GetString(R.string.male));
                imgPhoto.setImageResource(R.drawable.img_male_avatar);
            } else {
                dicProfile.put("Gender", GetString(R.string.female));
                imgPhoto.setImageResource(R.drawable.img_female_avatar);
            }
            oDOB = userProfile.getDOB();
            dicProfile.put("Birthday", moUtil.GetDateName(userProfile.getDOB()));
            dicProfile.put("Email", userProfile.getEmail());
            dExpiryDate = userProfile.getSubscriptionExpiryDate();
            // Stored in settings because UpdateView decides the subscription text from appSettings
            // rather than from this record.
            appSettings.setIsPremium(userProfile.getIsPremium());

            UpdateView();
        }

        Date dtLastProfileUpdate = appSettings.getLastProfileUpdate();
        if (dtLastProfileUpdate != null) {
            Date currentDate = new Date();

            long difference = currentDate.getTime() - dtLastProfileUpdate.getTime();
            long differInSec = TimeUnit.MILLISECONDS.toSeconds(difference);

            if (differInSec < 15 * 60) {

            } else if(differInSec == 15 * 60) {

            } else {

            }
        }

        // Get from server
        if (AppSettings.hasInternet()) {
            // Runs on THREAD_POOL_EXECUTOR so the refresh is not queued behind other AsyncTasks
            // started with plain execute(), such as the photo upload tasks.
            oGetProfile = new asyncGetProfile();
            oGetProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    // Update view
    private void UpdateView() {
        // Reads only the Gender and Email entries; the Birthday entry is stored in dicProfile but
        // not displayed by this method.
        txtGender.setText(dicProfile.get("Gender"));
        txtEmail.setText(dicProfile.get("Email"));

        // Premium shows the expiry as a short month name, a two-digit day and a four-digit year,
        // formatted in the default locale; any other value shows the Basic text.
        if (appSettings.getIsPremium() == 1) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
            String asExpiryDate = sdf.format(dExpiryDate);
            txtSubscription.setText("Premium");
            txtSubscriptionInfo.setText("Auto renew on " + asExpiryDate);
        } else {
            txtSubscription.setText("Basic");
            txtSubscriptionInfo.setText("Visit elretro.com for more info");
        }
    }

    // Show Message
    private void ShowMessage(String sMessage) {
        // Every message shown through this helper carries the error title, including
        // server-supplied messages.
        ShowAlert(GetString(R.string.error), sMessage);
    }

    // Change photo: Take photo & choose from gallery
    private void ChangePhoto() {
        // The order of the items matters: SelectPhoto treats index 0 as the camera and index 1 as
        // the gallery.
        final CharSequence[] items = {GetString(R.string.use_camera), GetString(R.string.choose_from_gallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                SelectPhoto(which);
            }
        });

        builder.create().show();
    }

    // Select photo from camera or gallery
    private void SelectPhoto(int position) {
        // The camera path needs all three permissions. On API 23 and above a missing one triggers
        // a request and an early return, and the flow resumes in onRequestPermissionsResult; below
        // 23 it falls through to launch the camera.
        if (position == 0) {
            if (ActivityCompat.checkSelfPermission(UserProfile.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(UserProfile.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(UserProfile.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_CAMERA);
                    return;
                }
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle image capture, nothing happens and the user gets no feedback.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority passed is the package name, so the FileProvider must be
                    // registered under exactly that authority or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            getPackageName(),
                            photoFile);

                    // With EXTRA_OUTPUT the camera writes the full image to this URI instead of
                    // returning it, which is why the result handler reads mCurrentPhotoPath.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(cameraIntent, RESULT_CAMERA_CAPTURE);
                }
            }
        }
        else if (position == 1) {
            // Create intent to Open Image applications like Gallery, Google Photos
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // ACTION_PICK on the external images collection returns a content URI, which
            // getImagePath turns into a file path.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, collection);
            // Start the Intent
            startActivityForResult(galleryIntent, RESULT_SELECT_IMAGE);
        }
    }

    /**
     * The prefix is "JPEG_", the yyyyMMdd_HHmmss timestamp and an underscore, and createTempFile
     * adds a unique part plus ".jpg", so two captures in the same second still get separate files
     * in the app's external Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Saved because onActivityResult needs this path once the camera returns.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean isAllGranted = true;

        switch (requestCode) {
            case REQUEST_CAMERA:
                // A single denied entry makes the whole request count as refused.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial. The launch code below repeats the camera launch in SelectPhoto, so
                // changes to one copy need the same change in the other.
                if (grantResults.length > 0 && isAllGranted == true) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File...
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            Uri photoURI = FileProvider.getUriForFile(this,
                                    getPackageName(),
                                    photoFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                            startActivityForResult(cameraIntent, RESULT_CAMERA_CAPTURE);
                        }
                    }
                } else {
                    // On API 23 and above an explanation dialog is shown, and its OK button asks
                    // again with the same code, so the result comes back here and the dialog can
                    // repeat for as long as the user keeps denying.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showMessageOKCancel(GetString(R.string.camera_deny_explain),
                                new DialogInterface.OnClickListener() {
                                    @TargetApi(Build.VERSION_CODES.M)
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                                    REQUEST_CAMERA);
                                        }
                                    }
                                });
                        return;
                    } else {
                        Toast.makeText(UserProfile.this,
                                GetString(R.string.camera_deny_message),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return;
        }
    }

    /**
     * The Cancel button has no listener, so it only dismisses the dialog and the photo flow ends
     * there.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(UserProfile.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Looks up the DATA column, which holds the file path, for the picked URI and returns the
     * first row; managedQuery ties the cursor to the activity's lifecycle.
     */
    public String getImagePath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first keeps any base-class result handling in place before this switch.
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case RESULT_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    trackEvent(PAGENAME, "ChangePhotoByGallery", "");

                    // Get the Image from Gallery
                    String imgDecodableString = getImagePath(data.getData());
                    try {
                        File directory = Environment.getExternalStorageDirectory();
                        Environment.getDataDirectory();
                        // If external storage cannot be written, the gallery flow stops silently
                        // without resizing or uploading.
                        if (directory.canWrite()) {
                            msTempPhotoUpload = AppSettings.GetPathImages() + imgDecodableString.hashCode();
                            // The picked image is resized into msTempPhotoUpload within 960 by
                            // 960, and that copy, not the original, is what gets uploaded.
                            imgLib.ResizeBitmapToFile(imgDecodableString, msTempPhotoUpload, mnResizeWidth, mnResizeWidth, true);
                            UploadProfilePhoto();
                        }
                    } catch(Exception ex) {
                        VibeLog.e(PAGENAME, ex);
                    }
                }
                break;
            case RESULT_CAMERA_CAPTURE:
                // Cancelling the camera leaves the temporary file from createImageFile where it
                // is; only the OK branch deletes it.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), "Camera Cancelled", Toast.LENGTH_SHORT).show();
                }
                else if (resultCode == RESULT_OK) {
                    // HANDLE RETURN DATA - FILE
                    trackEvent(PAGENAME, "ChangePhotoByCamera", "");

                    try {
                        String imgDecodableString = mCurrentPhotoPath;

                        File directory = Environment.getExternalStorageDirectory();
                        Environment.getDataDirectory();
                        if (directory.canWrite()) {
                            msTempPhotoUpload = AppSettings.GetPathImages() + mCurrentPhotoPath.hashCode();
                            imgLib.ResizeBitmapToFile(imgDecodableString, msTempPhotoUpload, mnResizeWidth, mnResizeWidth, true);

                            // Delete original photo
                            File fplOriginalPhoto = new File(mCurrentPhotoPath);
                            if (fplOriginalPhoto.exists()) {
                                fplOriginalPhoto.delete();
                            }

                            UploadProfilePhoto();
                        }
                    } catch (Exception ex) {
                        VibeLog.e(PAGENAME, ex);
                    }
                }
                break;
        }
    }

    // Upload Profile Photo
    private void UploadProfilePhoto() {
        // SHOW DIALOG
        dialogProgress = ProgressDialog.show(UserProfile.this, GetString(R.string.please_wait) + " ...", GetString(R.string.processing) + "...", true, true);

        // UPLOAD PROFILE PHOTO
        new UploadPhotoAsync().execute();
    }

    // ASYNC UPLOAD IMAGE
    private class UploadPhotoAsync extends AsyncTask<String, String, String> {
        /**
         * bStatus starts true, so a response with no JSON result still counts as success and the
         * chain goes on to UploadFileAsync with msNewUploadPhoto unchanged.
         */
        String sMessage = "";
        boolean bStatus = true;

        @Override
        protected String doInBackground(String... params) {
            try {
                // PREPARE OBJECT PARAMS
                File fileUpload = new File(msTempPhotoUpload);
                InputStream fIn = new FileInputStream(fileUpload);
                // available() on a freshly opened FileInputStream is taken as the byte count sent
                // as FileLength.
                int fileLength = fIn.available();

                // The prepare request carries the username, the byte length and the fixed
                // extension "jpg"; the server's reply names the file the later upload will become.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("Username", appSettings.getNickname());
                jsonParam.put("FileLength", fileLength);
                jsonParam.put("FileExtension", "jpg");

                // CALL WEBSERVICE
                WebService webService = new WebService(getApplicationContext());
                webService.SetRequestType(WebService.WebRequestType.PREPARE_PROFILE_PHOTO);
                dtoHttpRequest dtoHttpResult = webService.HttpPostGetJson(jsonParam);

                // RETURN
                if (dtoHttpResult.HasJSONResult()) {
                    jsonProfile = dtoHttpResult.GetJSONResult();

                    bStatus = jsonProfile.getBoolean("Status");
                    if (bStatus) {
                        // On success the returned Filename is appended to the photo-server base to
                        // form the photo URL stored later.
                        msNewUploadPhoto = webService.GetPhotoServer() + jsonProfile.getString("Filename");
                    } else {
                        sMessage = jsonProfile.getString("Message");
                    }
                }
            } catch (Exception e) {
                VibeLog.e(PAGENAME, e);
                bStatus = false;
                sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                dialogProgress.dismiss();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread. The second task depends on msNewUploadPhoto having been set
            // here, so the two uploads must stay in this order.
            if (!bStatus) {
                ShowMessage(sMessage);
            }
            else {
                new UploadFileAsync().execute();
            }
        }
    }

    // Upload file
    class UploadFileAsync extends AsyncTask<String, String, String> {
        boolean bResult = false;

        @Override
        protected String doInBackground(String... params) {
            try {
                WebService webService = new WebService(getApplicationContext());
                webService.SetRequestType(WebService.WebRequestType.UPLOAD_PROFILE_PHOTO_FILE);
                // bResult reports whether the file upload succeeded and controls both the database
                // update and the new image below.
                bResult = webService.UploadFile(msTempPhotoUpload);

                if (bResult) {
                    // The DTO passed to UpdateUserProfile carries only the nickname and the new
                    // photo URL.
                    dtoUserProfile userProfile = new dtoUserProfile();
                    userProfile.setNickname(appSettings.getNickname());
                    userProfile.setPhoto(msNewUploadPhoto);
                    dbUser.UpdateUserProfile(userProfile);
                    imgManager.DisplayImage(msTempPhotoUpload, imgPhoto);
                }
            } catch (Exception ex) {
                VibeLog.e(PAGENAME, ex);
                dialogProgress.dismiss();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The rounded bitmap is drawn from the local resized file rather than downloaded; the
            // progress dialog is dismissed whether or not the upload worked.
            if (bResult)
                imgPhoto.setImageBitmap(imgLib.ShowRoundedCornerBitmap(msTempPhotoUpload, "", mnResizeWidth, mnResizeWidth));

            dialogProgress.dismiss();
        }
    }

    // Get Profile
    class asyncGetProfile extends AsyncTask<String, String, String> {
        /**
         * bStatus starts true, so a response with no JSON result skips the error path and goes on
         * to read jsonProfile.
         */
        boolean bStatus = true;
        String sMessage = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("Username", appSettings.getNickname());

                WebService webService = new WebService(getApplicationContext());
                webService.SetRequestType(WebService.WebRequestType.GET_PROFILE);
                // The profile is fetched through the HTTPS variant of the JSON post, unlike the
                // photo-prepare call.
                dtoHttpRequest dtoHttpResult = webService.HTTPSPostGetJson(jsonParam);

                if (dtoHttpResult.HasJSONResult()) {
                    jsonProfile = dtoHttpResult.GetJSONResult();

                    bStatus = jsonProfile.getBoolean("Status");
                    if (!bStatus)
                        sMessage = jsonProfile.getString("Message");
                }
            } catch (Exception e) {
                VibeLog.e(PAGENAME, e);
                bStatus = false;
                sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // On failure only the spinner is hidden and the error is shown; the screen keeps
            // whatever the local record supplied.
            if (!bStatus) {
                progressLoading.setVisibility(View.GONE);
                ShowMessage(sMessage);
            }
            else {
                try
                {
                    // getString and getInt throw if a key is missing. The catch below then shows
                    // the error, skips saving and the timestamp, and UpdateView still runs with
                    // the earlier values.
                    String msgEmail = jsonProfile.getString("EmailAddress");
                    String msgGender = jsonProfile.getString("GenderName");
                    String msgDC = jsonProfile.getString("DateOfBirth");
                    String msgPhoto = jsonProfile.getString("ProfilePhotoURI");
                    String friendCode = jsonProfile.getString("FriendCode");
                    String msgPlus = jsonProfile.getString("Field2");
                    int msgBalance = jsonProfile.getInt("Balance");
                    int msgIsPremium = jsonProfile.getInt("IsPremium");
                    appSettings.setIsPremium(msgIsPremium);
                    String msgExpiryDate = jsonProfile.getString("SubscriptionExpiryDateTime");
                    // An empty expiry string keeps the value loaded from the local record.
                    if (!msgExpiryDate.equals("")) {
                        dExpiryDate = moUtil.ConvertStringToDate(msgExpiryDate);
                    }

                    // Save User profile
                    if (msgPhoto.length() > 0) {
                        imgManager.DisplayImage(msgPhoto, imgPhoto);
                    } else {
                        // Only exactly "F" selects the female avatar here, so "f" or an empty
                        // gender gets the male image.
                        int iImgRes = msgGender.equals("F") ? R.drawable.img_female_avatar : R.drawable.img_male_avatar;
                        imgPhoto.setImageResource(iImgRes);
                    }

                    dtoUserProfile userProfile = new dtoUserProfile();
                    userProfile.setNickname(appSettings.getNickname());
                    userProfile.setDOB(moUtil.ConvertStringToDate(""));
                    userProfile.setGender(msgGender);
                    userProfile.setPhoto(msgPhoto);
                    userProfile.setRequestCode(friendCode);
                    userProfile.setData2(msgPlus);
                    userProfile.setBalance(msgBalance);
                    userProfile.setIsPremium(msgIsPremium);
                    userProfile.setSubscriptionExpiryDate(dExpiryDate);

                    // Persisting the server values lets the next PopulateData show them before the
                    // network answers.
                    dbUser.UpdateUserProfile(userProfile);

                    // Update values
                    String sGender = msgGender.equalsIgnoreCase("M") ? getApplicationContext().getString(R.string.male) : getApplicationContext().getString(R.string.female);
                    String sBirthday = moUtil.GetDateName(moUtil.ConvertStringToDate(msgDC));
                    dicProfile.put("Gender", sGender);
                    dicProfile.put("Birthday", sBirthday);
                    dicProfile.put("Email", msgEmail);

                    // update last update time
                    appSettings.setLastProfileUpdate(new Date());
                } catch (Exception e) {
                    VibeLog.e(PAGENAME, e);
                    sMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                    ShowMessage(sMessage);
                }

                // Update View - Load data
                UpdateView();
                progressLoading.setVisibility(View.GONE);
            }
        }
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null active network means there is no connection, so it shows the offline icon
            // just like a network that is not connected.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            // Show online or offline status icon
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                imgOnlineStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_online));
            } else {
                imgOnlineStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_offline));
            }
        }
    };

    @Override
    protected void onStop() {
        // With cancel(true) the task's onPostExecute is not called, so no views are touched after
        // the activity stops. The field is cleared so the next onStart creates a fresh task; the
        // photo upload tasks are not cancelled here.
        if (oGetProfile != null) {
            try {
                oGetProfile.cancel(true);
                oGetProfile = null;
            } catch (Exception ex) { }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in InitPage; it must run exactly once per creation, or
        // Android throws for an unregistered receiver.
        unregisterReceiver(networkReceiver);

        super.onDestroy();
    }
}
