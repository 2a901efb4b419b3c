/*
 * Reads a saved fantasy's record from the database, decrypts its main.xml into a temporary
 * plaintext file beside it, and pulls the scene list out with an XML pull parser, joining relative
 * media names to the fantasy's folder. Extract unpacks a zip held in the temp subfolder of the
 * fantasy path into a folder named after it. LoadMyTunes needs an instance built with a Context,
 * because it opens the database through the stored context. getInputStream needs an instance built
 * from a URL string.
 */
package com.elretro.ap7;

import android.content.Context;
import android.util.Xml;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoScene;
import com.elretro.ap7.util.AESCrypt;
import com.elretro.ap7.util.VibeLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public class FantasyLoader {

    /**
     * Set only by the String constructor; the other constructors leave it null.
     */
    URL feedUrl;
    /**
     * When parsing starts this field is replaced by a fresh dtoFantasy holding only the folder;
     * LoadMyTunes returns its local record, not this field.
     */
    private dtoFantasy moEaseTunes = null;

    /**
     * Fixed name of the encrypted scene file that LoadMyTunes decrypts inside each fantasy folder.
     */
    final String XMLFILE = "main.xml";
    final String ID = "_id";
    final String TITLE = "title";
    final String ARTIST = "artist";
    final String LANGUAGE = "language";
    final String ACCENT = "accent";
    final String CATEGORY = "category";
    final String DESCRIPTION = "description";
    final String SCENES = "scenes";
    final String SCENE = "scene";
    final String TIME = "time";
    final String AMBIENCE = "ambience";
    final String VOCAL = "vocal";
    final String IMAGE = "image";
    final String PULSE = "vibe";

    private final String PAGENAME = "FantasyLoader";
    private Context _context;

    public FantasyLoader(){}
    
    public FantasyLoader(Context context){
    	_context = context;
    }

    /**
     * A malformed address is rethrown as an unchecked RuntimeException that wraps the
     * MalformedURLException.
     */
    public FantasyLoader(String feedUrl){
        moEaseTunes = null;

        try {
            this.feedUrl = new URL(feedUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks the record up by ID and returns null if it is missing; otherwise it parses the
     * decrypted XML and attaches the scenes in document order. Any failure in decrypting or
     * parsing is rethrown as a RuntimeException after the reader is closed.
     */
    public dtoFantasy LoadMyTunes(int ID){
        dtoFantasy moEaseTunes = null;
        ArrayList<dtoScene> scenesList = null;

        dalFantasy dalRec = new dalFantasy(_context);
        moEaseTunes = dalRec.GetMyTunes(ID);
        if (moEaseTunes == null) return null;

        String downloadpath;
        // Type 1 records live under the downloaded-tunes path, and every other type value uses the
        // my-tunes path.
        if (moEaseTunes.getType() == 1) downloadpath = AppSettings.GetPathDownloadedTunes();
        else downloadpath = AppSettings.GetPathMyTunes();

        dtoScene dtoScene = null;
        boolean isEOS = false;

        if (moEaseTunes != null) {
            XmlPullParser xmlpullparser = Xml.newPullParser();
            FileReader reader = null;
            try {
                String folder = downloadpath + moEaseTunes.getFolder() + "/";
                // The plaintext copy is named by the title's hashCode, which can be negative: a
                // title hashing to -12345 gives folder + "-12345".
                String decryptedFilePath = folder + String.valueOf(moEaseTunes.getTitle().hashCode());
                String encryptedFilePath = folder + XMLFILE;

                AESCrypt encrypter = new AESCrypt();
                // Decryption has to finish before the reader opens, because the parser reads only
                // the plaintext copy.
                encrypter.decryptFile(encryptedFilePath, decryptedFilePath);
                reader = new FileReader(decryptedFilePath);
                xmlpullparser.setInput(reader);

                int intEventType = xmlpullparser.getEventType();
                int itemcounter = 0;
                // The loop ends at end of document or at the closing scenario tag, so anything
                // after </scenario> is never read.
                while (intEventType != XmlPullParser.END_DOCUMENT && !isEOS) {
                    switch (intEventType) {
                        case XmlPullParser.START_DOCUMENT:
                            // initialize the scene list
                            scenesList = new ArrayList<dtoScene>();

                            // create song.
                            this.moEaseTunes = new dtoFantasy();
                            this.moEaseTunes.setFolder(folder);
                            // Scene IDs start at 0 and count only completed scenes, so each ID
                            // matches the scene's position in the list.
                            itemcounter = 0;
                            break;

                        case XmlPullParser.START_TAG:
                            String xmlTag = xmlpullparser.getName();
                            if (xmlTag.equalsIgnoreCase(SCENE)) {
                                // A scene is built on each opening scene tag but is added to the
                                // list only at its matching end tag.
                                dtoScene = new dtoScene();
                                dtoScene.setID(itemcounter);

                                String attrib = "";
                                attrib = xmlpullparser.getAttributeValue(null, TIME);
                                // The time attribute must be an integer string; otherwise parseInt
                                // throws and the whole load fails through the catch below.
                                dtoScene.setTime(Integer.parseInt(attrib));

                                attrib = xmlpullparser.getAttributeValue(null, AMBIENCE);
                                // Paths stored under the com.elretro.app package name are
                                // rewritten to com.elretro.ap7 before being used.
                                attrib = attrib.replace("com.elretro.app", "com.elretro.ap7");
                                // A relative name is joined to the fantasy folder, so "rain.mp3"
                                // becomes folder + "rain.mp3"; empty values and paths starting
                                // with / are kept as they are.
                                if (attrib.length() > 0 && !attrib.startsWith("/"))
                                    attrib = folder + attrib;
                                dtoScene.setAmbience(attrib);
                                attrib = xmlpullparser.getAttributeValue(null, AMBIENCE + "_title");
                                dtoScene.setAmbienceTitle(attrib);

                                attrib = xmlpullparser.getAttributeValue(null, "voice");
                                if (attrib.length() > 0 && !attrib.startsWith("/"))
                                    attrib = folder + attrib;
                                dtoScene.setVoice(attrib);
                                attrib = xmlpullparser.getAttributeValue(null, "voice_title");
                                dtoScene.setVoiceTitle(attrib);

                                attrib = xmlpullparser.getAttributeValue(null, IMAGE);
                                attrib = attrib.replace("com.elretro.app", "com.elretro.ap7");
                                if (attrib.length() > 0 && !attrib.startsWith("/")) {
                                    // For downloaded fantasies any relative image name is swapped
                                    // for the folder's cover.jpg, so the attribute only decides
                                    // whether a cover is used.
                                    if (moEaseTunes.getType() == 1) attrib = folder + "cover.jpg";
                                    else attrib = folder + attrib;
                                }
                                dtoScene.setImage(attrib);
                                attrib = xmlpullparser.getAttributeValue(null, "pulse");
                                dtoScene.setPulse(attrib);
                                attrib = xmlpullparser.getAttributeValue(null, "pulse_name");
                                dtoScene.setPulseName(attrib);
                                attrib = xmlpullparser.getAttributeValue(null, "pulse_speed");
                                dtoScene.setPulseSpeedRef(attrib);
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            xmlTag = xmlpullparser.getName();
                            // The null check covers a closing scene tag that arrives before any
                            // opening scene tag.
                            if (xmlTag.equalsIgnoreCase(SCENE) && dtoScene != null) {
                                scenesList.add(dtoScene);
                                itemcounter++;
                            }
                            else if (xmlTag.equalsIgnoreCase("scenario"))
                                isEOS = true;
                            break;
                    }
                    intEventType = xmlpullparser.next();
                }

                File file = new File(decryptedFilePath);
                // Removes the plaintext copy once the parse loop has finished.
                if (file.exists()) file.delete();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (IOException iOEx) {}
            }

            // The scenes go onto the record loaded from the database, and that record is what the
            // caller receives.
            moEaseTunes.setScenes(scenesList);
        }
        return moEaseTunes;
    }

    /**
     * Unzips temp/<name>.zip under the fantasy path into a folder <name> beside temp. Errors are
     * logged and not rethrown, so the caller gets no signal of failure.
     */
    public void Extract(String _filename) {
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            String filename = AppSettings.GetPathEaseTunes() + "temp/" + _filename + ".zip";
            String targetpath = AppSettings.GetPathEaseTunes() + _filename;

            // create destination folder if not exists
            File target = new File(targetpath);
            if (!target.exists()) {
                target.mkdirs();
            }

            File sourcefile = new File(filename);
            is = new FileInputStream(sourcefile);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[2048];

            FileOutputStream fout;
            BufferedOutputStream dest;
            File file;

            while ((ze = zis.getNextEntry()) != null) {
                // Entry names are joined to the target folder; an entry such as "../other/x"
                // resolves outside it and is skipped by the check below. The added separator also
                // rejects a sibling folder whose name only starts with the target's name.
                String path = targetpath + File.separator + ze.getName();
                file = new File(path);

                // skip entries that would be written outside the target folder
                if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }

                // Any existing file at this path is removed first, so the entry replaces it.
                if (file.exists()) file.delete();

                if (!ze.isDirectory()) {
                    // Parent folders are created here because a file entry can come before its
                    // directory entry, or have no directory entry at all.
                    file.getParentFile().mkdirs();
                    fout = new FileOutputStream(path);
                    dest = new BufferedOutputStream(fout, 2048);
                    try {
                        // read returns -1 at the end of the current entry, not at the end of the
                        // whole archive.
                        while ((count = zis.read(buffer, 0, 2048)) != -1) {
                            dest.write(buffer, 0, count);
                        }
                        dest.flush();
                    } finally {
                        dest.close();
                    }
                } else {
                    file.mkdirs();
                }
                zis.closeEntry();
            }
        } catch (Exception e) {
            VibeLog.e(PAGENAME, e);
        } finally {
        	try {
        		if (is != null) is.close();
        		if (zis != null) zis.close();
        	}
        	catch(IOException iOEx) {}
        }
       
    }
    
    protected InputStream getInputStream()
    {
        try{
            // Opens a new connection on each call, and IO failures are rethrown as
            // RuntimeException.
            return feedUrl.openConnection().getInputStream();
        }
        catch(IOException e){
            throw new RuntimeException(e);
        }
    }
}
