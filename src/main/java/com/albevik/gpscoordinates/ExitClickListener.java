/*
 * Dialog button handler that finishes the activity, closing the screen when the startup terms
 * dialog is cancelled.
 */
package com.albevik.gpscoordinates;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
