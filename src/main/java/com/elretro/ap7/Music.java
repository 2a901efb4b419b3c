/*
 * Lists MP3 files from the device's external audio media store, sorted by title key, and opens
 * MusicVibePlay for a tapped song with its path, title, album art and artist. getPlayList walks
 * the media cursor and runs a second query per row for album art; InitPage passes the result to
 * the list adapter. The search button swaps the title bar for a search bar, and pressing Enter
 * reloads the full list and hands it with the typed text to the adapter's filter. When the player
 * returns RESULT_OK with "savedMessage" equal to "true", this activity finishes.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elretro.ap7.dto.dtoMusic;

import java.util.ArrayList;

/**
 * Phone Music File List
 */
public class Music extends BaseActivity {
    private MusicMyListAdapter musicMyListAdapter;
    /**
     * Replaced with a fresh media-store query on every search, so filtering always starts from the
     * full song list.
     */
    private ArrayList<dtoMusic> music;
    private Button btnBack;
    private ImageButton btnSearch, btnBack2;
    private EditText txtSearch;
    private ListView listItem;
    /**
     * Request code that onActivityResult matches against to recognise the player's result.
     */
    private final int RESULT_SAVE_MUSIC = 1;
    private ClickListener mClistener;
    private RelativeLayout titleBar;
    private CardView layoutSearchBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        PAGENAME = "Music";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music);

        InitPage();
    }

    public void InitPage() {
        music = getPlayList();
        btnBack = (Button) findViewById(R.id.btnBack);
        btnSearch = (ImageButton) findViewById(R.id.btnSearch);
        btnBack2 = (ImageButton) findViewById(R.id.btnBack2);
        layoutSearchBar = (CardView) findViewById(R.id.layoutSearchBar);
        titleBar = (RelativeLayout) findViewById(R.id.titleBar);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        mClistener = new ClickListener();
        btnBack.setOnClickListener(mClistener);
        btnBack2.setOnClickListener(mClistener);
        btnSearch.setOnClickListener(mClistener);

        txtSearch.setOnKeyListener(new KeyListener());

        musicMyListAdapter = new MusicMyListAdapter(this, R.layout.item_list_song, music);
        listItem = (ListView) findViewById(R.id.listItem);
        listItem.setAdapter(musicMyListAdapter);
        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The item comes from the adapter at the tapped position.
                dtoMusic o = (dtoMusic) musicMyListAdapter.getItem(position);
                PlayFantasy(o);
            }
        });
    }

    private void PlayFantasy(dtoMusic pMusic) {
        Intent i = new Intent(getApplicationContext(), MusicVibePlay.class);
        i.putExtra("path", pMusic.getMusicPath());
        i.putExtra("name", pMusic.getMusicName());
        i.putExtra("albumImage", pMusic.getAlbumPath());
        i.putExtra("artist", pMusic.getArtist());
        i.putExtra("sample", 1);

        startActivityForResult(i, RESULT_SAVE_MUSIC);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes are checked, and data is read only for RESULT_OK from the player request.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_SAVE_MUSIC) {
                String sMessage = data.getStringExtra("savedMessage");
                // The extra is compared as the text "true", not as a boolean.
                if (sMessage != null && sMessage.equals("true")) {
                    finish();
                }
            }
        }
    }

    private ArrayList<dtoMusic> getPlayList() {
        // A null projection returns every column; rows are ordered by the media store's title key.
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);

        ArrayList<dtoMusic> songs = new ArrayList<>();
        try {
        // An empty cursor skips the loop and returns an empty list.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                dtoMusic item = new dtoMusic();

                int nMusicId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                int nAlbumId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                String sTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String sAlbum = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String sArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String sCurrentPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                long nDuration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                Long nSize = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                String sName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));

                // Album art is looked up by the row's album id, one query per song, including
                // songs later dropped by the name filter.
                Cursor abmCursor = managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {"_id", "album_art"}, "_id=?", new String[] {String.valueOf(nAlbumId)},null);
                String sAlbumPath = "";
                // With no matching album row the art path stays an empty string.
                if (abmCursor.moveToFirst()) {
                    sAlbumPath = abmCursor.getString(abmCursor.getColumnIndex("album_art"));
                }
                // Only display names ending in ".mp3" or ".MP3" are kept, so mixed case such as
                // ".Mp3" is dropped.
                if (sName != null && (sName.endsWith(".mp3") || sName.endsWith(".MP3"))) {
                    item.setMusicPath(sCurrentPath);
                    item.setMusicName(sTitle);
                    // Duration comes in milliseconds and is divided by 1000; for example 215000
                    // becomes 215.
                    item.setMusicLength((int) nDuration / 1000);
                    item.setId(nMusicId);
                    // The track id field holds the album id.
                    item.setTrackId(nAlbumId);
                    item.setTitle(sName);
                    item.setAlbum(sAlbum);
                    item.setArtist(sArtist);
                    item.setSize(nSize);
                    item.setAlbumPath(sAlbumPath);
                    songs.add(item);
                }
                // Advances on every row, whether or not the row was kept.
                c.moveToNext();

            }
        }
        } finally {
            // Closes the main cursor even when getColumnIndexOrThrow throws for a missing column.
            c.close();
        }
        return songs;
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnBack) {
                onBackPressed();
            } else if (v == btnSearch) {
                layoutSearchBar.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the title bar's space, so the search bar takes
                // its place without the layout shifting.
                titleBar.setVisibility(View.INVISIBLE);
            } else if (v == btnBack2) {
                layoutSearchBar.setVisibility(View.INVISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                // The keyboard is hidden through the focused view's window token; with no focused
                // view there is nothing to hide.
                View view = Music.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    private class KeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down half of Enter triggers a search, so one press filters once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    music = getPlayList();
                    String sSearchData = txtSearch.getText().toString();
                    musicMyListAdapter.filter(music, sSearchData);
                }
            }
            // Returning false leaves the key event for the EditText to handle as well.
            return false;
        }
    }
}
