/*
 * Shows the user's accepted chat contacts in a swipe-to-refresh list backed by the local contact
 * database, and keeps each row current from broadcast intents about new messages and presence
 * changes. Android calls onCreateView first, which sets rootView and context; onActivityCreated
 * then runs InitPage, which builds views, DAOs, the adapter and receivers, and only after that
 * calls LoadData. The host activity pushes server data in through ShowAcceptedData, which syncs
 * the local table before reloading the list. maList is the one list shared with the adapter, so
 * every reload clears and refills it in place. When the list is empty, ShowPlaceHolder shows
 * either the first incoming contact request or the invite/add panel. A long press confirms and
 * then runs AsyncDeleteContact to remove a contact on the server and locally.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.ImageManager;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Casts of context to MainTab throughout require the hosting activity to be MainTab.
 */
public class ChatActive extends Fragment {
	private View rootView;
	private String PAGENAME;
	private LinearLayout layoutContent;
	private LinearLayout layoutRequest;
	private Button btnInvitePartner;
	private Button btnAddPartner;
	private Button btnAccept;
	private Button btnReject;
	private TextView txtRequest;
	private ImageView imgContact;
	
	/**
	 * Bound to maList in InitPage, so in-place changes to that list appear after
	 * notifyDataSetChanged.
	 */
	private ChatUserListAdapter mListAdapter;
	private dalContact mDBContact;
	private dalChat mDBChat;
	private ArrayList<dtoContact> maList;
	private ListView mListView;
	
	/**
	 * Set by a long press and read by AsyncDeleteContact, so it must stay set until the delete
	 * finishes; it is cleared on "no" or after a successful delete.
	 */
	private dtoContact oRemovePartner;
	private ProgressDialog progress;
	
	private Context context;
	private Analytics analytics;
	private AppSettings appSettings;
	private SwipeRefreshLayout mRefreshLayout;

	private ImageManager imgManager;
	
