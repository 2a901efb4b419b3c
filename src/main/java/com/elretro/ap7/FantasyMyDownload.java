/*
 * Lists downloaded fantasies from the local database and shows a placeholder layout when there are
 * none. A tap updates the item's record and opens FantasyPlay with its ID and type. A long press
 * asks for confirmation, then deletes the record, its files and any matching library download
 * entry, and tells the host MainTab to refresh. The host activity must be a MainTab, because the
 * scroll and delete code casts the context to it. onCreateView captures the context and root view,
 * which onActivityCreated then needs to build the helpers and fill the list.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.util.Analytics;

import java.io.File;
import java.util.ArrayList;

public class FantasyMyDownload extends Fragment {

    private final String PAGENAME = "FantasyMyDownload";

    private Context context;
    private View rootView;

    private AppSettings appSettings;
    private LinearLayout layoutContent;
    private ListView listItem;
    private FantasyMyListAdapter moListAdapter;

    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, so the adapter
     * keeps the same reference.
     */
    private ArrayList<dtoFantasy> maList;
    private dalFantasy dbFantasy;
    private dalFantasyLibrary dbLib;

    private Analytics analytics;

    public FantasyMyDownload() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appSettings = new AppSettings();
        appSettings.init(context);
        analytics = new Analytics(context);

        InitPage();
        PopulateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fantasy_my_download, container, false);
        // The context is taken from the inflated view, and every helper built later uses it.
        context = rootView.getContext();

        return this.rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private void InitPage() {
        dbLib = new dalFantasyLibrary(context);
        dbFantasy = new dalFantasy(context);
        maList = new ArrayList<dtoFantasy>();
        
        layoutContent = (LinearLayout)rootView.findViewById(R.id.layoutContent);
        moListAdapter = new FantasyMyListAdapter(context, R.layout.item_list_fantasy_mine, maList);

        listItem = (ListView)rootView.findViewById(R.id.listDownloadFantasy);
        listItem.setAdapter(moListAdapter);
        listItem.setOnScrollListener(ScrollListener);

        // A tap records an event, updates the record through the database helper, then starts
        // playback.
        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                dtoFantasy dtoFantasy = (dtoFantasy) (moListAdapter.getItem(position));
                trackEvent(PAGENAME, "PlayExisting", "");

                dbFantasy.UpdateMyTunes(dtoFantasy);
                PlayFantasy(dtoFantasy.getID(), dtoFantasy.getType());
            }
        });

        listItem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView arg0, View arg1, int position, long arg3) {
                // Reads maList directly; it is the same list the adapter shows, so the position
                // points to the same item.
                final dtoFantasy dtoFantasy = maList.get(position);
                AskDelete(dtoFantasy);
                return true;
            }
        });
    }

    private AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Starts the host's button animation when the user drags the list and stops it once
            // scrolling settles.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL){
                ((MainTab)context).TriggerButtonAnimation();
            }
            if (scrollState == SCROLL_STATE_IDLE){
                ((MainTab)context).TriggerStopButtonAnimation();
            }
        }
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Finds the first row whose identifier matches, reloads that record from the database and
     * rebinds only that row. For a row off screen, the child index falls out of range (row 2 with
     * first visible 5 gives -3), so getChildAt returns null and getView gets no view to reuse.
     */
    public void RefreshSingle(String identifier){
        int itemCount = listItem.getCount();

        for (int i = 0; i < itemCount; i++) {
            dtoFantasy dto = (dtoFantasy) listItem.getItemAtPosition(i);
            if (dto.getIdentifier().equals(identifier)){
                View view = listItem.getChildAt(i - listItem.getFirstVisiblePosition());

                dto = dbFantasy.GetMyTunes(identifier);
                maList.set(i, dto);
                listItem.getAdapter().getView(i, view, listItem);
                break;
            }
        }
    }

    public void PopulateList(){

        maList.clear();
        maList.addAll(dbFantasy.GetMyDownloadTunesList());
        moListAdapter.notifyDataSetChanged();

        // The placeholder layout is shown only when the query returned no items.
        if (!maList.isEmpty()) layoutContent.setVisibility(View.GONE); else layoutContent.setVisibility(View.VISIBLE);

    }

    private void PlayFantasy(String ID, int type) {
        Intent i = new Intent(context.getApplicationContext(), FantasyPlay.class);
        // FantasyPlay receives the record ID as a String under "ID" and the type as an int under
        // "Type".
        i.putExtra("ID", ID);
        i.putExtra("Type", type);
        startActivity(i);
    }

    private void AskDelete(final dtoFantasy fantasy) {

        String msg = GetString(R.string.do_you_want_to_delete) +
                "\n" + "\"" + fantasy.getTitle() + "\"" +
                " ? ";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the dialog closes only through Yes or No.
        builder.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DeleteRecording(fantasy);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void DeleteRecording(dtoFantasy fantasy) {

        trackEvent(PAGENAME, "Delete", "");
        // The database record is deleted first; the folder and type used to find the files come
        // from the dto that was passed in.
        dbFantasy.DeleteMyTunes(fantasy.getID());
        DeleteFiles(fantasy.getFolder(), fantasy.getType());

        // Only items with a non-empty identifier have a library download entry to remove.
        if (fantasy.getIdentifier().length() > 0)
            dbLib.DeleteDownloadItem(fantasy.getIdentifier());

        ((MainTab)context).RefreshFantasy(fantasy.getIdentifier());
    }

    private void DeleteFiles(String sFolder, int type) {
        
        String fileFolder = "";

        // Only types 0 and 1 select a base path for the folder.
        if (type == 0)
            fileFolder = AppSettings.GetPathMyTunes() + sFolder;
        else if (type == 1)
            fileFolder = AppSettings.GetPathDownloadedTunes() + sFolder;
        
        File fileObj = new File(fileFolder);
        if(fileObj.exists()){
            // Deletes only the folder's direct children and then the folder itself; File.delete
            // does not remove a non-empty subfolder, so the folder remains if it has one.
            String[] children = fileObj.list();
            for (int i = 0; i < children.length; i++) {
                new File(fileObj, children[i]).delete();
            }

            fileObj.delete();
        }
    }

    private String GetString(int id){
        return context.getApplicationContext().getResources().getString(id);
    }

    protected void trackEvent(String page, String action, String label) {
        analytics.trackEvent(page, action, label);
    }

    @Override
    public void onDestroy() {
        // Ends the analytics session that was started in onActivityCreated.
        analytics.stopSession();
        super.onDestroy();
    }
}
