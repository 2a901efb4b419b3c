/*
 * Declares the market data operations: the market front page, paged market lists, single items,
 * authors and their paged items, reports, comments, and following or unfollowing an author. The
 * list and single-item reads return Observable, and the other calls return Maybe.
 */
package com.elretro.ap7.data.repositories.market;

import com.elretro.ap7.CONST.FANTASY_TYPE;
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

public interface MarketRepo {

	Observable<ResponseMarket> getMarketList();

	/**
	 * skip and take select the page. priceFilter "free" or "paid" narrows results by price in the
	 * implementations shown, and any other value applies no price narrowing.
	 */
	Observable<ResponseMarketMore> getMarketList(String priceFilter, FANTASY_TYPE filter, int skip, int take);

	Observable<ResponseMarketSingle> getMarketSingle(String identifier);

	Maybe<ResponseGetFeaturedAuthor> getMarketFeaturedAuthor();

	Maybe<ResponseGetAuthor> getMarketAuthor(String authorIdentifier);

	Maybe<ResponseReport> reportMarket(String identifier, String report);

	Maybe<ResponsePostComment> postAudiobookComment(PostAudiobookComment audiobookComment);

	Maybe<ResponsePostComment> postAuthorComment(PostAuthorComment authorComment);

	Maybe<BaseResponse> followAuthor(String authorId);

	Maybe<BaseResponse> unfollowAuthor(String authorId);

	/**
	 * Pages through one author's items with skip and take.
	 */
	Maybe<ResponseAuthorFantasy> getMoreAuthorFantasy(String identifier, int skip, int take);
}
