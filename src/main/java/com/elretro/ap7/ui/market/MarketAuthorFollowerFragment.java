/*
 * Shows a vertical list of authors and opens an author's page when a row is tapped. onCreateView
 * builds the adapter and attaches it to the RecyclerView, and setData hands it a new list. The
 * click listener reads the tapped Author back from that same adapter, so setData must run after
 * onCreateView.
 */
package com.elretro.ap7.ui.market;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.ui.BaseFragment;
import com.elretro.ap7.ui.market.adapters.AuthorFollowerRecyclerAdapter;

import java.util.List;

public class MarketAuthorFollowerFragment extends BaseFragment {

    private AuthorFollowerRecyclerAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_author_follower, container, false);
        adapter = new AuthorFollowerRecyclerAdapter(new AdapterClickListener());
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * The adapter is only created in onCreateView, so a call made before the view exists reaches a
     * null adapter.
     */
    public void setData(final List<Author> list) {
        adapter.setAll(list);
    }

    private class AdapterClickListener implements OnAdapterClickListener {

        @Override
        public void click(int position) {
            // The position indexes the adapter's current list, the one setData filled, so the
            // Author matches the tapped row.
            Author author = adapter.getList().get(position);
            MarketAuthorActivity.startActivity(getContext(), author.getIdentifier());
        }
    }
}
