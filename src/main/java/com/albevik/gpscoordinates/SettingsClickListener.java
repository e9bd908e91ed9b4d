/*
 * Snackbar action handler that opens the system location source settings so the user can turn GPS
 * on; returning to the app runs onResume, which checks the provider again.
 */
package com.albevik.gpscoordinates;

import android.content.Intent;
import android.view.View;

/**
 * Class implementation of OnClickListener for Settings
 */
class SettingsClickListener implements View.OnClickListener {

    final MainActivity activity;

    SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent callGPSSettingIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(callGPSSettingIntent);
    }
}
