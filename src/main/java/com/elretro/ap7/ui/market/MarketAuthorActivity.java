/*
 * Shows one market author's profile: name, follower and audiobook counts, a circular cover, a
 * blurred background and a tabbed pager with profile, detail and comment fragments. startActivity
 * passes the author identifier in the intent. onCreate reads it, wires the views and posts
 * loadData, whose result fills the header and hands the author to each fragment. The follow button
 * calls followAuthor or unfollowAuthor depending on isFollowingAuthor, and each successful call
 * reloads the author so counts and button state come from the server. A single disposable field
 * holds whichever request is current.
 */
package com.elretro.ap7.ui.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.elretro.ap7.AppSettings;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalUser;
import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.models.response.BaseResponse;
import com.elretro.ap7.models.response.ResponseGetAuthor;
import com.elretro.ap7.ui.BaseActivityNew;
import com.elretro.ap7.ui.market.adapters.MarketAuthorPagerAdapter;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class MarketAuthorActivity extends BaseActivityNew {
    /**
     * Intent extra key shared by startActivity and onCreate.
     */
    private static final String KEY_IDENTIFIER = "marketAuthorActivity.authorIdentifier";

    private MarketAuthorPagerAdapter pagerAdapter;
    private MarketRepo repoMarket;
    private dalUser dbUser;
    private AppSettings appSettings;
    private Disposable disposable;
    private ImageButton btnBack;
    private ImageView imgCover, imgBackground;
    private TextView txtName, txtFollower, txtTotalAudiobook, btnFollow;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String authorIdentifier;
    private Author author;
    private dtoUserProfile user;
    /**
     * Follow state from the last successful load; the follow button uses it to choose follow or
     * unfollow.
     */
    private boolean isFollowingAuthor;

    public static void startActivity(Context context, String authorIdentifier) {
        Intent intent = new Intent(context, MarketAuthorActivity.class);
        intent.putExtra(KEY_IDENTIFIER, authorIdentifier);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_author);

        authorIdentifier = getIntent().getStringExtra(KEY_IDENTIFIER);
        if (authorIdentifier == null) {
            finish();
        }
        initialize();
        // Loaded once the pager has laid out its pages, which take the author's data.
        viewPager.post(this::loadData);
    }

    private void initialize() {
        // The application object is cast to AppSettings, so the app must run with that Application
        // class. Its nickname selects the stored profile whose photo and name the comment tab
        // uses.
        appSettings = (AppSettings) getApplicationContext();
        appSettings.init(this);
        repoMarket = Injector.getMarketRepo(this);
        dbUser = new dalUser(this);
        user = dbUser.GetUserProfile(appSettings.getNickname());

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        imgCover = (ImageView) findViewById(R.id.imgCover);
        imgBackground = (ImageView) findViewById(R.id.imgBackground);
        txtName = (TextView) findViewById(R.id.txtName);
        txtFollower = (TextView) findViewById(R.id.txtFollower);
        txtTotalAudiobook = (TextView) findViewById(R.id.txtTotalAudiobook);
        btnFollow = (TextView) findViewById(R.id.btnFollow);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        pagerAdapter = new MarketAuthorPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeping every page alive offscreen means all fragments exist once laid out, so
        // populateData can reach each one through the adapter.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);

        ClickListener listener = new ClickListener();
        btnBack.setOnClickListener(listener);
        btnFollow.setOnClickListener(listener);
    }

    /**
     * Fetches the author on an io thread and delivers on the main thread, where the views are
     * updated.
     */
    private void loadData() {
        repoMarket.getMarketAuthor(authorIdentifier)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<ResponseGetAuthor>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so close can cancel the request from onDestroy or when a follow
                        // request starts.
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(ResponseGetAuthor response) {
                        if (response.isSuccessful()) {
                            populateData(response.getAuthor(), response.isFollowing());
                        }
                        // close runs on every outcome and clears the field for the next request; a
                        // response that is not successful leaves the screen unchanged.
                        close();
                    }

                    @Override
                    public void onError(Throwable e) {
                        close();
                    }

                    @Override
                    public void onComplete() {
                        close();
                    }
                });
    }

    private void populateData(Author author, boolean isFollowing) {
        this.author = author;

        txtName.setText(author.getName());
        // Counts fill the x_followers and x_audiobooks format strings as Integer arguments.
        txtFollower.setText(getString(R.string.x_followers, Integer.valueOf(author.getFollowerCount())));
        txtTotalAudiobook.setText(getString(R.string.x_audiobooks, Integer.valueOf(author.getTotalAudioBooks())));

        loadImage(author.getProfileImageUrl());
        // Both fragments receive the author on every load, including the reloads after a follow or
        // unfollow.
        pagerAdapter.getFragmentProfile().setData(author);
        pagerAdapter.getFragmentDetail().setData(author);

        // A new controller is built on each load with the current author and user, and replaces
        // the comment tab's controller.
        MarketAuthorCommentController controller = new MarketAuthorCommentController();
        controller.setData(author, user);
        pagerAdapter.getFragmentComment().setController(controller);
        pagerAdapter.getFragmentComment().setComments(author.getListComments());
        pagerAdapter.getFragmentComment().setPhoto(user.getPhotoThumbnail());

        followAuthorUI(isFollowing);
    }

    /**
     * Loads the same URL twice. It goes circle-cropped into the cover, and scaled to 50 px and
     * blurred with radius 10 into the background. Both show img_fantasy until loaded.
     */
    private void loadImage(String imageUrl) {
        ((RequestBuilder) ((RequestBuilder) Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.img_fantasy))
                .circleCrop())
                .into(imgCover);

        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this)
                .load(imageUrl)
                .override(50))
                .transform(new BlurTransformation(10)))
                .placeholder(R.drawable.img_fantasy))
                .into(imgBackground);
    }

    /**
     * Sets the flag and the button look together, so the text, colours and next click action
     * always match.
     */
    private void followAuthorUI(boolean isFollowing) {
        if (isFollowing) {
            isFollowingAuthor = true;
            btnFollow.setText(getString(R.string.following));
            btnFollow.setTextColor(getColor(R.color.dark_cyan));
            btnFollow.setBackgroundResource(R.drawable.sel_btn_dark_cyan_stroke);
        } else {
            isFollowingAuthor = false;
            btnFollow.setText(getString(R.string.follow));
            btnFollow.setTextColor(getColor(R.color.text_light_primary));
            btnFollow.setBackgroundResource(R.drawable.sel_btn_dark_cyan);
        }
    }

    private void followAuthor(String authorIdentifier) {
        repoMarket.followAuthor(authorIdentifier)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<BaseResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // close first disposes any request still held, such as a pending loadData,
                        // before this one takes the field.
                        close();
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        close();
                        if (response.isSuccessful()) {
                            // Reloads the author so the follower count and button state reflect
                            // the server after following.
                            loadData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        close();
                    }

                    @Override
                    public void onComplete() {
                        close();
                    }
                });
    }

    /**
     * Mirrors followAuthor with the unfollow endpoint, including the reload on success.
     */
    private void unfollowAuthor(String authorIdentifier) {
        repoMarket.unfollowAuthor(authorIdentifier)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<BaseResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        close();
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        close();
                        if (response.isSuccessful()) {
                            loadData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        close();
                    }

                    @Override
                    public void onComplete() {
                        close();
                    }
                });
    }

    /**
     * Disposing and nulling together make a second call do nothing.
     */
    private void close() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending request so no callback touches the views after destroy.
        close();
        super.onDestroy();
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The back button behaves like the system back key.
            if (v == btnBack) {
                onBackPressed();
            } else if (v == btnFollow) {
                // The author is not known until the first load has finished
                if (author == null)
                    return;
                if (!isFollowingAuthor)
                    followAuthor(author.getIdentifier());
                else
                    unfollowAuthor(author.getIdentifier());
            }
        }
    }
}
