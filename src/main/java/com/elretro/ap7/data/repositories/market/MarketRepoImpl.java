/*
 * Implements MarketRepo by forwarding every call to the remote repository. The remote side fetches
 * over the network and, for market lists and single items, writes the results to the database and
 * reads them back. Calls run no logic here, so the remote repository decides caching, error
 * handling and emission count. The local repository is taken in the constructor and held.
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

public class MarketRepoImpl implements MarketRepo {

	private final MarketRepoLocalImpl repoLocal;
	/**
	 * Every method below forwards to this field, so a change to it changes the source of all
	 * market data.
	 */
	private final MarketRepoRemoteImpl repoRemote;

	public MarketRepoImpl(MarketRepoLocalImpl repoLocal, MarketRepoRemoteImpl repoRemote)
	{
		this.repoLocal = repoLocal;
		this.repoRemote = repoRemote;
	}

	@Override
	public Observable<ResponseMarket> getMarketList() {
		// The remote list resumes with an empty Observable on error. A subscriber then sees
		// completion with no item, rather than an error.
		return repoRemote.getMarketList();
	}

	@Override
	public Observable<ResponseMarketMore> getMarketList(String price, FANTASY_TYPE filter, int skip, int take) {
		// The remote paged call returns a Maybe. toObservable turns it into a stream that emits at
		// most one item, or none if the request failed.
		return repoRemote.getMarketList(price, filter, skip, take).toObservable();
	}

	@Override
	public Observable<ResponseMarketSingle> getMarketSingle(String identifier) {
		return repoRemote.getMarketSingle(identifier);
	}

	@Override
	public Maybe<ResponseGetFeaturedAuthor> getMarketFeaturedAuthor() {
		return repoRemote.getMarketFeaturedAuthor();
	}

	@Override
	public Maybe<ResponseGetAuthor> getMarketAuthor(String authorIdentifier) {
		return repoRemote.getMarketAuthor(authorIdentifier);
	}

	@Override
	public Maybe<ResponseReport> reportMarket(String identifier, String report) {
		return repoRemote.reportMarket(identifier, report);
	}

	@Override
	public Maybe<ResponsePostComment> postAudiobookComment(PostAudiobookComment audiobookComment) {
		return repoRemote.postAudiobookComment(audiobookComment);
	}

	@Override
	public Maybe<ResponsePostComment> postAuthorComment(PostAuthorComment authorComment) {
		return repoRemote.postAuthorComment(authorComment);
	}

	@Override
	public Maybe<ResponseAuthorFantasy> getMoreAuthorFantasy(String identifier, int skip, int take) {
		return repoRemote.getMoreAuthorFantasy(identifier, skip, take);
	}

	@Override
	public Maybe<BaseResponse> followAuthor(String authorId) {
		return repoRemote.followAuthor(authorId);
	}

	@Override
	public Maybe<BaseResponse> unfollowAuthor(String authorId) {
		return repoRemote.unfollowAuthor(authorId);
	}
}
