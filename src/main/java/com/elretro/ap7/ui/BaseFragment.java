/*
 * Base fragment that holds a listener a host can set, so the fragment can ask it to refresh.
 */
package com.elretro.ap7.ui;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected OnFragmentListener listener;

    public void setListener(OnFragmentListener listener) {
        this.listener = listener;
    }

    public interface OnFragmentListener {
        void refresh();
    }
}
