package com.elretro.ap7;

/**
 * App-wide constants: broadcast actions and extra keys, request codes, the pinned server
 * certificate, and the few process-wide values the screens and services share.
 */
public class CONST {

	// Broadcast actions (download service, player and market screens)
	public static final String DOWNLOAD_COMPLETE		= "com.elretro.ap7.filter.download.complete";
	public static final String DOWNLOAD_DOWNLOADING		= "com.elretro.ap7.filter.download.downloading";
	public static final String DOWNLOAD_CANCEL			= "com.elretro.ap7.filter.download.cancel";
	public static final String DOWNLOAD_PROGRESS		= "com.elretro.ap7.filter.download.progress";
	public static final String DOWNLOAD_PACKING			= "com.elretro.ap7.filter.download.packing";
	public static final String DOWNLOAD_FAIL			= "com.elretro.ap7.filter.download.fail";
	public static final String DOWNLOAD_VOICE_COMPLETE	= "com.elretro.ap7.filter.download.voice.complete";
	public static final String AUDIO_PROGRESS			= "com.elretro.ap7.filter.audio.progress";
	public static final String AUDIO_PLAY				= "com.elretro.ap7.filter.audio.play";
	public static final String REFRESH_LIST				= "com.elretro.ap7.filter.refresh.list";
	public static final String LOVE_FANTASY				= "com.elretro.ap7.filter.love.fantasy";
	public static final String REFRESH_DATA				= "com.elretro.ap7.filter.refresh.data";

	// Signature permission the manifest declares and the app holds. Below API 33 the receivers of the
	// app's own chat and vibration broadcasts ask it of the sender, so only this app reaches them.
	public static final String RECEIVER_PERMISSION		= "com.elretro.ap7.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

	// Intent extra keys
	public static final String MESSAGE					= "Message";
	public static final String DOWNLOAD_PROGRESS_VALUE	= "ProgressValue";

	// Voice clip file extension
	public static final String EXT_VOICE				= ".m4a";

	// Chat list tab tags: [0] active partners, [1] incoming and pending requests
	public static final String[] CHAT_TAGS				= {"active", "request"};

	// Request codes
	public static final int RESULT_ADD_PARTNER			= 2001;

