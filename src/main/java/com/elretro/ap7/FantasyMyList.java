/*
 * Shows the user's saved fantasy entries in a list loaded from the database through dalFantasy. A
 * tap plays an entry, and a long press deletes it after the user confirms. onCreateView inflates
 * the layout and takes the Context from it. onActivityCreated then sets up settings, analytics and
 * the list wiring in InitPage, and onResume reloads the list each time the page comes back. When
 * the stored list is empty on a normal load, demo entries are generated in the database and their
 * asset files are copied into folders under the my-tunes path, and pulse preview images are drawn
 * once per nickname, guarded by a stored preference flag.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.dto.dtoPulseProfileNumber;
import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.PulseImage;
import com.elretro.ap7.util.VibeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FantasyMyList extends Fragment {

    /**
     * Taken from the inflated root view in onCreateView; several methods cast it to MainTab, so
     * the fragment must be hosted by that activity.
     */
    private Context context;
    public AppSettings appSettings;

    private dalFantasyLibrary dbLib;
    private dalFantasy dbFantasy;
    private ArrayList<dtoFantasy> maList;

    private ListView listItem;
    private FantasyMyListAdapter moListAdapter;

    private String PAGENAME;
    /**
     * Static, so all instances of this fragment share one Analytics object; each onActivityCreated
     * replaces it and onDestroy stops its session.
     */
    private static Analytics analytics;

    /**
     * Suffix added to the nickname to form the preference key that marks pulse images as already
     * drawn.
     */
    private final String PULSEIMAGE = "_pulseimage";
    /**
     * Asset folder that holds the demo files copied by CopyDataFiles.
     */
    private final String DATA_FOLDER = "data";

    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before InitPage runs, which uses it for the page view, as the analytics category and
        // as the log tag.
        PAGENAME = "FantasyMyList";

        super.onActivityCreated(savedInstanceState);

        appSettings = new AppSettings();
        appSettings.init(context);

        analytics = new Analytics(context);

        // InitPage needs both context and rootView, which onCreateView has already set by the time
        // the framework calls onActivityCreated.
        InitPage();

        GeneratePulseImage();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fantasy_my_list, container, false);
        context = rootView.getContext();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs after onActivityCreated on first display, so maList and the adapter already exist;
     * passing 0 lets demo data be generated when the list is empty.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refresh the list
        PopulateList(0);
    }

    private void InitPage() {
        // An empty page name skips the page-view hit.
        if (PAGENAME.length() > 0) {
            analytics.trackPageView("/" + PAGENAME);
        }

        dbLib = new dalFantasyLibrary(context);
        dbFantasy = new dalFantasy(context);
        maList = new ArrayList<dtoFantasy>();

        // The adapter wraps maList itself, so the list is refreshed by clearing and refilling
        // maList and then calling notifyDataSetChanged.
        moListAdapter = new FantasyMyListAdapter(context, R.layout.item_list_fantasy_mine, maList);

        listItem = (ListView) rootView.findViewById(R.id.listFantasy);
        listItem.setAdapter(moListAdapter);

        // detect user list scroll to start and stop the tab button animation
        listItem.setOnScrollListener(ScrollListener);

        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int selectedItem, long arg3) {
                // getItem and maList.get return the same object here, since the adapter wraps
                // maList.
                dtoFantasy item = moListAdapter.getItem(selectedItem);

                trackEvent(PAGENAME, "PlayExisting", "");

                dbFantasy.UpdateMyTunes(item);

                // Type 2 entries are played from their folder path with title, identifier and
                // artist through MusicVibePlay; every other type goes to FantasyPlay by ID and
                // type.
                if (item.getType() != 2) {
                    PlayFantasy(item.getID(), item.getType());
                } else {
                    if (item.getType() == 2) {
                        PlayFantasy(item.getFolder(), item.getTitle(), item.getIdentifier(), item.getArtist());
                    }
                }
            }
        });

        listItem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int selectedItem, long arg3) {
                dtoFantasy easetunes = maList.get(selectedItem);
                AskDelete(easetunes);
                // Returning true consumes the long press, so the click handler does not also fire.
                return true;
            }
        });
    }

    protected String GetString(int ResourceID) {
        return context.getApplicationContext().getResources().getString(ResourceID);
    }

    private void AskDelete(final dtoFantasy poStory) {

        String sPrompt = "";

        // For a title Rain the prompt is the localized question, a line break, then "Rain" ? with
        // the title in quotes.
        sPrompt = GetString(R.string.do_you_want_to_delete) + "\n\"" + poStory.getTitle() + "\" ? ";

        // The dialog cannot be dismissed by back or an outside touch; only Yes leads to deletion,
        // and No just closes it.
        AlertDialog builder = new AlertDialog.Builder(context)
                .setMessage(sPrompt).setCancelable(false)
                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DeleteRecording(poStory);
                    }
                })
                .create();

        builder.show();

    }

    private void DeleteRecording(final dtoFantasy orec) {
        trackEvent(PAGENAME, "Delete", "");

        // The database row is removed first, then the files on disk, then the library download
        // record.
        dbFantasy.DeleteMyTunes(orec.getID());
        DeleteFiles(orec.getFolder(), orec.getType());

        // The download record is removed only when the entry has a non-empty identifier and is not
        // type 2.
        if (orec.getIdentifier().length() > 0) {
            if (orec.getType() != 2) {
                dbLib.DeleteDownloadItem(orec.getIdentifier());
            }
        }

        // The host activity is then told which identifier was deleted; the cast requires the host
        // to be MainTab.
        Log.i("Identifier", orec.getIdentifier() + " ");
        ((MainTab)context).RefreshFantasy(orec.getIdentifier());

    }

    /**
     * Resolves the folder from the type: type 0 is under the my-tunes path, type 1 under the
     * downloaded-tunes path, and type 2 is taken as a full path. Any other type leaves the path
     * empty, which does not exist as a file, so nothing is removed.
     */
    private void DeleteFiles(String sFolder, int iType) {
        String sPath = "";

        if (iType == 0) {
            sPath = AppSettings.GetPathMyTunes() + sFolder;
        } else if (iType == 1) {
            sPath = AppSettings.GetPathDownloadedTunes() + sFolder;
        } else if (iType == 2) {
            sPath = sFolder;
        }

        File dir = new File(sPath);

        // Deletion goes one level deep, removing direct children first, because File.delete cannot
        // remove a directory that still has entries.
        if (dir.exists()) {
            if (dir.list() != null) {
                String[] children = dir.list();

                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }
            }

            dir.delete();
        }
    }

    /**
     * Updates one row in place without a full reload. It finds the first item whose identifier
     * matches, replaces it in maList with a fresh copy from the database, and asks the adapter to
     * rebind the existing row view.
     */
    public void RefreshSingle(String sIdentifier) {

        int icount = listItem.getCount();

        for (int i = 0; i < icount; i++) {
            dtoFantasy item = (dtoFantasy) listItem.getItemAtPosition(i);
            if (item.getIdentifier().equals(sIdentifier)) {
                // Child views are indexed from the first visible row, so item 7 with row 5 at the
                // top is child 2. A row off screen yields null, and getView then binds a new
                // detached view, so only maList changes.
                View v = listItem.getChildAt(i - listItem.getFirstVisiblePosition());
                dtoFantasy updateitem = dbFantasy.GetMyTunes(sIdentifier);
                maList.set(i, updateitem);
                listItem.getAdapter().getView(i, v, listItem);
                break;
            }
        }
    }

    /**
     * Reloads every entry from the database. When the result is empty and iLoadMore is 0, demo
     * data is generated; any other iLoadMore value leaves the list empty.
     */
    public void PopulateList(int iLoadMore) {
        maList.clear();

        maList.addAll(dbFantasy.GetMyTunesList());
        moListAdapter.notifyDataSetChanged();

        Log.i("number", iLoadMore + "|" + maList.size());

        if (maList != null) {
            if (maList.size() == 0) {
                if (iLoadMore == 0) {
                    GenerateFantasy();
                }
            }
        }

    }

    /**
     * Seeds the database, copies the demo asset files, then reloads the list. Any exception along
     * the way is logged and swallowed, so the list may stay as it was.
     */
    public void GenerateFantasy() {
        try {

            dbFantasy.GenerateFantasy();

            CopyDataFiles();

            maList.clear();

            maList.addAll(dbFantasy.GetMyTunesList());
            moListAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            VibeLog.e(PAGENAME, ex);
        }
    }

    /**
     * Draws a PNG for each pulse of the most recent pulse profile, but only while the preference
     * for this nickname is 0 or less. After the loop the preference is set to 1 so later starts
     * skip the work; a different nickname gets its own key.
     */
    private void GeneratePulseImage() {

        String sPreferenceName = appSettings.getNickname() + PULSEIMAGE;

        if (appSettings.GetPreferenceInt(sPreferenceName) <= 0) {

            PulseImage pulseImage = new PulseImage();

            dalPulse dbPulse = new dalPulse(context);

            int iPulseID = 0;

            // This local list shadows the field of the same name, so neither the field nor the
            // adapter is touched here.
            ArrayList<dtoPulseProfileNumber> maList = new ArrayList<dtoPulseProfileNumber>();
            iPulseID = dbPulse.GetLastPulseProfileID();
            maList = dbPulse.GetPulseProfileNumberList(iPulseID);

            for (dtoPulseProfileNumber pulse : maList) {
                dtoPulsation record = dbPulse.GetPulse(pulse.getPulseID());
                // Each pulse record gets one image, written as pulse_ plus its ID with a .png
                // extension under the images path.
                String sFilefullPath = AppSettings.GetPathImages() + "pulse_" + record.getID() + ".png";
                String sPattern = record.getPattern();
                // The pattern is a pipe-separated list of integers, and a part that fails to parse
                // becomes 0, so "3|x|7" yields [3, 0, 7].
                String sSplitPattern[] = sPattern.split("\\|");

                int[] imageArray = new int[sSplitPattern.length];

                for (int i = 0; i < sSplitPattern.length; i++) {
                    try {
                        imageArray[i] = Integer.parseInt(sSplitPattern[i]);
                    } catch (Exception ex) {
                        imageArray[i] = 0;
                    }
                }

                pulseImage.DrawPulse(sFilefullPath, imageArray);
            }

            appSettings.SetPreferenceInt(sPreferenceName, 1);
        }
    }

    /**
     * Copies two demo entries from the data asset folder. For each one, a folder named by
     * GetFolderName is created under the my-tunes path and receives main.xml and cover.jpg.
     */
    private void CopyDataFiles() {
        AssetManager assetManager = getResources().getAssets();

        ArrayList<FantasyFile> maList = new ArrayList<FantasyFile>();
        maList.add(new FantasyFile(GetFolderName("demodata1"), "data1a.dat", "data1b.dat"));
        maList.add(new FantasyFile(GetFolderName("demodata2"), "data2a.dat", "data2b.dat"));

        for (int i = 0; i < maList.size(); i++) {
            FantasyFile poFile = maList.get(i);

            String sFolder = AppSettings.GetPathMyTunes() + poFile.sFolder;
            sFolder += "/";

            File dir = new File(sFolder);

            // mkdirs also creates any missing parent folders of the my-tunes path.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            InputStream in = null;
            OutputStream out = null;

            try {

                //Main File
                String sMainFile = sFolder + "main.xml";
                in = assetManager.open(DATA_FOLDER + "/" + poFile.sMain);
                out = new FileOutputStream(sMainFile);
                copyFile(in, out);
                // Each stream is set to null right after closing, so the finally block only closes
                // what an exception left open.
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;

                //Cover image
                sMainFile = sFolder + "cover.jpg";
                in = assetManager.open(DATA_FOLDER + "/" + poFile.sImage);
                out = new FileOutputStream(sMainFile);
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;

            } catch (Exception ex) {
                VibeLog.e(PAGENAME, ex);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    VibeLog.e(PAGENAME, ex);
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    VibeLog.e(PAGENAME, ex);
                }
            }
        }
    }

    /**
     * The folder name is the decimal hash code of the nickname plus the name, with a minus sign
     * turned into 0, so a hash of -12345 gives 012345. The same nickname and name always give the
     * same folder.
     */
    private String GetFolderName(String sName) {
        String sTheme = appSettings.getNickname() + sName;
        sTheme = String.valueOf(sTheme.hashCode()).replace("-", "0");
        return sTheme;
    }

    /**
     * Copies in chunks of up to 4096 bytes until read returns -1. It neither flushes nor closes,
     * so the caller owns both streams.
     */
    public void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    /**
     * Pairs a target folder name with the asset file names of the main data file and the cover
     * image.
     */
    public class FantasyFile {
        public String sFolder;
        public String sMain;
        public String sImage;

        public FantasyFile(String sFolder, String sMain, String sImage) {
            this.sFolder = sFolder;
            this.sMain = sMain;
            this.sImage = sImage;
        }
    }

    // detect user list scroll to start and stop the tab button animation
    private AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Touch scrolling starts the tab button animation and the idle state stops it. A fling
            // changes neither, so an animation started by touch keeps running through the fling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                ((MainTab)context).TriggerButtonAnimation();
            }
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                ((MainTab)context).TriggerStopButtonAnimation();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Opens FantasyPlay with the entry ID and type as extras.
     */
    private void PlayFantasy(String sID, int iType) {
        Intent intent = new Intent(context.getApplicationContext(), FantasyPlay.class);

        intent.putExtra("ID", sID);
        intent.putExtra("Type", iType);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Stops the shared static analytics session before the fragment is destroyed.
        analytics.stopSession();
        super.onDestroy();
    }

    protected void trackEvent(String sCategory, String sAction, String sLabel) {
        analytics.trackEvent(sCategory, sAction, sLabel);
    }

    /**
     * Opens MusicVibePlay for type 2 entries. The identifier is passed as the album image,
     * matching the adapter's use of it as the cover path, and sample is always 0.
     */
    private void PlayFantasy(String sPath, String sTitle, String sAlbumImage, String sArtist) {
        Intent intent = new Intent(context.getApplicationContext(), MusicVibePlay.class);

        intent.putExtra("path", sPath);
        intent.putExtra("name", sTitle);
        intent.putExtra("albumImage", sAlbumImage);
        intent.putExtra("artist", sArtist);
        intent.putExtra("sample", 0);

        startActivity(intent);
    }
}
