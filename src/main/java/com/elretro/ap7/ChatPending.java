/*
 * Lists the user's outgoing contact requests, read from the locally cached contact-list response,
 * and lets the user withdraw one. onActivityCreated runs InitPage first, which builds the list,
 * adapter and analytics, and then GetCacheData, which parses the cached OutgoingContactRequest
 * array into dtoContact rows. Tapping a row asks for confirmation and then starts AsyncUpdate,
 * which posts a withdraw action with that row's RequestID. On success, AsyncUpdate asks the
 * hosting MainTab to refresh and sends a withdraw chat command. The progress dialog field is
 * shared between AsyncUpdate and the public dismiss().
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatPending extends Fragment {

    /**
     * Action type passed as the task's only parameter, and compared again in onPostExecute to
     * decide whether a chat command is sent.
     */
    private final String WITHDRAW = "withdraw";
    private String PAGENAME;
    private View rootView;
    private Context context;
    private ProgressDialog progress;
    private LinearLayout layoutContent;
    private AppSettings appSettings;
    private Analytics analytics;
    private ListView mListView;
    private ArrayList<dtoContact> maList;
    private ChatUserListAdapter mListAdapter;

    /**
     * Position of the tapped row; the Yes handler reads it when Yes is pressed, not when the row
     * was tapped.
     */
    private int mnContactIndex;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitPage must run before GetCacheData, because GetCacheData uses maList, mListAdapter
        // and layoutContent, which InitPage creates.
        InitPage();
        GetCacheData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_pending, container, false);
        // InitPage, the dialogs and every WebService use this context, so onCreateView must have
        // run before them.
        context = rootView.getContext();
        return rootView;
    }

    private void InitPage() {
        PAGENAME = "ChatPending";
        analytics = new Analytics(context);
        appSettings = new AppSettings();
        appSettings.init(context);

        if (PAGENAME.length() > 0) {
            analytics.trackPageView("/" + PAGENAME);
        }

        layoutContent = (LinearLayout) rootView.findViewById(R.id.layoutContent);
        maList = new ArrayList<>();
        // The adapter is built on maList itself, so later clear and add calls on maList appear
        // after notifyDataSetChanged without setting the adapter again.
        mListAdapter = new ChatUserListAdapter(context,
                R.layout.item_list_chat_userlist, maList, CONST.CHAT_TAGS[1]);
        mListView = (ListView) rootView.findViewById(R.id.listViewPending);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(ListItemClickListener);
        mListView.setOnScrollListener(ScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the rows from the cached GET_CONTACT_LIST response only; no request goes to the
     * network here. With no cache, the list stays empty and the empty-state layout is shown.
     */
    public void GetCacheData() {
        // Cleared first so that repeated calls do not duplicate rows.
        maList.clear();
        WebService oService = new WebService(context);
        oService.SetRequestType(WebService.WebRequestType.GET_CONTACT_LIST);

        JSONObject jsonResult = oService.GetJSONCacheData();

        if (jsonResult != null) {
            try {
                // A missing key or a malformed item throws and jumps to the catch, which keeps the
                // rows added before the failure.
                JSONArray jsonArray = jsonResult.getJSONArray("OutgoingContactRequest");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int nGender = jsonArray.getJSONObject(i).getInt("ContactGender");
                    String sPhotoURL = jsonArray.getJSONObject(i).getString("ContactProfilePhotoURI");
                    String sNick = jsonArray.getJSONObject(i).getString("ContactUsername");
                    int nRequestID = jsonArray.getJSONObject(i).getInt("RequestID");
                    String sRequestDate = jsonArray.getJSONObject(i).getString("RequestDate");
                    // The chat ID is the nickname plus a fixed domain suffix, while the displayed
                    // name keeps the bare nickname.
                    String sUserName = sNick + "@chat.messenger.example";

                    dtoContact oDto = new dtoContact();
                    oDto.setID(sUserName);
                    oDto.setName(sNick);
                    oDto.setProfilePhotoURI(sPhotoURL);
                    oDto.setRequestID(nRequestID);
                    oDto.setGender(nGender);

                    // The request date is stored in an otherwise empty message so the adapter can
                    // show it. The pattern reads only year-month-day, so parse ignores any time
                    // part after the day, and a string that does not start in that form throws
                    // ParseException.
                    dtoChatMessage lastChat = new dtoChatMessage();
                    Date oDate = new SimpleDateFormat("yyyy-MM-dd").parse(sRequestDate);
                    lastChat.setDate(oDate);
                    oDto.setLastChatMessage(lastChat);

                    maList.add(oDto);
                }
                mListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                VibeLog.e(PAGENAME, e);
                // Also notified on failure, so rows parsed before the exception still appear.
                mListAdapter.notifyDataSetChanged();
            }
        }

        // layoutContent acts as the empty-state view: it is hidden as soon as at least one row
        // exists.
        if (!maList.isEmpty()) {
            layoutContent.setVisibility(View.GONE);
        } else {
            layoutContent.setVisibility(View.VISIBLE);
        }
    }

    private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            mnContactIndex = position;

            // The message is the localized question followed by the contact's bare nickname.
            String sMessage = GetString(R.string.do_you_want_to_cancel) + " " + maList.get(position).getName() + "? ";
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(sMessage).setCancelable(true)
                    .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The contact is taken from maList through mnContactIndex at the
                            // moment Yes is pressed.
                            AsyncUpdate oAsync = new AsyncUpdate(maList.get(mnContactIndex));
                            // Run on the thread pool rather than the default serial executor; the
                            // action string arrives as params[0].
                            oAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WITHDRAW);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    };

    /**
     * Forwards the start and end of touch scrolling to the hosting activity, with a cast that
     * requires context to be a MainTab.
     */
    private AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view,
                                         int scrollState) {

            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                ((MainTab) context).TriggerButtonAnimation();
            }

            if (scrollState == SCROLL_STATE_IDLE) {
                ((MainTab) context).TriggerStopButtonAnimation();
            }
        }

        @Override
        public void onScroll(AbsListView view,
                             int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

    };

    /**
     * One-shot task for a single contact: onPreExecute shows the progress dialog, doInBackground
     * posts the action, and onPostExecute shows an error or refreshes.
     */
    private class AsyncUpdate extends AsyncTask<String, String, String> {
        /**
         * Starts as true, so a response without a JSON body counts as success.
         */
        boolean bStatus = true;
        String sMessage = "";
        String actionType;
        dtoContact contact;

        public AsyncUpdate(dtoContact contact) {
            this.contact = contact;
        }

        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot close it with back while the
            // request runs.
            progress = ProgressDialog.show(context, "", GetString(R.string.processing), true, false);
        }

        protected String doInBackground(String... params) {
            try {
                actionType = params[0];

                JSONObject oNewApply = new JSONObject();
                oNewApply.put("Username", appSettings.getNickname());
                oNewApply.put("RequestID", contact.getRequestID());
                oNewApply.put("ActionType", actionType);

                WebService oService = new WebService(context);
                oService.SetRequestType(WebService.WebRequestType.PROCESS_MULTIPLE_CONTACT_REQUEST);
                dtoHttpRequest oHttpResult = oService.HttpPostGetJson(oNewApply);

                // When the server returns Status false, its Message is appended for the error
                // dialog.
                if (oHttpResult.HasJSONResult()) {
                    JSONObject jsonResult = oHttpResult.GetJSONResult();
                    bStatus = jsonResult.getBoolean("Status");
                    if (!bStatus) {
                        sMessage += jsonResult.getString("Message");
                    }
                }
            } catch (Exception e) {
                bStatus = false;
                VibeLog.e(PAGENAME, e);
                // Falls back to toString when the exception has no localized message, so the
                // dialog shows at least the exception class.
                sMessage += e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                progress.dismiss();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            if (!bStatus) {
                progress.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(GetString(R.string.error)).setMessage(sMessage).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).create();
                alertDialog.show();
            } else {
                ((MainTab) context).RefreshData();

                // Only a withdraw sends a chat command. The destination is the bare nickname, not
                // the "@chat.messenger.example" ID.
                if (actionType.equals(WITHDRAW)) {
                    String commandType = ServiceChatNew.CMD_CONTACT_WITHDRAW;
                    String destination = contact.getName();

                    UtilCommon.SendCommand(context, "SYS", commandType, destination);

                }
            }
        }
    }

    /**
     * Closes the progress dialog shown by AsyncUpdate; does nothing if no task has shown one yet.
     */
    public void dismiss() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Resolves strings through the context captured in onCreateView.
     */
    private String GetString(int resID) {
        String sMsg = context.getResources().getString(resID);
        return sMsg;
    }

}
