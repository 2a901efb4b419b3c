/*
 * Shows the user's vibe entries from dalFantasy in a list. Tapping an item plays it, and a long
 * press offers deletion. The list reloads when the activity is created and on every resume, always
 * with page number 2. If the list is empty on that page, it seeds two demo entries: it generates
 * database rows and copies bundled asset files into per-user folders. Deletion removes the
 * database row, the item's folder and, for some types, a library download record, then asks the
 * hosting MainTab activity to refresh.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalFantasyLibrary;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoMusic;
import com.elretro.ap7.util.Analytics;
import com.elretro.ap7.util.VibeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FantasyVibe extends Fragment
{
    private final String PAGENAME = "FantasyVibe";
    /**
     * Asset subfolder that holds the demo files copied by CopyDataFiles.
     */
    private final String DATA_FOLDER = "data";

    private View rootView;
    private Context context;
    private Analytics analytics;
    private AppSettings appSettings;
    private dalFantasy dbFantasy;
    private dalFantasyLibrary dbLib;
    private LinearLayout layoutContent;
    private ListView listItem;
    private FantasyMyListAdapter moListAdapter;
    private ArrayList<dtoFantasy> maList;
    private ArrayList<dtoMusic> songs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        appSettings = new AppSettings();
        // Settings must be initialised before InitPage and PopulateList run, because GetFolderName
        // reads the nickname from them while seeding demo data.
        appSettings.init(context);

        analytics = new Analytics(context);

        InitPage();

        PopulateList(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fantasy_vibe, container, false);
        context = rootView.getContext();
        return rootView;
    }

    private void InitPage()
    {
        layoutContent = (LinearLayout) rootView.findViewById(R.id.layoutContent);
        dbLib = new dalFantasyLibrary(context);
        dbFantasy = new dalFantasy(context);

        maList = new ArrayList<>();
        // The adapter shares maList. Later code mutates that list in place and calls
        // notifyDataSetChanged instead of replacing it.
        moListAdapter = new FantasyMyListAdapter(context, R.layout.item_list_fantasy_mine, maList);

        listItem = (ListView) rootView.findViewById(R.id.listMusicDevice);
        listItem.setAdapter(moListAdapter);
        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dtoFantasy stItem = (dtoFantasy) moListAdapter.getItem(position);

                // Records the item in the database before starting playback.
                dbFantasy.UpdateMyTunes(stItem);
                // Type 2 items open MusicVibePlay, with the folder as the path and sample set to
                // 0. Every other type opens FantasyPlay with its ID and type.
                if (stItem.getType() != 2) {
                    PlayFantasy(stItem.getID(), stItem.getType());
                } else if (stItem.getType() == 2) {
                    PlayFantasy(stItem.getFolder(), stItem.getTitle(), stItem.getIdentifier(), stItem.getArtist());
                }
            }
        });

        listItem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Reads maList directly, which is the same list the adapter shows, so the index
                // matches the tapped row.
                dtoFantasy stFantasy = maList.get(i);
                AskDelete(stFantasy);
                return true;
            }
        });
    }

    private void AskDelete(final dtoFantasy stFantasy)
    {
        String oMessage =  GetString(R.string.do_you_want_to_delete);
        oMessage += "\n\"" + stFantasy.getTitle() + "\" ? ";

        AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by back or outside taps. Only the Yes button deletes; No
        // just cancels.
        oBuilder.setMessage(oMessage).setCancelable(false)
                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DeleteRecording(stFantasy);
                    }
                });
        AlertDialog alert = oBuilder.create();
        alert.show();
    }
    private void DeleteRecording(dtoFantasy stFantasy)
    {
        // Deletes the database row first, then the files on disk.
        dbFantasy.DeleteMyTunes(stFantasy.getID());
        DeleteFiles(stFantasy.getFolder(), stFantasy.getType());
        // Type 2 items and items with an empty identifier have no library download record to
        // remove. The refresh that follows casts context to MainTab, so this fragment must be
        // hosted by that activity.
        if (stFantasy.getIdentifier().length() > 0 && stFantasy.getType() != 2)
        {
            dbLib.DeleteDownloadItem(stFantasy.getIdentifier());
        }
        ((MainTab)context).RefreshFantasy(stFantasy.getIdentifier());
    }
    private void DeleteFiles(String sPath, int nType)
    {
        String sFullPath = "";
        // Types 0 and 1 are paths relative to the my-tunes and downloaded-tunes roots, and type 2
        // is already a full path. Any other type leaves the path empty.
        if (nType == 0)
        {
            sFullPath = AppSettings.GetPathMyTunes();
            sFullPath += sPath;
        }
        else if (nType == 1)
        {
            sFullPath = AppSettings.GetPathDownloadedTunes();
            sFullPath += sPath;
        }
        else if (nType == 2)
        {
            sFullPath = sPath;
        }

        File oFile = new File(sFullPath);
        if (oFile.exists())
        {
            // Deletes only one level of children before the folder itself. For a plain file,
            // list() returns null and only the file is deleted.
            if (oFile.list() != null)
            {
                String[] children = oFile.list();
                for (int i = 0; i < children.length; i++) {
                    new File(oFile, children[i]).delete();
                }
            }
            oFile.delete();
        }
    }

    protected String GetString(int nID)
    {
        return context.getApplicationContext().getResources().getString(nID);
    }

    private void PlayFantasy(String sID, int nType) {
        Intent oIntent = new Intent(context.getApplicationContext(), FantasyPlay.class);
        oIntent.putExtra("ID", sID);
        oIntent.putExtra("Type", nType);
        startActivity(oIntent);
    }
    private void PlayFantasy(String sFolder, String sTitle, String sArtURL, String sArtist)
    {
        Intent oIntent = new Intent(context.getApplicationContext(), MusicVibePlay.class);
        oIntent.putExtra("path", sFolder);
        oIntent.putExtra("name", sTitle);
        oIntent.putExtra("albumImage", sArtURL);
        oIntent.putExtra("artist", sArtist);
        oIntent.putExtra("sample", 0);
        startActivity(oIntent);
    }

    public void PopulateList(int nPageNumber)
    {
        // Reloads from the database in place, so the adapter sees the new contents.
        if(maList != null) {
            maList.clear();
            maList.addAll(dbFantasy.GetMyVibesTunesList());
            moListAdapter.notifyDataSetChanged();
        }

        // Demo data is generated only when the list is empty and the caller passes page 2.
        if(maList!=null && maList.size()==0 && nPageNumber==2)
        {
            GenerateFantasy();
        }
    }

    private void GenerateFantasy()
    {
        try
        {
            // Generates rows, copies their files, then reloads the list. Any exception is logged
            // and the list keeps whatever it held before.
            dbFantasy.GenerateFantasy();
            CopyDataFiles();
            maList.clear();
            maList.addAll(dbFantasy.GetMyVibesTunesList());
            moListAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            VibeLog.e(PAGENAME, e);
        }
    }
    private void CopyDataFiles()
    {
        AssetManager assets = getResources().getAssets();
        String sFile = "";

        ArrayList<FantasyFile> arFiles = new ArrayList<>();
        // Each entry gives a per-user folder and two asset names; the first asset is saved as
        // main.xml and the second as cover.jpg.
        arFiles.add(new FantasyFile(GetFolderName("demodata1"), "data1a.dat", "data1b.dat"));
        arFiles.add(new FantasyFile(GetFolderName("demodata2"), "data2a.dat", "data2b.dat"));

        for (int i=0; i<arFiles.size(); i++)
        {
            FantasyFile stFile = arFiles.get(i);

            // The destination is the my-tunes root plus the generated folder name and a trailing
            // slash. The folders are created if missing.
            String sFolder = AppSettings.GetPathMyTunes() + stFile.sFolder + "/";
            File oPathC = new File(sFolder);
            if (!oPathC.exists()) {
                oPathC.mkdirs();
            }

            InputStream in = null;
            OutputStream out = null;

            try {
                //Copy Main
                sFile = sFolder + "main.xml";
                in = assets.open(DATA_FOLDER + '/' + stFile.sMain);
                out = new FileOutputStream(sFile);
                copyFile(in, out);
                // Each stream is nulled right after a successful close so the finally block does
                // not close it a second time.
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;

                //Copy Image
                sFile = sFolder + "cover.jpg";
                in = assets.open(DATA_FOLDER + '/' + stFile.sImage);
                out = new FileOutputStream(sFile);
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            }
            catch(Exception e)
            {
                // A failure is logged for this entry only, and the loop goes on to the next demo
                // folder.
                VibeLog.e(PAGENAME, e);
            }
            finally
            {
                // If copying failed partway, whichever streams are still open are closed here, and
                // close errors are logged.
                if (in != null) {
                    try { in.close(); } catch (IOException e) { VibeLog.e(PAGENAME, e); }
                }
                if (out != null) {
                    try { out.close(); } catch (IOException e) { VibeLog.e(PAGENAME, e); }
                }
            }
        }
    }
    private String GetFolderName(String oSeed)
    {
        // The hashCode of nickname plus seed turns a minus sign into a leading 0, so names contain
        // only digits. For example, a hash of -12345 becomes "012345". The same nickname always
        // reproduces the same folder names.
        return String.valueOf((appSettings.getNickname() + oSeed).hashCode()).replace("-","0");
    }
    public void copyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 4096-byte chunks until read returns -1, writing only the bytes actually read.
        // The caller closes both streams.
        byte[] buffer = new byte[4096];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
    /**
     * Plain holder for one demo entry's folder name and its two asset file names.
     */
    public class FantasyFile
    {
        public String sFolder;
        public String sMain;
        public String sImage;

        public FantasyFile(String sFolder, String sMain, String sImage)
        {
            this.sFolder = sFolder;
            this.sMain = sMain;
            this.sImage = sImage;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume picks up changes made while the fragment was hidden, and it
        // can trigger demo generation if the list is empty.
        PopulateList(2);
    }
}
