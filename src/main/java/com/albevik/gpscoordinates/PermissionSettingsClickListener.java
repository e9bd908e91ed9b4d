/*
 * Opens the system app-details settings screen for this app whenever the clicked view uses this
 * listener, launching it from the activity it holds.
 */
package com.albevik.gpscoordinates;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Class implementation of OnClickListener for the denied permission: opens this app's settings page
 */
class PermissionSettingsClickListener implements View.OnClickListener {

    final MainActivity activity;

    PermissionSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Uri.fromParts builds a package: URI from the activity's package name, such as
        // package:com.albevik.gpscoordinates, which picks the app whose details screen opens.
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(appSettingsIntent);
    }
}
