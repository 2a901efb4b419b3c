package com.elretro.ap7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.util.ImageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.packet.Presence;

/**
 * List adapter for chat contacts. One layout serves both the active tab and the incoming and
 * pending tabs; the tag given at construction picks which way rows are filled.
 */
public class ChatUserListAdapter extends ArrayAdapter<dtoContact> {
	public static final String PRESENCE_AVAILABLE = Presence.Mode.available.toString();
	
	private ImageManager imgManager;
	
	//settings
	private AppSettings appSettings;
	private String currentTab;
	
	/**
	 * UTILITY
	 */
	private Context context;
	private ArrayList<dtoContact> maList;
	
	/**
	 * STRINGS
	 */
	private String
		msUsername, msToday, msYesterday, msYou, msSentPhoto, msReceiveVoice, msReceivePhoto, 
		msSentVoice, msMissCall;
	
	//CALENDAR
	private Calendar todayDate;
	private int YEAR, MONTH, DATE, DAYNOW;
	
	public ChatUserListAdapter(Context context, int textViewResourceId, ArrayList<dtoContact> objects, String tag) {
		super(context, textViewResourceId, objects);
		this.context		= context;
		this.maList			= objects;
		this.currentTab		= tag;
		this.appSettings	= new AppSettings();
		this.imgManager		= new ImageManager(context);
		
		//GET LOCALIZED STRINGS
		this.msUsername 	= AppSettings.getNicknameStatic();
		
		this.msYou			= context.getResources().getString(R.string.you);
		this.msToday 		= context.getResources().getString(R.string.today);
		this.msYesterday	= context.getResources().getString(R.string.yesterday);
		
		this.msSentPhoto	= context.getResources().getString(R.string.sent_photo);
		this.msReceivePhoto	= context.getResources().getString(R.string.sent_you_photo);
		this.msMissCall		= context.getResources().getString(R.string.miss_call);
		
		this.msSentVoice	= context.getResources().getString(R.string.sent_voice);
		this.msReceiveVoice	= context.getResources().getString(R.string.sent_you_voice);
		
		//CALENDAR INIT
		this.todayDate		= Calendar.getInstance();
		// "Today" is fixed when the adapter is built, so an adapter kept past midnight keeps
		// measuring from its construction day.
		this.YEAR			= todayDate.get(Calendar.YEAR);
		this.MONTH			= todayDate.get(Calendar.MONTH);
		this.DATE			= todayDate.get(Calendar.DATE);
		this.DAYNOW			= todayDate.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//CHECK IF ACTIVE TAB
		if(currentTab.equals(CONST.CHAT_TAGS[0]))
			return InitActiveTab(position, convertView, parent);
		else
			return InitIncomingAndPendingTab(position, convertView, parent);
	}
	
