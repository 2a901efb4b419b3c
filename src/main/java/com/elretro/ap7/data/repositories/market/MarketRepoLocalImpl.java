/*
 * Answers market reads from the database alone, with no network. Each call wraps the stored rows
 * in a response with status true and emits it once at once. The front page fills six sections,
 * each with the first ten items of its type, and only this response sets the message "local".
 */
package com.elretro.ap7.data.repositories.market;

import com.elretro.ap7.CONST.FANTASY_TYPE;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.models.response.ResponseMarket;
import com.elretro.ap7.models.response.ResponseMarketMore;
import com.elretro.ap7.models.response.ResponseMarketSingle;

import io.reactivex.Maybe;
import io.reactivex.Observable;

public class MarketRepoLocalImpl {

	private final dalFantasyLibrary dao;

	public MarketRepoLocalImpl(dalFantasyLibrary dao)
	{
		this.dao = dao;
	}

	public Observable<ResponseMarket> getMarketList() {
		ResponseMarket response = new ResponseMarket();
		response.setStatus(true);
		response.setMessage("local");
		// Every section uses price type 0, skip 0 and take 10, the same query the remote front
		// page runs after it stores fresh data.
		response.setListFeatured(dao.GetJoinedFantasyListByType(FANTASY_TYPE.FEATURED, 0,0, 10));
		response.setListWeekly(dao.GetJoinedFantasyListByType(FANTASY_TYPE.WEEKLY_TOP, 0,0, 10));
		response.setListWorth(dao.GetJoinedFantasyListByType(FANTASY_TYPE.WORTH, 0,0, 10));
		response.setListHot(dao.GetJoinedFantasyListByType(FANTASY_TYPE.WHATS_HOT, 0,0, 10));
		response.setListRecommended(dao.GetJoinedFantasyListByType(FANTASY_TYPE.RECOMMENDED, 0,0, 10));
		response.setListNew(dao.GetJoinedFantasyListByType(FANTASY_TYPE.NEW_RELEASED, 0,0, 10));
		return Observable.just(response);
	}

	public Maybe<ResponseMarketMore> getMarketList(String priceFilter, FANTASY_TYPE filter, int skip, int take) {
		ResponseMarketMore response = new ResponseMarketMore();
		response.setStatus(true);
		// Only "free" (1) and "paid" (2) change this, so any other string keeps 0.
		int priceType = 0;

		// priceFilter must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (priceFilter)
		{
			case "free":
				priceType = 1;
				break;
			case "paid":
				priceType = 2;
				break;
		}
		response.setList(dao.GetJoinedFantasyListByType(filter, priceType, skip,take));
		// Always emits exactly one response. It holds the stored rows found, even when there are
		// none.
		return Maybe.just(response);
	}

	public Observable<ResponseMarketSingle> getMarketSingle(String identifier) {
		ResponseMarketSingle response = new ResponseMarketSingle();
		response.setStatus(true);
		// Looks the item up across all types with FANTASY_TYPE.ALL.
		response.setMarketItem(dao.GetJoinedFantasy(identifier, FANTASY_TYPE.ALL));
		return Observable.just(response);
	}
}
