/*
 * Runs a bound Android service that fetches purchased packages, shared voice messages, and sample
 * images and audio, then unpacks, records or relocates what it receives. Clients bind through the
 * binder and call addDownloadItem or addDownloadVoice, which mark a key in mMap as DOWNLOADING and
 * hand a Runnable to a ten-thread pool. Workers re-read mMap on every chunk, so PauseDownload and
 * PauseAllDownload stop a transfer by removing its key. Sample audio goes through the system
 * DownloadManager instead: idMap links an item identifier to its download id until the completion
 * receiver handles it. Outcomes are reported as broadcasts carrying the key under CONST.MESSAGE,
 * and onCreate must run first because it builds the maps, the pool and the receiver.
 */
package com.elretro.ap7.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.MainTab;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalChat;
import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.data.network.ApiClient;
import com.elretro.ap7.dto.dtoDownloadItem;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.util.CertpinningUtil;
import com.elretro.ap7.util.WebService;
import com.elretro.ap7.util.WebService.WebRequestType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class ServiceDownload extends Service {

	private dalFantasyLibrary dbLib;
	private MediaPlayer mp;
	private DownloadManager downloadManager;
	/**
	 * Maps a market item identifier, or a whole voice message string, to its state. A key's
	 * presence means a task is queued or running. Caller threads and pool workers both read and
	 * write it, which is why it is a concurrent map.
	 */
	private ConcurrentHashMap<String, CONST.STATE> mMap;
	/**
	 * Maps an item identifier to the id that DownloadManager returned for its sample audio. An
	 * entry lives from enqueue until the completion receiver sees that id fail or succeed.
	 */
	private HashMap<String, Long> idMap;
    private ExecutorService executor;
	/**
	 * Static flag: set by onStartCommand and cleared only when the purchase step in DownloadThread
	 * is refused.
	 */
	public static boolean IsRunning = false;

	/**
	 * Used both as the chunk size for reads in the workers and as the BufferedOutputStream buffer
	 * size.
	 */
	public final int MAX_BUFFER_SIZE = 1024;
	private final IBinder basBinder = new ServiceDownloadBinder();

	/**
	 * Returns the service object itself, so a client in the same process calls its public methods
	 * directly.
	 */
	public class ServiceDownloadBinder extends Binder {
		public ServiceDownload getService() {
			return ServiceDownload.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return basBinder;
	}

	// =============================================================
	public void onCreate() {
		super.onCreate();

		dbLib = new dalFantasyLibrary(this);
		mp = new MediaPlayer();
		mMap = new ConcurrentHashMap<String, CONST.STATE>();
		idMap = new HashMap<>();
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Receives completions for every DownloadManager download. The handler acts only on ids
		// found among idMap's values.
		registerReceiver(downloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // At most ten workers run at once; later tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(10);
	}

	// =============================================================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IsRunning = true;
		// After the process is killed the service is not recreated, so the contents of mMap and
		// idMap and any running transfers are lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			// shutdownNow interrupts running workers, but it does not clear mMap. Any exception in
			// these three steps skips the ones after it.
			executor.shutdownNow();
			unregisterReceiver(downloadReceiver);
			mp.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	// =============================================================
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			DownloadManager.Query q = new DownloadManager.Query();
			// The completion intent carries the id of the finished download, and the query fetches
			// that single row.
			long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
			q.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(q);
			if (cursor.moveToFirst()) {
				int status = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				String localFullPath = cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				String FullPathName = null;
				// COLUMN_LOCAL_URI can be null when nothing was written. FullPathName then stays
				// null.
				if (localFullPath != null) {
					File source = new File(Uri.parse(localFullPath).getPath());
					FullPathName = source.getAbsolutePath();
				}
				// Failed download: find the key for this id, forget it, and delete any partial
				// file.
				if (status == DownloadManager.STATUS_FAILED
						&& idMap.containsValue(downloadId)) {
					Long aLong = 0L;
					String sKey = "";
					// A linear scan for the key whose value is downloadId. containsValue has
					// already matched, so the loop stops on that entry. aLong is unboxed for the
					// == test, so values are compared, not references.
					for (Map.Entry<String, Long> entry : idMap.entrySet()) {
						sKey = entry.getKey();
						aLong = entry.getValue();
						if (aLong == downloadId)
							break;
					}
					idMap.remove(sKey);
					if (FullPathName != null) {
						File file = new File(FullPathName);
						if (file.exists())
							file.delete();
					}
				}

				// Successful download: copy the file into the Sample folder under the tunes path,
				// delete the original, then broadcast AUDIO_PLAY.
				if (status == DownloadManager.STATUS_SUCCESSFUL
						&& idMap.containsValue(downloadId)) {
					Long aLong = 0L;
					String sKey = "";
					for (Map.Entry<String, Long> entry : idMap.entrySet()) {
						sKey = entry.getKey();
						aLong = entry.getValue();
						if (aLong == downloadId)
							break;
					}

					FileInputStream fis = null;
					FileOutputStream fos = null;
					try {
						// srcFn keeps the leading slash. For "/x/Download/123.mp3", srcFn is
						// "/123.mp3", which is appended to a newPath that ends in "Sample/". A
						// null FullPathName throws here and lands in the catch below.
						int beginIndex = FullPathName.lastIndexOf("/");
						int endIndex = FullPathName.length();
						String srcFn = FullPathName.substring(beginIndex,
								endIndex);
						String newPath = AppSettings.GetPathDownloadedTunes()
								+ "Sample/";
						fis = new FileInputStream(FullPathName);
						fos = new FileOutputStream(newPath
								+ srcFn);
						// Plain 1024-byte copy. The Sample folder has to exist already, or
						// FileOutputStream throws.
						byte[] buffer = new byte[1024];
						int noOfBytes = 0;
						while ((noOfBytes = fis.read(buffer)) != -1) {
							fos.write(buffer, 0, noOfBytes);
						}
						fis.close();
						fos.flush();
						fos.close();

						File file = new File(FullPathName);
						if (file.exists())
							file.delete();

						idMap.remove(sKey);
						// Clients learn the sample is ready only from this broadcast, which
						// carries the item identifier.
						sendBroadcast(CONST.AUDIO_PLAY, sKey);

					} catch (Exception e) {
						Log.i("APP_LOG", e.toString());
						idMap.remove(sKey);
						closeQuietly(fis);
						closeQuietly(fos);
					}
				}

			}
			// The cursor is closed whether or not a row was found.
			cursor.close();
		}
	};

	// =============================================================
	public void addDownloadItem(dtoMarketItem oItem) {
		// Repeated requests for an identifier that is already in mMap are ignored until its worker
		// removes the key.
		if (mMap.containsKey(oItem.getIdentifier()))
			return;

		mMap.put(oItem.getIdentifier(), CONST.STATE.DOWNLOADING);

        DownloadThread dt = new DownloadThread(oItem);
        // The running flag has to be set before execute; a task with the flag false returns from
        // run without doing anything.
        dt.setRunning(true);
        executor.execute(dt);
	}

	// =============================================================
	public void addDownloadVoice(String sMessage) {
		// The key is the raw message text. The constructor parses it on the caller's thread, so
		// its format is a precondition of this method.
		if (mMap.containsKey(sMessage))
			return;

		mMap.put(sMessage, CONST.STATE.DOWNLOADING);

        DownloadVoiceThread dt = new DownloadVoiceThread(sMessage);
        dt.setRunning(true);
        executor.execute(dt);
	}

	// =============================================================
	public void DownloadSampleAudio(dtoMarketItem oItem) {
		// Nothing happens when the sample file already exists. Otherwise the audio URL is queued
		// with DownloadManager under a name built from the identifier's hashCode with '-' turned
		// into '0'. For example, hash -12345 gives "012345.mp3" and hash 6789 gives "6789.mp3".
		File file = new File(oItem.getSampleAudio());
		if (!file.exists()) {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(oItem.getAudioPath()));
			
			// On API 11 and later the file is made visible to the media scanner and the system
			// download notification is hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			}

			String sTmpName = String.valueOf(
					(oItem.getIdentifier()).hashCode()).replace("-", "0")
					+ ".mp3";
			// A standard public folder: Android 10 and later refuse any other one.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sTmpName);
			// The idMap guard stops a second enqueue for the same item while the first one is
			// still pending.
			if (!idMap.containsKey(oItem.getIdentifier())) {
				long id = downloadManager.enqueue(request);
				idMap.put(oItem.getIdentifier(), id);
			}
		}
	}

	// =============================================================
	public void DownloadSampleImage() {
		// Runs on the shared thread pool executor rather than the default serial one. The ""
		// parameter is not read.
		AsyncDownloadSampleImage adsi = new AsyncDownloadSampleImage();
		adsi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	public class AsyncDownloadSampleImage extends
			AsyncTask<String, String, String> {
		/**
		 * A field initializer, so the list is loaded from the database when the task is
		 * constructed, on the thread that calls DownloadSampleImage, not in doInBackground.
		 */
		ArrayList<dtoMarketItem> list = dbLib
				.GetFantasyList(CONST.FANTASY_TYPE.ALL);
		File file;

		@Override
		protected String doInBackground(String... params) {
			try {
				// With no connection the RuntimeException goes to the catch below, which skips
				// every item and returns "".
				if (!AppSettings.hasInternet())
					throw new RuntimeException(getResources().getString(
							R.string.no_internet_connection));

				for (dtoMarketItem oItem : list) {
					String sPath = oItem.getSampleImage();
					// Items with an empty image URL are skipped.
					if (oItem.getImagePath().length() == 0)
						continue;

					WebService service = new WebService(
							getApplicationContext());
					HttpClient client = service.GetHttpsClient();
					HttpGet httpget = new HttpGet(oItem.getImagePath());

					HttpResponse response = null;
					// If the first client throws, the same request is sent once more through the
					// temporary-certificate client. If that throws too, the exception ends the
					// whole loop and the remaining items are skipped.
					try {
						response = client.execute(httpget);
					} catch (Exception e) {
						client = service.GetHttpsClientTempCert();
						response = client.execute(httpget);
					}

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity resEntity = response.getEntity();

						// isDownloaded means "needs writing": true when the file is missing or its
						// length differs from Content-Length. When the length is unknown (-1), an
						// existing file never matches and is rewritten on every run.
						boolean isDownloaded = false;
						file = new File(sPath);
						if (file.exists()) {
							if (file.length() != resEntity.getContentLength()) {
								isDownloaded = true;
							}
						} else {
							isDownloaded = true;
						}

						if (isDownloaded) {
							file.delete();
							SaveContent(resEntity, sPath);
						}
						
						// Published for every 200 response, including when the file was unchanged.
						publishProgress(oItem.getIdentifier());
					}
				}
			} catch (MalformedURLException | RuntimeException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the main thread and tells the list to refresh the row for that identifier.
			sendBroadcast(CONST.REFRESH_LIST, values[0]);
		}
	}

	// =============================================================
	private class AsyncDownloadSampleAudio extends
			AsyncTask<String, String, String> {
		/**
		 * Loaded at construction time, as in the image task.
		 */
		ArrayList<dtoMarketItem> list = dbLib
				.GetFantasyList(CONST.FANTASY_TYPE.ALL);

		public AsyncDownloadSampleAudio() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				if (!AppSettings.hasInternet())
					throw new RuntimeException(getResources().getString(
							R.string.no_internet_connection));

				for (dtoMarketItem oItem : list) {
					String sPath = oItem.getSampleAudio();
					if (oItem.getAudioPath().length() == 0)
						continue;

					WebService service = new WebService(
							getApplicationContext());
					HttpClient client = service.GetHttpsClient();
					HttpGet httpget = new HttpGet(oItem.getAudioPath());

					HttpResponse response = null;
					try {
						response = client.execute(httpget);
					} catch (Exception e) {
						client = service.GetHttpsClientTempCert();
						response = client.execute(httpget);
					}

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity resEntity = response.getEntity();

						// The same size comparison as the image task with the flag inverted: a
						// file whose length matches is kept, and any other is deleted and
						// rewritten. Nothing is published here.
						boolean isNewDownload = true;
						File file = new File(sPath);
						if (file.exists()) {
							if (file.length() != resEntity.getContentLength())
								file.delete();
							else
								isNewDownload = false;
						}

						if (isNewDownload) {
							SaveContent(resEntity, sPath);
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}
	}

	// =============================================================
	public void PauseDownload(String sID) {
		// Removing the key makes a running DownloadThread see a state other than DOWNLOADING on
		// its next chunk and leave its loop. Failure paths also call this method, so they send the
		// cancel broadcast as well.
		dbLib.DeleteDownloadItem(sID);
		mMap.remove(sID);
		sendBroadcast(CONST.DOWNLOAD_CANCEL, sID);
	}

	// =============================================================
	public void PauseAllDownload() {
		// Keys are copied first, then each one's record and map key are removed. No cancel
		// broadcast is sent here, unlike PauseDownload.
		ArrayList<String> list = new ArrayList<String>();
		for (String sKey : mMap.keySet()) {
			list.add(sKey);
		}
		for (String sKey : list) {
			dbLib.DeleteDownloadItem(sKey);
			mMap.remove(sKey);
		}
	}

	// =============================================================
	public boolean isDownloading(String sKey) {
		// mMap is null only before onCreate. An empty map short-circuits to false.
		if (mMap == null || mMap.isEmpty())
			return false;

		return mMap.containsKey(sKey);
	}

	// =============================================================
	public boolean isDownloadingAudio(String sKey) {
		// True while a DownloadManager sample request for the key is pending.
		if (idMap == null || idMap.isEmpty())
			return false;

		return idMap.containsKey(sKey);
	}

	// =============================================================
	public synchronized String SaveVoiceMessage(String sMessage, String sFullPathName,
			String sFileName) {
		// synchronized because every voice worker shares the one MediaPlayer. For the name "abc"
		// with a 3900 ms duration, the result is "[*SHAREDVOICE:abc|3900!]", the format the voice
		// constructor parses.
		String sVoiceMessage = "";
		int dTime = 0;
		dalChat oChat = new dalChat(this);

		sVoiceMessage = "[*SHAREDVOICE:" + sFileName;
		try {
			mp.setDataSource(sFullPathName);
			mp.prepare();

			dTime = mp.getDuration();
			sVoiceMessage += "|" + dTime + "!]";
			// reset puts the player back to idle, so the next setDataSource call is accepted.
			mp.reset();

			oChat.UpdateVoiceMessage(sMessage, sVoiceMessage);
		} catch (Exception e) {
			// On failure the string returned is the unfinished "[*SHAREDVOICE:" + name prefix, the
			// chat row is not updated, and the key is removed.
			mMap.remove(sMessage);
			mp.reset();
			e.printStackTrace();
		}
		return sVoiceMessage;
	}

	// =============================================================
	public boolean SaveFantasy(dtoMarketItem oItem, String sFullPathName) {
		dtoDownloadItem aDownloadItem = oItem.getDownloadItem();
		// The PACKING state is saved and broadcast before unpacking, so clients can show that
		// phase.
		aDownloadItem.setState(CONST.STATE.PACKING);
		dbLib.UpdateDownloadItem(aDownloadItem);
		sendBroadcast(CONST.DOWNLOAD_PACKING, aDownloadItem.getIdentifier());

		String sFolderName = aDownloadItem.getFolder();
		String sFullPath = AppSettings.GetPathDownloadedTunes() + sFolderName
				+ "/";
		File tmpFolder = new File(sFullPath);
		if (!tmpFolder.exists())
			tmpFolder.mkdirs();
		else {// clear current folder
			// Only direct children are deleted. A subfolder that still has files in it is left
			// behind.
			String[] children = tmpFolder.list();
			for (int i = 0; i < children.length; i++) {
				new File(tmpFolder, children[i]).delete();
			}
		}

		// unZip File; a package that does not unpack fails the download and leaves no item
		if (!unZipFile(sFullPathName, tmpFolder)) {
			new File(sFullPathName).delete();
			PauseDownload(aDownloadItem.getIdentifier());
			ShowNotification("Fantasy Download Failed");
			sendBroadcast(CONST.DOWNLOAD_FAIL, aDownloadItem.getIdentifier());
			return false;
		}

		// save properties to db
		SaveInfo(oItem, sFolderName);

		// delete original zip file
		File file = new File(sFullPathName);
		file.delete();
		return true;
	}

	// =============================================================
	public boolean unZipFile(String FullPathName, File DestinationFilePath) {
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			String sFileName;
			FileInputStream fis = new FileInputStream(FullPathName);
			zis = new ZipInputStream(fis);
			ZipEntry ze = null;

			// Entries are flattened to their last path segment, so "a/x.txt" and "b/x.txt" both
			// become x.txt and the later one wins.
			while ((ze = zis.getNextEntry()) != null) {
				sFileName = ze.getName();
				sFileName = sFileName.substring(
						sFileName.lastIndexOf("/") + 1, sFileName.length());

				// The entry that follows a "/photo/" directory entry is written as cover.jpg
				// whatever its own name is. For example, "pkg/photo/" followed by
				// "pkg/photo/p1.png" produces cover.jpg.
				if (ze.getName().endsWith("/photo/")) {
					ze = zis.getNextEntry();
					sFileName = "cover.jpg";
				}

				// Directory entries produce no file.
				if (ze.getName().endsWith("/"))
					continue;

				File newFile = new File(DestinationFilePath, sFileName);
				if (newFile.exists()) {
					newFile.delete();
				}

				fout = new FileOutputStream(newFile);

				byte[] buffer = new byte[8192];
				int len = 0;
				while ((len = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, len);
				}

				zis.closeEntry();
				fout.close();
			}
			// Closing zis also closes the FileInputStream it wraps.
			zis.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an I/O error. Streams are closed and false tells SaveFantasy to fail
		// the download.
		closeQuietly(fout);
		closeQuietly(zis);
		return false;
	}

	// =============================================================
	public void SaveInfo(dtoMarketItem oItem, String sFolderName) {
		// Stores the unpacked item as a local record with the current nickname as author, no like,
		// type 1, and the folder the files were unpacked into.
		dalFantasy ormLib = new dalFantasy(this);
		dtoFantasy oMyFantasy = new dtoFantasy();

		oMyFantasy.setTitle(oItem.getTitle());
		oMyFantasy.setDescription(oItem.getDescription());
		oMyFantasy.setArtist(oItem.getArtist());
		oMyFantasy.setAuthor(AppSettings.getNicknameStatic());
		oMyFantasy.setIdentifier(oItem.getIdentifier());
		oMyFantasy.setFolder(sFolderName);
		oMyFantasy.setDuration(oItem.getDuration());
		oMyFantasy.setLiked(0);
		oMyFantasy.setIsPremiumDownload(oItem.getIsPremiumDownload());
		oMyFantasy.setType(1);

		ormLib.CreateMyTunes(oMyFantasy);
	}

	// =============================================================
	public void sendBroadcast(String sAction, String sMessage) {
		Intent intent = new Intent(sAction);
		// With a null message the intent carries only its action.
		if (sMessage != null) {
			intent.putExtra(CONST.MESSAGE, sMessage);
		}

		sendBroadcast(intent);
	}

	// =============================================================
	public void sendBroadcast(String sAction, String sMessage, double dProgress) {
		Intent intent = new Intent(sAction);
		// The progress extra is attached only together with a message, so a null message also
		// drops the progress value.
		if (sMessage != null) {
			intent.putExtra(CONST.MESSAGE, sMessage);
			intent.putExtra(CONST.DOWNLOAD_PROGRESS_VALUE, dProgress);
		}

		sendBroadcast(intent);
	}

	// =============================================================
	@SuppressWarnings("deprecation")
	private void ShowNotification(String sMessage) {
		Intent intent = new Intent(this, MainTab.class);
		// The same 10002 value serves as this extra's key and as the notification id below.
		intent.putExtra(String.valueOf(10002), "1");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String sTitle = GetString(R.string.app_name) + " "
				+ GetString(R.string.notification);
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Notification notification = new Notification.Builder(this)
				.setContentTitle(sTitle)
				.setContentText(sMessage)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.icon_notification)
				.setSound(alarmSound).setPriority(Notification.PRIORITY_DEFAULT)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means each new notice replaces the previous one instead of stacking.
		notificationManager.notify(10002, notification);
	}

	// =============================================================
	public String GetString(int id) {
		return getResources().getString(id);
	}

	/** Writes an entity's content to sPath; both streams are closed also when the copy fails. */
	private static void SaveContent(HttpEntity resEntity, String sPath) throws IOException {
		// The content stream is opened before the try, so a failure here leaves nothing to close.
		BufferedInputStream bis = new BufferedInputStream(resEntity.getContent());
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(new File(sPath)));
			int current = 0;
			// Copies one byte at a time. The buffered streams keep this from becoming one system
			// call per byte.
			while ((current = bis.read()) != -1) {
				bos.write(current);
			}
			bis.close();
			bos.close();
		} catch (IOException e) {
			closeQuietly(bis);
			closeQuietly(bos);
			// The exception is rethrown so that the task's outer catch ends its loop.
			throw e;
		}
	}

	private static void closeQuietly(Closeable c) {
		// Accepts null, so it can be used for streams that were never opened. Errors while closing
		// are only logged.
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// =============================================================
    private List<X509Certificate> checkSSLCertificate() throws Exception {
        // Turns the certificate constant into a one-element list for
        // CertpinningUtil.getPinnedSSLContext. The voice worker uses it on its first attempt.
        String sPinnedCert = CONST.PINNED_CERTIFICATE;
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(CertpinningUtil.convertToX509Certificate(sPinnedCert));
        return certList;
    }

    private List<X509Certificate> checkSSLCertificateTemp() throws Exception {
        // The same conversion for the temporary constant, used only on the voice worker's retry
        // path.
        String sPinnedCertTemp = CONST.TEMP_PINNED_CERTIFICATE;
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(CertpinningUtil.convertToX509Certificate(sPinnedCertTemp));
        Log.i("HttpsClientTempCert", "CHANGED");
        return certList;
    }

	// =============================================================
	private class DownloadThread implements Runnable {
		dtoMarketItem oItem;
		boolean isRunning;
		String sUrl;
		/**
		 * Bytes received so far and the expected length. Doubles are used so the percentage
		 * division is not truncated.
		 */
		double progress = 0;
		double fileSize = 0;
		/**
		 * Temporary zip path, computed in run from the nickname and the identifier.
		 */
		String path = "";

		public DownloadThread(dtoMarketItem oItem) {
			this.oItem = oItem;
		}

		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}

		public void run() {
			if (isRunning) {
				Log.i("DownloadingItem", "true");
				
				try {
					JSONObject jsonObj = new JSONObject();
					// Purchase step: the server must confirm the identifier for this user before
					// any package URL is built.
					jsonObj.put("FantasyIdentifier", oItem.getIdentifier());
					jsonObj.put("Username", AppSettings.getNicknameStatic());

					WebService ws = new WebService(getApplicationContext());
					ws.SetRequestType(WebRequestType.PURCHASE_FANTASY);

					dtoHttpRequest request = ws.HttpPostGetJson(jsonObj);
					if(request.HasJSONResult()){
						JSONObject obj = request.GetJSONResult();
						// A refusal deletes the database record, clears the key, sends
						// DOWNLOAD_CANCEL through PauseDownload, and then also sends
						// DOWNLOAD_FAIL.
						if(!obj.getBoolean("Status")) {
							PauseDownload(oItem.getIdentifier());
							IsRunning = false;
							sendBroadcast(CONST.DOWNLOAD_FAIL, oItem.getIdentifier());
							return;		
						}
						int isPremiumDownload = obj.getInt("IsPremiumDownload");
						oItem.setIsPremiumDownload(isPremiumDownload);
						JSONObject objFantasyPackage = obj.getJSONObject("FantasyPackage");
						String str = objFantasyPackage.getString("Filename");
						
						ws = new WebService(getApplicationContext());
						ws.SetRequestType(WebRequestType.DOWNLOAD_FANTASY);
						// The package URL is the service base plus the page returned for
						// DOWNLOAD_FANTASY, then "/" + package file name + ".zip". When there is
						// no JSON result, sUrl stays null.
						sUrl = "https://secure.service.example/WebService" + ws.GetURLPage()
								+ "/" + str + ".zip";
					}
				} catch (Exception ex) {
					// no answer to the purchase: the download fails instead of staying queued
					mMap.remove(oItem.getIdentifier());
					sendBroadcast(CONST.DOWNLOAD_FAIL, oItem.getIdentifier());
					return;
				}

				SSLSocketFactory sslFactory = null;
				InputStream input = null;
				OutputStream output = null;
				try {
					// A failure to build the factory is only logged, and the request then goes
					// ahead with a null factory.
					sslFactory = ApiClient.getPinnedSSLContext().getSocketFactory();
				}catch(Exception e){
					e.printStackTrace();
				}

				// The temporary name is the hashCode of nickname plus identifier with '-' turned
				// into '0'. For example, hash -98765 gives "098765.zip". Any old file with that
				// name is deleted before the transfer.
				path = AppSettings.GetTmpDownload()
						+ String.valueOf(
								((AppSettings.getNicknameStatic() + oItem
										.getIdentifier())
										.hashCode())).replace("-", "0") + ".zip";

				try {
					if (!AppSettings.hasInternet())
						throw new RuntimeException(getResources().getString(R.string.no_internet_connection));


                    HttpsURLConnection conn = (HttpsURLConnection) new URL(sUrl).openConnection();
                    conn.setSSLSocketFactory(sslFactory);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/octet-stream");
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
                    conn.setRequestProperty("AuthField2", AppSettings.getTokenStatic());

					File oDownloadFile = new File(path);
					if (oDownloadFile.exists())
						oDownloadFile.delete();

					conn.connect();

                    // The transfer is accepted only for status 200 or 206 and a positive
                    // Content-Length. Anything else clears the key, shows a notice and broadcasts
                    // DOWNLOAD_FAIL.
                    if ((conn.getResponseCode() != HttpStatus.SC_OK && conn.getResponseCode() != HttpStatus.SC_PARTIAL_CONTENT)
                            || conn.getContentLength() <= 0) {
						mMap.remove(oItem.getIdentifier());
						ShowNotification("Fantasy Download Failed");
						sendBroadcast(CONST.DOWNLOAD_FAIL, oItem.getIdentifier());
						isRunning = false;
						return;
					}

					oItem.getDownloadItem().setState(
							CONST.STATE.DOWNLOADING);
					// The item is saved with state DOWNLOADING, inserted or updated depending on
					// whether a record exists.
					if (dbLib
							.ContainsDownloadItem(oItem.getIdentifier())) {
						dbLib.UpdateDownloadItem(oItem
								.getDownloadItem());
					} else {
						dbLib.AddDownloadItem(oItem.getDownloadItem());
					}
					sendBroadcast(CONST.DOWNLOAD_DOWNLOADING,
							oItem.getIdentifier());

					fileSize = conn.getContentLength();

                    input = new BufferedInputStream(conn.getInputStream());
                    FileOutputStream fout = new FileOutputStream(path);
                    output = new BufferedOutputStream(fout, MAX_BUFFER_SIZE);

                    double dOldProgress = 0;
					byte[] buffer = new byte[MAX_BUFFER_SIZE];

					int len = 0;
					while ((len = input.read(buffer, 0, MAX_BUFFER_SIZE)) >= 0) {
						// After a pause, mMap.get returns null, which is not DOWNLOADING, so the
						// loop stops and the partial zip stays on disk.
						if (mMap.get(oItem.getIdentifier()) != CONST.STATE.DOWNLOADING)
							break;

						output.write(buffer, 0, len);
						progress += len;

						// Percentage of Content-Length. For 4096 bytes read in 1024-byte chunks it
						// goes 25, 50, 75, 100. A broadcast goes out only when the value changes,
						// so a zero-length read sends none.
						double dProgress = (progress / fileSize) * 100;
						if (dProgress != dOldProgress) {
							sendBroadcast(CONST.DOWNLOAD_PROGRESS,
									oItem.getIdentifier(), dProgress);
							dOldProgress = dProgress;
						}
					}

					// len is -1 only when the stream ended on its own. A pause leaves len at the
					// last chunk size, so the key is not marked COMPLETED.
					if (len == -1)
						mMap.put(oItem.getIdentifier(),
								CONST.STATE.COMPLETED);

					// flushing output
					input.close();
					output.close();

					if (mMap.get(oItem.getIdentifier()) == CONST.STATE.COMPLETED) {
						// SaveFantasy has already deleted the zip and reported the failure, so a
						// false result just ends the task.
						if (!SaveFantasy(oItem, path))
							return;

						ShowNotification("Fantasy Download Completed");
						oItem.getDownloadItem().setState(
								CONST.STATE.COMPLETED);
						dbLib.UpdateDownloadItem(oItem
								.getDownloadItem());

						mMap.remove(oItem.getIdentifier());
						sendBroadcast(CONST.DOWNLOAD_COMPLETE,
								oItem.getIdentifier());
					}

					isRunning = false;
				} catch (MalformedURLException | RuntimeException e) {
					e.printStackTrace();
					mMap.remove(oItem.getIdentifier());
					sendBroadcast(CONST.DOWNLOAD_FAIL, oItem.getIdentifier());
				} catch (IOException e) {
					// Any I/O error gets exactly one full retry: a fresh factory and connection,
					// and the same temporary path.
					closeQuietly(input);
					closeQuietly(output);
					try {
						sslFactory = ApiClient.getPinnedSSLContext().getSocketFactory();
					}catch(Exception ex){
						ex.printStackTrace();
					}

					path = AppSettings.GetTmpDownload()
							+ String.valueOf(
									((AppSettings.getNicknameStatic() + oItem
											.getIdentifier())
											.hashCode())).replace("-", "0") + ".zip";

					try {
						if (!AppSettings.hasInternet())
							throw new RuntimeException(getResources().getString(R.string.no_internet_connection));

                        HttpsURLConnection conn = (HttpsURLConnection) new URL(sUrl).openConnection();
                        conn.setSSLSocketFactory(sslFactory);
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Accept", "application/octet-stream");
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        conn.setRequestProperty("AuthField1", AppSettings.getNicknameStatic());
                        conn.setRequestProperty("AuthField2", AppSettings.getTokenStatic());

						final File oDownloadFile = new File(path);
						if (oDownloadFile.exists())
							oDownloadFile.delete();

						conn.connect();

                        if ((conn.getResponseCode() != HttpStatus.SC_OK && conn.getResponseCode() != HttpStatus.SC_PARTIAL_CONTENT)
                                || conn.getContentLength() <= 0) {
							mMap.remove(oItem.getIdentifier());
							ShowNotification("Fantasy Download Failed");
							sendBroadcast(CONST.DOWNLOAD_FAIL, oItem.getIdentifier());
							isRunning = false;
							return;
						}

						oItem.getDownloadItem().setState(CONST.STATE.DOWNLOADING);
						if (dbLib.ContainsDownloadItem(oItem.getIdentifier())) {
							dbLib.UpdateDownloadItem(oItem.getDownloadItem());
						} else {
							dbLib.AddDownloadItem(oItem.getDownloadItem());
						}
						sendBroadcast(CONST.DOWNLOAD_DOWNLOADING, oItem.getIdentifier());

						fileSize = conn.getContentLength();

                        input = new BufferedInputStream(conn.getInputStream());
                        FileOutputStream fout = new FileOutputStream(path);
                        output = new BufferedOutputStream(fout, MAX_BUFFER_SIZE);
                        // progress is reset because the first attempt may have counted bytes. In
                        // the first pass it starts at 0 from the field initializer.
                        progress = 0;

                        double dOldProgress = 0;
						byte[] buffer = new byte[MAX_BUFFER_SIZE];

						int len = 0;
						while ((len = input.read(buffer, 0, MAX_BUFFER_SIZE)) >= 0) {
							if (mMap.get(oItem.getIdentifier()) != CONST.STATE.DOWNLOADING)
								break;

							output.write(buffer, 0, len);
							progress += len;

							double dProgress = progress / fileSize * 100;
							if (dProgress != dOldProgress) {
								sendBroadcast(CONST.DOWNLOAD_PROGRESS,
										oItem.getIdentifier(), dProgress);
								dOldProgress = dProgress;
							}
						}

						if (len == -1)
							mMap.put(oItem.getIdentifier(), CONST.STATE.COMPLETED);

						// flushing output
						input.close();
						output.close();

						if (mMap.get(oItem.getIdentifier()) == CONST.STATE.COMPLETED) {
							if (!SaveFantasy(oItem, path))
								return;

							ShowNotification("Fantasy Download Completed");
							oItem.getDownloadItem().setState(CONST.STATE.COMPLETED);
							dbLib.UpdateDownloadItem(oItem.getDownloadItem());

							mMap.remove(oItem.getIdentifier());
							sendBroadcast(CONST.DOWNLOAD_COMPLETE, oItem.getIdentifier());
						}

						isRunning = false;
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException | RuntimeException e1) {
						closeQuietly(input);
						closeQuietly(output);
						PauseDownload(oItem.getIdentifier());

						e1.printStackTrace();
						isRunning = false;
					}
				}
			}
		}
	}

	// =============================================================
	private class DownloadVoiceThread implements Runnable {
		String sMessage;
		String sFileName;
		/**
		 * The destination file: the voice folder plus the parsed name plus CONST.EXT_VOICE.
		 */
		String sFilePath;
		boolean isRunning;

		public DownloadVoiceThread(String sMessage) {
			this.sMessage = sMessage;
			// The constructor requires sMessage to contain ':'. It keeps the text between the
			// first and second ':', minus "!]" and the "|duration". For example,
			// "[*SHAREDVOICE:abc|4200!]" gives "abc", and the file becomes GetPathVoice() + "abc" + EXT_VOICE.
			sFileName = sMessage.split(":")[1];
			sFileName = sFileName.replace("!]", "").split("\\|")[0];

			sFilePath = AppSettings.GetPathVoice() + sFileName
					+ CONST.EXT_VOICE;
		}

		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}

		public void run() {
			if (isRunning) {
				Log.i("DownloadingVoice", "true");

				// A name containing a path separator is rejected here, so the file stays directly
				// inside the voice folder. The key is dropped with no broadcast.
				if (!new File(sFileName).getName().equals(sFileName)) {
					mMap.remove(sMessage);
					isRunning = false;
					return;
				}

				SSLSocketFactory sslFactory = null;
				InputStream input = null;
				OutputStream output = null;
				try {
                    // The SSL factory is built from the one-element list returned by
                    // checkSSLCertificate. If building it fails, the error is only logged.
                    sslFactory = CertpinningUtil.getPinnedSSLContext(null, checkSSLCertificate(), true, false)
                            .getSocketFactory();
				}catch(Exception e){
					e.printStackTrace();
				}

				try {
					if (!AppSettings.hasInternet())
						throw new RuntimeException(getResources().getString(R.string.no_internet_connection));

					File oFile = new File(sFilePath);
					if (oFile.exists())
						oFile.delete();

					WebService ws = new WebService(getApplicationContext());
					ws.SetRequestType(WebRequestType.DOWNLOAD_VOICE_MESSAGE);

					String baseUrl = "https://secure.service.example/WebService" + ws.GetURLPage();

					// The file is requested by name as ".m4a" from the voice page, and the partner
					// nickname is sent both in the JSON body and as a header.
					String urlString = baseUrl + "/" + sFileName + ".m4a";
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("PartnerUsername", AppSettings.getPartnerNickStatic());

					HttpsURLConnection conn = (HttpsURLConnection) new URL(urlString).openConnection();
                    conn.setSSLSocketFactory(sslFactory);
                    conn.setRequestMethod("POST");
					conn.setRequestProperty("Accept", "application/json");
					conn.setRequestProperty("Content-Type",
							"application/json");
					conn.setRequestProperty("AuthField1",
							AppSettings.getNicknameStatic());
					conn.setRequestProperty("AuthField2",
							AppSettings.getTokenStatic());
					conn.addRequestProperty("PartnerUsername",
							AppSettings.getPartnerNickStatic());

					// The body is written before connect. getOutputStream already opens the
					// connection, so the later connect call has no further effect.
					conn.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(
							conn.getOutputStream());
					wr.write(jsonObj.toString());
					wr.flush();
					wr.close();

					conn.connect();

                    // Any status other than 200 or 206 drops the key silently.
                    if (conn.getResponseCode() != HttpStatus.SC_OK && conn.getResponseCode() != HttpStatus.SC_PARTIAL_CONTENT) {
						mMap.remove(sMessage);
						return;
					}

					input = new BufferedInputStream(conn.getInputStream());
                    FileOutputStream fos = new FileOutputStream(sFilePath);
                    output = new BufferedOutputStream(fos, MAX_BUFFER_SIZE);
					byte[] buffer = new byte[MAX_BUFFER_SIZE];

					int len = 0;
					// Copies the whole body to sFilePath. There is no pause check here, unlike
					// DownloadThread.
					while ((len = input.read(buffer, 0, MAX_BUFFER_SIZE)) >= 0) {
						output.write(buffer, 0, len);
					}

					// flushing output
					input.close();
					output.close();

					// Reads the duration and updates the chat row. The broadcast then carries "new
					// tag,original message". For example, "[*SHAREDVOICE:abc|4200!]" gives
					// "[*SHAREDVOICE:abc|3900!],[*SHAREDVOICE:abc|4200!]" when the measured length
					// is 3900 ms.
					String sVoiceMessage = SaveVoiceMessage(sMessage,
							sFilePath, sFileName);
					if (sMessage.length() > 0) {
						sVoiceMessage = sVoiceMessage + "," + sMessage;
						sendBroadcast(CONST.DOWNLOAD_VOICE_COMPLETE,
								sVoiceMessage);
						mMap.remove(sMessage);

						isRunning = false;
					}
				} catch (Exception ex) {
					closeQuietly(input);
					closeQuietly(output);
					try {
						sslFactory = CertpinningUtil
								.getPinnedSSLContext(null,
										checkSSLCertificateTemp(), true, false)
								.getSocketFactory();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The retry repeats the first attempt's request and save steps unchanged.
					try {

						if (!AppSettings.hasInternet())
							throw new RuntimeException(getResources()
									.getString(R.string.no_internet_connection));

						File oFile = new File(sFilePath);
						if (oFile.exists())
							oFile.delete();

						WebService ws = new WebService(getApplicationContext());
						ws.SetRequestType(WebRequestType.DOWNLOAD_VOICE_MESSAGE);

						String baseUrl = "https://secure.service.example/WebService"
								+ ws.GetURLPage();

						String urlString = baseUrl + "/" + sFileName + ".m4a";
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("PartnerUsername",
								AppSettings.getPartnerNickStatic());

						HttpsURLConnection conn = (HttpsURLConnection) new URL(
								urlString).openConnection();
                        conn.setSSLSocketFactory(sslFactory);
                        conn.setRequestMethod("POST");
						conn.setRequestProperty("Accept", "application/json");
						conn.setRequestProperty("Content-Type",
								"application/json");
						conn.setRequestProperty("AuthField1",
								AppSettings.getNicknameStatic());
						conn.setRequestProperty("AuthField2",
								AppSettings.getTokenStatic());
						conn.addRequestProperty("PartnerUsername",
								AppSettings.getPartnerNickStatic());

						conn.setDoOutput(true);
						OutputStreamWriter wr = new OutputStreamWriter(
								conn.getOutputStream());
						wr.write(jsonObj.toString());
						wr.flush();
						wr.close();

						conn.connect();

                        if (conn.getResponseCode() != HttpStatus.SC_OK && conn.getResponseCode() != HttpStatus.SC_PARTIAL_CONTENT) {
							mMap.remove(sMessage);
							return;
						}

                        input = new BufferedInputStream(conn.getInputStream());
                        FileOutputStream fos = new FileOutputStream(sFilePath);
                        output = new BufferedOutputStream(fos, MAX_BUFFER_SIZE);

						byte[] buffer = new byte[MAX_BUFFER_SIZE];

						int len = 0;
						while ((len = input.read(buffer, 0, MAX_BUFFER_SIZE)) >= 0) {
							output.write(buffer, 0, len);
						}

						// flushing output
						input.close();
						output.close();

						String sVoiceMessage = SaveVoiceMessage(sMessage,
								sFilePath, sFileName);
						if (sMessage.length() > 0) {
							sVoiceMessage = sVoiceMessage + "," + sMessage;
							sendBroadcast(CONST.DOWNLOAD_VOICE_COMPLETE,
									sVoiceMessage);
							mMap.remove(sMessage);

							isRunning = false;
						}
					} catch (Exception e1) {
						// A second failure drops the key with no broadcast, so clients are not
						// told the voice message failed.
						closeQuietly(input);
						closeQuietly(output);
						mMap.remove(sMessage);

						e1.printStackTrace();
					}
				}
			}
		}
	}
}
