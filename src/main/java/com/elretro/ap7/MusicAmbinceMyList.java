/*
 * Fragment listing ambience entries from dalFantasy and opening FantasyEditor for a tapped entry.
 * onCreateView inflates the layout and captures the context; InitPage runs from onActivityCreated,
 * once both exist, to load the list and wire the ListView. An entry with an ID above 0 passes its
 * ID, name, and file and image paths prefixed with the ambience folder; any other entry sends ID 0
 * with empty strings. When the editor returns RESULT_OK with "savedMessage" equal to "true", the
 * hosting activity finishes.
 */
package com.elretro.ap7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoAmbience;

import java.util.ArrayList;

/**
 * Ambience List Page
 */

public class MusicAmbinceMyList extends Fragment {
    private String PAGENAME;
    private Context context;
    private View rootView;
    private ListView listItem;
    private AmbienceListAdapter moListAdapter;
    /**
     * The same list object is handed to the adapter; GetItemList clears and refills it in place.
     */
    private ArrayList<dtoAmbience> asListItem = new ArrayList<>();
    /**
     * The ambience folder path is read once, when the fragment instance is created.
     */
    private final String PATH_AMBIENCE = AppSettings.GetPathAmbience();
    private final int RESULT_SAVE_MUSIC = 1;

    /*
    Initialize create when activity is created.
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        PAGENAME = "MusicAmbinceMyList";
        super.onActivityCreated(savedInstanceState);
        InitPage();
    }

    /*
    Create this fragment view.
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.music_ambince_my_list, container, false);
        // The context comes from the inflated view and is used later by InitPage, the adapter and
        // the editor intent.
        context = rootView.getContext();
        return rootView;
    }

    /*
    Setup this page when activity is created.
    */
    public void InitPage() {
        GetItemList();
        moListAdapter = new AmbienceListAdapter(context, R.layout.item_list_ambience, asListItem);
        listItem = (ListView) rootView.findViewById(R.id.listItem);
        listItem.setAdapter(moListAdapter);
        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dtoAmbience o = (dtoAmbience) moListAdapter.getItem(position);
                int nMusicID = o.getID();

                Intent i = new Intent(context, FantasyEditor.class);
                // IDs of 0 or below open the editor with blank values instead of the entry's data.
                if (nMusicID > 0) {
                    i.putExtra("ID", nMusicID);
                    i.putExtra("Title", o.getName());
                    i.putExtra("Filename", PATH_AMBIENCE + o.getFilename());
                    i.putExtra("Image", PATH_AMBIENCE + o.getImage());
                } else {
                    i.putExtra("ID", 0);
                    i.putExtra("Title", "");
                    i.putExtra("Filename", "");
                    i.putExtra("Image", "");
                }
                // Started from the fragment so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(i, RESULT_SAVE_MUSIC);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_SAVE_MUSIC) {
                String sMessage = data.getStringExtra("savedMessage");
                if (sMessage != null && sMessage.equals("true")) {
                    // A saved result closes the whole hosting activity, not just this fragment.
                    getActivity().finish();
                }
            }
        }
    }

    /*
    get data list anbience items from database.
    */
    private void GetItemList() {
        dalFantasy oDB = new dalFantasy(context);
        // Cleared first so a repeated call does not add the entries twice.
        asListItem.clear();
        asListItem.addAll(oDB.GetAmbiences());
    }
}
