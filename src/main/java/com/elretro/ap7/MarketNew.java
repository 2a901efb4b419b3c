/*
 * Shows the newest market items in a paged list, drawing rows from the local database and, when
 * online, adding to it from a web service. onCreateView captures the root view and context.
 * onActivityCreated then builds settings and analytics and calls InitPage, which wires the adapter
 * and listeners and shows up to 20 cached rows. Reaching the bottom of the list calls LoadMore,
 * which either reads the next database page directly or starts one background request. That
 * request stores the fetched page in the database, and LoadData then reads it back. mnIndex,
 * maList and mbHasMoreData are shared by these paths and the task.
 */
package com.elretro.ap7;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketNew extends Fragment
{
    private String PAGENAME = "MarketNew";
    private static Analytics analytics;

    private Context context;
    private MainTab oParent;
    private dalFantasyLibrary dbLib;
    public AppSettings appSettings;
    private ListView listItem;
    /**
     * Backs the adapter directly; each change here is followed by notifyDataSetChanged so the list
     * redraws.
     */
    private ArrayList<dtoMarketItem> maList;
    /**
     * Non-null while a web request is running; LoadMore starts no new request until onPostExecute
     * sets it back to null.
     */
    private AsyncGetNewFantasy oAsyncGet;
    /**
     * Cleared once the server returns an empty page, which stops further web requests; offline
     * database paging does not check it.
     */
    private boolean mbHasMoreData;

    /**
     * Offset of the next page, counted in rows already shown.
     */
    private int mnIndex;

    private RelativeLayout layoutLoading;

    private View rootView;

    private MarketListAdapter moListAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        appSettings = new AppSettings();
        appSettings.init(this.context);

        analytics = new Analytics(this.context);

        InitPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.market_new, container, false);

        // Captured here because InitPage, the adapter and both request paths use this context, and
        // InitPage runs later, in onActivityCreated.
        context = rootView.getContext();


        return rootView;
    }


    private void InitPage()
    {


        mnIndex                 = 0;
        mbHasMoreData             = true;

        // The cast requires the hosting context to be a MainTab; any other host throws
        // ClassCastException.
        oParent                   = (MainTab)context;

        layoutLoading             = (RelativeLayout)rootView.findViewById(R.id.layoutLoading);


        dbLib                   = new dalFantasyLibrary(context);
        maList              = new ArrayList<dtoMarketItem>();
        moListAdapter           = new MarketListAdapter(context, R.layout.item_list_fantasy_mine, maList);
        listItem = (ListView) rootView.findViewById(R.id.listMarket);
        listItem.setAdapter(moListAdapter);
        listItem.setOnItemClickListener(ItemClickListener);
        listItem.setOnScrollListener(ScrollListener);




        // Up to 20 cached rows from offset 0 appear right away, before any web request completes.
        ArrayList<dtoMarketItem> newestItems =
                new ArrayList<dtoMarketItem>();
        newestItems.addAll(
                dbLib.GetJoinedFantasyListByType(
                        CONST.FANTASY_TYPE.ALL, 0, 0, 20));
        maList.addAll(newestItems);
        moListAdapter.notifyDataSetChanged();

        // Offline, paging continues from the database past the cached rows. For example, 20 rows
        // give offset 20. Online, mnIndex stays 0, so the first web page starts at 0 and
        // onPostExecute clears these rows before reloading.
        if(!AppSettings.hasInternet())
        {
            mnIndex = newestItems.size() > 0 ? maList.size() : 0;
        }
        else if(maList.isEmpty())
        {
            // Online with an empty cache, the first page is requested at once. Otherwise the
            // request starts from the scroll listener when the last row becomes visible.
            LoadMore();
        }



    }


    /**
     * Appends the next page of up to 20 rows from the database at offset mnIndex. After 40 rows
     * mnIndex becomes 40. An empty page resets mnIndex to 0, so the next call reads from the start
     * again.
     */
    public void LoadData()
    {
        ArrayList<dtoMarketItem> newestItems =
                new ArrayList<dtoMarketItem>();
        newestItems.addAll(
                dbLib.GetJoinedFantasyListByType(
                        CONST.FANTASY_TYPE.ALL, 0, mnIndex, 20));
        maList.addAll(newestItems);
        moListAdapter.notifyDataSetChanged();

        mnIndex = newestItems.size() > 0 ? maList.size() : 0;

        if(maList.isEmpty() == false)
            layoutLoading.setVisibility(View.GONE);

    }
    /**
     * Routes a page request by connectivity. Online, it starts the web task with the current
     * offset and a page size of 20, doing nothing while a task is running or after the server has
     * reported no more data. Offline, it reads the next database page synchronously.
     */
    public void LoadMore()
    {

        if(AppSettings.hasInternet())
        {
            if(mbHasMoreData)
            {
                // Passed to the task as params[0] and params[1], which become the offset and limit
                // query parameters.
                String sIndex = String.valueOf(mnIndex);
                String sNum   = String.valueOf(20);
                String input[] =
                        {
                                sIndex, sNum
                        };

                if(oAsyncGet == null)
                {
                    oAsyncGet = new AsyncGetNewFantasy();
                    // Runs on the shared thread pool rather than the default serial executor, so
                    // it does not queue behind other AsyncTasks.
                    oAsyncGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
                }
            }
        }
        else
        {
            LoadData();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();


    }

    /**
     * Finds the first row whose identifier matches, reloads that item from the database into
     * maList, and rebinds the row's view in place without redrawing the whole list.
     */
    public void RefreshSingle(String identifier)
    {
        int count = listItem.getCount();
        int i = 0;
        for(; i < count; i++)
        {
            dtoMarketItem oItem =
                    (dtoMarketItem) listItem
                            .getItemAtPosition(i);
            if(!oItem.getIdentifier().equals(identifier))continue;

            // Child views are indexed from the first visible row. For a position scrolled
            // off-screen getChildAt gives null, so getView builds a detached view, and the
            // replaced item is drawn when that row next appears.
            View v = listItem.getChildAt(
                    i - listItem.getFirstVisiblePosition());


            dtoMarketItem item =
                    dbLib.GetJoinedFantasy(
                            identifier, CONST.FANTASY_TYPE.ALL);
            maList.set(i, item);
            // Passing the existing child view makes the adapter rebind it through its
            // recycled-view path.
            listItem.getAdapter().getView(i, v, listItem);
            break;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {

        analytics.stopSession();
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // Opens the detail screen for the tapped row's identifier.
            MarketFantasy.startActivity(context, maList.get(position).getIdentifier());
        }
    };

    private AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener()
    {
        // Total row count at the last trigger, so LoadMore fires once per new bottom instead of on
        // every scroll event while the last row stays visible.
        int postItem = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, final int totalItemCount)
        {
            // Example: first visible row 10 plus 10 visible rows equals a total of 20, so the last
            // row is showing. LoadMore runs, postItem becomes 20, and the next trigger waits until
            // the total grows, for example to 40. On the initial empty layout both totals are 0,
            // which matches postItem's starting value, so nothing runs.
            final int totalVisible = visibleItemCount + firstVisibleItem;

            if(totalVisible == totalItemCount)
            {
                if(postItem != totalVisible)
                {
                    LoadMore();
                    postItem = totalVisible;
                }

            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }
    };

    private class AsyncGetNewFantasy extends AsyncTask<String, String, String>
    {
        JSONObject jsonResult;
        boolean bStatus = true;
        String sMessage = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the main thread before the request, so the overlay covers the list while it
            // loads.
            layoutLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {


                // Query for the market items request: fixed type and purchase type values, the
                // offset and limit from LoadMore, and an OS tag.
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("type", "0");
                parameters.put("purchaseType", "0");
                parameters.put("offset", params[0]);
                parameters.put("limit", params[1]);
                parameters.put("OS", "VIB-WEB");

                WebService sw = new WebService(context);
                sw.SetRequestType(WebService.WebRequestType.GET_MARKET_ITEMS);
                dtoHttpRequest request = sw.HttpNewGet(parameters, null);

                if(request.HasJSONResult())
                {
                    jsonResult = request.GetJSONResult();

                    bStatus = (boolean) jsonResult.getBoolean("Status");
                    if(!bStatus)
                    {
                        sMessage = jsonResult.getString("Message");
                    }
                    else
                    {
                        JSONArray fantasies = jsonResult.getJSONArray("FantasyItems");

                        // An empty page ends web paging; the rest of the branch still runs, with
                        // nothing to store.
                        if(fantasies.length() == 0)
                            mbHasMoreData = false;

                        ArrayList<dtoMarketItem> old =
                                dbLib.GetFantasyList(CONST.FANTASY_TYPE.ALL);
                        ArrayList<String> oldIdentifiers = new ArrayList<String>();
                        for(dtoMarketItem item : old)
                        {
                            oldIdentifiers.add(item.getIdentifier());
                        }

                        // Each item is written to the database rather than to the list, and
                        // onPostExecute reads the items back through LoadData, so online and
                        // offline rows take the same path. A parse failure such as a non-numeric
                        // Rating jumps to the catch, which keeps the items already stored but
                        // marks the whole request as failed.
                        for (int i = 0; i < fantasies.length(); i++)
                        {
                            String sMovie = fantasies.getJSONObject(i).getString("Title");
                            String sPath = fantasies.getJSONObject(i).getString("SampleAudioPath");
                            String sRating = fantasies.getJSONObject(i).getString("Rating");
                            String sPrice = fantasies.getJSONObject(i).getString("Price");
                            fantasies.getJSONObject(i).getString("ItemType");
                            String sImage = fantasies.getJSONObject(i).getString("ImagePath");
                            String sIdentifier = fantasies.getJSONObject(i).getString("FantasyIdentifier");
                            String sDescription = fantasies.getJSONObject(i).getString("Description");
                            String sPublishDate = fantasies.getJSONObject(i).getString("DatePublished");
                            String sArtist = fantasies.getJSONObject(i).getString("Artist");
                            int nDuration = fantasies.getJSONObject(i).getInt("Duration");
                            int nLoveCount = fantasies.getJSONObject(i).getInt("LoveCount");
                            int nDownloadCount = fantasies.getJSONObject(i).getInt("DownloadCount");

                            // Prices above the int range or with a fraction, such as "1.5", are
                            // skipped before the int conversion.
                            float fPrice = Float.parseFloat(sPrice);
                            if(fPrice > Integer.MAX_VALUE || fPrice != (int) fPrice)continue;

                            dtoMarketItem oMovie = new dtoMarketItem();
                            oMovie.setTitle(sMovie);
                            oMovie.setRating(Integer.parseInt(sRating));
                            oMovie.setAudioPath(sPath);
                            oMovie.setImagePath(sImage);
                            oMovie.setPrice((int) fPrice);
                            oMovie.setIdentifier(sIdentifier);
                            oMovie.setDescription(sDescription);
                            oMovie.setPublishDate(sPublishDate);
                            oMovie.setArtist(sArtist);
                            oMovie.setDuration(nDuration);
                            oMovie.setLoveCount(nLoveCount);
                            oMovie.setDownloadCount(nDownloadCount);
                            oMovie.setType(CONST.FANTASY_TYPE.ALL.toInt());

                            dbLib.AddFantasy(oMovie);

                        }



                    }
                }


            }
            catch (Exception e)
            {
                // With bStatus false, onPostExecute skips the reload and the current rows stay as
                // they are.
                VibeLog.e(PAGENAME, e);
                bStatus = false;
                sMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "";

            }
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (bStatus)
            {
                // A first page replaces the cached rows that InitPage showed. LoadData reads the
                // database from offset 0, so keeping those rows would list them twice.
                if(mnIndex == 0)maList.clear();

                LoadData();
            }

            // Hidden after both success and failure.
            layoutLoading.setVisibility(View.GONE);

            if(oAsyncGet != null)
            {
                oAsyncGet.cancel(true);
                // Clearing the reference lets the next LoadMore start a new request.
                oAsyncGet = null;
            }
        }
    }
}
