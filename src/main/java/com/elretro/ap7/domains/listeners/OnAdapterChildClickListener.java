/*
 * Callback for a click on a nested item, by parent and child position.
 */
package com.elretro.ap7.domains.listeners;

public interface OnAdapterChildClickListener {
    public void click(int pnParentPosition, int pnChildPosition);
}
