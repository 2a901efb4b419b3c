/*
 * Shows incoming contact requests in a list and lets the user accept or ignore each one. Once the
 * host activity is created, InitPage sets up analytics, settings and an adapter bound to maList,
 * then GetCacheData fills maList from cached contact-list JSON and toggles the empty-state layout.
 * Tapping a row opens a yes/no dialog whose buttons start an AsyncUpdate for that row's contact.
 * The task posts the choice to the server and shows an error dialog on failure. On success it asks
 * the host MainTab to refresh and sends an approve or reject command through UtilCommon.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatIncoming extends Fragment {
	
	private ListView mListView;
	private ChatUserListAdapter mListAdapter;
	/**
	 * Backing list shared with mListAdapter; it is cleared and refilled in place, so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<dtoContact> maList;
	/**
	 * Set only in AsyncUpdate.onPreExecute and null until the first update starts, which is why
	 * dismiss checks it.
	 */
	private ProgressDialog progress;
	/**
	 * Taken from the inflated root view and cast to MainTab in the task and scroll callbacks, so
	 * the hosting activity must be a MainTab.
	 */
	private Context context;
	private View rootView;
	
	/**
	 * Empty-state layout, visible only when maList is empty after loading.
	 */
	private LinearLayout layoutContent;
	
	private AppSettings appSettings;
	private Analytics analytics;
	private String PAGENAME;
	
	private final String ACCEPT = "accept";
	private final String IGNORE = "ignore";
	
	/**
	 * Position of the last tapped row; the dialog buttons read it later to pick the contact.
	 */
	private int mnContactIndex;
	
	public ChatIncoming() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chat_incoming, container, false);
		context = rootView.getContext();
		
		return rootView;
	}
	 
	/**
	 * InitPage must run before GetCacheData, because GetCacheData uses maList, mListAdapter and
	 * layoutContent created there, and both rely on rootView from onCreateView.
	 */
	@Override  
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InitPage();
		GetCacheData();
	}
	 
	@Override
	public void onResume() {
		super.onResume();
	}

	private void InitPage() {
		PAGENAME = "ChatIncoming";	
		analytics = new Analytics(context);
		
		appSettings = new AppSettings();
		appSettings.init(context);
		
		// PAGENAME is set to a nonempty value just above, so the page view is tracked each time.
		if (PAGENAME.length() > 0) {
			analytics.trackPageView("/" + PAGENAME);
		}
		
		layoutContent = (LinearLayout)rootView.findViewById(R.id.layoutContent);
		maList = new ArrayList<dtoContact>();
		
		// The adapter holds maList itself, so rows added later appear after notifyDataSetChanged
		// without building a new adapter.
		mListAdapter = new ChatUserListAdapter(context, R.layout.item_list_chat_userlist, maList, CONST.CHAT_TAGS[1]);
		mListView = (ListView) rootView.findViewById(R.id.listViewIncoming);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(ListItemClickListener);
		mListView.setOnScrollListener(ScrollListener);
    }
	
	/**
	 * Reads the cached contact-list response instead of calling the server; with no cache, maList
	 * stays empty and the empty-state layout is shown.
	 */
	public void GetCacheData() {
		maList.clear();
		
		WebService webservice = new WebService(context);
		webservice.SetRequestType(WebService.WebRequestType.GET_CONTACT_LIST);
		JSONObject json = webservice.GetJSONCacheData();
		if (json != null) {
			// Any exception jumps to the catch. Rows added before it stay in maList, and the
			// catch logs the error and calls notifyDataSetChanged.
			try{
				// The rows sit in an array nested under an object, both keyed
				// IncomingContactRequestList, as in
				// {IncomingContactRequestList:{IncomingContactRequestList:[...]}}.
				JSONArray jsonList = json.getJSONObject("IncomingContactRequestList").getJSONArray("IncomingContactRequestList");
				for (int i=0; i<jsonList.length(); i++) {
					int nGender = jsonList.getJSONObject(i).getInt("ContactGender");
					String sProfilePhotoURI = jsonList.getJSONObject(i).getString("ContactProfilePhotoURI");
					String sUsername = jsonList.getJSONObject(i).getString("ContactUsername");
					int nRequestID = jsonList.getJSONObject(i).getInt("RequestID");
					
					String sPhoto = sProfilePhotoURI;
					String sDate = jsonList.getJSONObject(i).getString("RequestDate");
					
					// The chat ID is the username with a fixed domain suffix appended.
					String sID = sUsername + "@chat.messenger.example";
					
					dtoContact obj = new dtoContact();
					obj.setID(sID);
		    		obj.setName(sUsername);
		    		obj.setProfilePhotoURI(sPhoto);
		    		obj.setRequestID(nRequestID);
		    		obj.setGender(nGender);
		    		
		    		dtoChatMessage lastMessage = new dtoChatMessage();
		    		// Only the request date is kept, wrapped in a message set as the contact's
		    		// last chat message. A RequestDate that does not start with a yyyy-MM-dd value
		    		// throws ParseException, which stops the loop at that row.
		    		lastMessage.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(sDate));
		    		obj.setLastChatMessage(lastMessage);
		    		
		    		maList.add(obj);
				}
				
				mListAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
				VibeLog.e(PAGENAME, ex);
				mListAdapter.notifyDataSetChanged();
			}
		}
		
		// Checks the list as it ended up, including a partial fill left by an exception.
		if (!maList.isEmpty()) {
			layoutContent.setVisibility(View.GONE);
		} else {
			layoutContent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Does nothing when no update has shown a progress dialog yet.
	 */
	public void dismiss() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Acts on the first row of maList whatever row was tapped; on an empty list, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public void HandleContactRequest(boolean bAccept) {
		if (bAccept) {
			new AsyncUpdate(maList.get(0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ACCEPT);
		} else {
			new AsyncUpdate(maList.get(0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, IGNORE);
		}
	}
	
	private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Stored in a field because the button listeners run after this method has returned.
			mnContactIndex = position;
			String s = GetString(R.string.do_you_want_to_accept) + " " + maList.get(position).getName() + "? ";
			
			new AlertDialog.Builder(context)
				.setMessage(s)
				.setCancelable(true)
				.setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int whichButton) {
						// The No button sends an ignore action to the server rather than just
						// closing the dialog.
						new AsyncUpdate(maList.get(mnContactIndex)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, IGNORE);
					}
				})
				.setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int whichButton) {                	
						new AsyncUpdate(maList.get(mnContactIndex)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ACCEPT);
					}
				})
				.create()
				.show();
		}
	};
	
	/**
	 * Posts one accept or ignore action for its contact. bStatus and sMessage carry the background
	 * result to onPostExecute; they start as true and empty, so a response without JSON counts as
	 * success.
	 */
	private class AsyncUpdate extends AsyncTask<String, String, String> {
    	boolean bStatus = true;
    	String sMessage = "";
    	String actionType;
    	dtoContact contact;
    	
    	public AsyncUpdate(dtoContact c) {
    		contact = c;
    	}
    	
		protected void onPreExecute() {
			// Not cancelable, so the user waits until the task ends.
			progress = ProgressDialog.show(context, "", GetString(R.string.processing), true, false);
		}

		@Override
		protected String doInBackground(String... params){
			try {
				// params[0] is ACCEPT or IGNORE as passed by the callers; onPostExecute uses it
				// later to choose the command.
				actionType = params[0];
				
				JSONObject json = new JSONObject();
				json.put("Username", appSettings.getNickname());
				json.put("RequestID", contact.getRequestID());
				json.put("ActionType", actionType); // IGNORE or ACCEPT
				
				WebService webservice = new WebService(context);
				webservice.SetRequestType(WebService.WebRequestType.PROCESS_MULTIPLE_CONTACT_REQUEST);
				dtoHttpRequest http = webservice.HttpPostGetJson(json);
		    	if (http.HasJSONResult()) {
		    		JSONObject jsonResult = http.GetJSONResult();
		    		// A false Status makes the server's Message the error text.
		    		bStatus = jsonResult.getBoolean("Status");
		    		if (!bStatus)
		    			sMessage += jsonResult.getString("Message");
		    	}
			} 
			catch (Exception ex){
				bStatus = false;
				VibeLog.e(PAGENAME, ex);
				// Falls back to toString when the exception has no message, so the error dialog
				// still has text.
				sMessage += ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
				progress.dismiss();
			}
			
			return null;
		}
		
		protected void onPostExecute(String unused){
			if (!bStatus) {
				progress.dismiss();
				new AlertDialog.Builder(context)
					.setTitle(GetString(R.string.error))
					.setMessage(sMessage)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
			} else {
				// On success the host MainTab reloads its data, and the chat service is told of
				// the decision by username.
				Log.i("AddedNewUser", "true");
				((MainTab)context).RefreshData();
				if (actionType.equals(ACCEPT)) {
					String sID = contact.getName() + "@chat.messenger.example";
					// Accepting also stores the contact as the partner nickname in AppSettings
					// before the approve command goes out.
					appSettings.setPartnerNick(contact.getName());
          UtilCommon.SendCommand(context, "SYS", ServiceChatNew.CMD_CONTACT_APPROVE, contact.getName());
				} else
          UtilCommon.SendCommand(context, "SYS", ServiceChatNew.CMD_CONTACT_REJECT, contact.getName());
				
			}
		}
    }
	
	/**
	 * Resolves string resources through the view's context, so it works only after onCreateView
	 * has set context.
	 */
	private String GetString(int id){
		return context.getResources().getString(id);
	}
	
	private AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	// Touch scrolling starts the host's button animation and reaching idle stops it; a
        	// fling changes nothing.
        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
        		((MainTab)context).TriggerButtonAnimation();
        	}
        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        		((MainTab)context).TriggerStopButtonAnimation();
        	}
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {                  
        	
        }
    };
}
