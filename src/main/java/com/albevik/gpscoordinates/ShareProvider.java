/*
 * Share action provider tied to the activity; its onCreateActionView returns null, so the menu
 * item gets no custom action view.
 */
package com.albevik.gpscoordinates;

import android.content.Context;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;

class ShareProvider extends ShareActionProvider {

    final MainActivity activity;

    ShareProvider(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }
}
