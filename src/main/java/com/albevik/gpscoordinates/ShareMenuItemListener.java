/*
 * Rebuilds the share intent from the current coordinate texts whenever the share menu item
 * expands, and lets both expand and collapse proceed by returning true.
 */
package com.albevik.gpscoordinates;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

class ShareMenuItemListener implements MenuItemCompat.OnActionExpandListener {

    final MainActivity activity;

    ShareMenuItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        activity.shareLocation();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }
}
