/*
 * Holds one user comment on an audiobook as Gson maps it from the server's JSON, with the
 * commenter's info and a nested list of replies of the same type. Every field except the user
 * starts with a non-null default, so keys missing from the JSON leave empty strings, zeros and an
 * empty reply list. The comment time is read through a getter that falls back to the server's
 * fractional millisecond value.
 */
package com.elretro.ap7.models.market;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Comment {

    @SerializedName("CommentID")
    private long id = 0L;

    @SerializedName("Comment")
    private String comment = "";

    /**
     * Has no SerializedName, so Gson fills it only from a JSON key spelled exactly like the field;
     * otherwise it stays 0 until set or derived in getCommentTimeInMillis.
     */
    private long commentTimeInMillis = 0L;

    @SerializedName("CommentDateMillisecond")
    private double dummyCommentTimeInMillis = 0;

    @SerializedName("AudioID")
    private int audioBookId = 0;

    /**
     * Gson accepts either JSON key here; if both appear, the one read last wins.
     */
    @SerializedName(value = "AudiobookIdentified", alternate = "authorIdentifier")
    private String identifier = "";

    @SerializedName("TimeLapsed")
    private String timeLapsed = "";

    @SerializedName("UserInfo")
    private UserComment user = null;

    /**
     * Replies use this same class, so a thread can nest to any depth.
     */
    @SerializedName("CommentReplies")
    private List<Comment> listComment = new ArrayList<>();

    public Comment() {
    }

    public Comment(int id) {
        this();
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public double getDummyCommentTimeInMillis() {
        return dummyCommentTimeInMillis;
    }

    public void setDummyCommentTimeInMillis(double dummyCommentTimeInMills) {
        this.dummyCommentTimeInMillis = dummyCommentTimeInMills;
    }

    // Falls back to the server-provided millisecond value when no time was set
    public long getCommentTimeInMillis() {
        // A value of 0 or below counts as unset; the cast truncates, so 1.5E12 plus 0.9 becomes
        // 1500000000000, and storing it lets later calls skip this step. If the server value is
        // also 0, the field stays 0 and the check repeats on every call.
        if (commentTimeInMillis <= 0) {
            commentTimeInMillis = (long) dummyCommentTimeInMillis;
        }
        return commentTimeInMillis;
    }

    public void setCommentTimeInMillis(long commentTimeInMills) {
        this.commentTimeInMillis = commentTimeInMills;
    }

    public int getAudioBookId() {
        return audioBookId;
    }

    public void setAudioBookId(int audioBookId) {
        this.audioBookId = audioBookId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTimeLapsed() {
        return timeLapsed;
    }

    public void setTimeLapsed(String timeLapsed) {
        this.timeLapsed = timeLapsed;
    }

    public UserComment getUser() {
        return user;
    }

    public void setUser(UserComment user) {
        this.user = user;
    }

    public List<Comment> getListComment() {
        return listComment;
    }

    public void setListComment(List<Comment> listComment) {
        this.listComment = listComment;
    }
}
