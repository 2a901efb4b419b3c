/*
 * Hosts a three-page ViewPager of nested fragments for the list, download and vibe pages, plus a
 * play button that opens QuickPlay. onCreateView inflates the layout and keeps its context.
 * onActivityCreated then wires the tabs, pager and button, so both must run in that order before
 * any public method is called. Refresh and RefreshSingleData pass through the inner adapter to
 * whichever page fragments it currently holds. The class also has a MediaStore scan that builds
 * dtoMusic records and a helper that starts MusicVibePlay with a song's path, name, art and
 * artist.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.elretro.ap7.dto.dtoMusic;

import java.util.ArrayList;

public class FantasyTabsManager extends Fragment
{
    private final String PAGENAME = "FantasyTabsManager";

    private ViewPager view_pager;
    private TabLayout tabLayout;
    private View rootView;

    private FantasyPagerAdapter pager_adapter;
    private String[] TABS_TITLE;
    private Context context;
    /**
     * Holds the last page index written by the adapter's getItem, which is 0 or 2 because position
     * 1 leaves it unchanged. InitTabs resets it to 0, and Refresh hands it to the list and vibe
     * pages.
     */
    private int pagesNumber = 0;
    private ImageButton btnPlayNew;
    /**
     * Pixel distance the play button slides in AnimateButton, computed once in InitTabs.
     */
    private float ANIMATE_BUTTON_HEIGHT;
    private ArrayList<dtoMusic> songs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // By now onCreateView has assigned rootView and context, and InitTabs dereferences both,
        // so the tabs cannot be built before the view exists.
        InitTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fantasy_tabs_manager, container, false);
        // This context is the inflater's. GetString, InitTabs and the intents built here all
        // depend on it, so it is null until onCreateView has run.
        context = rootView.getContext();
        return rootView;
    }

    private void InitTabs()
    {
        // Converts 86 dp to pixels for the current screen; at a density of 2.0 this gives 172 px.
        ANIMATE_BUTTON_HEIGHT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,86,context.getResources().getDisplayMetrics());
        pagesNumber = 0;
        // The title order must match the adapter's positions 0 to 2, because getPageTitle indexes
        // this array directly and getCount returns 3.
        TABS_TITLE = new String[3];
        TABS_TITLE[0] = GetString(R.string.all);
        TABS_TITLE[1] = GetString(R.string.downloaded);
        TABS_TITLE[2] = GetString(R.string.my_vibes);
        btnPlayNew = (ImageButton) rootView.findViewById(R.id.btnPlayNew);
        btnPlayNew.setOnClickListener(ButtonClickListener);

        view_pager = (ViewPager)rootView.findViewById(R.id.fragment_view_pager);
        // The child fragment manager nests the pages inside this fragment, so they are saved and
        // restored along with it.
        pager_adapter = new FantasyPagerAdapter(getChildFragmentManager());
        view_pager.setAdapter(pager_adapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        for (String tab : TABS_TITLE)
            tabLayout.addTab(tabLayout.newTab().setText(tab));
        // setupWithViewPager rebuilds the tab strip from the adapter's page titles, which come
        // from the same TABS_TITLE array, so the visible tabs follow the pager.
        tabLayout.setupWithViewPager(view_pager);
    }

    private View.OnClickListener ButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Compares by identity, so only clicks on the play button found in InitTabs open
            // QuickPlay.
            if(v == btnPlayNew)
                startActivity(new Intent(context, QuickPlay.class));
        }
    };

    public void AnimateButton()
    {
        // A positive translationY moves the button down by ANIMATE_BUTTON_HEIGHT. This needs
        // InitTabs to have set btnPlayNew first.
        btnPlayNew.animate().translationY(ANIMATE_BUTTON_HEIGHT);
    }

    public void StopAnimationButton()
    {
        // Cancelling the running slide first stops it from fighting the return animation, which
        // then brings the button back to its layout position.
        btnPlayNew.animate().cancel();
        btnPlayNew.animate().translationY(0);
    }

    public void Refresh()
    {
        pager_adapter.Refresh();
    }
    public void RefreshSingleData(String oAudioID)
    {
        // Forwards only to the list and download pages; the vibe page is not told about
        // single-item changes.
        pager_adapter.RefreshSingleData(oAudioID);
    }

    private String GetString(int nID)
    {
        return context.getResources().getString(nID);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reads every external audio row sorted by title key and keeps only display names ending in
     * ".mp3" or ".MP3"; other casings such as ".Mp3" are skipped. Each kept song also gets its
     * album-art path from a separate albums query. The result is stored in the songs field as well
     * as returned.
     */
    private ArrayList<dtoMusic> getPlayList() {
        Uri oUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sSortOrder = MediaStore.Audio.Media.TITLE_KEY;
        Cursor oCursor = context.getContentResolver().query(oUri, null, null, null, sSortOrder);
        songs = new ArrayList<dtoMusic>();

        try
        {
        if (oCursor.moveToFirst())
        {
            while (!oCursor.isAfterLast()) {
                dtoMusic song = new dtoMusic();
                int nID = oCursor.getInt(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                int nAlbumID = oCursor.getInt(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                String oTitle = oCursor.getString(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String oAlbum = oCursor.getString(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String oArtist = oCursor.getString(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String oPath = oCursor.getString(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                long nDuration = oCursor.getLong(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                Long nSize = oCursor.getLong(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                String oName = oCursor.getString(oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));

                String oThumbUri = "";
                // Runs one albums lookup per audio row, keyed by ALBUM_ID. If no album row
                // matches, oThumbUri stays an empty string.
                Cursor oCursorThumb = getActivity().managedQuery(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + "=?",
                        new String[] {
                                String.valueOf(nAlbumID)
                        },
                        null);
                if (oCursorThumb.moveToFirst())
                {
                    oThumbUri = oCursorThumb.getString(oCursorThumb.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }
                if (oName.endsWith(".mp3") || oName.endsWith(".MP3"))
                {
                    song.setMusicPath(oPath);
                    song.setMusicName(oName);
                    // The cast binds before the division, so milliseconds become whole seconds
                    // truncated toward zero; for example, 215900 ms gives 215.
                    song.setMusicLength((int) nDuration / 1000);
                    song.setId(nID);
                    song.setTrackId(nAlbumID);
                    song.setTitle(oTitle);
                    song.setAlbum(oAlbum);
                    song.setArtist(oArtist);
                    song.setSize(nSize);
                    song.setAlbumPath(oThumbUri);
                    songs.add(song);
                }

                // Advancing at the end of the body means non-MP3 rows are still stepped past, and
                // the loop ends once isAfterLast turns true.
                oCursor.moveToNext();
            }
        }
        }
        finally
        {
            // Closing in finally releases the cursor even when getColumnIndexOrThrow throws
            // because a column is missing.
            oCursor.close();
        }

        return songs;
    }

    private void PlayFantasy(dtoMusic song) {
        Intent oIntent = new Intent(context.getApplicationContext(), MusicVibePlay.class);
        oIntent.putExtra("path", song.getMusicPath());
        oIntent.putExtra("name", song.getMusicName());
        oIntent.putExtra("albumImage", song.getAlbumPath());
        oIntent.putExtra("artist", song.getArtist());
        // The sample extra is 1 here, while FantasyVibe sends 0 for its own items.
        oIntent.putExtra("sample", 1);
        startActivity(oIntent);
    }

    /**
     * The three page fragments are created once in the constructor, and getItem always returns
     * those same objects. instantiateItem replaces them with the fragments actually attached
     * (e.g. restored ones), so Refresh can call them directly.
     */
    private class FantasyPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps a pager position to the fragment currently attached there. instantiateItem adds
         * entries and destroyItem removes them.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        private FantasyMyList fantasyMyList;
        private FantasyMyDownload fantasyMyDownload;
        private FantasyVibe fantasyVibe;

        public FantasyPagerAdapter(FragmentManager fm)
        {
            super(fm);
            fantasyMyList = new FantasyMyList();
            fantasyMyDownload = new FantasyMyDownload();
            fantasyVibe = new FantasyVibe();
        }

        @Override
        public int getCount()
        {
            return 3;
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentStatePagerAdapter calls this only when it has no live or saved fragment for
            // the position. The pagesNumber writes therefore record the last page built here.
            switch (position)
            {
                case 0:
                    pagesNumber = 0;
                    return fantasyMyList;
                case 1:
                    return fantasyMyDownload;
                case 2:
                    pagesNumber = 2;
                    return fantasyVibe;
            }
            // Any position outside 0 to 2 yields null. getCount keeps the pager within that range.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return TABS_TITLE[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Stores the fragment the base class returned, which may be a restored instance rather
            // than the one built in the constructor.
            registeredFragments.put(position, fragment);
            switch (position)
            {
                case 0: fantasyMyList = (FantasyMyList) fragment; break;
                case 1: fantasyMyDownload = (FantasyMyDownload) fragment; break;
                case 2: fantasyVibe = (FantasyVibe) fragment; break;
            }
            return fragment;
        }

        public Fragment getRegisteredFragment(int position)
        {
            // Returns null for a position that is not attached at the moment.
            return registeredFragments.get(position);
        }

        public void Refresh()
        {
            // The download page reloads with no argument, and the list and vibe pages receive
            // pagesNumber. When FantasyVibe gets 2 and finds its list empty, it generates demo
            // items.
            fantasyMyDownload.PopulateList();
            fantasyMyList.PopulateList(pagesNumber);
            fantasyVibe.PopulateList(pagesNumber);
        }
        public void RefreshSingleData(String oAudioID)
        {
            fantasyMyList.RefreshSingle(oAudioID);
            fantasyMyDownload.RefreshSingle(oAudioID);
        }
    }
}
