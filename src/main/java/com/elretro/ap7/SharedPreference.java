/*
 * Reads and writes three private preference files through the Activity passed in: per-id guide
 * display counters, a one-shot first-install flag, and the chosen app language code.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Locale;

public class SharedPreference{
    private static final String EVENTCOUNTER = "EventCounter";
    private static final String GUIDE = "Guide";
    private static final String FIRSTTIMEINSTALLED = "FirstTimeInstalled";
    private static final String APPLANGUAGE = "AppLanguages";

    private Activity mActivity;
    public SharedPreference(Activity mActivity){
        this.mActivity = mActivity;
    }

    /**
     * Returns the counter stored under "guideId" plus the id, for example "guideId3" for id 3, and
     * 0 if it was never set.
     */
    public Integer getGuideKeyStatus(long id) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(GUIDE,
                mActivity.MODE_PRIVATE);
        return sharedPreferences.getInt("guideId" + id, 0);
    }

    public void setGuideKeyStatus(long id)
    {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(GUIDE,
                mActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Read-modify-write: a counter at 0 becomes 1, then 2 on the next call.
        editor.putInt("guideId" + id, getGuideKeyStatus(id) + 1);
        editor.commit();
    }

    /**
     * Returns true only the first time it is ever called; every call writes false back, so later
     * calls return false.
     */
    public Boolean firstTimeInstall() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(FIRSTTIMEINSTALLED, mActivity.MODE_PRIVATE);
        Boolean status =  sharedPreferences.getBoolean("firstTime", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstTime", false);
        editor.commit();
        return status;
    }

    public void setAppLanguage(String languagesCode) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(APPLANGUAGE, mActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("appLanguages", languagesCode);
        editor.commit();
    }
    /**
     * Without a stored code it falls back to the device's current default language code.
     */
    public String getAppLanguage() {
        String defalutLang = Locale.getDefault().getLanguage();
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(APPLANGUAGE, mActivity.MODE_PRIVATE);
        return sharedPreferences.getString("appLanguages", defalutLang);
    }

}
