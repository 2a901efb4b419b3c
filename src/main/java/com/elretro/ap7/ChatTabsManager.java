/*
 * Hosts a two-page ViewPager of chat lists (ChatActive and ChatIncoming) with sliding tabs, an
 * add-contact button and a step-by-step showcase guide. LoadData and RefreshData start
 * AsyncGetContacts, which posts the GET_CONTACT_LIST request. Back on the UI thread, that task
 * updates the incoming-request badge and hands the JSON to the pager adapter's pages. The
 * oAsyncGet field keeps fetches from overlapping: a new task starts only while it is null, and
 * onPostExecute clears it. A REFRESH_DATA broadcast receiver, registered in InitTabs and
 * unregistered in onDestroy, also triggers RefreshData.
 */
package com.elretro.ap7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.util.SlidingTabLayout;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class ChatTabsManager extends Fragment {
    private final String PAGENAME = "ChatTabsManager";
    private String[] TABS_TITLE;
    private View rootView;
    private Context context;
    private ViewPager view_pager;
    /**
     * Static so that getInnerTabView can reach it without an instance; it holds the tab strip set
     * by the latest InitTabs call.
     */
    private static SlidingTabLayout sliding_tab;
    private ChatPagerAdapter pager_adapter;
    private ChatActive chatActive;
    private ImageButton btnAddContact;
    private AppSettings appSettings;
    /**
     * Set when LoadData starts its fetch, so later LoadData calls return early; the no-cache retry
     * path clears it again.
     */
    private boolean mbInit;
    /**
     * Chooses the retry budget after a failed fetch: up to MAX_RETRY retries while false, one
     * retry while true.
     */
    private boolean mbHasCacheData;
    private AsyncGetContacts oAsyncGet;
    private byte MAX_RETRY;
    /**
     * Retries made after failed fetches, compared against MAX_RETRY or 1.
     */
    private int mnRetry;
    private SharedPreference sharedPreference;
    private ShowcaseView showcaseView;
    private float ANIMATE_BUTTON_HEIGHT;
    /**
     * Step index of the showcase guide; ClickListener advances it after each click.
     */
    private int counter;

    public ChatTabsManager() {
        this.counter = 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InitTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_tabs_manager, container, false);
        context = rootView.getContext();
        return rootView;
    }

    private void InitTabs() {
        // Converts 86dp to pixels; at density 2.0, for example, this gives 172 px, the distance
        // AnimateButton slides the add-contact button down.
        ANIMATE_BUTTON_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, context.getResources().getDisplayMetrics());
        appSettings = new AppSettings();
        appSettings.init(context);
        mbInit = false;
        mbHasCacheData = false;
        MAX_RETRY = 3;
        mnRetry = 0;
        TABS_TITLE = new String[3];
        TABS_TITLE[0] = GetString(R.string.chats);
        TABS_TITLE[1] = GetString(R.string.pending);

        btnAddContact = (ImageButton) rootView.findViewById(R.id.btnAddContact);
        btnAddContact.setOnClickListener(ButtonClickListener);

        view_pager = (ViewPager) rootView.findViewById(R.id.fragment_view_pager);
        pager_adapter = new ChatPagerAdapter(getChildFragmentManager());
        view_pager.setAdapter(pager_adapter);
        // The limit equals the page count, so both pages stay alive and keep their lists when the
        // user switches tabs.
        view_pager.setOffscreenPageLimit(pager_adapter.getCount());

        sliding_tab = (SlidingTabLayout) rootView.findViewById(R.id.fragment_sliding_tabs);
        sliding_tab.setDistributeEvenly(true);
        sliding_tab.setTextColor(R.drawable.sel_inner_tab);
        sliding_tab.setCustomTabView(R.layout.item_tab_indicator_text, R.id.txtTitle, R.id.txtIndicator);
        // Returns the same indicator color for every tab position.
        sliding_tab.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.dark_pink);
            }
        });
        sliding_tab.setViewPager(view_pager);

        IntentFilter filter = new IntentFilter(CONST.REFRESH_DATA);
        // Registered on the view's context; onDestroy unregisters it.
        context.registerReceiver(refreshReceiver, filter);
        sharedPreference = new SharedPreference(getActivity());

    }

    /**
     * Looks up a tab view by position in the static tab strip; the guide uses it to target tabs 0
     * and 1.
     */
    public static View getInnerTabView(Integer position) {
        return sliding_tab.getTabView(position);
    }

    private View.OnClickListener ButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == btnAddContact) {
                Intent oIntent = new Intent(context, ChatAddRequest.class);
                // The result returns to onActivityResult, which refreshes when the activity
                // reports RESULT_OK.
                startActivityForResult(oIntent, CONST.RESULT_ADD_PARTNER);
            }
        }
    };

    /**
     * Keeps direct references to both pages so data can be pushed into them. instantiateItem
     * replaces these references with the fragments the FragmentManager actually shows, which after
     * a state restore can be saved instances rather than the ones built in the constructor.
     */
    private class ChatPagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();
        private ChatIncoming chatIncoming;

        public ChatPagerAdapter(FragmentManager fm) {
            super(fm);
            // Assigns the outer chatActive field, which ClickListener and UpdateList also read.
            chatActive = new ChatActive();
            chatIncoming = new ChatIncoming();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment pos = null;
            switch (position) {
                case 0:
                    pos = chatActive;
                    break;
                case 1:
                    pos = chatIncoming;
                    break;
            }
            return pos;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return TABS_TITLE[position];
        }

        /**
         * Only chatActive receives the JSON; chatIncoming is told to run its own GetCacheData
         * instead.
         */
        public void PopulateData(JSONObject jsonResult) {
            Log.i(PAGENAME, "PopulateData");
            chatActive.ShowAcceptedData(jsonResult);
            chatIncoming.GetCacheData();

        }

        public void dismiss() { //used when data is loaded
            chatActive.dismiss();
            chatIncoming.dismiss();
        }

        public void StopRefresh() { //used when data is loaded
            chatActive.StopRefresh();
        }

        public void HandleContactRequest(boolean status) {
            chatIncoming.HandleContactRequest(status);
        }

        public void UpdateList() {
            chatActive.LoadData();
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the position from registeredFragments so it holds only the pages that are
            // currently instantiated.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            if (position == 0) {
                chatActive = (ChatActive) fragment;
            } else if (position == 1) {
                chatIncoming = (ChatIncoming) fragment;
            }
            return fragment;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A resultCode of -1 is Activity.RESULT_OK.
        if ((requestCode == CONST.RESULT_ADD_PARTNER) && (resultCode == -1)) {
            RefreshData();
        }
    }

    /**
     * Unlike LoadData, this ignores mbInit, so it can fetch again after the first load. The
     * "refresh" value in the second parameter makes the task pass 0L instead of 1L.
     */
    public void RefreshData() {
        if (!AppSettings.hasInternet()) {
            return;
        }

        if (oAsyncGet == null) {
            oAsyncGet = new AsyncGetContacts();
            oAsyncGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "refresh", "");
        }
    }

    /**
     * Starts the first fetch at most once: it returns early when there is no internet, when mbInit
     * shows an earlier start, or while a task is still running.
     */
    public void LoadData() {
        // Remote call added only if User is online.
        if (!AppSettings.hasInternet()) {
            return;
        }

        if (mbInit) {
            return;
        }

        if (oAsyncGet != null)
            return;

        // Set before the task starts, so a second call made before the task ends also returns
        // early.
        mbInit = true;
        oAsyncGet = new AsyncGetContacts();
        oAsyncGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "", "");
    }

    /**
     * Asks both pages to stop their refresh state and close their progress dialogs.
     */
    public void stopRefershing() {
        if (pager_adapter != null) {
            pager_adapter.StopRefresh();
            pager_adapter.dismiss();
        }
    }

    public void HandleContactRequest(boolean status) {
        pager_adapter.HandleContactRequest(status);
    }

    public void UpdateList() {
        if (pager_adapter != null) {
            pager_adapter.UpdateList();
        }
    }

    /**
     * Fetches the contact list off the UI thread; onPostExecute clears the oAsyncGet guard,
     * handles token and retry cases, and pushes the result into the pages.
     */
    private class AsyncGetContacts extends AsyncTask<String, String, String> {
        private boolean bStatus = true;
        private String sMessage = "";
        private JSONObject jsonResult;

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject oNew = new JSONObject();
                oNew.put("Username", AppSettings.getNicknameStatic());

                WebService oService = new WebService(context);
                oService.SetRequestType(WebService.WebRequestType.GET_CONTACT_LIST);
                dtoHttpRequest oHttpResult;

                // params[1] is "refresh" when called from RefreshData and empty when called from
                // LoadData; it selects 0L or 1L as the second argument to HttpPostGetCacheJson.
                if (params[1].length() > 0) {
                    oHttpResult = oService.HttpPostGetCacheJson(oNew, 0L);
                } else {
                    oHttpResult = oService.HttpPostGetCacheJson(oNew, 1L);
                }

                // With no JSON body, jsonResult stays null while bStatus stays true. The count
                // update then throws inside its own try, and PopulateData receives null.
                if (oHttpResult.HasJSONResult()) {
                    jsonResult = oHttpResult.GetJSONResult();
                }
            } catch (Exception e) {
                VibeLog.e(PAGENAME, e);
                bStatus = false;
                // The raw message is kept so onPostExecute can compare it with "INVALID_TOKEN".
                sMessage = e.getMessage() != null ? e.getMessage() : "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clears the guard so that the retry below, and later LoadData or RefreshData calls,
            // can start a new task; cancelling a task that has already finished has no effect.
            if (oAsyncGet != null) {
                try {
                    oAsyncGet.cancel(true);
                    oAsyncGet = null;
                } catch (Exception e) {

                }
            }
            if (!bStatus) {
                // An invalid token logs the user out through MainTab instead of retrying.
                if (sMessage.equals("INVALID_TOKEN")) {
                    RedirectInvalidToken();
                } else {
                    // Starting point... if API fails and no Cache is found...
                    if (!mbHasCacheData) {
                        if (mnRetry < MAX_RETRY) {
                            mbInit = false;
                            LoadData();
                            mnRetry++;
                        }
                    } else {
                        if (mnRetry < 1) {
                            LoadData();
                            mnRetry++;
                        }
                    }
                }
            } else {
                //clear PartnerNick
                try{
                    // When the accepted, outgoing and incoming lists are all empty, the partner
                    // nick is cleared and the incoming count is set to 0.
                    if(jsonResult.getJSONArray("AcceptedContact").length() == 0
                            && jsonResult.getJSONArray("OutgoingContactRequest").length() == 0
                            && jsonResult.getJSONObject("IncomingContactRequestList").getJSONArray("IncomingContactRequestList").length() == 0){
                        appSettings.setPartnerNick("");
                        appSettings.SetIncomingCount(0);
                        sliding_tab.updateCount(1, appSettings.GetIncomingCount());
                        ((MainTab) context).RefreshChatMessage();


                    } else{
                        // The tab 1 badge shows the number of incoming requests; for example, two
                        // items in the nested list give a badge of 2.
                        int sNickCount = jsonResult.getJSONObject("IncomingContactRequestList").getJSONArray("IncomingContactRequestList").length();
                        appSettings.SetIncomingCount(sNickCount);
                        sliding_tab.updateCount(1, appSettings.GetIncomingCount());
                        ((MainTab) context).RefreshChatMessage();
                    }
                }catch(Exception ex){

                }
                // Runs even when the count update above threw.
                pager_adapter.PopulateData(jsonResult);
            }
            // Runs after both success and failure, so the pages always leave their refresh state.
            pager_adapter.StopRefresh();
            pager_adapter.dismiss();
        }
    }

    private String GetString(int resID) {
        String sID = context.getResources().getString(resID);
        return sID;
    }

    /**
     * Logs out through the host activity, which requires context to be a MainTab.
     */
    protected void RedirectInvalidToken() {
        ((MainTab) context).Logout();
    }


    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any REFRESH_DATA broadcast goes through RefreshData, so it still respects the
            // internet check and the running-task guard.
            RefreshData();
        }
    };

    @Override
    public void onDestroy() {
        // Cancels a fetch still in flight so its onPostExecute does not run after this fragment is
        // destroyed.
        if (oAsyncGet != null) {
            try {
                oAsyncGet.cancel(true);
                oAsyncGet = null;
            } catch (Exception e) {

            }
        }

        try {
            // Kept in a try because unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered, for example when InitTabs never ran.
            context.unregisterReceiver(refreshReceiver);
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    public void AnimateButton() {
        // Slides the button down by ANIMATE_BUTTON_HEIGHT; StopAnimationButton cancels the
        // animation and moves it back to 0.
        btnAddContact.animate().translationY(ANIMATE_BUTTON_HEIGHT);
    }

    public void StopAnimationButton() {
        btnAddContact.animate().cancel();
        btnAddContact.animate().translationY(0);
    }

    public void showGuideView() {
        // 12dp in pixels (for example, 36 at density 3.0), used as the margin around the guide's
        // button.
        int margin = ((Number) (getResources().getDisplayMetrics().density * 12)).intValue();
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.CENTER_VERTICAL);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lps.setMargins(margin, margin, margin, margin);

        showcaseView = new ShowcaseView.Builder(getActivity(), true)
                .setTarget(new ViewTarget(getInnerTabView(0)))
                .setContentTitle(GetString(R.string.chats))
                .setContentText(GetString(R.string.active_content))
                .setOnClickListener(ClickListener)
                .build();
        showcaseView.setButtonText(getString(R.string.next));
        showcaseView.setButtonPosition(lps);
        // Records 1 as the guide key status when the guide is shown.
        sharedPreference.setGuideKeyStatus((long) 1);
    }

    /**
     * Each click shows the next guide step, and the trailing counter++ moves on. Steps 0 to 3
     * highlight the incoming tab, the invite view, chatActive's add-contact view and the floating
     * add button; step 4 hides the guide and loads data. If chatActive has no invite view, step 0
     * sets counter to 2 and the increment makes it 3, so the next click skips steps 1 and 2.
     */
    private View.OnClickListener ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (counter) {
                case 0:
                    showcaseView.setShowcase(new ViewTarget(getInnerTabView(1)), true);
                    showcaseView.setContentTitle(GetString(R.string.incoming_title));
                    showcaseView.setContentText(GetString(R.string.incoming_content));
                    showcaseView.setButtonText(getString(R.string.next));
                    if(chatActive.getInviteView()==null){
                        counter = 2;
                    }
                    break;

                case 1:
                    showcaseView.setShowcase(new ViewTarget(chatActive.getInviteView()), true);
                    showcaseView.setContentTitle(GetString(R.string.invite_title));
                    showcaseView.setContentText(GetString(R.string.invite_content));
                    showcaseView.setButtonText(getString(R.string.next));
                    break;
                case 2:
                    showcaseView.setShowcase(new ViewTarget(chatActive.getAddContactView()), true);
                    showcaseView.setContentTitle(GetString(R.string.add_contact_title));
                    showcaseView.setContentText(GetString(R.string.add_contact_content));
                    showcaseView.setButtonText(getString(R.string.next));
                    break;
                case 3:
                    showcaseView.setShowcase(new ViewTarget(btnAddContact), true);
                    showcaseView.setContentTitle(GetString(R.string.add_contact_title));
                    showcaseView.setContentText(GetString(R.string.add_contact_content));
                    showcaseView.setButtonText(getString(R.string.ok));
                    break;
                case 4:
                    showcaseView.hide();
                    // -1 plus the increment below returns counter to 0.
                    counter = -1;
                    // Data loading starts once the guide closes; LoadData's own guards still
                    // apply.
                    LoadData();
                    break;
            }
            counter++;
        }
    };

}
