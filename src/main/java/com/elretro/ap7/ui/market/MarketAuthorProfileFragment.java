/*
 * Shows an author's about text and one button per social network. onCreateView looks up the views
 * and gives the three buttons one shared click listener. setData then fills the text and shows
 * each button only when the author has a non-empty value for that network. setData writes to views
 * found in onCreateView, so it must run after the view is created.
 */
package com.elretro.ap7.ui.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elretro.ap7.R;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.ui.BaseFragment;

public class MarketAuthorProfileFragment extends BaseFragment {

    private ImageButton btnFacebook, btnYoutube, btnTwitter;
    private TextView txtAbout;

    private Author author;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_author_profile, container, false);
        btnFacebook = (ImageButton) view.findViewById(R.id.btnFacebook);
        btnYoutube = (ImageButton) view.findViewById(R.id.btnYoutube);
        btnTwitter = (ImageButton) view.findViewById(R.id.btnTwitter);
        txtAbout = (TextView) view.findViewById(R.id.txtAbout);

        ClickListener listener = new ClickListener();
        btnFacebook.setOnClickListener(listener);
        btnYoutube.setOnClickListener(listener);
        btnTwitter.setOnClickListener(listener);

        return view;
    }

    public void setData(final Author author) {
        this.author = author;

        // A null or empty about text falls back to a string resource, so an author who has written
        // nothing gets a placeholder message.
        if (author.getAbout() != null && !author.getAbout().isEmpty()) {
            txtAbout.setText(author.getAbout());
        } else {
            txtAbout.setText(getString(R.string.author_profile_not_updated));
        }

        showOrHideButton(author.getFacebook(), btnFacebook);
        showOrHideButton(author.getYoutube(), btnYoutube);
        showOrHideButton(author.getTwitter(), btnTwitter);
    }

    /**
     * Null and empty both count as missing and give GONE, which also removes the button's space
     * from the layout; for example, a null twitter value hides btnTwitter.
     */
    private void showOrHideButton(final String value, final ImageButton btn) {
        if (value != null && !value.isEmpty()) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves all three buttons and tells them apart by comparing the clicked view
     * with each stored button reference.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == btnFacebook) {

            } else if (view == btnYoutube) {

            } else if (view == btnTwitter) {

            }
        }
    }
}
