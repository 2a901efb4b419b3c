/*
 * Supplies the five fragments of the main tab pager. They are created once, with the adapter, so
 * the getters and getItem return the same instances the pager shows.
 */
package com.elretro.ap7;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainTabPagerAdapter extends FragmentPagerAdapter{

    private FantasyTabsManager fantasyTab = new FantasyTabsManager();
    private MarketTabsManager marketTab = new MarketTabsManager();
    private ChatTabsManager chatTab = new ChatTabsManager();
    private DeviceMain deviceMain = new DeviceMain();
    private Settings setting = new Settings();
    public MainTabPagerAdapter(FragmentManager fm) {
        super(fm);

    }

    @Override
    public Fragment getItem(int pos){
        // Positions 0 to 4 map to market, fantasy, chat, device and settings; any other position
        // returns null, so getCount must stay 5.
        switch(pos){
            case 0: return getMarketTab();
            case 1: return getFantasyTab();
            case 2: return getChatTab();
            case 3: return getDeviceMain();
            case 4: return getSetting();
            default: return null;
        }
    }

    public FantasyTabsManager getFantasyTab(){
        return fantasyTab;
    }
    public MarketTabsManager getMarketTab(){
        return marketTab;
    }
    public ChatTabsManager getChatTab(){
        return chatTab;
    }
    public DeviceMain getDeviceMain(){return deviceMain;}
    public Settings getSetting(){return setting;}
    @Override
    public int getCount() {
        return 5;
    }
}
