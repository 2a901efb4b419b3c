/*
 * Renders each dtoScene as a time label plus a details text built from its non-empty parts. These
 * appear one per line in a fixed order: the ambience title as A:, the image file name as I:, the
 * pulse name as P: and the voice title as Voice:. Views are looked up on every call rather than
 * cached.
 */
package com.elretro.ap7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elretro.ap7.dto.dtoScene;

import java.util.ArrayList;

public class FantasySceneAdapter extends ArrayAdapter<dtoScene> {
    private ArrayList<dtoScene> maList;

    public FantasySceneAdapter(Context context, int textViewResourceId,
                                    ArrayList<dtoScene> objects) {
        super(context, textViewResourceId, objects);
        this.maList = objects;
    }

    @Override
    public View getView(int position, View oView, ViewGroup parent) {
        View view = oView;


        if (oView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_list_scene, null);
        }

        dtoScene scene = maList.get(position);

        if (scene != null) {
            TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
            TextView txtScene = (TextView) view.findViewById(R.id.txtScene);

            // getSeconds already returns text, which is shown as is.
            String sTime = scene.getSeconds();
            txtTime.setText(sTime);

            String sTitle = "";
            String sDetails = "";

            sTitle = scene.getAmbience();
            // Emptiness is checked on the ambience field, but it is the ambience title that gets
            // shown.
            if (sTitle.length() > 0) {

                // A line break is added only once something has been appended, so a scene with
                // ambience and pulse gives two lines, A: first and then P:.
                if (sDetails != "") {
                    sDetails += "\n";
                }

                sDetails += "A: " + scene.getAmbienceTitle();
            }


            sTitle = scene.getImage();
            if (sTitle.length() > 0) {

                if (sDetails != "") {
                    sDetails += "\n";
                }

                // Only the file name is shown, not the full path.
                sTitle = GetFileName(sTitle);

                sDetails += "I: " + sTitle;
            }

            sTitle = scene.getPulseName();
            if (sTitle.length() > 0) {

                if (sDetails != "") {
                    sDetails += "\n";
                }

                sDetails += "P: " + sTitle;
            }

            sTitle = scene.getVoiceTitle();
            if (sTitle.length() > 0) {

                if (sDetails != "") {
                    sDetails += "\n";
                }

                sDetails += "Voice: " + sTitle;
            }

            txtScene.setText(sDetails);
        }

        return view;
    }

    /**
     * Returns the text after the last slash, so "/sdcard/pics/sky.jpg", whose last slash is at
     * index 12, gives "sky.jpg". A path with no slash, or whose only slash is the first character,
     * is returned unchanged.
     */
    private String GetFileName(String sFilePath)
    {
        int iPosition = sFilePath.lastIndexOf("/");

        if (iPosition>0) {
            iPosition++;
            String sFileName = sFilePath.substring(iPosition, sFilePath.length());
            sFilePath = sFileName;
        }

        return sFilePath;
    }
}
