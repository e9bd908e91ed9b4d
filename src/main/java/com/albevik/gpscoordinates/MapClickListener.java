/*
 * Forwards taps on the floating action button to the activity, which opens a map app at the last
 * stored coordinates.
 */
package com.albevik.gpscoordinates;

import android.view.View;

/**
 * Class implementation of OnClickListener for mapFab
 */
class MapClickListener implements View.OnClickListener {

    final MainActivity activity;

    MapClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openMap();
    }
}
