/*
 * Records acceptance of the terms dialog: on a button press it stores true under the versioned key
 * it was given, then closes the dialog.
 */
package com.albevik.gpscoordinates;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class EulaAcceptListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final String eulaKey;

    EulaAcceptListener(MainActivity activity, String eulaKey) {
        this.activity = activity;
        this.eulaKey = eulaKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putBoolean(eulaKey, true);
        // apply() writes to disk in the background.
        editor.apply();
        dialog.dismiss();
    }
}
