/*
 * Screen for sending a contact request to another user by nickname, either typed into a form or
 * picked from a server-supplied list of chat bots, and for sharing a newly generated referral code
 * by email, SMS or a share chooser. On creation the bot list is fetched in the background and
 * turned into one button per name. Both the form and the bot buttons fill msPartner and run the
 * same asyncUpdate post. On success the chat service is told of the new partner and the activity
 * finishes with the nickname as its result. The progress dialog field is shared between the two
 * submit paths and the task that closes it.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ServiceChatNew;
import com.elretro.ap7.util.UtilCommon;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatAddRequest extends BaseActivity{

    private ProgressDialog dialogProgress;

    private LinearLayout layoutOut,
                         layoutBotList;

    private EditText txtNickname,
                     txtCode,
                     txtRemarks;

    private Button   btnSend;
		
	/**
	 * Captured by ValidateInput or a bot button and read later by asyncUpdate on its worker
	 * thread; msRemarks holds the quote-doubled form, not the text shown in the field.
	 */
	private String   msPartner,
					 msCode,
					 msRemarks;
	
	/**
	 * Filled by getChatBotList only when the server reports success with a non-empty list; it
	 * stays null otherwise, which onPostExecute checks before building buttons.
	 */
	private String []chatBot = null;

  	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate runs; it is also the tag used for event tracking and
    	// error logs further down.
    	PAGENAME = "ChatAddRequest";
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.chat_add_request);
	    
	    InitPage();

		// Bot buttons appear only after this response arrives, and the form works without them.
		new getChatBotList().execute();
	}


    private void InitPage() {

		layoutOut = (LinearLayout) findViewById(R.id.layoutOut);

		txtNickname = (EditText)findViewById(R.id.txtNickname);
        txtCode 	= (EditText)findViewById(R.id.txtCode);
		txtRemarks	= (EditText)findViewById(R.id.txtRemarks);
		
		btnSend  	=  (Button)findViewById(R.id.btnSend);
		
		layoutBotList = findViewById(R.id.layoutBotList);
    }

    /**
     * Dispatches by view id, and ids not listed are ignored; the three invite buttons differ only
     * in the destination string passed to generateReferralCode.
     */
    public void onClick(View v){
    	switch(v.getId()){
            case R.id.btnCancel:
				super.onBackPressed();
                break;
			case R.id.btnEmail:
				new generateReferralCode("email").execute();
				break;
			case R.id.btnSMS:
				new generateReferralCode("sms").execute();
				break;
			case R.id.btnSend:
				AddRequest();
				break;
			case R.id.btnSocial:
				new generateReferralCode("social").execute();
				break;
    	}
    }

	
	
	/**
	 * Two-step submit: while the form panel is hidden, the first press only slides it into view
	 * and relabels the button, and only a press with the panel visible validates and sends.
	 */
	private void AddRequest(){
		if (layoutOut.getVisibility() == View.GONE){
			layoutOut.setVisibility(View.VISIBLE);
			layoutOut.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_slide_up_to_position));
			btnSend.setText(GetString(R.string.add_contact));
		} else {
			if (ValidateInput()){
				// Not cancelable; asyncUpdate.onPostExecute dismisses it on both success and
				// failure.
				dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait)+ " ..." , GetString(R.string.processing) +"...", false);
				new asyncUpdate().execute();
			}
		}
	}
	
	/**
	 * Normalises the inputs and writes them back to the fields; the remarks are written back before
	 * their quotes are doubled. Only the nickname can block submission; the code and remarks never add an error.
	 */
	private boolean ValidateInput(){
		UtilCommon myUtil = new UtilCommon();
		String sErr = "";

		// Example: " Alice123 " becomes "alice123", 8 characters, and passes the length check; a
		// name of 5 characters or fewer after trimming is rejected before the format check runs.
		msPartner = txtNickname.getText().toString().toLowerCase().trim();
		if (msPartner.length() < 6)
			sErr +=  GetString(R.string.please_enter) + " " + GetString(R.string.nickname);
		else
			if (myUtil.IsValidNickname(msPartner)==false) sErr += "- " + GetString(R.string.nickname_format) + "\n";

		
		// Writes the normalised nickname back so the user sees exactly what will be sent.
		txtNickname.setText(msPartner);

		// Single quotes are removed from the code outright, whereas the remarks keep theirs
		// doubled.
		msCode = txtCode.getText().toString().trim().replace("'", "");
		txtCode.setText(msCode);

		msRemarks = txtRemarks.getText().toString().trim();
		txtRemarks.setText(msRemarks);
		// Example: it's becomes it''s in the posted value while the field still shows it's.
		msRemarks = msRemarks.replace("'", "''");
		
		if (sErr.length() == 0){
			return true;
		} else {
			ShowAlert(GetString(R.string.incomplete_form), sErr);
			return false;
		}
	}

	
	
	private void ShowMessage(String sMsg){
		ShowAlert(GetString(R.string.error), sMsg);
	}
	
	
	
    /**
     * Posts the contact request for msPartner on a worker thread; bStatus and sMessage carry the
     * outcome to onPostExecute on the UI thread. Used by both the form submit and the bot buttons.
     */
    class asyncUpdate extends AsyncTask<String, String, String> {
        boolean    bStatus=true;
        String     sMessage="";

        public asyncUpdate(){    
        }
	 
    	@Override
    	protected String doInBackground(String... arg0) {

 	       try {
        	   JSONObject jsonPost = new JSONObject();
	    	   // When reached from a bot button without a prior form submit, msCode and msRemarks
	    	   // still hold their initial null.
	    	   jsonPost.put("Username", appSettings.getNickname());
	    	   jsonPost.put("RecipientUsername", msPartner);
	    	   jsonPost.put("RequestCode", msCode);
	    	   jsonPost.put("Message",  msRemarks);
 			   WebService myService = new WebService(getApplicationContext());
        	   myService.SetRequestType(WebService.WebRequestType.NEW_MULTIPLE_CONTACT_REQUEST);
	    	   dtoHttpRequest httpObj = myService.HttpPostGetJson(jsonPost);
	    	   // A reply without JSON counts as failure with an empty message; a JSON false status
	    	   // appends the server's Message text.
	    	   if (httpObj.HasJSONResult()){
	    		   JSONObject jsonObj = httpObj.GetJSONResult();
	    		   bStatus = jsonObj.getBoolean("Status");

	    		   if (!bStatus) sMessage = sMessage +  jsonObj.getString("Message");

 	           } else {
 	        	   bStatus = false;
 	           }

 	       } catch (Exception e) {
 	    	   bStatus = false;
 	    	   VibeLog.e(PAGENAME, e);
 	    	   // Falls back to toString when the exception has no localized message, so the alert
 	    	   // still gets some text.
 	    	   sMessage = sMessage + (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
 	       }
    	    return null;
    	}
    	protected void onPostExecute(String file_url) {
    	   // Closes whichever dialog AddRequest or addChatBot opened before starting this task.
    	   dialogProgress.dismiss();
    	   if (!bStatus)
    		   ShowMessage(sMessage);
    	   else{
    	       UpdateSuccess();
    	   }
 
    	}
    }

    private void UpdateSuccess(){
        // Runs before the confirmation dialog is shown, so the service hears of the new partner
        // even if the user never presses OK.
        UtilCommon.SendCommand(this ,"SYS", ServiceChatNew.CMD_CONTACT_NEW_PARTNER,msPartner);
		trackEvent(PAGENAME, "AddedContact", "");

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(GetString(R.string.info))
            .setMessage(GetString(R.string.request_sent))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The page closes only through the OK button, which returns the nickname to
                    // the caller.
                    ClosePage();
                }
            })
            .create();
        dialog.show();
    }

    private void ClosePage(){
        Intent i = new Intent();
        // The caller receives the nickname under PartnerNickname together with RESULT_OK.
        i.putExtra("PartnerNickname", msPartner);
        setResult(Activity.RESULT_OK,i);
        finish();
    }

    /**
     * Rebuilds the bot buttons from chatBot after clearing earlier ones; callers must ensure
     * chatBot is non-null, as getChatBotList.onPostExecute does.
     */
    public void generateBotList(){
		layoutBotList.removeAllViews();
		for (int i = 0; i < chatBot.length; i++){

			LinearLayout.LayoutParams botParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			botParams.setMargins(0,19, 0,0);

			Button btnBot = new Button(this);
			btnBot.setText("Add " + chatBot[i]);
			btnBot.setLayoutParams(botParams);
			btnBot.setGravity(Gravity.CENTER_HORIZONTAL);
			btnBot.setTextSize(16f);
			btnBot.setTypeface(Typeface.DEFAULT_BOLD);
			btnBot.setPadding(8,15,8,15);
			btnBot.setFocusable(true);
			btnBot.setClickable(true);
			btnBot.setTextColor(Color.WHITE);
			btnBot.setBackground(getDrawable(R.drawable.sel_btn_dark_pink));

			// Copied into a final local so the anonymous listener captures this iteration's index.
			final int index = i;

			btnBot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i("BotList", "" + chatBot[index]);
					// Sets the shared partner field directly, bypassing ValidateInput, then sends
					// the same request as the form.
					msPartner = chatBot[index];
					addChatBot();
				}
			});

			layoutBotList.addView(btnBot);
		}
	}

	public void addChatBot() {
		dialogProgress = ProgressDialog.show(this, GetString(R.string.please_wait)+ " ..." , GetString(R.string.processing) +"...", false);
		new asyncUpdate().execute();
	}

	/**
	 * Fetches bot names with a GET; a failed request or a false status leaves chatBot null, so no
	 * buttons appear.
	 */
	private class getChatBotList extends AsyncTask<String, String, String> {
		boolean bStatus = true;
		String Message = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... strings) {
			try{

				JSONObject jsonGet = new JSONObject();

				WebService myService = new WebService(ChatAddRequest.this);
				myService.SetRequestType(WebService.WebRequestType.GETCHATBOTLIST);
				dtoHttpRequest httpObj = myService.HTTPGetJson();
				if (httpObj.HasJSONResult()){
					JSONObject jsonObj = httpObj.GetJSONResult();

					bStatus = jsonObj.getBoolean("Status");
					Message = jsonObj.getString("Message");
					JSONArray jsonDataArray = null;
					if (bStatus) jsonDataArray = jsonObj.getJSONArray("ChatBotList");

					if(jsonDataArray!=null) {
						if (jsonDataArray.length() > 0) {
							chatBot = new String[jsonDataArray.length()];
							for (int i = 0; i < jsonDataArray.length(); i++)
								chatBot[i] = jsonDataArray.get(i).toString();
						}
					}
				}

			} catch (Exception e) {
				bStatus = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			if (chatBot!=null) {
				if (chatBot.length > 0) {
					generateBotList();
				}
			}

		}
	}

	/**
	 * Gets a referral code from the server, registers an invitation with that code, then opens the
	 * channel named by whereTo. bStatus ends as the invitation's status when that call returns
	 * JSON, otherwise it stays the code request's status.
	 */
	private class generateReferralCode extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		JSONObject jsonResult;
		boolean bStatus;
		String referralCode;
		String whereTo;

		public generateReferralCode(String whereTo) {
			this.whereTo = whereTo;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ChatAddRequest.this);
			dialog.setMessage("Loading...");
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				WebService myService = new WebService(ChatAddRequest.this);
				myService.SetRequestType(WebService.WebRequestType.GENERATE_REFERRAL_CODE);
				myService.setURLPage(myService.GetURLPage());
				dtoHttpRequest httpObj = myService.HTTPGetJson();
				if (httpObj.HasJSONResult()){
					jsonResult = httpObj.GetJSONResult();
					bStatus = jsonResult.getBoolean("Status");
					referralCode = jsonResult.getString("ReferralCode");

					myService.SetRequestType(WebService.WebRequestType.ADD_INVITATION);
					dtoHttpRequest httpObjInvitation = myService.HttpNewGet(new HashMap<String, String>(), referralCode);
					if (httpObjInvitation.HasJSONResult()) {
						// jsonResult is replaced too, so a failure alert shows the invitation
						// response's Message.
						bStatus = (jsonResult = httpObjInvitation.GetJSONResult()).getBoolean("Status");
					}


				}
			} catch (Exception e) {
				VibeLog.e(PAGENAME, e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(String file_url) {
			dialog.dismiss();
			try {
				// The alert text comes from whichever JSON result was stored last.
				if (!bStatus){
					String sMessage = jsonResult.getString("Message");
					ShowAlert (GetString(R.string.error), sMessage);
				} else {
					// Only email, sms and social are handled; any other whereTo does nothing after
					// a success.
					if (whereTo.equals("email")) {
						// Email invites are composed in InviteEmail, which receives the code under
						// referralCode.
						Intent openInviteEmail = new Intent(ChatAddRequest.this,InviteEmail.class);
						openInviteEmail.putExtra("referralCode", referralCode);
						startActivity(openInviteEmail);
					} else if (whereTo.equals("sms")){
						// An sms: URI with no number lets the messaging app ask for the recipient,
						// with the invite text prefilled through sms_body.
						Intent sendSMS = new Intent(Intent.ACTION_VIEW);
						sendSMS.setData(Uri.parse("sms:"));
						sendSMS.putExtra("sms_body",GetString(R.string.invite_body)
								+"\n\n"+GetString(R.string.invite_body2)
								+"\nhttps://www.sharelink.example/invite?ref="+referralCode
						);
						startActivity(sendSMS);
					} else if (whereTo.equals("social")) {
						Intent sendSocialShare = new Intent(Intent.ACTION_SEND);
						sendSocialShare.setType("text/plain");
						sendSocialShare.putExtra(Intent.EXTRA_SUBJECT, GetString(R.string.invite_subject));
						sendSocialShare.putExtra(Intent.EXTRA_TEXT, GetString(R.string.invite_body)
										+"\n\n"+GetString(R.string.invite_body2)
										+"\nhttps://www.sharelink.example/invite?ref="+referralCode
						);
						// The chooser lets the user pick any app that accepts plain text.
						startActivity(Intent.createChooser(sendSocialShare, "Share using"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