	/**
	 * INIT ACTIVE TAB
	 */
	private View InitActiveTab(int position, View convertView, ViewGroup parent) {
		//create view holder
		ViewHolder vHolder;
		
		if(convertView == null) {
			LayoutInflater inflater 	= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView					= inflater.inflate(R.layout.item_list_chat_userlist, null);
			
			//instantiate view holder
			vHolder						= new ViewHolder();
			
			vHolder.imgCover			= (ImageView) convertView.findViewById(R.id.imgCover);
			vHolder.imgStatus			= (ImageView) convertView.findViewById(R.id.imgStatus);
			vHolder.txtName				= (TextView) convertView.findViewById(R.id.txtUsername);
			vHolder.txtLastChatMessage	= (EmojiconTextView) convertView.findViewById(R.id.txtLastChatMessage);
			vHolder.txtLastChatDate		= (TextView) convertView.findViewById(R.id.txtLastChatDate);
			vHolder.txtChatCount		= (TextView) convertView.findViewById(R.id.txtChatCount);
			convertView.setTag(vHolder);
		} else
			vHolder	= (ViewHolder) convertView.getTag();
		
		//get contact data
		dtoContact contactData		= maList.get(position);
		
		//check if contact object is null
		if(contactData != null) {
			vHolder.txtName.setText(contactData.getName());
			
			// The image manager is shared by all rows, so the rounding is set again before each
			// image is shown.
			imgManager.SetRoundCorner(0.5);
			imgManager.SetShowRounded(true);
			// An empty photo URI falls back to a built-in avatar, female when gender is 1 and male
			// otherwise.
			if(contactData.getProfilePhotoURI().length() > 0)
				imgManager.DisplayImage(contactData.getProfilePhotoURI(), vHolder.imgCover);
			else
				vHolder.imgCover.setImageResource((contactData.getGender()) == 1 ? R.drawable.img_female_avatar : R.drawable.img_male_avatar);
			
			//SET ONLINE AND OFFLINE STATUS
			if(!contactData.getPresenceMode().toString().equals(PRESENCE_AVAILABLE) && 
					!contactData.getBot()) {
				vHolder.imgStatus.setImageResource(R.drawable.bg_gray_circle);
			}
			else {
				vHolder.imgStatus.setImageResource(R.drawable.bg_bright_green_circle);
			}
			
			if(contactData.getLastChatMessage() != null) {
				dtoChatMessage lastChat = contactData.getLastChatMessage();

				// The sender is compared with the nickname read when the adapter was built.
				if(lastChat.getSender().equals(msUsername)) {
					//SENT PHOTO
					if(lastChat.getMessage().startsWith("[*SHAREDPHOTO")) {
						vHolder.txtLastChatMessage.setText(msSentPhoto);
					} else if (lastChat.getMessage().startsWith("[*VIDEOCALL") ||
							   lastChat.getMessage().startsWith("[*VOICECALL")) {
						// Missed calls get the same label whichever side placed them.
						vHolder.txtLastChatMessage.setText(" " + msMissCall);
					} else if (lastChat.getMessage().startsWith("[*SHAREDVOICE")) {
						vHolder.txtLastChatMessage.setText(msSentVoice);
					} else {
						vHolder.txtLastChatMessage.setText(msYou + ": " + lastChat.getMessage());
					}
				} else {
					if(lastChat.getMessage().startsWith("[*SHAREDPHOTO")) {
						vHolder.txtLastChatMessage.setText(contactData.getName() + " " + msReceivePhoto);
					} else if (lastChat.getMessage().startsWith("[*VIDEOCALL") ||
							lastChat.getMessage().startsWith("[*VOICECALL")) {
						vHolder.txtLastChatMessage.setText(" " + msMissCall);
					} else if (lastChat.getMessage().startsWith("[*SHAREDVOICE")) {
						vHolder.txtLastChatMessage.setText(contactData.getName() + " " + msReceiveVoice);
					} else {
						vHolder.txtLastChatMessage.setText(lastChat.getMessage());
					}
				}
				
				int chatCount = contactData.getChatCount();
				if(chatCount == 0) {
					// INVISIBLE rather than GONE keeps the count's space, so the row layout does
					// not shift between read and unread contacts.
					vHolder.txtChatCount.setVisibility(View.INVISIBLE);
				} else {
					vHolder.txtChatCount.setVisibility(View.VISIBLE);
					vHolder.txtChatCount.setText(String.valueOf(chatCount));
				}
				
				DisplayDate(contactData, vHolder.txtLastChatDate);
			}
		}
		return convertView;
	}
	
	private View InitIncomingAndPendingTab(int position, View convertView, ViewGroup parent) {
		//create view holder
		ViewHolder vHolder;
		
		if(convertView == null) {
			LayoutInflater inflater		= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView					= inflater.inflate(R.layout.item_list_chat_userlist, null);
			
			//instantiate view holder
			vHolder						= new ViewHolder();
			
			vHolder.imgCover			= (ImageView) convertView.findViewById(R.id.imgCover);
			vHolder.imgStatus			= (ImageView) convertView.findViewById(R.id.imgStatus);
			vHolder.txtName				= (TextView) convertView.findViewById(R.id.txtUsername);
			vHolder.txtLastChatMessage	= (EmojiconTextView) convertView.findViewById(R.id.txtLastChatMessage);
			vHolder.txtLastChatDate		= (TextView) convertView.findViewById(R.id.txtLastChatDate);
			vHolder.txtChatCount		= (TextView) convertView.findViewById(R.id.txtChatCount);
			
			//HIDE STATUS, LAST MESSAGE AND CHAT COUNT
			vHolder.imgStatus.setVisibility(View.GONE);
			vHolder.txtLastChatMessage.setVisibility(View.GONE);
			vHolder.txtChatCount.setVisibility(View.INVISIBLE);
			
			convertView.setTag(vHolder);
		} else {
			vHolder	= (ViewHolder) convertView.getTag();
		}
		
		//get contact data
		dtoContact contactData	= maList.get(position);
		
		//null checking
		if(contactData != null) {
			vHolder.txtName.setText(contactData.getName());
			
			imgManager.SetRoundCorner(0.5);
			imgManager.SetShowRounded(true);
			if(contactData.getProfilePhotoURI().length() > 0)
				imgManager.DisplayImage(contactData.getProfilePhotoURI(), vHolder.imgCover);
			else {
				vHolder.imgCover.setImageResource((contactData.getGender()) == 1 ? R.drawable.img_female_avatar : R.drawable.img_male_avatar);
			}
			
			if(contactData.getLastChatMessage() != null) {
				dtoChatMessage lastChat	= contactData.getLastChatMessage();

				if(lastChat.getSender().equals(msUsername))
					vHolder.txtLastChatMessage.setText(msYou + ": " + lastChat.getMessage());
				else
					vHolder.txtLastChatMessage.setText(lastChat.getMessage());
				
				DisplayDate(contactData, vHolder.txtLastChatDate);
			}
		}
		return convertView;
	}
	
