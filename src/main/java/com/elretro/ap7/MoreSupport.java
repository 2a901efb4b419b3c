/*
 * Shows a support request form and posts it to a web service on a background task. The category
 * spinner, email, title and message fields can be prefilled from intent extras and from the stored
 * user profile. InitPage loads settings and the profile, wires the spinner and buttons, then runs
 * PopulateData; a "dontLikeApp" extra then overwrites the message and header text. Send is refused
 * while the last successful request is under eight hours old; otherwise CheckInput validates the
 * form and AsyncSendSupport builds a JSON body from the fields and mnSelectedItem. On success the
 * task stores the current time, which the next Send reads for its cooldown check.
 */
package com.elretro.ap7;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * More support class
 */
public class MoreSupport extends BaseActivity {

    private dalUser dbUser;
    /**
     * Profile looked up by the stored nickname; its email fills txtEmail in PopulateData whether
     * or not extras are present.
     */
    private dtoUserProfile oUser;
    /**
     * Shared by AsyncSendSupport: onPreExecute creates the dialog and onPostExecute dismisses it.
     */
    private ProgressDialog progress;
    /**
     * Category labels from the support_error_list resource, indexed the same as spinner positions;
     * the last label gets special treatment in onItemSelected.
     */
    private ArrayList<String> mList;
    private SpinnerAdapter mAdapter;
    /**
     * Category state read by CheckInput and the send task: 0 means no category chosen, -1 means
     * the last entry was picked, and any other value is the spinner position sent as Category.
     */
    private int mnSelectedItem;
    /**
     * Supplies the nickname sent as Username and keeps the time of the last successful request
     * used for the cooldown.
     */
    private AppSettings appSettings;
    private Spinner spinnerCategory;
    private EditText txtEmail, txtTitle, txtMessage;
    private Button btnBack, btnSend;
    /**
     * Set from the "dontLikeApp" extra; its only effect is the text replacement at the end of
     * InitPage.
     */
    private Boolean dontLikeApp = false;
    private TextView txtTitleText;

