package com.elretro.ap7.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.elretro.ap7.CONST;

import com.elretro.ap7.service.ServiceChatNew;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Input checks, server date parsing and display, and the binder-less chat command.
 */
public class UtilCommon {

	/**
	 * SendCommand starts ServiceChatNew with this action and the extras below; the service sends
	 * the command as if SendCommand(type, command, destination) had been called on it.
	 */
	public static final String ACTION_SEND_COMMAND	= "elretro.servicechat.command";
	public static final String EXTRA_TYPE			= "CommandType";
	public static final String EXTRA_COMMAND		= "CommandData";
	public static final String EXTRA_DESTINATION	= "CommandDestination";

	/** Server date formats, longest first: expiry date-times, then birth dates. */
	private static final String[] SERVER_DATE_FORMATS = {
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd" };

	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");
	private static final Pattern NICKNAME = Pattern.compile("[a-z0-9_]+");
	private static final Pattern NICKNAME_WITH_DOT = Pattern.compile("[a-z0-9_.]+");

	private Context moContext;

	public UtilCommon() {
	}

	public UtilCommon(Context context) {
		moContext = context;
	}

	/**
	 * Parses a server date (formats above). Returns null for "" or text in no known format.
	 */
	public Date ConvertStringToDate(String asDate) {
		if (asDate == null || asDate.trim().length() == 0)
			return null;

		String sDate = asDate.trim();
		for (String sFormat : SERVER_DATE_FORMATS) {
			SimpleDateFormat oFormat = new SimpleDateFormat(sFormat, Locale.US);
			oFormat.setLenient(false);
			ParsePosition oPos = new ParsePosition(0);
			Date oDate = oFormat.parse(sDate, oPos);
			if (oDate != null && oPos.getIndex() == sDate.length())
				return oDate;
		}
		VibeLog.w("UtilCommon", "Unknown date format: " + asDate);
		return null;
	}

	/**
	 * Display text of a date: the device's medium date format when a context was given, else
	 * "dd MMM yyyy". A null date gives "".
	 */
	public String GetDateName(Date aoDate) {
		if (aoDate == null)
			return "";

		DateFormat oFormat;
		if (moContext != null)
			oFormat = android.text.format.DateFormat.getMediumDateFormat(moContext);
		else
			oFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		return oFormat.format(aoDate);
	}

	public boolean IsValidEmail(String asEmail) {
		return asEmail != null && EMAIL.matcher(asEmail).matches();
	}

	/** Lower-case letters, digits and '_' (callers lower-case and check the length first). */
	public boolean IsValidNickname(String asNickname) {
		return asNickname != null && NICKNAME.matcher(asNickname).matches();
	}

	/** As IsValidNickname, and '.' is allowed too (older accounts, at login). */
	public boolean IsValidNicknameWithDot(String asNickname) {
		return asNickname != null && NICKNAME_WITH_DOT.matcher(asNickname).matches();
	}

	/**
	 * Whether asVersion is newer than asCurrent. Dot-separated parts are compared as numbers from
	 * left to right, and a missing part counts as zero: "2.61.0" is newer than "2.60.7" because 61
	 * is greater than 60. A part that is not numeric makes Integer.valueOf throw.
	 */
	public static boolean IsNewerVersion(String asVersion, String asCurrent) {
		String[] aVersion = asVersion.split("\\.");
		String[] aCurrent = asCurrent.split("\\.");
		for (int i = 0; i < Math.max(aVersion.length, aCurrent.length); i++) {
			int nVersion = i < aVersion.length ? Integer.valueOf(aVersion[i]) : 0;
			int nCurrent = i < aCurrent.length ? Integer.valueOf(aCurrent[i]) : 0;
			if (nVersion != nCurrent)
				return nVersion > nCurrent;
		}
		return false;
	}

	/**
	 * Registers a receiver of the app's own broadcasts so that other apps can't reach it: not
	 * exported from API 33 (the overload with flags exists from there), below that only for
	 * senders holding the app's signature permission CONST.RECEIVER_PERMISSION.
	 */
	public static void RegisterOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter, CONST.RECEIVER_PERMISSION, null);
	}

	/**
	 * Hands a chat command to ServiceChatNew without binding to it.
	 */
	public static void SendCommand(Context context, String type, String command, String destination) {
		Intent oIntent = new Intent(context, ServiceChatNew.class);
		oIntent.setAction(ACTION_SEND_COMMAND);
		oIntent.putExtra(EXTRA_TYPE, type);
		oIntent.putExtra(EXTRA_COMMAND, command);
		oIntent.putExtra(EXTRA_DESTINATION, destination);
		context.startService(oIntent);
	}
}