	// Certificate of the backend, pinned by the HTTPS clients; TEMP is the fallback (new) one
	public static final String PINNED_CERTIFICATE =
			"-----BEGIN CERTIFICATE-----\n" +
			"MIIDqDCCApCgAwIBAgIUFwER3szGbB/iYJ6sYr591JQ5dMgwDQYJKoZIhvcNAQEL\n" +
			"BQAwHjEcMBoGA1UEAwwTYXBpLnNlcnZpY2UuZXhhbXBsZTAgFw0yNjEyMTcxMjEy\n" +
			"NDNaGA8yMTI2MTEyMzEyMTI0M1owHjEcMBoGA1UEAwwTYXBpLnNlcnZpY2UuZXhh\n" +
			"bXBsZTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJ/ivOAUdQuJxDJm\n" +
			"d+d+K0MhYbiiHvJIisaZrmoDKwB8D7IasuxbVM/0qFpTsYtM4CXNJq6FKsPgyPmT\n" +
			"TVF/d7DtXOjV2iYVam6/COGAJlgcfYrqGyX+FuQOK1UcH1hjKbZcFQ3Ke5sKi/hE\n" +
			"ebcNdqprdRfuxLxnIiQoXfb3s1k5LgKNW4+MdDGxgS65a3d7XTj80BSLU3dI+8Da\n" +
			"tO97JeKxfHk6AAxFjBfJBMGCmJg7+F125bzPhGvEJGvT8cdbnlOXc4oCHzlvFxQx\n" +
			"vKm4E8uZXk0YRKb3yy5zVCDrTv3LWSrgOD0gZGLriRxuvjlAkKMZ1ezlMvxkIFCp\n" +
			"nxxmCQUCAwEAAaOB2zCB2DAdBgNVHQ4EFgQUd8am9OihhFEtpQdgk2g5Lqao3fow\n" +
			"HwYDVR0jBBgwFoAUd8am9OihhFEtpQdgk2g5Lqao3fowgYQGA1UdEQR9MHuCE2Fw\n" +
			"aS5zZXJ2aWNlLmV4YW1wbGWCFnNlY3VyZS5zZXJ2aWNlLmV4YW1wbGWCF3N0b3Jh\n" +
			"Z2Uuc2VydmljZS5leGFtcGxlgg5zZWN1cmUuZXhhbXBsZYISZ3JhcGguZmFjZWJv\n" +
			"b2suY29tgglsb2NhbGhvc3SHBH8AAAEwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG\n" +
			"9w0BAQsFAAOCAQEAEFR+Ugilmos0mK5l5gOO+x8IZiZqK3Hq8VeKzeuJjFlbEsPW\n" +
			"2DFEEw5uMidwaSbx76jgZmFAqbk3CIqQl5EE9BvarJaEWblhkmUynOrjw24nC5lv\n" +
			"aKGRkqbacu+FwVhPmFSEIM3c+ZazOxEkd6YUWYWpKHshtSvPQn2poNVpWKnBmf2f\n" +
			"ElaoI/N4cmNiexd1t3KoI8lcJi2ICNlmAMANq0S+oHolyeVuHKYpjvhoc6QJ1tP6\n" +
			"RCmDu46F+Q5zXM+p/Hn04ogA4yCbAv11mTWAT9uQxFKvLQHDnMUL4RiZR6HGxzR4\n" +
			"fkQdXz72byQAWs/FZcjebEp0m/0vUXn3p2CbsA==\n" +
			"-----END CERTIFICATE-----\n";
	public static final String TEMP_PINNED_CERTIFICATE = PINNED_CERTIFICATE;

	// Process-wide values
	public static String RegisterIdGCM = "";
	public static String referralCode = null;
	public static boolean SHOW_GUIDE1 = true;
	public static boolean SHOW_GUIDE2 = true;
	public static boolean SHOW_GUIDE3 = true;

	// Session key of the connected toy; empty while none is agreed
	private static String msDeviceKey = "";

	public static String GetDeviceKey() {
		return msDeviceKey;
	}

	public static void SetDeviceKey(String sKey) {
		msDeviceKey = sKey;
	}

	public enum STATE {
		NONE, ABLE_TO_PURCHASE, DOWNLOADING, PACKING, COMPLETED, PURCHASED_REDOWNLOAD
	}

	public enum SEARCH_CATEGORY {
		MARKET
	}

	public enum APP_FEATURES {
		SHARE_FANTASY, VOICE_MESSAGE, DELETE_CHAT, FEEDBACK
	}

	/**
	 * Market sections. toInt is stored in FantasyLibrary.FL_Type and passed in intents; toQuery is
	 * the section name sent to the market search service.
	 */
	public enum FANTASY_TYPE {
		ALL(0, "All"),
		FEATURED(1, "Featured"),
		NEW_RELEASED(2, "NewReleased"),
		RECOMMENDED(3, "Recommended"),
		WEEKLY_TOP(4, "WeeklyTopDownload"),
		WHATS_HOT(5, "WhatsHot"),
		WORTH(6, "WorthListening"),
		SEARCH(7, "Search");

		private final int mnValue;
		private final String msQuery;

		FANTASY_TYPE(int nValue, String sQuery) {
			mnValue = nValue;
			msQuery = sQuery;
		}

		public int toInt() {
			return mnValue;
		}

		public String toQuery() {
			return msQuery;
		}

		public static FANTASY_TYPE toType(int nValue) {
			for (FANTASY_TYPE type : values()) {
				if (type.mnValue == nValue) return type;
			}
			return ALL;
		}
	}
}
