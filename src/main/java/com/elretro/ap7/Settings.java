/*
 * A settings screen that lays out its menu as five groups of tappable label rows and turns each
 * tap into a new screen, a dialog, logout, or a referral-code invite. onCreateView inflates the
 * layout and captures the context. onActivityCreated then binds AppSettings and the MainTab host,
 * builds the rows, and registers a local "Logout" receiver that onDestroy unregisters. Building
 * the page also starts a background news-count request. Its LatestAvailableVersionNo is cached as
 * LATEST_VERSION and fed to CheckVersion, which shows or hides an indicator on the version row.
 * Logout runs through MainTab on a background task and ends by closing the host.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Fragment {

    /**
     * Used as a view id rather than a resource id: DisplayMenu stamps it on the version row so
     * CheckVersion can find that row again with rootView.findViewById.
     */
    private final int ROW_VERSION = 3201;
    private View rootView;
    private Context context;
    private String PAGENAME;
    private AppSettings appSettings;
    private LinearLayout layoutList;
    private SharedPreference sharedPreference;
    private MainTab oParent;
    private ProgressDialog dialogProgress;
    /**
     * Armed by every InitPage and cleared after a broadcast-driven logout, so a repeated "Logout"
     * broadcast does nothing until the page is built again.
     */
    private boolean logoutChecker = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PAGENAME = "Settings";
        appSettings = new AppSettings();
        appSettings.init(this.context);

        // The host activity must be a MainTab or this cast throws; GetString and every tracking
        // call depend on oParent, so it is set before InitPage.
        oParent = (MainTab) this.context;
        InitPage();

        // Paired with the unregister in onDestroy; the receiver lives as long as this fragment.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(LogoutReceiver, new IntentFilter("Logout"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK is initialised here so that the LoginManager.logOut calls in the logout paths
        // run after it.
        FacebookSdk.sdkInitialize(getActivity());

        rootView = inflater.inflate(R.layout.settings, container, false);
        // Every later step reads this context, which only works because onCreateView runs before
        // onActivityCreated.
        context = rootView.getContext();

        return rootView;
    }
    private BroadcastReceiver LogoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a non-null "Result" extra equal to "Logout" triggers anything; other broadcasts
            // on the same action are ignored.
            String Result = intent.getStringExtra("Result");

            if (Result != null) {
                if (Result.equals("Logout")) {

                    if(logoutChecker) {
                        Logout();
                        logoutChecker = false;
                        LoginManager.getInstance().logOut();
                    }
                }
            }

        }
    };

    /**
     * Rebuilds every menu group from localized labels; it is called once at creation and again
     * from onResume after a language change. Each call re-arms logoutChecker, re-runs CheckVersion
     * against the cached version, and starts a fresh news-count request.
     */
    private void InitPage() {
        logoutChecker = true;
        ArrayList<String> parentList = new ArrayList<String>();
        parentList.add(GetString(R.string.my_profile));
        parentList.add(GetString(R.string.privacy_settings));
        parentList.add(GetString(R.string.vibrate_settings));
        parentList.add(GetString(R.string.notification_settings));
        parentList.add(GetString(R.string.languages));

        layoutList = (LinearLayout) rootView.findViewById(R.id.layoutProfile);
        DisplayMenu(layoutList, parentList);
        // The list is reused for the next group; clearing after DisplayMenu is safe because each
        // row has already copied its label into its click listener.
        parentList.clear();

        parentList.add(GetString(R.string.news_updates));
        parentList.add(GetString(R.string.share_with_friends));
        parentList.add(GetString(R.string.request_for_support));
        parentList.add(GetString(R.string.rate_app));
        parentList.add(GetString(R.string.version));
        parentList.add(GetString(R.string.show_guide));
        parentList.add(GetString(R.string.how_to_guide_and_faq));

        layoutList = (LinearLayout) rootView.findViewById(R.id.layoutList);
        DisplayMenu(layoutList, parentList);
        parentList.clear();

        parentList.add(GetString(R.string.trusted_partners));
        layoutList = (LinearLayout) rootView.findViewById(R.id.layoutTrustedPartner);
        DisplayMenu(layoutList, parentList);
        parentList.clear();

        parentList.add(GetString(R.string.terms_of_use));
        parentList.add(GetString(R.string.privacy_policy));
        layoutList = (LinearLayout) rootView.findViewById(R.id.layoutTerm);
        DisplayMenu(layoutList, parentList);
        parentList.clear();

        parentList.add(GetString(R.string.logout));
        layoutList = (LinearLayout) rootView.findViewById(R.id.layoutLogout);
        DisplayMenu(layoutList, parentList);

        // Runs after the rows exist so the ROW_VERSION row can be found, and uses the cached
        // version so the indicator appears before the network answer.
        CheckVersion();

        // Must be set before onResume reads the stored language; onActivityCreated, and so this
        // call, comes before onResume.
        sharedPreference = new SharedPreference(getActivity());

        asyncNewsCount taskGetData = new asyncNewsCount();
        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        taskGetData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");


    }

    /**
     * Does nothing while no version is cached (empty string). If IsNewerVersion returns true for
     * the cached value against the built-in string, it shows "!" on the version row. It raises the
     * profile count only from 0 to 1, so repeated checks never push it past 1, and then asks the
     * host to refresh. Otherwise it hides the indicator and resets the count.
     */
    private void CheckVersion() {
        String appsVersion = appSettings.GetPreference("LATEST_VERSION");
        if (appsVersion.length() > 0) {
            if (UtilCommon.IsNewerVersion(appsVersion, "2.60.7")) {
                // The indicator is searched inside the version row only, so other rows' indicators
                // are untouched.
                Button btnIndicator = (Button) rootView.findViewById(ROW_VERSION).findViewById(R.id.indicator);
                if (btnIndicator != null) {
                    btnIndicator.setVisibility(View.VISIBLE);
                    btnIndicator.setText("!");
                    if (appSettings.GetProfileCount() == 0) {
                        appSettings.AddProfileCount();
                    }
                    // Failures from the host refresh are swallowed so the indicator and count
                    // changes still stand.
                    try {
                        oParent.RefreshProfileStatus();
                    } catch (Exception ex) {

                    }
                }
            } else {
                Button btnIndicator = (Button) rootView.findViewById(ROW_VERSION).findViewById(R.id.indicator);
                if (btnIndicator != null) {
                    btnIndicator.setVisibility(View.GONE);
                    appSettings.ResetProfileCount();
                }
            }
        }
    }

    /**
     * Empties the container and inflates one label row per entry. The first row gets a top border,
     * later rows a middle border, and the last row a bottom border. For two labels that is top on
     * row 0 and middle plus bottom on row 1; a single row gets top and bottom.
     */
    private void DisplayMenu(LinearLayout layoutList, ArrayList<String> parentList) {
        layoutList.removeAllViews();
        for (int i = 0; i < parentList.size(); i++) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View m = null;
            m = mInflater.inflate(R.layout.item_list_label, null);
            // Matched by text, so the version row is found in whatever language the labels were
            // built.
            if (parentList.get(i).equals(GetString(R.string.version))) {
                m.setId(ROW_VERSION);
            }
            // Captured as final so the click listener passes this exact text to OnClickMenu.
            final String label = (String) parentList.get(i);
            if (label != null) {
                TextView txtItem = (TextView) m.findViewById(R.id.txtItem);
                txtItem.setText(label);
            }
            if (i == 0) {
                m.findViewById(R.id.lineBorderTop).setVisibility(View.VISIBLE);
            } else if (i > 0 && i < parentList.size()) {
                m.findViewById(R.id.lineBorderMid).setVisibility(View.VISIBLE);
            }

            if (i == parentList.size() - 1) {
                m.findViewById(R.id.lineBorderBottom).setVisibility(View.VISIBLE);
            }

            m.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OnClickMenu(label);
                }
            });


            layoutList.addView(m);
        }
    }

    /**
     * Finds the action by comparing the tapped label with the current localized strings; the first
     * equal string wins. Branches that only show a dialog or reset state leave intent null, so
     * nothing is started. A label that matches none of the strings does nothing.
     */
    private void OnClickMenu(String value) {
        Intent intent = null;

        if (value.equals(GetString(R.string.my_profile))) {
            intent = new Intent(context, UserProfile.class);
        } else if (value.equals(GetString(R.string.vibrate_settings))) {
            intent = new Intent(context, VibrateSettings.class);
        } else if (value.equals(GetString(R.string.privacy_settings))) {
            intent = new Intent(context, UserSecurity.class);
        } else if (value.equals(GetString(R.string.trusted_partners))) {
            intent =new Intent(context, TrustedPartner.class);
        } else if (value.equals(GetString(R.string.logout))) {
            AskLogout();
        } else if (value.equals(GetString(R.string.share_with_friends))) {
            ShowInviteOptions();
        } else if (value.equals(GetString(R.string.request_for_support))) {
            intent = new Intent(context, MoreSupport.class);
        } else if (value.equals(GetString(R.string.rate_app))) {
            intent = RateApp();
        } else if (value.equals(GetString(R.string.terms_of_use))) {
            intent = ShowTerms();
        } else if (value.equals(GetString(R.string.how_to_guide_and_faq))) {
            intent = ShowFAQ();
        } else if (value.equals(GetString(R.string.notification_settings))) {
            intent = new Intent(context, SettingsNotification.class);
        } else if (value.equals(GetString(R.string.news_updates))) {
            intent = new Intent(context, MoreNews.class);
        } else if (value.equals(GetString(R.string.version))) {
            intent = new Intent(context, MoreAbout.class);
        } else if (value.equals(GetString(R.string.show_guide))) {
            // Clearing the stored guide state first means the alert only confirms what has already
            // happened.
            resetShotState(context);
            ShowAlert(GetString(R.string.show_guide),
                    GetString(R.string.show_guide_message));
        } else if (value.equals(GetString(R.string.languages))) {
            intent = new Intent(context, Languages.class);
        } else if (value.equals(GetString(R.string.privacy_policy))) {
            intent = new Intent(context, ViewWeb.class);
            intent.putExtra("Title", GetString(R.string.privacy_policy));
            intent.putExtra("URL", "https://www.app-vendor.example/privacymobile");
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Wipes every key in the "Guide" preference file, the same file SharedPreference keeps its
     * guide counters in, so they all read 0 again. commit writes synchronously, and the three
     * CONST flags are raised for the running process.
     */
    private void resetShotState(Context context) {
        SharedPreferences sharedPreferencesGuide = context.getSharedPreferences("Guide", context.MODE_PRIVATE);
        sharedPreferencesGuide.edit().clear().commit();
        CONST.SHOW_GUIDE1 = true;
        CONST.SHOW_GUIDE2 = true;
        CONST.SHOW_GUIDE3 = true;

    }

    /**
     * Uses the fragment's own getString and getActivity, not the GetString wrapper, so it depends
     * only on the fragment being attached.
     */
    protected void ShowAlert(String title, String msg)
    {

        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setTitle(title);
        alertBox.setMessage(msg);
        alertBox.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        arg0.dismiss();
                        return;
                    }
                });
        alertBox.create().show();
    }


    /**
     * The dialog cannot be cancelled, so the user must pick. "Yes" logs out directly without
     * consulting logoutChecker, unlike the broadcast path.
     */
    private void AskLogout() {
        String alertMsg = GetString(R.string.are_you_sure_you_want_to_logout);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(alertMsg)
                .setCancelable(false)
                .setNegativeButton(GetString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(GetString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Logout();
                                LoginManager.getInstance().logOut();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Records the event first. Then, for every stored contact the chat service reports as
     * controlling this user, it sends a VIBEREQ END command and blanks that contact's request
     * timestamp; when svcChat is null this step is skipped entirely. The screen is then pinned to
     * its current orientation and the progress dialog and logout task start.
     */
    private void Logout() {

        oParent.trackEvent(PAGENAME, "Logout", "");

        ArrayList<dtoContact> alContact = new dalContact(context).GetContactList();
        for (int i = 0; i < alContact.size(); i++) {
            if (oParent.svcChat != null) {

                if (oParent.svcChat.GetPermissionTheyControlMe(alContact.get(i).getID())) {
                    oParent.svcChat.SendCommand("VIBEREQ", "END", alContact.get(i).getID());
                    new dalContact(context).UpdateContactRequestTimeStamp(alContact.get(i).getName(), "");
                }
            }
        }

        int iOrient = getResources().getConfiguration().orientation;
        if (iOrient == Configuration.ORIENTATION_PORTRAIT) {
            oParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            oParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Kept in a field because asyncLogout.onPostExecute dismisses it from another method.
        dialogProgress = ProgressDialog.show(oParent, GetString(R.string.please_wait) + " ...", GetString(R.string.logging_out) + "...", false);
        asyncLogout task = new asyncLogout();
        // Plain execute uses the serial executor, so this waits behind any task already queued
        // there.
        task.execute();
    }

    /**
     * Runs MainTab.Logout off the main thread and only logs its exceptions. onPostExecute
     * therefore always runs: it releases the orientation lock back to the sensor, dismisses the
     * dialog, and closes the host.
     */
    class asyncLogout extends AsyncTask<String, String, String> {
        private boolean bStatus = true;
        private String sMessage = "";
        private JSONObject jsonData;

        protected String doInBackground(String... arg0) {
            try {
                oParent.Logout();
            }
            catch (Exception ex) {
                VibeLog.e(PAGENAME, ex);
            }
            return null;
        }

        protected void onPostExecute(String strResultData) {
            oParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            dialogProgress.dismiss();
            oParent.Close();
        }
    }

    /**
     * Resolves through the host so labels come from MainTab's resources; only valid once oParent
     * is set in onActivityCreated.
     */
    private String GetString(int iStringID) {
        return oParent.GetString(iStringID);
    }

    /**
     * The message/rfc822 type limits the chooser to apps that accept email; subject and recipient
     * are prefilled.
     */
    private void ContactElretro() {
        oParent.trackEvent(PAGENAME, "Feedback", "");
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@app-vendor.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, GetString(R.string.subject_contact_us));
        startActivity(Intent.createChooser(email, GetString(R.string.select_email_app)));
    }

    /**
     * Returns a ViewWeb intent carrying a title and page URL. Tracking is recorded when the intent
     * is built, and OnClickMenu starts it.
     */
    private Intent ShowTerms() {
        Intent intent = new Intent(context, ViewWeb.class);
        intent.putExtra("Title", GetString(R.string.terms_of_use));
        intent.putExtra("URL", "https://www.app-vendor.example/terms");
        oParent.trackEvent(PAGENAME, "ShowTerms", "");

        return intent;
    }

    /**
     * Same pattern as ShowTerms; the title comes from guide_and_faq, not the row's own
     * how_to_guide_and_faq label.
     */
    private Intent ShowFAQ() {
        Intent intent = new Intent(context, ViewWeb.class);
        intent.putExtra("Title", GetString(R.string.guide_and_faq));
        intent.putExtra("URL", "https://www.app-vendor.example/FAQForMobile.aspx");

        oParent.trackEvent(PAGENAME, "ShowFAQ", "");
        return intent;
    }

    /**
     * Builds a market-scheme view intent; tracking failures are ignored so the intent is still
     * returned and started.
     */
    private Intent RateApp() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=YOUR_APP_ID"));
        try {
            oParent.trackEvent(PAGENAME, "RateApp", "");
        } catch (Exception ex) {
        }
        return intent;
    }
    /**
     * The item order fixes the indices SendInvite receives: 0 social, 1 email, 2 messaging.
     */
    public void ShowInviteOptions() {
        final CharSequence[] items = {
                GetString(R.string.social_facebook),
                GetString(R.string.email),
                GetString(R.string.messaging),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(GetString(R.string.share));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SendInvite(which);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps the chosen index to a channel name, records it, and requests a referral code for that
     * channel; any other index does nothing.
     */
    private void SendInvite(int which) {
        if (which == 0) {
            oParent.trackEvent(PAGENAME, "ShareSocial", "");

            new generateReferralCode("social").execute();

        }
        else if (which == 1) {
            oParent.trackEvent(PAGENAME, "ShareMail", "");

            new generateReferralCode("email").execute();
        }
        else if (which == 2) {

            oParent.trackEvent(PAGENAME, "ShareSms", "");

            new generateReferralCode("sms").execute();
        }
    }

    /**
     * onPreExecute shows a progress dialog on the main thread. doInBackground fetches a referral
     * code with an HTTP GET, and onPostExecute dismisses the dialog and either shows an error or
     * hands the code to the chosen channel.
     */
    private class generateReferralCode extends AsyncTask<String, String, String> {

        JSONObject jsonResult;
        /**
         * Starts false, so a missing JSON result or any exception before "Status" is read sends
         * onPostExecute down the error path.
         */
        boolean bStatus;
        String whereTo;
        String referralCode;
        private ProgressDialog dialog;

        public generateReferralCode(String whereTo) {
            this.whereTo = whereTo;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(Settings.this.context);
            dialog.setMessage("Loading...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                WebService svc = new WebService(Settings.this.context);
                svc.SetRequestType(WebService.WebRequestType.GENERATE_REFERRAL_CODE);

                svc.setURLPage(svc.GetURLPage());
                dtoHttpRequest jsonData = svc.HTTPGetJson();

                if (jsonData.HasJSONResult()) {
                    jsonResult = jsonData.GetJSONResult();
                    bStatus = jsonResult.getBoolean("Status");
                    referralCode = jsonResult.getString("ReferralCode");
                }

            } catch (Exception ex) {
                VibeLog.e(PAGENAME, ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String strResultData) {
            dialog.dismiss();

            try {
                if (!bStatus) {
                    // With no JSON result the error alert shows an empty message.
                    String sMessage = jsonResult != null ? jsonResult.getString("Message") : "";
                    ShowAlert(GetString(R.string.error), sMessage);
                } else {
                    // Routes by channel. "email" opens InviteEmail with the code; "sms" opens an
                    // sms: view with body text and the invite link ending in the code; "social"
                    // offers a text share through a chooser. Any other channel value does nothing.
                    if (whereTo.equals("email")) {
                        Intent intent = new Intent(context, InviteEmail.class);
                        intent.putExtra("referralCode", referralCode);
                        startActivity(intent);


                    } else if (whereTo.equals("sms")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("sms:"));
                        String sBody = GetString(R.string.invite_body) + "\n\n";
                        sBody += GetString(R.string.invite_body2) + "\n" + "https://www.app-vendor.example/invite?ref=" + referralCode;
                        intent.putExtra("sms_body", sBody);
                        startActivity(intent);
                    } else if (whereTo.equals("social")) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, GetString(R.string.invite_subject));
                        String sBody = GetString(R.string.invite_body) + "\n\n";
                        sBody += GetString(R.string.invite_body2) + "\n" + "https://www.app-vendor.example/invite?ref=" + referralCode;
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
                        startActivity(Intent.createChooser(intent, "Share using"));
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Posts the user's nickname and platform to the news-count service and records Status and
     * Message. onPostExecute only acts on a successful response, and only on its latest-version
     * field.
     */
    class asyncNewsCount extends AsyncTask<String, String, String> {

        boolean bStatus = true;
        String sMessage = "";
        JSONObject jsonData;

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObjSend = new JSONObject();
                jsonObjSend.put("Username", appSettings.getNickname());
                jsonObjSend.put("Platform", "androidweb");
                WebService svc = new WebService(context);
                svc.SetRequestType(WebService.WebRequestType.GET_NEWS_COUNT);
                dtoHttpRequest httpData = svc.HttpPostGetCacheJson(jsonObjSend, 0L);
                if (httpData.HasJSONResult()) {
                    jsonData = httpData.GetJSONResult();
                    bStatus = jsonData.getBoolean("Status");
                    if (!bStatus) {
                        sMessage = jsonData.getString("Message");
                    }
                }
            } catch (Exception e) {
                VibeLog.e(PAGENAME, e);
                // Marks the result failed so onPostExecute skips the version update.
                bStatus = false;
                sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (bStatus && jsonData != null) {
                String sAppsVersion = "";
                // A missing key leaves the version empty, which skips both the store and the
                // re-check.
                try {
                    sAppsVersion = jsonData.getString("LatestAvailableVersionNo");
                } catch (JSONException e) {
                }
                if (sAppsVersion.length() > 0) {
                    // Cached so the next InitPage can show the indicator before any network
                    // answer, then applied to the rows already on screen.
                    appSettings.SetPreference("LATEST_VERSION", sAppsVersion);
                    CheckVersion();
                }
            }
        }
    }
    @Override
    public void onDestroy(){
        // Uses the context captured in onCreateView, the same one the receiver was registered
        // with.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(LogoutReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Locale locale = new Locale(sharedPreference.getAppLanguage());
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Compared before conf.locale is overwritten on the next line; afterwards the two would
        // always be equal.
        boolean bChanged = !locale.equals(conf.locale);
        conf.locale = locale;
        // Applies the stored language, or the device language when none is stored, to the
        // fragment's Resources on every resume; when that changes the language, the rows are
        // built again in it, the one OnClickMenu compares their labels with.
        res.updateConfiguration(conf, dm);
        if (bChanged)
            InitPage();

    }
}
