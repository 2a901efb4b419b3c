/*
 * Lists an author's market items in pages of fifteen and opens an item's screen on tap. setData
 * records the author and loads the first page; the scroll listener loads the next page as the end
 * of the list nears. The disposable field doubles as an in-flight flag: it is set on subscribe and
 * cleared on every outcome. loadData and the scroll listener start nothing while it is set, so at
 * most one page request runs at a time.
 */
package com.elretro.ap7.ui.market;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.MarketFantasy;
import com.elretro.ap7.R;
import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.models.response.ResponseAuthorFantasy;
import com.elretro.ap7.ui.BaseFragment;
import com.elretro.ap7.ui.market.adapters.MarketRecyclerAdapter;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MarketAuthorDetailFragment extends BaseFragment {
    private MarketRepo repoMarket;
    private Disposable disposable;
    private String authorId;
    private MarketRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * offset is the start of the next page request; limit is the page size sent with it.
     */
    private int offset = 0, limit = 15;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_author_detail, container, false);

        repoMarket = Injector.getMarketRepo(requireContext());
        adapter = new MarketRecyclerAdapter(new AdapterClickListener());
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener());

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing on view teardown stops a late response from touching the adapter; nulling the
        // field lets a later loadData run.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroyView();
    }

    public void setData(Author author) {
        // A reload of the same author (after a follow or unfollow) keeps the rows already loaded.
        if (author.getIdentifier().equals(authorId))
            return;
        this.authorId = author.getIdentifier();

        loadData();
    }

    private void loadData() {
        // authorId is null until setData, so a scroll before then loads nothing.
        if (disposable == null && authorId != null) {
            repoMarket.getMoreAuthorFantasy(authorId, offset, limit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<ResponseAuthorFantasy>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onSuccess(ResponseAuthorFantasy response) {
                            // Rows are appended, so earlier pages stay in place.
                            adapter.addAll(response.getList());

                            // offset advances by one page only when the server reports more, for
                            // example from 0 to 15. The scroll listener sets it to the row count
                            // before its own loads anyway.
                            if (response.hasMore())
                                offset += limit;

                            disposable = null;
                        }

                        @Override
                        public void onError(Throwable e) {
                            disposable = null;
                        }

                        @Override
                        public void onComplete() {
                            disposable = null;
                        }
                    });
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (disposable == null) {
                // Triggers once the last fully visible row is third from the end or later. For
                // example, with 15 items that is position 12 or beyond.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() >= adapter.getList().size() - 3) {
                    // The next page starts after the rows loaded; for example, 15 items gives 15.
                    offset = adapter.getList().size();
                    loadData();
                }
            }
        }
    }

    private class AdapterClickListener implements OnAdapterClickListener {

        @Override
        public void click(int position) {
            // The list position indexes the adapter's list directly, and each row is cast to
            // dtoMarketItem, whose identifier opens MarketFantasy.
            dtoMarketItem item = (dtoMarketItem) adapter.getList().get(position);

            MarketFantasy.startActivity(getContext(), item.getIdentifier());
        }
    }
}
