package com.albevik.gpscoordinates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsScreenAndMenuThenStops() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int id : new int[]{R.id.text_lat, R.id.text_lat_second, R.id.text_lon, R.id.text_lon_second,
                R.id.text_alt, R.id.text_accuracy, R.id.text_last_update, R.id.fab, R.id.adView}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_share));
        assertTrue(toolbar.getMenu().findItem(R.id.action_unit).isCheckable());
        controller.pause().stop().destroy();
    }
}
