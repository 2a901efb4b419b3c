/*
 * Holds everything the server returns for one audiobook's detail view: the item itself, the other
 * items under the CheckoutMore key, the author's details and the top-level comments, each of which
 * may carry nested replies. All four fields start as fresh non-null objects, so a missing key
 * leaves an empty item, author or list instead of null.
 */
package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.models.market.Comment;

import java.util.ArrayList;
import java.util.List;

public class ResponseMarketSingle extends BaseResponse {

    @SerializedName("AudiobookDetail")
    private dtoMarketItem marketItem = new dtoMarketItem();

    @SerializedName("CheckoutMore")
    private List<dtoMarketItem> listAudioBook = new ArrayList<dtoMarketItem>();

    @SerializedName("AuthorDetail")
    private Author author = new Author();

    @SerializedName("Comments")
    private List<Comment> listComments = new ArrayList<>();

    public dtoMarketItem getMarketItem() {
        return marketItem;
    }

    public void setMarketItem(dtoMarketItem marketItem) {
        this.marketItem = marketItem;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public List<dtoMarketItem> getListAudioBook() {
        return listAudioBook;
    }

    public void setListAudioBook(List<dtoMarketItem> listAudioBook) {
        this.listAudioBook = listAudioBook;
    }

    public List<Comment> getListComments() {
        return listComments;
    }

    public void setListComments(List<Comment> mListComments) {
        this.listComments = mListComments;
    }
}
