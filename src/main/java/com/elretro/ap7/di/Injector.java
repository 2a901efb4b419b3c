/*
 * Wires dependencies by hand: getService returns ApiService.getInstance(), and getMarketRepo
 * assembles a market repository from local and remote parts.
 */
package com.elretro.ap7.di;

import android.content.Context;

import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.data.network.ApiService;
import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.data.repositories.market.MarketRepoImpl;
import com.elretro.ap7.data.repositories.market.MarketRepoLocalImpl;
import com.elretro.ap7.data.repositories.market.MarketRepoRemoteImpl;

public class Injector {
    public static ApiService getService() {
        return (ApiService.getInstance());
    }

    public static MarketRepo getMarketRepo(Context context) {
        // Each call builds a fresh data-access object and repository graph, and the local and
        // remote parts share this one instance.
        dalFantasyLibrary dal = new dalFantasyLibrary(context);
        return (new MarketRepoImpl(new MarketRepoLocalImpl(dal), new MarketRepoRemoteImpl(getService().getMarketApi(), dal)));
    }
}
