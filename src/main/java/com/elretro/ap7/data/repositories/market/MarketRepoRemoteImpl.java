/*
 * Fetches market data from MarketApi and, for lists and single items, stores each returned item in
 * the database tagged with its section type. It then rebuilds the response from the database, so
 * callers receive the joined stored rows rather than the raw network items. These three reads
 * resume empty on any error, which drops the error. Author, report, comment and follow calls
 * return the API result unchanged.
 */
package com.elretro.ap7.data.repositories.market;

import com.google.gson.JsonObject;
import com.elretro.ap7.CONST.FANTASY_TYPE;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.data.network.MarketApi;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.models.market.PostAudiobookComment;
import com.elretro.ap7.models.market.PostAuthorComment;
import com.elretro.ap7.models.response.BaseResponse;
import com.elretro.ap7.models.response.ResponseAuthorFantasy;
import com.elretro.ap7.models.response.ResponseGetAuthor;
import com.elretro.ap7.models.response.ResponseGetFeaturedAuthor;
import com.elretro.ap7.models.response.ResponseMarket;
import com.elretro.ap7.models.response.ResponseMarketMore;
import com.elretro.ap7.models.response.ResponseMarketSingle;
import com.elretro.ap7.models.response.ResponsePostComment;
import com.elretro.ap7.models.response.ResponseReport;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class MarketRepoRemoteImpl {
	private final MarketApi marketApi;
	private final dalFantasyLibrary dao;

	public MarketRepoRemoteImpl(MarketApi marketApi, dalFantasyLibrary dao)
	{
		this.marketApi = marketApi;
		this.dao = dao;
	}

	public Observable<ResponseMarket> getMarketList() {
		return marketApi.getMarketList("vib-web").map(marketResponse -> {
			// Stores each section before the reads below, so those reads see the fresh rows. A
			// section that arrives empty keeps its previously stored items, because parseData
			// deletes only when the new list is non-empty.
			parseData(FANTASY_TYPE.FEATURED, marketResponse.getListFeatured(), true);
			parseData(FANTASY_TYPE.NEW_RELEASED, marketResponse.getListNew(), true);
			parseData(FANTASY_TYPE.WHATS_HOT, marketResponse.getListHot(), true);
			parseData(FANTASY_TYPE.RECOMMENDED, marketResponse.getListRecommended(), true);
			parseData(FANTASY_TYPE.WEEKLY_TOP, marketResponse.getListWeekly(), true);
			parseData(FANTASY_TYPE.WORTH, marketResponse.getListWorth(), true);

			// Replaces each network list with the first ten stored items of that type at price
			// type 0.
			marketResponse.setListFeatured(dao.GetJoinedFantasyListByType(FANTASY_TYPE.FEATURED, 0,0, 10));
			marketResponse.setListWeekly(dao.GetJoinedFantasyListByType(FANTASY_TYPE.WEEKLY_TOP, 0,0, 10));
			marketResponse.setListWorth(dao.GetJoinedFantasyListByType(FANTASY_TYPE.WORTH, 0,0, 10));
			marketResponse.setListHot(dao.GetJoinedFantasyListByType(FANTASY_TYPE.WHATS_HOT, 0,0, 10));
			marketResponse.setListRecommended(dao.GetJoinedFantasyListByType(FANTASY_TYPE.RECOMMENDED, 0,0, 10));
			marketResponse.setListNew(dao.GetJoinedFantasyListByType(FANTASY_TYPE.NEW_RELEASED, 0,0, 10));

			return marketResponse;
		}).onErrorResumeNext(Observable.empty());
	}

	/**
	 * Paged items are appended, not overwritten, so earlier pages stay stored. The page is then
	 * re-read from the database with the price type of the filter ("free" 1, "paid" 2, else 0) at
	 * the same skip and take. A failure completes empty.
	 */
	public Maybe<ResponseMarketMore> getMarketList(String price, FANTASY_TYPE filter, int skip, int take) {
		return marketApi.getMarketList(price,filter.toQuery(), skip,take,"vib-web").map(marketResponse -> {
			// This must run before the read below, so the new page is already stored when it is
			// re-read.
			parseData(filter, marketResponse.getList(), false);
			marketResponse.setList(dao.GetJoinedFantasyListByType(filter, "free".equals(price) ? 1 : "paid".equals(price) ? 2 : 0, skip, take));
			return marketResponse;
		}).onErrorResumeNext(Maybe.empty());
	}

	public Observable<ResponseMarketSingle> getMarketSingle(String identifier) {
		return marketApi.getMarketSingle(identifier, "vib-web").map(marketResponse -> {
			dtoMarketItem x = marketResponse.getMarketItem();
			// An item that is already stored under ALL with the same identifier is deleted first
			// and then re-added.
			parseData(FANTASY_TYPE.ALL, x);
			// When the API returns no item, the response passes through unchanged with a null
			// item.
			if(x!=null)
				marketResponse.setMarketItem(dao.GetJoinedFantasy(x.getIdentifier(), FANTASY_TYPE.ALL));

			return marketResponse;
		}).onErrorResumeNext(Observable.empty());
	}

	public Maybe<ResponseGetFeaturedAuthor> getMarketFeaturedAuthor() {
		return marketApi.getMarketFeaturedAuthor();
	}

	public Maybe<ResponseGetAuthor> getMarketAuthor(String authorIdentifier) {
		return marketApi.getMarketAuthor(authorIdentifier,"vib-web");
	}

	public Maybe<ResponseReport> reportMarket(String identifier, String report) {
		return marketApi.reportMarket(identifier, report);
	}


	/**
	 * listFeatured must not be null, because isEmpty is called on it. With overwrite, all stored
	 * items of the type at price argument 0 are deleted before the new ones are added.
	 */
	private List<dtoMarketItem> parseData(FANTASY_TYPE type, List<dtoMarketItem> listFeatured, boolean overwrite) {
		if(!listFeatured.isEmpty() && overwrite)
			dao.DeleteFantasyByType(type,0);
		List<dtoMarketItem> parsedList = new ArrayList<>();
		for (dtoMarketItem item: listFeatured) {
			// setType changes the network object in place before it is stored, so the stored row
			// carries the section type.
			item.setType(type.toInt());
			parsedList.add(item);
			//entry to database
			dao.AddFantasy(item);
		}
		return parsedList;
	}

	/**
	 * A null item is returned as is, with no database work. Otherwise any row with the same type
	 * and identifier is removed first, so that the add replaces it rather than adding a duplicate.
	 */
	private dtoMarketItem parseData(FANTASY_TYPE type, dtoMarketItem newItem) {
		if(newItem!=null) {
			dao.DeleteFantasy(type,newItem.getIdentifier());

			//parse and store into database
			newItem.setType(type.toInt());
			dao.AddFantasy(newItem);
		}
		return newItem;
	}

	public Maybe<ResponsePostComment> postAudiobookComment(PostAudiobookComment audiobookComment) {
		return marketApi.postAudiobookComment(audiobookComment);
	}

	public Maybe<ResponsePostComment> postAuthorComment(PostAuthorComment authorComment) {
		return marketApi.postAuthorComment(authorComment);
	}

	public Maybe<BaseResponse> followAuthor(String authorId) {
		// The request body is a JSON object with one property, for example {"AuthorIdentifier":
		// "a1"}. unfollowAuthor sends the same body.
		JsonObject model = new JsonObject();
		model.addProperty("AuthorIdentifier",authorId);
		return marketApi.followAuthor(model);
	}

	public Maybe<BaseResponse> unfollowAuthor(String authorId) {
		JsonObject model = new JsonObject();
		model.addProperty("AuthorIdentifier",authorId);
		return marketApi.unfollowAuthor(model);
	}

	public Maybe<ResponseAuthorFantasy> getMoreAuthorFantasy(String identifier, int skip, int take) {
		return marketApi.getMoreAuthorFantasy(identifier, skip, take,"vib-web");
	}
}