    /**
     * On activity create override function
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_support);
        InitPage();
    }

    /**
     * On activity resume override function
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * init data for activity
     */
    private void InitPage() {
        // Starts at 0 so validation treats the form as having no category until the extras or the
        // user choose one.
        mnSelectedItem = 0;
        appSettings = new AppSettings();
        // Must run before the nickname and support-time reads below and in the click handler.
        appSettings.init(this);
        dbUser = new dalUser(this);
        oUser = dbUser.GetUserProfile(appSettings.getNickname());
        // The adapter and the selection listener both read this same list by position.
        mList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.support_error_list)));
        spinnerCategory = (Spinner) findViewById(R.id.spinnerCategory);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtTitle = (EditText) findViewById(R.id.txtTitle);
        txtMessage = (EditText) findViewById(R.id.txtMessage);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnSend = (Button) findViewById(R.id.btnSend);
        txtTitleText = (TextView) findViewById(R.id.txtTitleText);

        mAdapter = new SpinnerAdapter(this, R.layout.item_list_spinner, mList);
        spinnerCategory.setAdapter(mAdapter);

        // Registered before PopulateData calls setSelection, so the restored position also passes
        // through onItemSelected and its last-entry mapping.
        spinnerCategory.setOnItemSelectedListener(ItemSelectedListener);
        btnBack.setOnClickListener(ClickListener);
        btnSend.setOnClickListener(ClickListener);
        // Runs before the dontLikeApp check, so that check's text replaces any message taken from
        // the SupportMessage extra.
        PopulateData();

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            dontLikeApp = extra.getBoolean("dontLikeApp", false);
            if (dontLikeApp) {
                txtMessage.setText(GetString(R.string.feedback_desc));
                txtTitleText.setText(GetString(R.string.feedback_title));
            }
        }
    }

    /**
     * populate data from bundle
     */
    private void PopulateData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt gives 0 when the key is absent, which leaves the first entry selected and
            // fails the category check.
            int nSupportCategory = bundle.getInt("SupportCategory");
            String sSupportTitle = bundle.getString("SupportTitle");
            String sSupportMessage = bundle.getString("SupportMessage");
            mnSelectedItem = nSupportCategory;
            spinnerCategory.setSelection(mnSelectedItem);
            // A missing or empty extra keeps whatever text the layout already has.
            if (sSupportTitle != null && sSupportTitle.length() > 0) {
                txtTitle.setText(sSupportTitle);
            }
            if (sSupportMessage != null && sSupportMessage.length() > 0) {
                txtMessage.setText(sSupportMessage);
            }
        }
        txtEmail.setText(oUser.getEmail());
        // Focus goes to the message box, the one field the extras and profile may leave empty.
        txtMessage.requestFocus();
    }

    /**
     * Onclick listener event handler
     */
    private View.OnClickListener ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener, so the view is matched by identity against the
            // stored fields.
            if (v == btnBack) {
                onBackPressed();
            } else if (v == btnSend) {
                // A stored time of 0 or less means no earlier successful send, so the cooldown is
                // skipped. Example: a send 3 hours ago gives lPastTime 10,800,000 ms, below the
                // 28,800,000 ms limit, so the alert shows and nothing is sent.
                if(appSettings.getSupportTime() > 0) {
                    long lPastTime = (new Date()).getTime() - appSettings.getSupportTime();
                    // Sending is refused while fewer than 8 hours have passed.
                    if (lPastTime < 8L * 60 * 60 * 1000) {
                        ShowAlert(GetString(R.string.sorry), GetString(R.string.support_fail));
                        return;
                    }
                }
                // An empty result means every check passed; otherwise it holds one line per failed
                // check.
                String sMessage = CheckInput();
                if (sMessage.length() == 0) {
                    // The order email, title, message must match params[0], params[1] and
                    // params[2] in doInBackground.
                    String[] params = new String[]{txtEmail.getText().toString(),
                            txtTitle.getText().toString(), txtMessage.getText().toString()};
                    AsyncSendSupport send = new AsyncSendSupport();
                    // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind
                    // other AsyncTasks on the default serial executor.
                    send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    // Tracked when the request starts, before its outcome is known.
                    trackEvent(PAGENAME, "Request for Support", "");
                } else {
                    ShowAlert(GetString(R.string.error), sMessage);
                }
            }
        }
    };

    /**
     * Item change listener event handler
     */
    private AdapterView.OnItemSelectedListener ItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mnSelectedItem = position;
            // The comparison is by text, not index, so any entry whose label equals the last one
            // also becomes -1.
            String sCategory = mList.get(position);
            if (sCategory.equals(mList.get(mList.size() - 1))) {
                mnSelectedItem = -1;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Check input - validation check
     *
     * @return String
     */
    private String CheckInput() {
        UtilCommon oUtil = new UtilCommon();
        // Each failed check appends one "- " line, so the alert can list several problems at once.
        String sMessage = "";
        // Index 0 counts as no category chosen. The value -1 from the last entry passes and that
        // request is sent with Category 0.
        if (mnSelectedItem == 0) {
            sMessage += "- " + GetString(R.string.cateogry_req) + "\n";
        }

        // Only length is checked, so a message of spaces passes.
        int nMessageLen = txtMessage.getText().toString().length();
        if (nMessageLen == 0) {
            sMessage += "- " + GetString(R.string.message_req) + "\n";
        }

        String sEmail = txtEmail.getText().toString();
        if (sEmail.length() < 6) {
            sMessage += "- " + GetString(R.string.email_req);
        } else if (!oUtil.IsValidEmail(sEmail)) {
            sMessage += "- " + GetString(R.string.invalid) + " " + GetString(R.string.email);
        }
        return sMessage;
    }

    /**
     * Custom spinner adapter class
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {

        /**
         * Same list instance as mList, so positions match the activity's labels.
         */
        private ArrayList<String> list;
        private int layoutID;
        private Context context;

        public SpinnerAdapter(Context context, int layoutID, ArrayList<String> listItem) {
            super(context, layoutID, listItem);
            list = listItem;
            this.context = context;
            this.layoutID = layoutID;
        }

        /**
         * getDropDownView override function
         */
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // The open dropdown and the closed spinner use the same row layout.
            return getCustomView(position, cnvtView, prnt);
        }

        /**
         * getView override function
         */
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * get custom view function
         */
        private View getCustomView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a new
            // row is inflated.
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layoutID, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String title = list.get(position);
            if (title != null) {
                holder.txtTitle.setText(title);
            }
            return view;
        }
    }

    /**
     * View holder class for custom spinner
     */
    private class ViewHolder {
        public TextView txtTitle;
    }

    /**
     * Async task for sending out support request
     */
    private class AsyncSendSupport extends AsyncTask<String, String, String> {

        /**
         * Written in doInBackground and read in onPostExecute, which decides between the error
         * alert and the thank-you alert.
         */
        boolean bStatus = false;
        String sMessage = "";

        /**
         * onPreExecute override function
         */
        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits on the dialog until
            // onPostExecute dismisses it.
            progress = ProgressDialog.show(MoreSupport.this, "", GetString(R.string.processing), true, false);
        }

        /**
         * doInBackground override function
         */
        @Override
        protected String doInBackground(String... params) {

            try {
                JSONObject data = new JSONObject();
                data.put("Username", appSettings.getNickname());
                data.put("Email", params[0]);
                // Device model followed by the OS release in parentheses, for example a model "X1"
                // on release "9" gives "X1(9)".
                data.put("OSVersion", Build.MODEL + "(" + Build.VERSION.RELEASE + ")");
                data.put("AppVersion", "2.60.7");
                // Maps the last-entry marker -1 back to category 0.
                data.put("Category", mnSelectedItem == -1 ? 0 : mnSelectedItem);
                data.put("Status", 0);
                data.put("Subject", params[1]);
                data.put("MessageContent", params[2]);

                WebService ws = new WebService(MoreSupport.this);
                ws.SetRequestType(WebService.WebRequestType.SEND_SUPPORT_REQUEST);
                dtoHttpRequest dto = ws.HttpPostGetJson(data);

                // With no JSON result bStatus stays false and the error alert shows whatever
                // sMessage holds, possibly empty text. An exception below puts its description there.
                if (dto.HasJSONResult()) {
                    JSONObject json = dto.GetJSONResult();
                    // getBoolean throws a JSONException when "Status" is missing; the catch below
                    // then puts that exception's text into sMessage.
                    bStatus = json.getBoolean("Status");
                    if (!bStatus)
                        sMessage += json.getString("Message");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Replaces any server message gathered so far with the exception text.
                sMessage = ex.toString();
            }
            // The result is unused; the outcome travels through bStatus and sMessage.
            return null;
        }

        /**
         * onPostExecute override function
         */
        @Override
        protected void onPostExecute(String result) {
            // Dismissed before either alert so the alert is not hidden behind the dialog.
            progress.dismiss();
            if (!bStatus) {
                ShowAlert(GetString(R.string.error), sMessage);
            } else {
                ShowAlert(GetString(R.string.thank_you), GetString(R.string.support_done));
                Date date = new Date();
                // The cooldown clock starts only after a successful send; failures leave the
                // stored time unchanged.
                appSettings.updateSupportTime(date.getTime());
            }
        }
    }

    /**
     * On activity stop override function
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * On activity destroy override function
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