	/**
	 * Set to 0 in InitPage, to 1 when a conversation is opened, and to 2 once onResume has checked
	 * for the rating prompt, so the prompt is considered once per return from a conversation.
	 */
	private int clicked;

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // InitPage needs rootView and context from onCreateView, and LoadData needs the DAOs and
        // adapter that InitPage creates, so this order must stay.
        super.onActivityCreated(savedInstanceState);
        InitPage();
        LoadData();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_active, container, false);
        
        context = rootView.getContext();
        
        return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// After returning from a conversation, the partner's row is rebuilt from the database so
		// its unread count and last message are current.
		if(appSettings.getPartnerNick().length() > 0){
			RefreshUser(appSettings.getPartnerNick());
		}
		
		// Moving to 2 before the check means a later resume with no new list click will not show
		// the prompt again.
		if(clicked == 1) {
			clicked = 2;
			if(appSettings.ShowRating()){
				Rating();
			}
		}
	}
	
	/**
	 * Must run before LoadData, ShowAcceptedData or any receiver callback, because each of them
	 * dereferences the fields created here.
	 */
	private void InitPage() {
		PAGENAME = "ChatActive";
		analytics = new Analytics(context);
		appSettings = new AppSettings();
		appSettings.init(context);
		clicked = 0;

		if(PAGENAME.length() > 0) {
			analytics.trackPageView("/" + PAGENAME);
		}
		
		imgManager = new ImageManager(context);
		imgManager.SetRoundCorner(0.5);
		imgManager.SetShowRounded(true);

		layoutContent = (LinearLayout) rootView.findViewById(R.id.layoutContent);
		layoutRequest = (LinearLayout) rootView.findViewById(R.id.layoutRequest);
		
		btnInvitePartner = (Button) rootView.findViewById(R.id.btnInvitePartner);
		btnAddPartner = (Button) rootView.findViewById(R.id.btnAddPartner);
		btnAccept = (Button) rootView.findViewById(R.id.btnAccept);
		btnReject = (Button) rootView.findViewById(R.id.btnReject);
		
		txtRequest = (TextView) rootView.findViewById(R.id.txtRequest);
		imgContact = (ImageView) rootView.findViewById(R.id.imgContact);
		
		mDBChat = new dalChat(context);
		mDBContact = new dalContact(context);
		maList = new ArrayList<dtoContact>();
		// CONST.CHAT_TAGS[0] selects the adapter's mode for this active-contacts list.
		mListAdapter = new ChatUserListAdapter(context, R.layout.item_list_chat_userlist, maList, CONST.CHAT_TAGS[0]);
		mListView = (ListView) rootView.findViewById(R.id.listViewActive);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(ListItemClickListener);
		mListView.setOnItemLongClickListener(ListItemLongClickListener);
		mListView.setOnScrollListener(ScrollListener);
		
		mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layoutSwipeRefresh);
		mRefreshLayout.setOnRefreshListener(SwipeRefreshListener);
		
		btnInvitePartner.setOnClickListener(ClickListener);
		btnAddPartner.setOnClickListener(ClickListener);
		btnAccept.setOnClickListener(ClickListener);
		btnReject.setOnClickListener(ClickListener);
		
		// Both receivers are registered here and unregistered in onDestroy; until then they can
		// call RefreshUser and RefreshUserStatus at any time.
		IntentFilter iFPresence = new IntentFilter("com.elretro.ap7.filter.chat.presence");
		UtilCommon.RegisterOwnReceiver(context, receiverPresence, iFPresence);
		
		IntentFilter iFMessage = new IntentFilter("com.elretro.ap7.filter.chat");
		UtilCommon.RegisterOwnReceiver(context, receiverMessage, iFMessage);
	}
	
	/**
	 * Makes the local contact table match the server's AcceptedContact array: each server contact
	 * is upserted and each local contact missing from it is deleted, then the list reloads. On any
	 * exception, such as a missing key, the list is still reloaded from whatever the database
	 * holds.
	 */
	public void ShowAcceptedData(JSONObject oJSONData) {
		try {
			maList.clear();

			JSONArray oAcceptedContact = oJSONData.getJSONArray("AcceptedContact");
			String sContactID;

			for (int i = 0; i < oAcceptedContact.length(); i++) {
				String sContactName = oAcceptedContact.getJSONObject(i).getString("ContactUsername");
				int iContactGender = oAcceptedContact.getJSONObject(i).getInt("ContactGender");
				String sProfileImageURI = oAcceptedContact.getJSONObject(i).getString("ContactProfilePhotoURI");
				String sAppFeatures = oAcceptedContact.getJSONObject(i).getString("ContactAppFeatures");

				boolean bIsBot = false;
				// IsBot is optional in the payload; a contact without it is treated as a human
				// contact.
				if (oAcceptedContact.getJSONObject(i).has("IsBot")) {
					bIsBot = oAcceptedContact.getJSONObject(i).getBoolean("IsBot");
				}

				// The ID is the username plus a fixed chat-domain suffix; presence broadcasts and
				// RefreshUserStatus match on this full ID, not on the bare name.
				sContactID = sContactName + "@chat.messenger.example";

				dtoContact oContact = new dtoContact();
				oContact.setID(sContactID);
				oContact.setName(sContactName);
				oContact.setProfilePhotoURI(sProfileImageURI);
				oContact.setAppFeatures(sAppFeatures);
				oContact.setGender(iContactGender);

				// Online state is taken from MainTab at sync time; later changes arrive through
				// receiverPresence.
				if (((MainTab) context).IsUserOnline(sContactID)){
					oContact.setPresenceMode(Presence.Mode.available);
				} else {
					oContact.setPresenceMode(Presence.Mode.away);
				}
				oContact.setBot(bIsBot);

				mDBContact.AddOrUpdateContact(oContact);
			}

			// Remove Contact
			ArrayList<dtoContact> maLocalList = mDBContact.GetContactList();
			// Matching is by username. For example, with local contacts a, b, c and server
			// contacts a, c, only b is deleted.
			for (dtoContact localContact : maLocalList) {
				boolean bExistInServer = false;
				for (int i = 0; i < oAcceptedContact.length(); i++) {
					String sContactName = oAcceptedContact.getJSONObject(i).getString("ContactUsername");
					if (localContact.getName().equals(sContactName)){
						bExistInServer = true;
					}
				}

				if (!bExistInServer){
					mDBContact.DeleteContact(localContact.getName());
				}
			}

			// LoadData already calls ShowPlaceHolder(null); the second call with the server JSON
			// can then replace the invite panel with an incoming request when the list is empty.
			LoadData();
			ShowPlaceHolder(oJSONData);
		} catch (Exception e) {
			VibeLog.e(PAGENAME, e);
			LoadData();
		}
	}
	
	/**
	 * Rebuilds maList from GetContactListNew and stores the sum of per-contact chat counts as the
	 * app-wide count; for example, counts 2, 0 and 3 store 5. Before InitPage, maList is null and
	 * nothing happens.
	 */
	public void LoadData() {
		if(maList != null){
			maList.clear();
			int iTotalChatCount = 0;
			ArrayList<dtoContact> maLocalList = mDBContact.GetContactListNew();

			for (dtoContact oContact : maLocalList) {
				int iChatCount = oContact.getChatCount();
				iTotalChatCount += iChatCount;
			}

			appSettings.SetChatCount(iTotalChatCount);

			maList.addAll(maLocalList);
			mListAdapter.notifyDataSetChanged();

			ShowPlaceHolder(null);
		}
	}
	
	/**
	 * A non-empty list hides both panels. An empty list with JSON holding at least one incoming
	 * request shows only the first request. Any other case, including a JSONException from a
	 * missing IncomingContactRequestList key, shows the invite/add panel.
	 */
	private void ShowPlaceHolder(JSONObject oJSONData) {
		try {
			if(!maList.isEmpty()) {
				layoutContent.setVisibility(View.GONE);
				layoutRequest.setVisibility(View.GONE);
			} else {
				dtoContact oContact = null;
				JSONArray oJSONData2 = null;
				
				if(oJSONData != null) {
					oJSONData2 = oJSONData.getJSONObject("IncomingContactRequestList").getJSONArray("IncomingContactRequestList");
					
					if(oJSONData2 != null && oJSONData2.length() > 0){
						oContact = new dtoContact();
						oContact.setName(oJSONData2.getJSONObject(0).getString("ContactUsername"));
						oContact.setProfilePhotoURI(oJSONData2.getJSONObject(0).getString("ContactProfilePhotoURI"));
						oContact.setGender(oJSONData2.getJSONObject(0).getInt("ContactGender"));
						
						if(oJSONData2.getJSONObject(0).has("IsBot")) {
							boolean bIsBot = oJSONData2.getJSONObject(0).getBoolean("IsBot");
							oContact.setBot(bIsBot);
						}
						
						layoutContent.setVisibility(View.GONE);
						layoutRequest.setVisibility(View.VISIBLE);
						
						btnAccept.setTag((String) oContact.getName());
						btnReject.setTag((String) oContact.getName());
						
						txtRequest.setText(GetString(R.string.first_friend_request) + " " + oContact.getName());
						
						if(oContact.getProfilePhotoURI().length() > 0) {
							imgManager.DisplayImage(oContact.getProfilePhotoURI(), imgContact);
						} else {
							// Gender 1 selects the female avatar; any other value gets the male
							// one.
							imgContact.setImageResource((oContact.getGender() == 1) ? R.drawable.img_female_avatar: R.drawable.img_male_avatar);
						}
					} else{
						layoutContent.setVisibility(View.VISIBLE);
						layoutRequest.setVisibility(View.GONE);	
					}
				}
				else{
					layoutContent.setVisibility(View.VISIBLE);
					layoutRequest.setVisibility(View.GONE);	
				}
			}
		} catch (JSONException e) {
			layoutContent.setVisibility(View.VISIBLE);
			layoutRequest.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes each contact's presence name as the status; RefreshUserStatus treats only the name of
	 * Presence.Type.available as online.
	 */
	public void GetOnlineStatus(ArrayList<dtoContact> maList) {
		for(dtoContact oContact: maList) {
			RefreshUserStatus(oContact.getID(), oContact.getPresence().name());
		}
	}

	/**
	 * Finds the first row whose username matches, reloads its chat count and last message from the
	 * database into the shared contact object, and rebinds its on-screen view in place; a name not
	 * in the list does nothing.
	 */
	private void RefreshUser(String sUsername) {
		int iCount = mListView.getCount();
		
		for(int i = 0; i < iCount; i++){
			dtoContact oContact = (dtoContact) mListView.getItemAtPosition(i);
			
			if (oContact.getName().equals(sUsername)) {
				// Converts the adapter position into a child index; for a row scrolled off screen
				// the index is out of range.
				int iPosition = i - mListView.getFirstVisiblePosition();
				
				// Null when the row is not on screen; the adapter then builds a new view
				View oView = mListView.getChildAt(iPosition);
				
				int iTotalChatCount = mDBContact.GetChatCount(sUsername);
				oContact.setChatCount(iTotalChatCount);
				
				dtoChatMessage oLastMessage = mDBChat.GetLastMessage(oContact.getName());
				
				if(oLastMessage != null){
					oContact.setLastChatMessage(oLastMessage);
				} else{
					// With no stored message, an empty one replaces the earlier value so the row
					// does not keep showing the old text.
					oContact.setLastChatMessage(new dtoChatMessage());
				}
				
				// When oView is the on-screen row, getView rebinds it in place; the returned view
				// is discarded, so off-screen rows show the new values only when the list next
				// binds them.
				mListView.getAdapter().getView(i, oView, mListView);
			    
			    break;
			}
		}
	}
	
	/**
	 * Matches on the full contact ID and persists the result: the available type stores 1, and any
	 * other status string becomes away and stores 0.
	 */
	private void RefreshUserStatus(String sUsername, String sStatus) {
		int iCount = mListView.getCount();
		
		for(int i = 0; i < iCount; i++){
			dtoContact oContact = (dtoContact) mListView.getItemAtPosition(i);
			
			if (oContact.getID().equals(sUsername)) {
				int iPosition = i - mListView.getFirstVisiblePosition();
				
				// Null when the row is not on screen; the adapter then builds a new view
				View oView = mListView.getChildAt(iPosition);
				
				if (sStatus.equals(Presence.Type.available.name())) {
					oContact.setPresenceMode(Presence.Mode.available);
					mDBContact.UpdateOnlineStatus(oContact.getName(), 1);
				} else {
					oContact.setPresenceMode(Presence.Mode.away);
					mDBContact.UpdateOnlineStatus(oContact.getName(), 0);
				}
				
				mListView.getAdapter().getView(i, oView, mListView);
			    
			    break;
			}
		}
	}
	
	private String GetString(int iResource) {
		String sReturn = "";
		sReturn = context.getResources().getString(iResource);

		return sReturn;
	}
	
	/**
	 * Public so the host can end the swipe spinner once its refresh finishes.
	 */
	public void StopRefresh() {
		mRefreshLayout.setRefreshing(false);
	}
	
	/**
	 * Non-cancelable prompt. "No" advances the rating step and opens MoreSupport with dontLikeApp
	 * set; "yes" stops future prompts and opens the store page; "remind later" only advances the
	 * step.
	 */
	private void Rating() {
		String sMessage = GetString(R.string.do_you_like_us);
		AlertDialog.Builder oRatingDialog = new AlertDialog.Builder(context);
		oRatingDialog.setView(LayoutInflater.from(context).inflate(R.layout.user_rating_dialog, null));
	
		oRatingDialog.setMessage(sMessage)
			.setCancelable(false)
			.setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   appSettings.RatingNextStep();
	        	   
	        	   dialog.cancel();
	        	   
	        	   Intent oIntent = new Intent(context, MoreSupport.class);
	        	   oIntent.putExtra("dontLikeApp", true);
	        	   startActivity(oIntent);
	           }
	       })
	       .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   appSettings.StopRating();
	        	   
	        	   Intent oIntent = new Intent(Intent.ACTION_VIEW);
		    	   oIntent.setData(Uri.parse("market://details?id=com.elretro.ap7")); 
		    	   startActivity(oIntent);
		    	   
		    	   ((MainTab) context).trackEvent(PAGENAME, "App Rating YES", "");
	           }
	       })
	       .setNeutralButton(GetString(R.string.remind_later), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   appSettings.RatingNextStep();
	        	   dialog.cancel();
	           }
	       });
		AlertDialog oDialog = oRatingDialog.create();
		oDialog.show();
	}
	
	/**
	 * "No" clears oRemovePartner; "yes" starts AsyncDeleteContact, which reads oRemovePartner and
	 * does not take it as a parameter.
	 */
	private void RemovePartner() {
		String sMessage = GetString(R.string.do_you_want_to_remove) + "? ";
		AlertDialog.Builder oDialog = new AlertDialog.Builder(context);

		oDialog.setMessage(sMessage).setCancelable(false).setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				oRemovePartner = null;
				dialog.cancel();
			}
		}).setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AsyncDeleteContact oAsyncDeleteContact = new AsyncDeleteContact();
		    	oAsyncDeleteContact.execute();
			}
		});

		AlertDialog alert = oDialog.create();
		alert.show();
	}
	
	/*
	 * BroadcastReceiver
	 */
	public BroadcastReceiver receiverMessage = new BroadcastReceiver() {
		// Refreshes the sender's row only when a Command extra is present and empty; Sender is
		// compared with usernames, not full IDs.
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String from = bundle.getString("Sender");
			String msg = bundle.getString("Message");
			String sCommand = bundle.getString("Command");

			if(sCommand != null && sCommand.equals("")) {
				RefreshUser(from);
			}
		};
	};

	/**
	 * Ignored unless both ContactID and Presence extras are present and non-empty; a missing key
	 * becomes "" and fails the length check.
	 */
	public BroadcastReceiver receiverPresence = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle == null){
				return;
			}

			String sContactID = bundle.containsKey("ContactID") ? bundle.getString("ContactID") : "";
			String sPresenceType = bundle.containsKey("Presence") ? bundle.getString("Presence") : "";

			if(sContactID.length() > 0 && sPresenceType.length() > 0) {
				RefreshUserStatus(sContactID, sPresenceType);
			}
		};
	};
	
	public void dismiss() {
		if(progress != null){
			progress.dismiss();
		}
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	public void onDestroy() {
		// Closes the adapter before the fragment is destroyed.
		mListAdapter.Close();

		try {
			context.unregisterReceiver(receiverMessage);
			context.unregisterReceiver(receiverPresence);
		}
		catch (Exception e) {}

		super.onDestroy();
	}
	
	public View getInviteView() {
		if(mListView.getCount() == 0){

		}

		return null;
	}
	
	public View getAddContactView() {
		
		return null;
	}
	
	/**
	 * Opens the bot or regular conversation screen by the contact's bot flag and stores the same
	 * flag and contact details in preferences as well as in the intent extras.
	 */
	private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id){
			Intent intent = (maList.get(position).getBot()) ? new Intent(context, ChatBotConversation.class) : new Intent(context, ChatConversationNew.class);
			
			// Remember whether the opened chat room is a bot conversation.
			if (maList.get(position).getBot()) {
				appSettings.SetPreference("BotBoolean", "true");
			} else {
				appSettings.SetPreference("BotBoolean", "false");
			}
			
			intent.putExtra("ContactID", maList.get(position).getID());
			intent.putExtra("ContactName", maList.get(position).getName());
			intent.putExtra("ProfileImage", maList.get(position).getProfilePhotoURI());
			
			intent.putExtra("incomingStatus", "noIncomingCall");
			
			appSettings.SetPreference("pContactID", maList.get(position).getID());
			appSettings.SetPreference("pContactName", maList.get(position).getName());
			appSettings.SetPreference("pProfileImage", maList.get(position).getProfilePhotoURI());

			startActivity(intent);
			
			// Marks that a conversation was opened so that the next onResume considers the rating
			// prompt.
			clicked = 1;
		}
	};

	/**
	 * Returning true consumes the long press, so no item click follows it.
	 */
	private AdapterView.OnItemLongClickListener ListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id){
			oRemovePartner = maList.get(position);
			RemovePartner();

			return true;
		};
	};

	/**
	 * State 1 is touch scrolling and starts the host's button animation; state 0 is idle and stops
	 * it; a fling (2) changes neither.
	 */
	private AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener() {
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState == 1) {
            	((MainTab) context).TriggerButtonAnimation();
            }
            
            if(scrollState == 0) {
            	((MainTab) context).TriggerStopButtonAnimation();
            }
	    }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};
	
	/**
	 * With no connection, the spinner is stopped at once after the alert; otherwise it keeps
	 * spinning until StopRefresh is called.
	 */
	private SwipeRefreshLayout.OnRefreshListener SwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			if(!AppSettings.hasInternet()) {
				((MainTab) context).ShowAlert(GetString(R.string.error), GetString(R.string.no_internet_connection));
				
				StopRefresh();
				return;
			}
			
			((MainTab) context).RefreshData();
		}
		
	};
	
	/**
	 * Buttons are told apart by reference. The add-partner screen is started from the parent
	 * fragment, so the CONST.RESULT_ADD_PARTNER result is delivered there, and this fragment must
	 * be nested.
	 */
	private View.OnClickListener ClickListener = new View.OnClickListener() {
		public void onClick(View oView) {
			if (oView == btnInvitePartner) {
				startActivity(new Intent(context, ChatInvitePartner.class));
			} else if (oView == btnAddPartner){
				getParentFragment().startActivityForResult(new Intent(context, ChatAddRequest.class), CONST.RESULT_ADD_PARTNER);
			} else if (oView == btnAccept) {
				((MainTab) context).HandleContactRequest(true);
			} else if (oView == btnReject) {
				((MainTab) context).HandleContactRequest(false);
			}
		}
	};
	
	/**
	 * bStatus and sMessage are written in doInBackground and read in onPostExecute; bStatus starts
	 * true, so only an explicit failure path shows the error dialog.
	 */
	private class AsyncDeleteContact extends AsyncTask<String, String, String> {
		boolean bStatus = true;
		String sMessage = "";
		
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, which blocks the screen until
			// onPostExecute dismisses it.
			progress = ProgressDialog.show(context, "", GetString(R.string.processing), true, false);
		}
		
		protected String doInBackground(String... params) {
			try {
				// Send data back to server side
				if(oRemovePartner == null) {
					return "";
				}
				
				JSONObject oInputData = new JSONObject();
				oInputData.put("Username", appSettings.getNickname()); 
				oInputData.put("ContactUsername", oRemovePartner.getName());
				oInputData.put("ActionType", "REMOVE");
				
				WebService oWebService = new WebService(context);
				oWebService.SetRequestType(WebService.WebRequestType.PROCESS_CONTACT);
		
				dtoHttpRequest oReturn = oWebService.HttpPostGetJson(oInputData);
				
				// A response without JSON counts as a failure with an empty message.
				if(oReturn.HasJSONResult()) {
					JSONObject oJSONData = oReturn.GetJSONResult();
					
					bStatus = oJSONData.getBoolean("Status");
					
					// A false Status appends the server's Message text to the error message.
					if(!bStatus){
						sMessage = sMessage + oJSONData.getString("Message");
					}
				} else {
					bStatus = false;
				}
			} catch (Exception e){
				bStatus = false;
				
				VibeLog.e(PAGENAME, e);
				
				// Uses the exception's localized message, or toString when that is null.
				sMessage = sMessage + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
			}
			
			return null;
		}
		
		protected void onPostExecute(String result) {
			if(!bStatus){
				progress.dismiss();
				
				new AlertDialog.Builder(context).setTitle(GetString(R.string.error)).setMessage(sMessage)
				 .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
					}).create().show();
			} else{
				// Send command to service.
				UtilCommon.SendCommand(context, "SYS", ServiceChatNew.CMD_CONTACT_REMOVE, oRemovePartner.getName());
				
				// Subtracts the removed contact's count from the app-wide total; for example, a
				// total of 5 with a contact holding 3 becomes 2.
				int iCount = oRemovePartner.getChatCount();
				int iChatCount = appSettings.GetChatCount();
				appSettings.SetChatCount(iChatCount - iCount);
				
				mDBContact.DeleteContact(oRemovePartner.getName());
				// The object came from maList, so remove finds and drops that same row.
				maList.remove(oRemovePartner);
				mListAdapter.notifyDataSetChanged();
				
				oRemovePartner = null;
				
				// Rebuilds the placeholder from the cached contact-list response, so an emptied
				// list can show a pending incoming request.
				WebService oService = new WebService(context);
				oService.SetRequestType(WebService.WebRequestType.GET_CONTACT_LIST);
				ShowPlaceHolder(oService.GetJSONCacheData());
			}
			
			// Runs on both paths, so the progress dialog is always closed once the task ends.
			progress.dismiss();
		}
	}
	
}
