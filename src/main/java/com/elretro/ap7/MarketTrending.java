/*
 * Shows the market as a vertical list of titled sections and opens the matching screen when a
 * section or one of its items is tapped. onCreateView builds the list and adapter; loadData then
 * fetches the market list off the main thread and rebuilds all sections. After a successful fetch
 * it may also fetch a featured author, which is handed to the adapter. refresh swaps in a fresh
 * copy of one item wherever its identifier appears. The two request subscriptions are held in
 * fields so a new request, or onDestroy, can dispose of the previous one.
 */
package com.elretro.ap7;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.domains.listeners.OnAdapterChildClickListener;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.models.market.HolderMarketList;
import com.elretro.ap7.models.response.ResponseGetFeaturedAuthor;
import com.elretro.ap7.models.response.ResponseMarket;
import com.elretro.ap7.ui.market.MarketAuthorActivity;
import com.elretro.ap7.ui.market.MarketMoreActivity;
import com.elretro.ap7.ui.market.adapters.MarketSectionRecyclerAdapter;
import com.elretro.ap7.util.Analytics;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MarketTrending extends Fragment {
    /**
     * Static, so all instances of this fragment share it, and onDestroy stops whichever instance
     * was created last.
     */
    private static Analytics analytics;
    private String PAGENAME= "MarketTrending";
    private RecyclerView recyclerView;
    private MarketSectionRecyclerAdapter adapter;
    private dalFantasyLibrary dalLib;
    private RelativeLayout layoutLoading;
    public AppSettings appSettings;
    private int mnMargin;
    private View rootView;
    private Context context;
    private MarketRepo repoMarket;
    private Disposable disposable;
    private Disposable disposableAuthor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // context is assigned in onCreateView, which runs before onActivityCreated, so it is
        // already set here.
        appSettings = new AppSettings();
        appSettings.init(context);
        analytics = new Analytics(context);
    }

    /**
     * disposable holds the market list request and disposableAuthor holds the featured author
     * request.
     */
    @Override
    public void onDestroy() {
        analytics.stopSession();
        if (disposable != null) {
            disposable.dispose();
        }
        if (disposableAuthor != null) {
            disposableAuthor.dispose();
        }
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.market_trending, container, false);
        context = rootView.getContext();

        InitPage();
        return rootView;
    }

    private void InitPage(){
        repoMarket = Injector.getMarketRepo(context);
        dalLib = new dalFantasyLibrary( context );
        // Converts 3 dp to whole pixels for the current screen density; at density 2.0 this gives
        // 6, and any fraction is truncated by the cast.
        mnMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3 , context.getResources().getDisplayMetrics() );

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MarketSectionRecyclerAdapter(new AdapterClickListener(), new OnAdapterChildClickListener() {
            @Override
            public void click(int sectionPosition, int itemPosition) {

                // Looks up the tapped item through the adapter's own list, so the indexes must
                // match the sections as they are currently shown.
                HolderMarketList md = adapter.getList().get(sectionPosition);
                dtoMarketItem mi = (dtoMarketItem) md.getList().get(itemPosition);
                MarketFantasy.startActivity(MarketTrending.this.getContext(), mi.getIdentifier());
            }
        });
        recyclerView.setAdapter(adapter);

        layoutLoading = (RelativeLayout) rootView.findViewById(R.id.layoutLoading);
    }

    public void loadData() {
        // Disposes of any earlier list request so an older response cannot rebuild the sections
        // after a newer one has started.
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = repoMarket.getMarketList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ResourceObserver<ResponseMarket>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        // onStart runs on subscription, before any result arrives, so the loading
                        // overlay covers the whole request.
                        layoutLoading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(ResponseMarket response) {
                        if (response.isSuccessful()) {
                            // Clears the old sections before massageResponse appends the new ones;
                            // without this, each reload would append six more sections.
                            adapter.getList().clear();
                            adapter.notifyDataSetChanged();
                            massageResponse(response);
                            // The featured author is fetched only when the response message is
                            // anything other than exactly "local".
                            if (!response.getMessage().equals("local")) {
                                loadFeaturedAuthor();
                            }

                        }
                    }

                    // Hides the overlay only on completion or error, so a response that is not
                    // successful still leaves the overlay up until the stream ends.
                    @Override
                    public void onComplete() {
                        layoutLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        layoutLoading.setVisibility(View.GONE);
                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadFeaturedAuthor() {
        repoMarket.getMarketFeaturedAuthor().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new MaybeObserver<ResponseGetFeaturedAuthor>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Holds only the newest author request, disposing of the previous one so
                        // that onDestroy can cancel whichever is still pending.
                        if (disposableAuthor != null) {
                            disposableAuthor.dispose();
                        }
                        disposableAuthor = d;
                    }

                    @Override
                    public void onSuccess(ResponseGetFeaturedAuthor response) {
                        if (response.isSuccessful()) {
                            adapter.setFeatureAuthor(response.getFeaturedAuthor());
                            // Scrolls back to the top after the featured author is set, so it is
                            // visible.
                            recyclerView.scrollToPosition(0);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Appends six sections in a fixed order: featured, new, recommended, weekly top, what's hot
     * and worth listening. Each section keeps its type, so later clicks and refresh can tell the
     * sections apart.
     */
    private void massageResponse(ResponseMarket response) {
        adapter.addItem(generateData(getString(R.string.featured), CONST.FANTASY_TYPE.FEATURED,
                response.getListFeatured()));
        adapter.addItem(generateData(getString(R.string.new_new), CONST.FANTASY_TYPE.NEW_RELEASED,
                response.getListNew()));
        adapter.addItem(generateData(getString(R.string.recommended), CONST.FANTASY_TYPE.RECOMMENDED,
                response.getListRecommended()));
        adapter.addItem(generateData(getString(R.string.weekly_top), CONST.FANTASY_TYPE.WEEKLY_TOP,
                response.getListWeekly()));
        adapter.addItem(generateData(getString(R.string.whats_hot), CONST.FANTASY_TYPE.WHATS_HOT,
                response.getListHot()));
        adapter.addItem(generateData(getString(R.string.worth_listening), CONST.FANTASY_TYPE.WORTH,
                response.getListWorth()));
    }

    /**
     * Wraps one response list in a section holder, copying its items into the holder's own list
     * instead of keeping the response list.
     */
    private HolderMarketList generateData(String title, CONST.FANTASY_TYPE type, List<dtoMarketItem> list) {
        HolderMarketList md = new HolderMarketList();
        md.setTitle(title);
        md.setType(type);
        md.getList().addAll(list);
        return md;
    }

    /**
     * Looks for the given identifier in each section, reloads that item through dalLib using the
     * section's type, and notifies the adapter. The break only ends the search within one section.
     * For example, if the same identifier appears in both the featured and the weekly-top
     * sections, both copies are replaced, each with a copy loaded for its own section type.
     */
    public void refresh(String sIdentifier) {
        List<HolderMarketList> marketList = adapter.getList();
        for (int g=0; g < marketList.size(); g++) {
            HolderMarketList md = marketList.get(g);

            for (int c=0; c<md.getList().size(); c++) {
                dtoMarketItem mi = (dtoMarketItem)md.getList().get(c);
                if (mi.getIdentifier().equals(sIdentifier)) {
                    dtoMarketItem miNew = dalLib.GetJoinedFantasy(sIdentifier, md.getType());
                    md.getList().set(c, miNew);
                    // Passes the item index as the change payload for section g, so the adapter
                    // can tell which item changed.
                    adapter.notifyItemChanged(g, c);

                    Log.i("myEvent", "update gi "+g+"-"+c);
                    break;
                }
            }
        }
    }


    /**
     * Handles a tap on a whole section: a section that carries a featured author opens that
     * author's screen, and any other section opens the full list for its type and title.
     */
    private class AdapterClickListener implements OnAdapterClickListener {
        @Override
        public void click(int position) {
            HolderMarketList md = adapter.getList().get(position);
            if (md.getFeaturedAuthor() != null) {
                MarketAuthorActivity.startActivity(MarketTrending.this.getContext(),
                        md.getFeaturedAuthor().getIdentifier());
            } else {
                MarketMoreActivity.startActivity(MarketTrending.this.getContext(), md.getType(), md.getTitle());
            }
        }
    }
}
