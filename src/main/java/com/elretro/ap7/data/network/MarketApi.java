/*
 * Declares the market endpoints as a Retrofit interface whose paths resolve against ApiClient's
 * base URL. GET calls send their arguments as query parameters. Follow, unfollow and comment calls
 * send a Gson-serialized body, while flagStoreItem is a POST with query parameters only. The list
 * and single-item calls return an RxJava Observable and the rest return Maybe, so callers
 * subscribe differently to each.
 */
package com.elretro.ap7.data.network;

import com.google.gson.JsonObject;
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

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MarketApi {

    @GET("getFantasyStoreAudiobookLists")
    Observable<ResponseMarket> getMarketList(
            @Query("os")String os
    );

    /**
     * An overload of getMarketList that searches with paging, where offset and limit pick the
     * window of results.
     */
    @GET("searchFantasyStoreAudiobooks")
    Maybe<ResponseMarketMore> getMarketList(
            @Query("searchType")String searchType,
            @Query("query")String query,
            @Query("offset")int offset,
            @Query("limit")int limit,
            @Query("os")String os
    );

    @GET("getaudiobookprofile")
    Observable<ResponseMarketSingle> getMarketSingle(
            @Query("id")String id,
            @Query("os")String os
    );

    @GET("getAuthorProfile")
    Maybe<ResponseGetAuthor> getMarketAuthor(
            @Query("id")String id,
            @Query("os")String os
    );

    @GET("getmoreauthoraudiobook")
    Maybe<ResponseAuthorFantasy> getMoreAuthorFantasy(
            @Query("id")String id,
            @Query("offset")int offset,
            @Query("limit")int limit,
            @Query("os")String os
    );

    /**
     * The JsonObject is sent as-is, so this interface does not fix which fields it carries.
     */
    @POST("followauthor")
    Maybe<BaseResponse> followAuthor(
            @Body
             JsonObject jo
    );

    @POST("unfollowauthor")
    Maybe<BaseResponse> unfollowAuthor(
            @Body
             JsonObject jo
    );

    /**
     * Sends no body; the item and its type travel only in the query string.
     */
    @POST("flagStoreItem")
    Maybe<ResponseReport> reportMarket(
            @Query("identifier")String id,
            @Query("type")String type
    );

    @POST("addaudiobookcomment")
    Maybe<ResponsePostComment> postAudiobookComment(
            @Body
             PostAudiobookComment comment
    );

    @POST("addauthorcomment")
    Maybe<ResponsePostComment> postAuthorComment(
            @Body
             PostAuthorComment comment
    );

    /**
     * Takes no parameters, so unlike the other GET calls it sends no os value.
     */
    @GET("getFeaturedAuthor")
    Maybe<ResponseGetFeaturedAuthor> getMarketFeaturedAuthor(
    );
}
