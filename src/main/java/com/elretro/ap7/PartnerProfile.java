/*
 * Shows a chat partner's profile: the name, a rounded profile photo, a trusted-partner toggle and
 * a grid of the photos shared in the chat with that partner. onCreate sets the layout, then
 * InitPage reads the intent extras, loads the contact and its chat messages and binds the views,
 * then LoadImage keeps only the shared-photo messages and gives them to the grid. LoadImage also
 * builds ImageString, a '|'-joined list of the shared file names. Each photo tap passes that list
 * to SlidingImage together with the tapped file. The toggle writes the trusted flag back to the
 * contact store by the contact's name.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalContact;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoContact;
import com.elretro.ap7.dto.dtoConversation;
import com.elretro.ap7.ui.MyGridView;
import com.elretro.ap7.util.ImageLib;
import com.elretro.ap7.util.ImageManager;

import java.util.ArrayList;

public class PartnerProfile extends BaseActivity {

	private dalContact dbContact;
	private dalChat dbChat;
	private dtoContact oPartner;

	/**
	 * Only the shared-photo messages, in chat order; it backs the grid adapter and is indexed by
	 * grid position when a cell is tapped.
	 */
	private ArrayList<dtoConversation> maConversation;
	/**
	 * All chat messages with the partner, loaded in InitPage; LoadImage reads it, so InitPage must
	 * run first.
	 */
	private ArrayList<dtoChatMessage> aList;

	private TextView lblNickname, lblSharePhoto;
	private Button btnBack;
	private ToggleButton btnToggle;
	private ImageView imgPhoto;
	private LinearLayout ll_image;
	private MyGridView listSharePhoto;
	private PhotoAdapter photoAdapter;
	private ScrollView scrollView;

	/**
	 * Nothing resets this to empty after construction, so each build appends to whatever is
	 * already there.
	 */
	private String ImageString = "";
	private String ContactName, ContactID, ProfileImage;

	private ImageManager imgManager, imgManager2;
	private ImageLib imgLib;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME="PartnerProfile";
		super.onCreate(savedInstanceState);

		// The layout must be set before InitPage, because its findViewById calls look up views in
		// this layout.
		setContentView(R.layout.partner_profile);

		imgLib = new ImageLib();
		imgManager = new ImageManager(PartnerProfile.this);
		// InitPage fills aList and finds listSharePhoto, scrollView and lblSharePhoto, all of
		// which LoadImage uses, so this order is required.
		InitPage();
		LoadImage();
	}

	public void InitPage() {
		// Expects the ContactID, ContactName and ProfileImage extras; if the intent carries no
		// extras, getExtras returns null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		ContactID = bundle.getString("ContactID");
		ContactName = bundle.getString("ContactName");
		ProfileImage = bundle.getString("ProfileImage");

		dbChat = new dalChat(PartnerProfile.this);
		dbContact = new dalContact(PartnerProfile.this);
		// The contact is looked up by name rather than by ContactID. Its stored photo URI is then
		// replaced with the one passed in the intent.
		oPartner = dbContact.GetContact(ContactName);

		oPartner.setProfilePhotoURI(ProfileImage);

		// Messages are fetched by the contact's stored name, which is the same key the toggle
		// later uses for updates.
		aList = dbChat.GetAllChatMessageList(oPartner.getName());

		lblNickname = (TextView) findViewById(R.id.lblNickname);

		btnBack = (Button) findViewById(R.id.btnBack);

		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		lblSharePhoto = (TextView) findViewById(R.id.lblSharePhoto);

		ll_image = (LinearLayout) findViewById(R.id.ll_image);
		btnToggle = (ToggleButton) findViewById(R.id.btnToggle);
		listSharePhoto = (MyGridView) findViewById(R.id.listSharePhoto);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);

		btnToggle.setOnClickListener(new ToogleTouchListener());

		imgManager2 = new ImageManager(PartnerProfile.this);
		// This manager draws rounded images and is kept apart from imgManager, which ShowMyImage
		// switches to unrounded.
		imgManager2.SetShowRounded(true);

		lblNickname.setText(oPartner.getName());
		imgManager2.DisplayImage(ProfileImage, imgPhoto);

		// check trusted partner
		if (oPartner.getTrustedPartner() == 1) {
			// Only the value 1 counts as trusted; any other stored value leaves the toggle off,
			// and the first tap then stores 1.
			btnToggle.setChecked(true);
		} else {
			btnToggle.setChecked(false);
		}
	}

	/**
	 * Builds the grid data from aList. Messages whose text starts with the shared-photo tag are
	 * copied into maConversation, and their file names are appended to ImageString. It then wires
	 * the grid's item taps to SlidingImage.
	 */
	public void LoadImage() {
		maConversation = new ArrayList<dtoConversation>();
		for (int i = 0; i <= aList.size() - 1; i++) {

			dtoConversation oC = new dtoConversation();
			oC.setID(aList.get(i).getID());
			oC.setMessage(aList.get(i).getMessage());
			oC.setSender(aList.get(i).getSender());
			oC.setTimeStamp(aList.get(i).getTimeStamp());
			oC.setTime(aList.get(i).getTime());
			oC.setStatus(aList.get(i).getStatus());

			// Name extraction example: '[*SHAREDPHOTO:pic.jpg|meta]' splits on ':' to
			// 'pic.jpg|meta]', loses ']' to give 'pic.jpg|meta', and splitting on '|' leaves
			// 'pic.jpg'. The message must contain a ':' for index 1 to exist.
			if (oC.getMessage().startsWith("[*SHAREDPHOTO")) {
				String FileName = oC.getMessage().split(":")[1];
				String FileName1 = FileName.replace("!]", "").replace("]", "");
				String FileName2 = FileName1.split("\\|")[0];
				// imagestring for sliding image
				ImageString = ImageString + FileName2 + "|";

				maConversation.add(oC);
			}

		}

		// With no shared photos ImageString is empty, and substring(0, -1) would throw, hence the
		// size check; 'a.jpg|b.jpg|' becomes 'a.jpg|b.jpg'.
		if (maConversation.size() > 0) {
			// remove last |
			ImageString = ImageString.substring(0, ImageString.length() - 1);
		}

		photoAdapter = new PhotoAdapter(maConversation, PartnerProfile.this);
		listSharePhoto.setAdapter(photoAdapter);

		listSharePhoto
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// The position indexes maConversation, which is the same list the adapter
					// shows. The file name is parsed again the same way, and SlidingImage receives
					// both the full list and the tapped name.
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// image url
						String FileName = maConversation.get(position)
								.getMessage().split(":")[1];
						String FileName1 = FileName
								.replace("!]", "").replace("]", "");
						String FileName2 = FileName1.split("\\|")[0];

						Intent intent = new Intent(PartnerProfile.this,
								SlidingImage.class);

						// send params to SlidingImage
						intent.putExtra("FullImageString", ImageString);
						intent.putExtra("ImageFile", FileName2);

						startActivity(intent);

					}
				});

		// scroll top
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				// This runs from the view's queue rather than immediately, so it happens after the
				// pending layout from filling the grid and leaves the page at the top.
				scrollView.scrollTo(0, 0);

			}
		});

		// if have image then show lablel shared image
		if(maConversation.size()>0){
			// The label is only ever made visible here; with no shared photos it keeps whatever
			// visibility the layout gives it.
			lblSharePhoto.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Converts density-independent pixels to pixels for the current screen; for example, 10 dp at
	 * density 2.0 gives 20 px, and the cast truncates any fraction.
	 */
	public static int convertDpToPixels(float dp, Context context){

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				metrics);
		return px;
	}

	/**
	 * Builds rows of three image views by hand and adds them to ll_image, appending each shown
	 * file name to ImageString. With 7 items, rows start at 0, 3 and 6, and the last row shows one
	 * image beside two empty slots.
	 */
	private void ShowMyImage(ArrayList<dtoConversation> maList) {

		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();

		// without round
		imgManager.SetShowRounded(false);

		for (int i = 0; i < maList.size(); i = i + 3) {

			LinearLayout llLine = new LinearLayout(PartnerProfile.this);
			llLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			llLine.setOrientation(LinearLayout.HORIZONTAL);
			llLine.setPadding(0, 2, 0, 2);
			llLine.removeAllViews();

			ImageView image1 = new ImageView(PartnerProfile.this);
			// A zero width with a weight of one third makes the three slots share the row width
			// equally; the height comes from the dp_110 dimension.
			image1.setLayoutParams(new LinearLayout.LayoutParams(0, getResources().getDimensionPixelOffset(R.dimen.dp_110),
					(float) 0.333333333333));
			// Slots start INVISIBLE rather than GONE, so an empty slot still takes its space and a
			// short last row stays aligned with the columns above.
			image1.setVisibility(View.INVISIBLE);
			image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image1.setPadding(2, 0, 2, 0);

			ImageView image2 = new ImageView(PartnerProfile.this);
			image2.setLayoutParams(new LinearLayout.LayoutParams(0, getResources().getDimensionPixelOffset(R.dimen.dp_110),
					(float) 0.333333333333));
			image2.setVisibility(View.INVISIBLE);
			image2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image2.setPadding(2, 0, 2, 0);

			ImageView image3 = new ImageView(PartnerProfile.this);
			image3.setLayoutParams(new LinearLayout.LayoutParams(0, getResources().getDimensionPixelOffset(R.dimen.dp_110),
					(float) 0.333333333333));
			image3.setVisibility(View.INVISIBLE);
			image3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image3.setPadding(2, 0, 2, 0);

			if (i < maList.size()) {

				// get item
				String FileName = maList.get(i).getMessage().split(":")[1];
				String FileName1 = FileName.replace("!]", "").replace("]", "");
				String FileName2 = FileName1.split("\\|")[0];
				String FullFileName = AppSettings.GetPathImages()
						+ FileName2;

				// A '.TMP' name has that part removed and is read straight from the images path
				// through ImageLib, with no tap handler; for example, 'x.jpg.TMP' loads
				// GetPathImages() + 'x.jpg'. Other names go through imgManager and open
				// SlidingImage when tapped.
				if (FileName2.contains(".TMP")) {
					FileName2 = FileName2.replace(".TMP", "");
					String FullFileName2 = AppSettings.GetPathImages()
							+ FileName2;

					image1.setVisibility(View.VISIBLE);
					image1.setImageBitmap(imgLib
							.GetBitmap(FullFileName2));

					// click image
					image1.setOnClickListener(null);
				} else {

					image1.setVisibility(View.VISIBLE);
					imgManager.DisplayImage(FileName2, image1);

					// click image
					image1.setOnClickListener(new ImgClickListener(
							FileName2));
				}

				// The name appended here is the one after any '.TMP' removal.
				ImageString = ImageString + FileName2 + "|";

			}

			// image 2
			if (i + 1 < maList.size()) {

				// get item
				String FileName = maList.get(i + 1).getMessage()
						.split(":")[1];
				String FileName1 = FileName.replace("!]", "").replace("]", "");
				String FileName2 = FileName1.split("\\|")[0];
				String FullFileName = AppSettings.GetPathImages()
						+ FileName2;

				if (FileName2.contains(".TMP")) {
					FileName2 = FileName2.replace(".TMP", "");
					String FullFileName2 = AppSettings.GetPathImages()
							+ FileName2;

					image2.setVisibility(View.VISIBLE);
					image2.setImageBitmap(imgLib
							.GetBitmap(FullFileName2));

					// click image
					image2.setOnClickListener(null);
				} else {

					image2.setVisibility(View.VISIBLE);
					imgManager.DisplayImage(FileName2, image2);

					// click image
					image2.setOnClickListener(new ImgClickListener(
							FileName2));
				}

				ImageString = ImageString + FileName2 + "|";
			}

			// image 3
			if (i + 2 < maList.size()) {

				// get item
				String FileName = maList.get(i + 2).getMessage()
						.split(":")[1];
				String FileName1 = FileName.replace("!]", "").replace("]", "");
				String FileName2 = FileName1.split("\\|")[0];
				String FullFileName = AppSettings.GetPathImages()
						+ FileName2;

				if (FileName2.contains(".TMP")) {
					FileName2 = FileName2.replace(".TMP", "");
					String FullFileName2 = AppSettings.GetPathImages()
							+ FileName2;

					image3.setVisibility(View.VISIBLE);
					image3.setImageBitmap(imgLib
							.GetBitmap(FullFileName2));

					// click image
					image3.setOnClickListener(null);
				} else {

					image3.setVisibility(View.VISIBLE);
					imgManager.DisplayImage(FileName2, image3);

					// click image
					image3.setOnClickListener(new ImgClickListener(
							FileName2));
				}

				ImageString = ImageString + FileName2 + "|";
			}

			llLine.addView(image1);
			llLine.addView(image2);
			llLine.addView(image3);

			if(maList.size()>0){
				ll_image.addView(llLine);
			}

		}

		// This trims the trailing '|', and only when something was appended, since substring(0,
		// -1) on an empty string would throw.
		if (maList.size() > 0) {
			// remove last |
			ImageString = ImageString.substring(0, ImageString.length() - 1);
		}
	}

	/**
	 * Reads ImageString when the tap happens, not when the listener is created, so it sends the
	 * list as it stands at that moment.
	 */
	class ImgClickListener implements View.OnClickListener {

		String sURL;

		public ImgClickListener(String sURL) {
			this.sURL = sURL;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PartnerProfile.this,
					SlidingImage.class);

			// send params to SlidingImage
			intent.putExtra("FullImageString", ImageString);
			intent.putExtra("ImageFile", sURL);

			startActivity(intent);
		}

	}

	/**
	 * Dispatches by view id; only btnBack is handled, and it goes back. Any other id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			return;

		}
	}

	private class ToogleTouchListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The branch follows the stored flag in oPartner, not the widget's state. Setting the
			// checked state explicitly after the button's own flip keeps the widget, the object
			// and the database in step.
			if (oPartner.getTrustedPartner() == 1) {
				btnToggle.setChecked(false);
				oPartner.setTrustedPartner(0);
				dbContact.UpdateTrustedPartner(oPartner.getName(), 0);
			} else {
				btnToggle.setChecked(true);
				oPartner.setTrustedPartner(1);
				dbContact.UpdateTrustedPartner(oPartner.getName(), 1);
			}
		}
	}

}
