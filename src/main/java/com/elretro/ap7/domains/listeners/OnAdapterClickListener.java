/*
 * Callback for a click on a list item, given its position.
 */
package com.elretro.ap7.domains.listeners;

public interface OnAdapterClickListener {
    public void click(int pnPosition);
}
