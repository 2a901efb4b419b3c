/*
 * Renders a chat conversation as a list of rows, choosing one of nine row layouts from each
 * dtoConversation's type: own and partner text, images and voice clips, plus notification, date
 * and missed-call rows. getItemViewType stores the current item in a field that getView then
 * reads, inflates a layout and ViewHolder only for fresh rows, and hands the tagged view to a
 * matching Show method that binds text, profile pictures, image sizes and click handlers. Voice
 * rows share one MediaPlayer, the msVoiceID/mbPlayingVoice pair and one Handler-driven timer that
 * moves the playing row's progress bar and clock. The host should call Pause, Resume and Close to
 * follow the screen lifecycle; Close releases the player and unbinds the download service.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.elretro.ap7.dto.dtoConversation;
import com.elretro.ap7.service.ServiceDownload;
import com.elretro.ap7.util.ImageLib;
import com.elretro.ap7.util.ImageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The list passed in is kept as items and also given to ArrayAdapter, so positions in
 * getItemViewType match the adapter's data only while callers change that same list.
 */
public class ChatConversationAdapter extends ArrayAdapter<dtoConversation> {
	
	private Context context;
	private ArrayList<dtoConversation> items;
	/**
	 * Loads message images, which are later opened full-screen by ImgClickListener.
	 */
	private ImageManager imgManager; // for Image Url
	/**
	 * Same loader with rounded output, used only for the profile pictures of both sides.
	 */
	private ImageManager imgManagerCircular; // for Image Url (Circular)
	private ImageLib imgLib;
	/**
	 * Decoded once here and set on the shadow view of every image row, own and partner.
	 */
	private Bitmap bmpShadow;
	/**
	 * An empty string means no URL; rows then fall back to mnDefaultPicPartner.
	 */
	private String msProfilePartner;
	private String msProfileMine;
	
	// Services
	private ServiceDownload svcDownload;
	
	// Voice Chat
	private MediaPlayer mediaPlayer;
	/**
	 * Full path of the clip loaded into mediaPlayer, or "" when none. Voice rows compare it with
	 * their own path to decide between the pause and play icons.
	 */
	private String msVoiceID;
	/**
	 * True only between start and pause, stop or completion; TimerMediaPlay keeps rescheduling
	 * itself only while it is true.
	 */
	private boolean mbPlayingVoice;
	/**
	 * Created on the thread that builds the adapter, so the timer runnable posted to it runs on
	 * that thread.
	 */
	private Handler mHandler;
	/**
	 * One shared runnable: whichever row last started a new clip owns its progressBar and txtTimer
	 * targets.
	 */
	private TimerMediaPlay timerMediaPlayer;
	
	private DisplayMetrics display;
	/**
	 * Read once from the activity window in the constructor and used to size image rows.
	 */
	private int DISPLAY_HEIGHT;
	private int DISPLAY_WIDTH;
	/**
	 * Played on the voice button after each tap that does not throw.
	 */
	private Animation animPopUp;
	
	public String msPartner;
	public ImageView imgPartner;
	public ImageView imgProfile;	
	
	/**
	 * Resource ids set by SetProfileImages; they stay 0 until that call.
	 */
	private int mnDefaultPicMine;
	private int mnDefaultPicPartner;
	
	/**
	 * Set as a side effect of getItemViewType and read by getView right after, so both must run
	 * for the same position in that order.
	 */
	private dtoConversation currentItem;