	/**
	 * Function to display date
	 * @param contact contact whose last chat message date is shown
	 * @param lastChatDate view that shows the date
	 */
	private void DisplayDate(dtoContact contact, TextView lastChatDate) {
		String displayDate					= "";
		Date date							= contact.getLastChatMessage().getDate();
		boolean bDisplayFullDate			= false;
		
		if(date == null) {
			lastChatDate.setText("");
			return;
		}
		
		// The message date is formatted and parsed back into day, month and year so that its day
		// of the year can be read from a calendar.
		String sDate	= new SimpleDateFormat("dd-MM-yyyy").format(contact.getLastChatMessage().getDate());
		Calendar todayDate	= Calendar.getInstance();
		
		int date_dd		= Integer.parseInt(sDate.substring(0, sDate.indexOf("-")));
		int date_mm		= Integer.parseInt(sDate.substring(sDate.indexOf("-")+1, sDate.lastIndexOf("-")));
		int date_yyyy	= Integer.parseInt(sDate.substring(sDate.lastIndexOf("-")+1, sDate.length()));
		
		// Calendar months are zero-based, so the parsed month is shifted down by one. Only the
		// date changes here; DAY_OF_YEAR does not depend on the time of day.
		todayDate.set(date_yyyy, date_mm-1, date_dd);
		
		int date_dayofyear	= todayDate.get(Calendar.DAY_OF_YEAR);
		int date_year_diff	= date_yyyy - YEAR;
		// Day distance from the day this adapter was built, counting each year of difference as
		// 365 days. Example: built on day 3 of a year, message on day 365 of the year before, so 3
		// + 365*1 - 365 = 3. A negative result means the message is after that day and falls to
		// the full date.
		int date_used_date	= (DAYNOW + (365 * -date_year_diff)) - date_dayofyear;
		/**
		 * FOR TODAY - CHECK IF CHAT TYPE IS NOT ACTIVE, SHOW TODAY ELSE SHOW CHAT TIME.
		 */
		if(date_used_date == 0) //today 
			displayDate	= (currentTab.equals(CONST.CHAT_TAGS[0])) ? 
							     contact.getLastChatMessage().getTime() : msToday;
		else if(date_used_date == 1) //yesterday
			displayDate	= msYesterday;
		else if((date_used_date >= 2) && (date_used_date <= 6)) {
			SimpleDateFormat sdf	= new SimpleDateFormat("EEEE");
			displayDate	= sdf.format(contact.getLastChatMessage().getDate());
		} else
			bDisplayFullDate	= true;
		if(bDisplayFullDate) {
			SimpleDateFormat sdf	= new SimpleDateFormat("dd/MM/yy");
			displayDate	= sdf.format(contact.getLastChatMessage().getDate());
		}
		
		// The date is grey when there are no unread messages and green when there are.
		if(contact.getChatCount() == 0)
			lastChatDate.setTextColor(context.getResources().getColor(R.color.text_new_lightgray));
		else
			lastChatDate.setTextColor(context.getResources().getColor(R.color.bright_green));
		lastChatDate.setText(displayDate);
	}
	
	private class ViewHolder {
		public ImageView imgCover;
		public ImageView imgStatus;
		public TextView txtName;
		public EmojiconTextView txtLastChatMessage;
		public TextView txtLastChatDate;
		public TextView txtChatCount;
	}
	
	/**
	 * Releases the image manager; call this when the adapter is no longer used.
	 */
	public void Close() {
		imgManager.Close();
	}
}
