/*
 * Gates the app behind a PIN lock screen using a static two-state machine that every caller
 * shares. Callers invoke lock() and unlock(), and the current state object decides whether to
 * launch the lock screen and returns the next state. pinUnlock() enters the unlocked state and
 * stamps the time. A later unlock() that comes more than 45 seconds after the last lock() brings
 * the lock screen back. The PIN on/off flag and the PIN itself are kept as hash strings keyed by
 * the UUID from AppSettings.
 */
package com.elretro.ap7.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.LockScreen;

import java.util.Date;

public class PinLocker {

    private interface LockStatus {
        LockStatus lock(final Context context);
        LockStatus unlock(final Context context);
    }

    private static AppSettings appSettings = new AppSettings();

    private static final LockStatus LOCKED = new LockStatus() {

        public LockStatus lock(final Context context) {
            if( appSettings == null ) {
                appSettings = (AppSettings)context.getApplicationContext();
                appSettings.init(context);
            }
            return this;
        }

        public LockStatus unlock(final Context context) {
            if( appSettings == null ) {
                appSettings = (AppSettings)context.getApplicationContext();
                appSettings.init(context);
            }
            // While locked, every unlock() reopens the lock screen as long as the PIN is on, and
            // the state stays LOCKED until pinUnlock().
            if( IsLock(context) ) {
                LockScreen(context);
            }
            return this;
        }
    };

    private static final LockStatus UNLOCKED = new LockStatus() {

        // Time of the last lock() in milliseconds; 0 makes an unlock() with no prior lock() exceed
        // the timeout.
        private long lockTime;

        {
            lockTime = 0l;
        }

        public LockStatus lock(final Context context) {
            lockTime = System.currentTimeMillis();
            return this;
        }

        public LockStatus unlock(final Context context) {
            // Strictly more than 45000 ms must pass: lock() at t=1000 and unlock() at t=46000
            // stays unlocked, while t=46001 opens the lock screen if the PIN is on and moves to
            // LOCKED.
            if( System.currentTimeMillis() - lockTime > 45*1000 ) {
                if( IsLock(context) ) {
                    LockScreen(context);
                    return LOCKED;
                }
            }
            return this;
        }
    };

    private static LockStatus currentState = LOCKED;

    private static void LockScreen(final Context context) {
        final Intent intent = new Intent(context, LockScreen.class);
        // Brings an existing lock screen forward, clearing activities above it, instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void lock(final Context context) {
        currentState = currentState.lock(context);
    }

    public static void unlock(final Context context) {
        currentState = currentState.unlock(context);
    }

    public static void immediateLock(final Context context) {
        // Changes state without launching the lock screen; the next unlock() shows it if the PIN
        // is on.
        currentState = LOCKED;
    }

    public static void pinUnlock(final Context context) {
        currentState = UNLOCKED;
        currentState.lock(context);
    }

    public static boolean isUnlocked() {
        return currentState == UNLOCKED;
    }

    public static boolean IsLock(final Context context) {
        String strUUid = appSettings.getUUID();
        String strCheck = (strUUid+"_pin_off").hashCode()+"";
        // The PIN counts as off only when the stored flag equals the hash of the UUID plus
        // "_pin_off"; any other stored value means locked.
        if( appSettings.GetPreference("PinOnOff").equalsIgnoreCase(strCheck) ) {
            return false;
        } else {
            return true;
        }
    }

    public void setPIN(final Context context, int on, String input)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String strUUid = appSettings.getUUID();

        // A nonzero on stores the hash of the UUID, "_pin_on_" and the input, the same string
        // checkInput() rebuilds.
        if( on == 0 ) {
            String strValue = (strUUid+"_pin_off").hashCode()+"";
            appSettings.SetPreference("PinOnOff", strValue);

            // Turning the PIN off replaces the stored PIN hash with the hash of the current time
            // string, so the old PIN's hash is not kept.
            strValue = new Date().toGMTString();
            appSettings.SetPreference("PinValue", Integer.toString(strValue.hashCode()));
        } else {
            String strValue = (strUUid+"_pin_on").hashCode()+"";
            appSettings.SetPreference("PinOnOff", strValue);

            strValue = strUUid+"_pin_on_"+input;
            strValue = Integer.toString(strValue.hashCode());
            appSettings.SetPreference("PinValue", strValue);
        }
        editor.commit();
    }

    public boolean checkInput(final Context context, String input) {
        String strUUid = appSettings.getUUID();
        String strValue = strUUid+"_pin_on_"+input;
        strValue = Integer.toString(strValue.hashCode());
        boolean result = appSettings.GetPreference("PinValue").equalsIgnoreCase(strValue);
        return result;
    }
}
