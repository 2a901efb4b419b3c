/*
 * Lists market items of one fantasy type in pages and loads more as the user scrolls near the end.
 * startActivity packs the type and title into the intent, and onCreate reads them, sets up the
 * toolbar and list, and loads the first page. The disposable field also acts as a loading flag: it
 * is non-null while a page is loading and close sets it back to null. The scroll listener only
 * starts a new load when it is null. Each page's items are appended to the adapter, whose size
 * then sets the offset of the next page.
 */
package com.elretro.ap7.ui.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.elretro.ap7.CONST;
import com.elretro.ap7.MarketFantasy;
import com.elretro.ap7.R;
import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.models.response.ResponseMarketMore;
import com.elretro.ap7.ui.BaseActivityNew;
import com.elretro.ap7.ui.market.adapters.MarketRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

public class MarketMoreActivity extends BaseActivityNew {

    private static final String KEY_TYPE = "marketMore.type";
    private static final String KEY_TITLE = "marketMore.title";

    private ProgressBar progressBar;
    private MarketRecyclerAdapter adapter;
    private RecyclerView recyclerView;

    private MarketRepo repoMarket;
    private Disposable disposable;

    /**
     * The default kept when the intent carries no type extra.
     */
    private int fantasyType = CONST.FANTASY_TYPE.ALL.toInt();
    private int offset = 0;
    /**
     * Page size sent with each request; offset moves forward by the number of rows loaded.
     */
    private int limit = 15;

    public static void startActivity(final Context context, final CONST.FANTASY_TYPE type, final String title) {
        final Intent intent = new Intent(context, MarketMoreActivity.class);
        intent.putExtra(KEY_TYPE, type.toInt());
        intent.putExtra(KEY_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_more);
        // getIntExtra falls back to the field's current value, ALL, when the extra is missing.
        fantasyType = getIntent().getIntExtra(KEY_TYPE, fantasyType);
        String title = getIntent().getStringExtra(KEY_TITLE);
        repoMarket = Injector.getMarketRepo(this);
        setupToolbar(title);
        initialize();
        loadData(fantasyType);
    }

    private void setupToolbar(final String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        // Depends on setSupportActionBar just above; called before it, getSupportActionBar would
        // return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initialize(){
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        adapter = new MarketRecyclerAdapter(new AdapterClickListener());
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener());
    }

    private void loadData(final int type) {
        // Any request still running is disposed first, so two pages do not load at once.
        close();
        // offset and limit are read from the fields, so a caller that wants a later page must set
        // offset before calling.
        disposable = repoMarket.getMarketList("all", CONST.FANTASY_TYPE.toType(type), offset, limit).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ResourceObserver<ResponseMarketMore>() {

            @Override
            protected void onStart() {
                super.onStart();
                // Shown when the subscription starts; close hides it again when the request ends.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(ResponseMarketMore response) {
                if(response.isSuccessful()) {
                    adapter.addAll(response.getList());
                }
            }

            @Override
            public void onError(Throwable e) {
                // Both error and completion go through close, which hides the progress bar and
                // clears disposable, letting the scroll listener ask for the next page.
                close();
            }

            @Override
            public void onComplete() {
                close();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposing here stops results from arriving after the activity is gone.
        close();
        super.onDestroy();
    }

    /**
     * A repeat call only hides the bar again, because disposable is already null after the first
     * call.
     */
    private void close() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    private class AdapterClickListener implements OnAdapterClickListener {

        @Override
        public void click(int position) {
            // Reads from the adapter's list, so the position maps to the item shown in that row.
            dtoMarketItem dto = adapter.getList().get(position);
            MarketFantasy.startActivity(MarketMoreActivity.this, dto.getIdentifier());
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // A null disposable means no page is loading, which keeps the many scroll callbacks
            // from starting duplicate requests.
            if (disposable == null) {
                // findLastCompletelyVisibleItemPosition returns -1 when no row is fully visible.
                // With fewer than three rows loaded the threshold below is negative, so even -1
                // passes.
                int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                // Threshold check: fires when the last fully visible row is at size-3 or beyond, e.g.
                // position 12 or later with 15 items loaded.
                if (lastPosition >= adapter.getList().size() - 3) {
                    // The next page starts after the rows loaded, e.g. 15 items loaded gives offset 15.
                    offset = adapter.getList().size();
                    // Uses the stored type, the same one the first page was loaded with.
                    loadData(fantasyType);
                }
            }
        }
    }
}
