package com.elretro.ap7.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ServiceChatNew;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a photo or a voice clip to the chat partner.
 * 1. A placeholder row "[*SHAREDPHOTO:<local>.TMP|<w>|<h>!]" / "[*SHAREDVOICE:<local>.TMP|<ms>!]"
 *    goes to onUploadStart; the local file is the resized photo in AppSettings.GetPathImages() or
 *    the recording in AppSettings.GetPathVoice().
 * 2. Photo: WS PREPARE_PHOTO_CHAT {Username, PartnerUsername, FileLength, FileExtension "jpg"}
 *    answers {Status, Filename} (the 24-character name ImageManager fetches back), then
 *    WebService.UploadFile(file, Filename) with UPLOAD_PHOTO_CHAT. Voice: UploadFile(file,
 *    <name>.m4a) with UPLOAD_VOICE_MESSAGE, the name ServiceDownload later asks for.
 * 3. The final message "[*SHAREDPHOTO:<Filename>|<w>|<h>!]" / "[*SHAREDVOICE:<name>|<ms>!]" is
 *    stored with dalChat.AddMessage, sent through ServiceChatNew.SendMessageWithID and handed to
 *    onUploadFinish(true, final, placeholder, id). A failure gives onUploadFinish(false, "",
 *    placeholder, 0).
 */
public class UploadAttachment {

	public interface OnUploadListener {
		void onUploadStart(String message);

		void onUploadFinish(boolean success, String url, String message, int ID);

		void onUploadProgress(int progress);
	}

	private static final String PAGENAME		= "UploadAttachment";
	private static final String CHAT_DOMAIN		= "@chat.messenger.example";
	private static final String TMP				= ".TMP";
	private static final int PHOTO_SIZE			= 960;
	/** Photo cache names of ImageManager: hash(name) and hash(name + "_ori"). */
	private static final String ORIGINAL_EXTENSION = "_ori";

	private final Context moContext;
	private String msContactName = "";
	private OnUploadListener moListener;
	private boolean mbDeleteSource = false;

	public UploadAttachment(Context context) {
		moContext = context;
	}

	public void SetContactName(String asContactName) {
		msContactName = asContactName;
	}

	public void setOnUploadListener(OnUploadListener aoListener) {
		moListener = aoListener;
	}

	/** Whether the source file of a later upload is deleted once it was sent. */
	public void SetDeleteSource(boolean abDeleteSource) {
		mbDeleteSource = abDeleteSource;
	}

	public void UploadPhoto(String asPath) {
		new PhotoUpload(asPath, null, mbDeleteSource).execute();
	}

	public void UploadPhoto(Uri aoUri) {
		new PhotoUpload(null, aoUri, false).execute();
	}

	/** The camera file is only a capture for this upload, so it is always deleted. */
	public void UploadCameraPhoto(String asPath) {
		new PhotoUpload(asPath, null, true).execute();
	}

	public void UploadVoiceMessage(String asPath) {
		new VoiceUpload(asPath, mbDeleteSource).execute();
	}