	/**
	 * The context is cast to Activity to read display metrics, so it must be an Activity or
	 * construction throws ClassCastException.
	 */
	public ChatConversationAdapter(Context context, int textViewResourceId, ArrayList<dtoConversation> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.imgManager = new ImageManager(context);
		this.imgManagerCircular = new ImageManager(context);
		this.imgManagerCircular.SetShowRounded(true);
		this.imgLib = new ImageLib();
		this.bmpShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_box_shadow);
		this.msProfilePartner = "";
		this.msProfileMine = "";
		this.msVoiceID = "";
		this.mbPlayingVoice = false;
		this.mHandler = new Handler();
		this.timerMediaPlayer = new TimerMediaPlay();
		this.display = new DisplayMetrics();
		((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(display);
		this.animPopUp = AnimationUtils.loadAnimation(context, R.anim.anim_pop_up);
		this.DISPLAY_WIDTH = display.widthPixels;
		this.DISPLAY_HEIGHT = display.heightPixels;
		
		// Must run before any voice row is bound, since VoiceClickListener and TimerMediaPlay use
		// mediaPlayer directly.
		this.InitMediaPlayer();
		
		// Start Service Download
		Intent intent = new Intent(context, ServiceDownload.class);	
		// The start is skipped when the service's static flag says it already runs; bindService
		// below uses BIND_AUTO_CREATE either way.
		if (!ServiceDownload.IsRunning)
			context.startService(intent);
		// Binding is asynchronous: svcDownload stays null until onServiceConnected fires, so
		// partner voice rows bound earlier queue no download.
		context.bindService(intent, serviceConnectionDownload, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Same setup as the first constructor, except that it starts the download service without
	 * binding to it, so svcDownload stays null for this adapter.
	 */
	public ChatConversationAdapter(Context context, int textViewResourceId, ArrayList<dtoConversation> objects, boolean forShowUserIcon) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.imgManager = new ImageManager(context);
		this.imgManagerCircular = new ImageManager(context);
		this.imgManagerCircular.SetShowRounded(true);
		this.imgLib = new ImageLib();
		this.bmpShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_box_shadow);
		this.msProfilePartner = "";
		this.msProfileMine = "";
		this.msVoiceID = "";
		this.mbPlayingVoice = false;
		this.mHandler = new Handler();
		this.timerMediaPlayer = new TimerMediaPlay();
		this.display = new DisplayMetrics();
		((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(display);
		this.animPopUp = AnimationUtils.loadAnimation(context, R.anim.anim_pop_up);
		this.DISPLAY_WIDTH = display.widthPixels;
		this.DISPLAY_HEIGHT = display.heightPixels;
		
		this.InitMediaPlayer();
		
		// Start Service Download
		Intent intent = new Intent(context, ServiceDownload.class);	
		if (!ServiceDownload.IsRunning)
			context.startService(intent);
	}

	/**
	 * Hands the bound service instance to svcDownload, which ShowPartnerVoice uses to queue
	 * missing voice files.
	 */
	private ServiceConnection serviceConnectionDownload = new ServiceConnection() {		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceDownload.ServiceDownloadBinder binder = (ServiceDownload.ServiceDownloadBinder) service;
		    svcDownload = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			svcDownload = null;
		}
	};
	
	/**
	 * Creates a new player each call; Resume calls it after Pause, and the constructor calls it
	 * once.
	 */
	public void InitMediaPlayer(){
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setVolume(5, 5);
		// When a clip ends, the state is cleared and the list redrawn, so every voice row rebinds
		// with the play icon and zero progress; the timer then stops itself on its next tick
		// because mbPlayingVoice is false. Any exception here is ignored.
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer player) {
				try{
					mbPlayingVoice = false;
					mediaPlayer.stop();
					mediaPlayer.reset();

					msVoiceID = "";
					
					// Clear Voice View
					notifyDataSetChanged();
					
				} catch (Exception e){}
			}
		});
	}
	
	public void ClearImageCache(){
		this.imgManager.Close();
		this.imgManagerCircular.Close();
	}
	
	/**
	 * Types 0 to 8 are the nine layouts handled in getView; ListView requires every
	 * getItemViewType result to be below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return 9;
	}

	@Override
	public int getItemViewType(int position) {
		currentItem = this.items.get(position);
		return currentItem.getType();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view; // Store last view
		int rowType = this.getItemViewType(position);

		if (v == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// currentItem was just set by getItemViewType, so this is the item at position.
			if (currentItem != null) {
				// Init View
				if (rowType == 0) { // mine text
					v = li.inflate(R.layout.item_list_chat_mine, null);
					ViewHolderMine holder = new ViewHolderMine();
					holder.txtMessage = (EmojiconTextView) v.findViewById(R.id.txtMessage);
					holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
					holder.imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
					holder.layoutContent = (LinearLayout) v.findViewById(R.id.layoutContent);
					holder.imgMessage = (ImageView) v.findViewById(R.id.imgMessage);
					holder.txtStatus = (TextView) v.findViewById(R.id.txtStatus);
					
					// The holder rides on the view's tag; each Show method casts the tag back to
					// the holder class of its own type.
					v.setTag(holder);
					
				} else if (rowType == 4) { // mine image
					v = li.inflate(R.layout.item_list_chat_mine_image, null);
					ViewHolderMineImage holder = new ViewHolderMineImage();
					holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
					holder.imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
					holder.imgMessage = (ImageView) v.findViewById(R.id.imgMessage);
					holder.imgShadow = (ImageView) v.findViewById(R.id.imgShadow);
					holder.progressUpload = (ProgressBar) v.findViewById(R.id.progressUpload);
					holder.txtStatus = (TextView) v.findViewById(R.id.txtStatus);	
					
					v.setTag(holder);
					
				} else if (rowType == 7) { // mine voice
					v = li.inflate(R.layout.item_list_chat_mine_voice, null);
					ViewHolderMineVoice holder = new ViewHolderMineVoice();
					holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
					holder.imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
					holder.txtStatus = (TextView) v.findViewById(R.id.txtStatus);	
					holder.btnPlayVoice = (ImageButton) v.findViewById(R.id.btnPlayVoice);
					holder.progressBar = (ProgressBar) v.findViewById(R.id.progressVoice);
					holder.progressUpload = (ProgressBar) v.findViewById(R.id.progressUpload);
					holder.txtTimer = (TextView) v.findViewById(R.id.txtTimer);
					
					v.setTag(holder);
					
				} else if (rowType == 1){ // partner text
					v = li.inflate(R.layout.item_list_chat_partner, null);
					ViewHolderPartner holder = new ViewHolderPartner();
					holder.txtMessage = (EmojiconTextView) v.findViewById(R.id.txtMessage);
					holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
					holder.imgPartner = (ImageView) v.findViewById(R.id.imgPartner);
					holder.layoutContent = (LinearLayout) v.findViewById(R.id.layoutContent);
					holder.imgMessage = (ImageView) v.findViewById(R.id.imgMessage);
					
					v.setTag(holder);
					
				} else if (rowType == 5){ // partner image
					v = li.inflate(R.layout.item_list_chat_partner_image, null); 
					ViewHolderPartnerImage holder = new ViewHolderPartnerImage();
					holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
					holder.imgPartner = (ImageView) v.findViewById(R.id.imgPartner);
					holder.imgMessage = (ImageView) v.findViewById(R.id.imgMessage);
					holder.imgShadow = (ImageView) v.findViewById(R.id.imgShadow);
					
					v.setTag(holder);
					
				} else if (rowType == 8){ // partner voice
					v = li.inflate(R.layout.item_list_chat_partner_voice, null); 
					ViewHolderPartnerVoice holder = new ViewHolderPartnerVoice();
					holder.txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
					holder.imgPartner = (ImageView) v.findViewById(R.id.imgPartner);
					holder.btnPlayVoice = (ImageButton) v.findViewById(R.id.btnPlayVoice);
					holder.progressBar = (ProgressBar) v.findViewById(R.id.progressVoice);
					holder.progressUpload = (ProgressBar) v.findViewById(R.id.progressUpload);
					holder.txtTimer = (TextView) v.findViewById(R.id.txtTimer);
					
					v.setTag(holder);
					
				} else if (rowType == 2) { // notification
					v = li.inflate(R.layout.item_list_chat_notification, null);
					ViewHolderNotification holder = new ViewHolderNotification();					
					holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
					
					v.setTag(holder);
					
				} else if (rowType == 3) { // date
					v = li.inflate(R.layout.item_list_chat_date, null);
					ViewHolderDate holder = new ViewHolderDate();					
					holder.txtDate = (TextView) v.findViewById(R.id.txtDate);
					
					v.setTag(holder);
					
				} else if (rowType == 6) { // missed call
					v = li.inflate(R.layout.item_list_chat_misscall, null);
					ViewHolderMissCall holder = new ViewHolderMissCall();					
					holder.LinearLayoutMissCall = (LinearLayout) v.findViewById(R.id.LinearLayoutMissCall);
					holder.ImageViewMissCall = (ImageView) v.findViewById(R.id.ImageViewMissCall);
					holder.txtMissCall = (TextView) v.findViewById(R.id.txtMissCall);
										
					v.setTag(holder);
					
				}
			}
			
			// Runs once for every newly inflated row.
			notifyDataSetChanged();
		}

		if (rowType == 0) {
			this.ShowMyMessage(v, currentItem);
		} else if (rowType == 4) {
			this.ShowMyImage(v, currentItem);
		} else if (rowType == 7) {
			this.ShowMyVoice(v, currentItem);
		} else if (rowType == 1) {
			this.ShowPartnerMessage(v, currentItem);
		} else if (rowType == 5) {
			this.ShowPartnerImage(v, currentItem);
		} else if (rowType == 8) {
			this.ShowPartnerVoice(v, currentItem);
		} else if (rowType == 2) {
			this.ShowNotification(v, currentItem);
		} else if (rowType == 3) {
			this.ShowDate(v, currentItem);
		} else if (rowType == 6) {
			this.ShowMissCall(v, currentItem);
		}

		return v;
	}

	// Music Timer
	private class TimerMediaPlay implements Runnable {
		public ProgressBar progressBar;
		public TextView txtTimer;

		@Override
		public void run() {			
			// Progress is a whole percentage: at 1500 ms of a 6000 ms clip, 100 * 1500 / 6000
			// gives 25. The clip needs a positive duration for this division.
			if (mbPlayingVoice) {
				// Update progress bar
				long currentProgress = 100 * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();  
		        progressBar.setProgress((int)currentProgress);
		        
		        //Update Voice Timer
		        String timerText = String.format("%02d:%02d", 
		        		TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getCurrentPosition()),
		        		TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition()) % 60);
			     // The clock shows elapsed time: 75000 ms gives 1 minute and 75 % 60 = 15 seconds,
			     // so "01:15".
			     txtTimer.setText(timerText);
			    
			     // Keep update progress
				 mHandler.postDelayed(this, 100);
				 
			} else {
				// Once playback is paused, stopped or finished, no further tick is scheduled; a
				// later play posts the runnable again.
				mHandler.removeCallbacks(this);
			}
				
		}
	}

	public static class ViewHolderMine {
		public EmojiconTextView txtMessage;
		public TextView txtDateTime;
		public ImageView imgProfile;
		public LinearLayout layoutContent;
		public ImageView imgMessage;
		public TextView txtStatus;
	}
	
	public static class ViewHolderMineImage {
		public TextView txtDateTime;
		public ImageView imgProfile;
		public ImageView imgMessage;
		public ImageView imgShadow;
		public ProgressBar progressUpload;
		public TextView txtStatus;
	}
	
	public static class ViewHolderMineVoice {
		public TextView txtDateTime;
		public ImageView imgProfile;
		public TextView txtStatus;
		public ImageButton btnPlayVoice;
		public ProgressBar progressBar;
		public ProgressBar progressUpload;
		public TextView txtTimer;
	}
	
	public static class ViewHolderNotification {
		public TextView txtMessage;
	}
	
	public static class ViewHolderDate {
		public TextView txtDate;
	}
	
	public static class ViewHolderPartner {
		public EmojiconTextView txtMessage;
		public TextView txtDateTime;
		public ImageView imgPartner;
		public LinearLayout layoutContent;
		public ImageView imgMessage;
	}
	
	public static class ViewHolderPartnerImage {
		public TextView txtDateTime;
		public ImageView imgPartner;
		public ImageView imgMessage;
		public ImageView imgShadow;
	}
	
	public static class ViewHolderPartnerVoice {
		public TextView txtDateTime;
		public ImageView imgPartner;
		public ImageButton btnPlayVoice;
		public ProgressBar progressBar;
		public ProgressBar progressUpload;
		public TextView txtTimer;
	}
	
	public static class ViewHolderMissCall {
		public LinearLayout LinearLayoutMissCall;
		public ImageView ImageViewMissCall;
		public TextView txtMissCall;
		/**
		 * Drawable id of the shown icon, stored by ShowMissCall so TextClickListener can pick the
		 * call type on click.
		 */
		public int ResourceID;
	}
	
	/**
	 * Own text row: time, own profile picture or default, message text, and txtStatus shown only
	 * when the status is 1.
	 */
	private void ShowMyMessage(View v, dtoConversation conv) {
		
		ViewHolderMine holder = (ViewHolderMine) v.getTag();
		holder.txtDateTime.setText(conv.getTime());
		
		// Profile
		if (msProfileMine.length() > 0)
			imgManagerCircular.DisplayImage(msProfileMine, holder.imgProfile);
		else
			holder.imgProfile.setImageResource(mnDefaultPicMine);
		
		// Chat Content
		holder.txtMessage.setText(conv.getMessage());
		
		
		if (conv.getStatus() == 1)
			holder.txtStatus.setVisibility(View.VISIBLE);
		else
			holder.txtStatus.setVisibility(View.GONE);
			
	}

	private void ShowMyImage(View v, dtoConversation conv) {
		ViewHolderMineImage holder = (ViewHolderMineImage) v.getTag();
		holder.txtDateTime.setText(conv.getTime());
		
		// Profile
		if (msProfileMine.length() > 0)
			imgManagerCircular.DisplayImage(msProfileMine, holder.imgProfile);
		else
			holder.imgProfile.setImageResource(mnDefaultPicMine);
		
		// Chat Content
		String[] value = conv.getMessage().split(":")[1]
					.replace("!]", "")
					.replace("]", "")
					.split("\\|");
		
		// Image Size
		String file = value[0];
		String filenameImage = AppSettings.GetPathImages() + file;
		// An empty size field leaves 0. With both sizes 0 the landscape branch divides 0 by 0, and
		// casting that NaN to int gives a height of 0.
		float originalWidth = 0;
		if (value[1].length() > 0)
			originalWidth = Float.parseFloat(value[1]);
		float originalHeight = 0;
		if (value[2].length() > 0)
			originalHeight = Float.parseFloat(value[2]);

		// Set size same as original ratio
		float defaultWidth = (float) ((float) this.DISPLAY_WIDTH * 0.5); // 50% width
		float defaultHeight = (float) ((float) this.DISPLAY_HEIGHT * 0.3); // 30% height		
		// Taller images fill the box height and scale width by the ratio: a 480 x 640 image gets
		// height 576 and width 0.75 * 576 = 432. Otherwise width is fixed: 640 x 480 gets width
		// 540 and height 0.75 * 540 = 405. Equal sides take the landscape branch.
		if (originalHeight > originalWidth) {// Portrait
			holder.imgMessage.getLayoutParams().height = (int) defaultHeight;
			holder.imgMessage.getLayoutParams().width = (int) ((originalWidth / originalHeight) * defaultHeight);
		} else { // Landscape
			holder.imgMessage.getLayoutParams().width = (int) defaultWidth;
			holder.imgMessage.getLayoutParams().height = (int) ((originalHeight / originalWidth) * defaultWidth);
		}
		
		// A ".TMP" marker means the image is still uploading: the local file, without the marker,
		// is shown dimmed to 80 of 255 with the upload spinner and no click action.
		if (file.contains(".TMP")) {
			file = file.replace(".TMP", "");
			filenameImage = AppSettings.GetPathImages() + file;
			
			// Loading , Disable Open/Close
			holder.imgMessage.setImageBitmap(imgLib.GetBitmap(filenameImage));
			holder.progressUpload.setVisibility(View.VISIBLE);
			holder.imgMessage.setAlpha(80);
			holder.imgMessage.setOnClickListener(null);
			
		} else {
			// Download Image
			imgManager.DisplayImage(file, holder.imgMessage);
			holder.progressUpload.setVisibility(View.GONE);
			holder.imgMessage.setAlpha(255);
			
			// Image Click event !!!
			holder.imgMessage.setOnClickListener(new ImgClickListener(file));
		}
		
		// Image Shadow
		holder.imgShadow.setImageBitmap(bmpShadow);
		
		if (conv.getStatus() == 1)
			holder.txtStatus.setVisibility(View.VISIBLE);
		else
			holder.txtStatus.setVisibility(View.GONE);
	}
	
	/**
	 * Own voice row; the message must hold at least two "|" fields, a file name and a play time in
	 * milliseconds, or parsing throws.
	 */
	private void ShowMyVoice(View v, dtoConversation conv) {
		ViewHolderMineVoice holder = (ViewHolderMineVoice) v.getTag();
		holder.txtDateTime.setText(conv.getTime());
		
		// Profile
		if (msProfileMine.length() > 0)
			imgManagerCircular.DisplayImage(msProfileMine, holder.imgProfile);
		else
			holder.imgProfile.setImageResource(mnDefaultPicMine);
		
		// Chat Content
		String msg = conv.getMessage().split(":")[1].replace("!]", "");
		int playtime = Integer.valueOf(msg.split("\\|")[1]);
		// The ".TMP" marker is removed from the path but still checked on msg below, so an
		// uploading clip gets its final path now.
		String voicefile = msg.split("\\|")[0].replace(".TMP", "");		
		String filenameVoice = AppSettings.GetPathVoice() + voicefile + CONST.EXT_VOICE;
		
		// While uploading, the clock is blank, the button is dimmed to 80 of 255 and taps do
		// nothing.
		if (msg.contains(".TMP")) {				
			// Processing Upload
			holder.txtTimer.setText("");
			
			// Loading , Disable Open/Close
			holder.progressUpload.setVisibility(View.VISIBLE);
			holder.btnPlayVoice.setAlpha(80);
			holder.btnPlayVoice.setOnClickListener(null);
				
		} else {
			// TIMER
			String timerText = String.format("%02d:%02d", 
					TimeUnit.MILLISECONDS.toMinutes(playtime),
					TimeUnit.MILLISECONDS.toSeconds(playtime) % 60);
		    holder.txtTimer.setText(timerText);
		    
		    holder.progressUpload.setVisibility(View.GONE);
			holder.btnPlayVoice.setAlpha(255);
			
			// Voice PLAY/STOP - Click event!!!
			holder.btnPlayVoice.setOnClickListener(new VoiceClickListener(
					filenameVoice, holder.btnPlayVoice, holder.progressBar,
					holder.txtTimer));
		}
				
		// Status
		if (conv.getStatus() == 1)
			holder.txtStatus.setVisibility(View.VISIBLE);
		else
			holder.txtStatus.setVisibility(View.GONE);
		
		// Change Status
		if (filenameVoice.equals(msVoiceID)) {
			holder.btnPlayVoice.setImageResource(R.drawable.btn_voice_pause);
		} else {
			holder.btnPlayVoice.setImageResource(R.drawable.btn_voice_play);
			holder.progressBar.setProgress(0);
			holder.txtTimer.setTextColor(context.getResources().getColor(R.color.gray));
		}
	}
	
	
	/**
	 * @method ShowNotification 
	 * 
	 * @param v
	 * @param conv
	 * 
	 */	
	private void ShowNotification(View v, dtoConversation conv) {
		ViewHolderNotification holder = (ViewHolderNotification) v.getTag();
		holder.txtMessage.setText(conv.getMessage());
	}

	/**
	 * @method ShowDate 
	 * 
	 * @param v
	 * @param conv
	 * 
	 */	
	private void ShowDate(View v, dtoConversation conv) {
		ViewHolderDate holder = (ViewHolderDate) v.getTag();
		holder.txtDate.setText(conv.getMessage());
	}
	
	/**
	 * @method ShowPartnerMessage 
	 * 
	 * @param v
	 * @param conv
	 * 
	 */	
	private void ShowPartnerMessage(View v, dtoConversation conv) {
		ViewHolderPartner holder = (ViewHolderPartner) v.getTag();
		holder.txtDateTime.setText(conv.getTime());
		
		// Profile
		if (msProfilePartner.length() > 0)
			imgManagerCircular.DisplayImage(msProfilePartner, holder.imgPartner);
		else
			holder.imgPartner.setImageResource(mnDefaultPicPartner);
		
		// Chat Content
		holder.txtMessage.setText(conv.getMessage());
	}
	
	/**
	 * Click handler for missed-call rows; it reads the holder from the row view it was built with,
	 * so it follows the row's current ResourceID.
	 */
	class TextClickListener implements View.OnClickListener {
		View itemView;
		dtoConversation conversation;
		
		public TextClickListener(View v, dtoConversation conv){
			itemView = v;
			conversation = conv;
		}
		
		@Override
		public void onClick(View v) {
			ViewHolderMissCall ViewMissCall = (ViewHolderMissCall)itemView.getTag();
			// The video icon id sends the video-call broadcast; any other id sends the voice-call
			// broadcast.
			if (ViewMissCall.ResourceID == R.drawable.miss_video_call_icon) {
				Intent intent = new Intent("com.elretro.ap7.filter.chat.videocall");
				context.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("com.elretro.ap7.filter.chat.voicecall");
				context.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * @method ShowMissCall 
	 * 
	 * @param v
	 * @param conv
	 * 
	 */	
	private void ShowMissCall(View v, dtoConversation conv) {
		ViewHolderMissCall holder = (ViewHolderMissCall) v.getTag();
		
		// Only messages starting with "[*VIDEOCALL" count as video calls; any other text shows the
		// voice-call icon.
		if (conv.getMessage().startsWith("[*VIDEOCALL")) {
			holder.ImageViewMissCall.setImageResource(R.drawable.miss_video_call_icon);
			holder.ResourceID = R.drawable.miss_video_call_icon;
		} else {
			holder.ImageViewMissCall.setImageResource(R.drawable.miss_call_icon);
			holder.ResourceID = R.drawable.miss_call_icon;
		}
		
		holder.txtMissCall.setText("Missed Call at " + conv.getTime() + " ");
		
		holder.LinearLayoutMissCall.setOnClickListener(new TextClickListener(v, conv));
	}
	
	
	
	/**
	 * @method ShowPartnerImage 
	 * 
	 * @param v
	 * @param conv
	 * 
	 */	
	private void ShowPartnerImage(View v, dtoConversation conv) {
		ViewHolderPartnerImage holder = (ViewHolderPartnerImage) v.getTag();
		holder.txtDateTime.setText(conv.getTime());
		
		// Profile
		if (msProfilePartner.length() > 0)
			imgManagerCircular.DisplayImage(msProfilePartner, holder.imgPartner);
		else
			holder.imgPartner.setImageResource(mnDefaultPicPartner);
		
		// Chat Content
		String[] value = conv.getMessage().split(":")[1]
				.replace("!]", "")
				.replace("]", "")
				.split("\\|");
		
		// Image Size
		String filenameImage = value[0];
		float originalWidth = 0;
		if (value[1].length() > 0)
			originalWidth = Float.parseFloat(value[1]);
		float originalHeight = 0;
		if (value[2].length() > 0)
			originalHeight = Float.parseFloat(value[2]);

		// Set size as same as original ratio
		float defaultWidth = (float) ((float) this.DISPLAY_WIDTH * 0.5); // 50% width
		float defaultHeight = (float) ((float) this.DISPLAY_HEIGHT * 0.3); // 30% height
		// Same ratio rule as ShowMyImage: a 480 x 640 image on a 1080 x 1920 screen becomes 432 x
		// 576, and 640 x 480 becomes 540 x 405.
		if (originalHeight > originalWidth) {
			// Potrait
			holder.imgMessage.getLayoutParams().height = (int) defaultHeight;
			holder.imgMessage.getLayoutParams().width = (int) ((originalWidth / originalHeight) * defaultHeight);
		} else { // landscape
			holder.imgMessage.getLayoutParams().width = (int) defaultWidth;
			holder.imgMessage.getLayoutParams().height = (int) ((originalHeight / originalWidth) * defaultWidth);
		}
		
		// Image Shadow
		holder.imgShadow.setImageBitmap(bmpShadow);
		
		String file = AppSettings.GetPathImages()
				+ String.valueOf(filenameImage.hashCode());
		// The bare name from the message goes to the loader, and the same name is passed to
		// ImageViewer on click.
		imgManager.DisplayImage(filenameImage, holder.imgMessage);

		// Image Click event !!!
		holder.imgMessage.setOnClickListener(new ImgClickListener(filenameImage));
	}
	
	/**
	 * @method ShowPartnerVoice 
	 * 
	 * @param v
	 * @param conv
	 * 
	 */	
	private void ShowPartnerVoice(View v, dtoConversation conv) {
		ViewHolderPartnerVoice holder = (ViewHolderPartnerVoice) v.getTag();
		holder.txtDateTime.setText(conv.getTime());
		
		// Profile
		if (msProfilePartner.length() > 0)
			imgManagerCircular.DisplayImage(msProfilePartner, holder.imgPartner);
		else
			holder.imgPartner.setImageResource(mnDefaultPicPartner);
		
		// Chat Content
		String msg = conv.getMessage().split(":")[1].replace("!]", "");
		String voicefile = msg.split("\\|")[0];
		String filenameVoice = AppSettings.GetPathVoice() + voicefile + CONST.EXT_VOICE;
		
		File file = new File(filenameVoice);
		// A missing duration field sends the row down the download branch even when the file
		// exists, so Integer.valueOf below always has a field to read.
		if (file.exists()  && msg.split("\\|").length >= 2) {// if file not exist, download
			int voiceTime = Integer.valueOf(msg.split("\\|")[1]);
			
			// TIMER
			String timerText = String.format("%02d:%02d", 
					TimeUnit.MILLISECONDS.toMinutes(voiceTime),
					TimeUnit.MILLISECONDS.toSeconds(voiceTime) % 60);
		    holder.txtTimer.setText(timerText);
		    
		    holder.progressUpload.setVisibility(View.GONE);
			holder.btnPlayVoice.setAlpha(255);
			
			// Voice PLAY/STOP - Click event!!!
			holder.btnPlayVoice.setOnClickListener(new VoiceClickListener(
					filenameVoice, holder.btnPlayVoice, holder.progressBar,
					holder.txtTimer));
			
		} else {
			// Processing Download
			holder.txtTimer.setText("");
			
			// Loading , Disable Open/Close
			holder.progressUpload.setVisibility(View.VISIBLE);
			holder.btnPlayVoice.setAlpha(80);
			holder.btnPlayVoice.setOnClickListener(null);
			
			// While the file is missing, the whole message is handed to the service again on every
			// bind. Nothing is queued while the service is unbound, and the row keeps its spinner
			// until a later rebind finds the file.
			if (svcDownload != null)
				svcDownload.addDownloadVoice(conv.getMessage());
		}
		
		// Change ICON
		if (filenameVoice.equals(msVoiceID)) {
			holder.btnPlayVoice.setImageResource(R.drawable.btn_voice_pause);
		} else {
			holder.btnPlayVoice.setImageResource(R.drawable.btn_voice_play);
			holder.progressBar.setProgress(0);
			holder.txtTimer.setTextColor(context.getResources().getColor(R.color.gray));
		}
	}
	
	/**
	 * Opens ImageViewer with the stored file name or URL as the "ImageFile" extra.
	 */
	class ImgClickListener implements View.OnClickListener{
		String sURL = "";
		
		public ImgClickListener(String url){
			sURL = url;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImageViewer.class);
			intent.putExtra("ImageFile", sURL);
			context.startActivity(intent);			
		}
	}
	
	/**
	 * Play and pause control for one voice row; it also points the shared timer at this row's
	 * progress bar and clock when it starts a new clip.
	 */
	class VoiceClickListener implements View.OnClickListener {
		String sVoice = "";
		ImageButton btnPlayVoice;
		ProgressBar bar;
		TextView timer;

		public VoiceClickListener(String voice, ImageButton btn, ProgressBar progressbar,
				TextView textTimer) {
			sVoice = voice;
			btnPlayVoice = btn;
			bar = progressbar;
			timer = textTimer;
		}

		@Override
		public void onClick(View v) {
			try{
				// Tapping the loaded clip toggles it. Pause keeps the playback position, and play
				// resumes from there and posts the timer again, which keeps updating the bar and
				// clock it was last given.
				if (sVoice.equals(msVoiceID)) {
					if (!mbPlayingVoice) { // PLAY
						// Start MediaPlayer
						mediaPlayer.start();
						mbPlayingVoice = true;
						
						// Change PLAY Icon
						btnPlayVoice.setImageResource(R.drawable.btn_voice_pause);
						
						// Start TIMER
						mHandler.post(timerMediaPlayer);

					} else { // Pause							
						// Stop MediaPlayer
						mediaPlayer.pause();
						mbPlayingVoice = false;

						// Change PLAY Icon
						btnPlayVoice.setImageResource(R.drawable.btn_voice_play);
					}

				} else {
					// Start MediaPlayer
					mediaPlayer.stop();
					mediaPlayer.reset();
					msVoiceID = "";
					mbPlayingVoice = false;
					mediaPlayer.setDataSource(sVoice);
					mediaPlayer.prepare();
					mediaPlayer.start();

					// Set only after start succeeds, so a failed load leaves no clip id in place.
					msVoiceID = sVoice;
					mbPlayingVoice = true;
					
					// Change PLAY Icon
					btnPlayVoice.setImageResource(R.drawable.btn_voice_pause);
					timer.setTextColor(context.getResources().getColor(R.color.dark_cyan));
					
					// Start TIMER
					timerMediaPlayer.progressBar = bar;
					timerMediaPlayer.txtTimer = timer;
					mHandler.post(timerMediaPlayer);
				}
				
				// Pop up effect
				btnPlayVoice.startAnimation(animPopUp);
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	
	/**
	 * Builds a fresh player, for use after Pause or Close has left the old one stopped or
	 * released.
	 */
	public void Resume() {
		this.InitMediaPlayer();
	}
	
	/**
	 * Stops and resets the player but keeps it, and clears msVoiceID so every voice row rebinds
	 * with the play icon. The timer is not removed here; it stops on its next tick because
	 * mbPlayingVoice is false.
	 */
	public void Pause() {
		try {
			if (mediaPlayer != null){
				mbPlayingVoice = false;
				mediaPlayer.stop();
				mediaPlayer.reset();
				
				msVoiceID = "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Clean up
	public void Close() {
		try {
			mbPlayingVoice = false;
			mHandler.removeCallbacks(timerMediaPlayer);
			if (mediaPlayer != null){
				mediaPlayer.stop();
				mediaPlayer.release();				
			}

			context.unbindService(serviceConnectionDownload);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Empty profile strings select the default resource ids instead; the strings must not be null,
	 * because the Show methods call length on them. Rows bound before this call use the initial
	 * empty URLs and ids of 0.
	 */
	public void SetProfileImages(String profileMine, String profilePartner,
			int DefaultPicMine, int DefaultPicPartner) {
		this.msProfileMine = profileMine;
		this.msProfilePartner = profilePartner;
		this.mnDefaultPicMine = DefaultPicMine;
		this.mnDefaultPicPartner = DefaultPicPartner;
	}
}
