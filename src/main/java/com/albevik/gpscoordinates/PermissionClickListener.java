/*
 * Snackbar action handler that asks the activity to request location permission, which shows the
 * system dialog once and the denied snackbar after that.
 */
package com.albevik.gpscoordinates;

import android.view.View;

/**
 * Class implementation of OnClickListener for Permission
 */
class PermissionClickListener implements View.OnClickListener {

    final MainActivity activity;

    PermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.requestLocationPermission();
    }
}