	/**
	 * Placeholder first (progress 0), then the upload (progress 100); the result is the final
	 * message or null.
	 */
	private abstract class Upload extends AsyncTask<Void, Integer, String> {
		protected final String msPartner = msContactName;
		protected String msPlaceholder = "";

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (moListener == null)
				return;
			if (values[0] == 0)
				moListener.onUploadStart(msPlaceholder);
			moListener.onUploadProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String asFinal) {
			if (asFinal == null) {
				if (moListener != null)
					moListener.onUploadFinish(false, "", msPlaceholder, 0);
				return;
			}

			int nID = new dalChat(moContext).AddMessage(AppSettings.getNicknameStatic(), msPartner, asFinal);
			SendToPartner(nID, asFinal, msPartner);
			if (moListener != null)
				moListener.onUploadFinish(true, asFinal, msPlaceholder, nID);
		}
	}

	private class PhotoUpload extends Upload {
		private String msSource;
		private final Uri moUri;
		private final boolean mbDelete;

		PhotoUpload(String asSource, Uri aoUri, boolean abDelete) {
			msSource = asSource;
			moUri = aoUri;
			mbDelete = abDelete;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return Send();
			} finally {
				// the copy of a picked picture is never kept
				if (moUri != null && msSource != null)
					new File(msSource).delete();
			}
		}

		private String Send() {
			String sLocal = String.valueOf((msSource + moUri + System.currentTimeMillis()).hashCode());
			String sLocalPath = AppSettings.GetPathImages() + sLocal;
			int nWidth = 0, nHeight = 0;

			try {
				if (moUri != null) {
					// a picked picture is copied first, the copy is the source
					msSource = AppSettings.GetPathImages() + sLocal + "_pick";
					InputStream oIn = moContext.getContentResolver().openInputStream(moUri);
					CopyStream(oIn, new FileOutputStream(msSource));
				}
				if (new ImageLib().ResizeBitmapToFile(msSource, sLocalPath, PHOTO_SIZE, PHOTO_SIZE, true)) {
					BitmapFactory.Options oBounds = new BitmapFactory.Options();
					oBounds.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(sLocalPath, oBounds);
					nWidth = oBounds.outWidth;
					nHeight = oBounds.outHeight;
				}
			} catch (Exception ex) {
				VibeLog.e(PAGENAME, ex);
			}

			msPlaceholder = "[*SHAREDPHOTO:" + sLocal + TMP + "|" + nWidth + "|" + nHeight + "!]";
			publishProgress(0);
			File oLocal = new File(sLocalPath);
			if (nWidth <= 0 || nHeight <= 0) {
				oLocal.delete();
				return null;
			}

			try {
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("Username", AppSettings.getNicknameStatic());
				jsonParam.put("PartnerUsername", msPartner);
				jsonParam.put("FileLength", oLocal.length());
				jsonParam.put("FileExtension", "jpg");

				WebService webService = new WebService(moContext);
				webService.SetRequestType(WebService.WebRequestType.PREPARE_PHOTO_CHAT);
				dtoHttpRequest oResult = webService.HttpPostGetJson(jsonParam);
				if (!oResult.HasJSONResult() || !oResult.GetJSONResult().getBoolean("Status")) {
					oLocal.delete();
					return null;
				}
				String sFilename = oResult.GetJSONResult().getString("Filename");

				webService = new WebService(moContext);
				webService.SetRequestType(WebService.WebRequestType.UPLOAD_PHOTO_CHAT);
				if (!webService.UploadFile(sLocalPath, sFilename)) {
					oLocal.delete();
					return null;
				}
				publishProgress(100);

				// the sent photo becomes ImageManager's cached copy, so it is not fetched back
				CopyStream(new FileInputStream(oLocal), new FileOutputStream(
						AppSettings.GetPathImages() + (sFilename + ORIGINAL_EXTENSION).hashCode()));
				oLocal.renameTo(new File(AppSettings.GetPathImages() + sFilename.hashCode()));
				if (mbDelete && moUri == null)
					new File(msSource).delete();

				return "[*SHAREDPHOTO:" + sFilename + "|" + nWidth + "|" + nHeight + "!]";
			} catch (Exception ex) {
				VibeLog.e(PAGENAME, ex);
				oLocal.delete();
				return null;
			}
		}
	}

	private class VoiceUpload extends Upload {
		private final String msSource;
		private final boolean mbDelete;

		VoiceUpload(String asSource, boolean abDelete) {
			msSource = asSource;
			mbDelete = abDelete;
		}

		@Override
		protected String doInBackground(Void... params) {
			String sName = new File(msSource).getName();
			int nDuration = GetDuration(msSource);

			msPlaceholder = "[*SHAREDVOICE:" + sName + TMP + "|" + nDuration + "!]";
			publishProgress(0);

			try {
				WebService webService = new WebService(moContext);
				webService.SetRequestType(WebService.WebRequestType.UPLOAD_VOICE_MESSAGE);
				if (!webService.UploadFile(msSource, sName + ".m4a"))
					return null;
				publishProgress(100);

				// the player reads GetPathVoice() + name + CONST.EXT_VOICE
				File oPlayable = new File(AppSettings.GetPathVoice() + sName + CONST.EXT_VOICE);
				if (mbDelete)
					new File(msSource).renameTo(oPlayable);
				else
					CopyStream(new FileInputStream(msSource), new FileOutputStream(oPlayable));

				return "[*SHAREDVOICE:" + sName + "|" + nDuration + "!]";
			} catch (Exception ex) {
				VibeLog.e(PAGENAME, ex);
				return null;
			}
		}
	}

	/**
	 * Sends the stored message through the chat service; a message that cannot be sent is marked
	 * failed, as ChatConversationNew does for text.
	 */
	private void SendToPartner(final int anID, final String asMessage, final String asPartner) {
		final Context oApp = moContext.getApplicationContext();
		oApp.bindService(new Intent(oApp, ServiceChatNew.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				try {
					((ServiceChatNew.ChatBinder) binder).getService().SendMessageWithID(anID, asMessage, asPartner + CHAT_DOMAIN);
				} catch (Exception ex) {
					new dalChat(oApp).MessageFailed(anID);
					VibeLog.e(PAGENAME, ex);
				}
				oApp.unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/** Length of an audio file in ms, 0 when it cannot be read. */
	private static int GetDuration(String asPath) {
		MediaPlayer oPlayer = new MediaPlayer();
		try {
			oPlayer.setDataSource(asPath);
			oPlayer.prepare();
			return oPlayer.getDuration();
		} catch (Exception ex) {
			VibeLog.e(PAGENAME, ex);
			return 0;
		} finally {
			oPlayer.release();
		}
	}

	private static void CopyStream(InputStream aoIn, OutputStream aoOut) throws java.io.IOException {
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = aoIn.read(buffer)) > 0)
				aoOut.write(buffer, 0, n);
		} finally {
			aoIn.close();
			aoOut.close();
		}
	}
}
