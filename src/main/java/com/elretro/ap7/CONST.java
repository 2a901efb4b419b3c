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
			"MIIDkzCCAnugAwIBAgIUPQBvF71KlycO7afyzk5HXzHDW3owDQYJKoZIhvcNAQEL\n" +
			"BQAwHjEcMBoGA1UEAwwTYXBpLnNlcnZpY2UuZXhhbXBsZTAgFw0yNjEyMTcxMTU0\n" +
			"MjVaGA8yMTI2MTEyMzExNTQyNVowHjEcMBoGA1UEAwwTYXBpLnNlcnZpY2UuZXhh\n" +
			"bXBsZTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJ/ivOAUdQuJxDJm\n" +
			"d+d+K0MhYbiiHvJIisaZrmoDKwB8D7IasuxbVM/0qFpTsYtM4CXNJq6FKsPgyPmT\n" +
			"TVF/d7DtXOjV2iYVam6/COGAJlgcfYrqGyX+FuQOK1UcH1hjKbZcFQ3Ke5sKi/hE\n" +
			"ebcNdqprdRfuxLxnIiQoXfb3s1k5LgKNW4+MdDGxgS65a3d7XTj80BSLU3dI+8Da\n" +
			"tO97JeKxfHk6AAxFjBfJBMGCmJg7+F125bzPhGvEJGvT8cdbnlOXc4oCHzlvFxQx\n" +
			"vKm4E8uZXk0YRKb3yy5zVCDrTv3LWSrgOD0gZGLriRxuvjlAkKMZ1ezlMvxkIFCp\n" +
			"nxxmCQUCAwEAAaOBxjCBwzAdBgNVHQ4EFgQUd8am9OihhFEtpQdgk2g5Lqao3fow\n" +
			"HwYDVR0jBBgwFoAUd8am9OihhFEtpQdgk2g5Lqao3fowDwYDVR0TAQH/BAUwAwEB\n" +
			"/zBwBgNVHREEaTBnghNhcGkuc2VydmljZS5leGFtcGxlghZzZWN1cmUuc2Vydmlj\n" +
			"ZS5leGFtcGxlghdzdG9yYWdlLnNlcnZpY2UuZXhhbXBsZYIOc2VjdXJlLmV4YW1w\n" +
			"bGWCCWxvY2FsaG9zdIcEfwAAATANBgkqhkiG9w0BAQsFAAOCAQEAKTJwlUmLokNh\n" +
			"GZKQvJUNBvegWeWTqLM2G5apyDl3BASxQx9Q+sUyc4oC/kCPtItxC8H6VQ5AEEd5\n" +
			"jpW2WsAC9DL6b8ZSTuqNOsCc06NWaQuop0M8V9C5DpBP9FodnFyXKDjzGz+O/G4/\n" +
			"wcZOMiokmv/tsf98k1fFrgZzX+raTr0uLW1oxBXJIF7AG8re+tHL6LlmLm43BEaz\n" +
			"UFE9UQvjitcQe+8hrf4pzpNE4k0RhzkcX9xcSPu+lIKcBvA+SUlrqe6w1XAdA5UL\n" +
			"2mKNYeubyE6Tm8bFqfDm3k3URswHDfXUkjU+mv+nNpd7hmpfcJWVhX+48zxtHXoc\n" +
			"nPLerploIw==\n" +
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
