/*
 * Robolectric tests that drive MainActivity through its lifecycle and check what the screen,
 * menus, dialogs, snackbars, toasts, clipboard and started intents show. The tests arrange
 * permissions, location providers, last-known fixes and installed target activities before
 * building the activity. They then feed it events such as permission results, simulated fixes,
 * menu picks and clicks. Helpers run the main looper before reading any view, so posted UI work
 * has finished by then. JUnit makes a new instance for each test, so the application and shadow
 * fields start fresh each time.
 */
package com.albevik.gpscoordinates;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Passed as the permissions argument whenever a test calls onRequestPermissionsResult
     * directly.
     */
    private static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION};
    /**
     * IDs of the design-library snackbar's message and action views; text returns null for them
     * once no snackbar is shown.
     */
    private static final int SNACKBAR_TEXT = android.support.design.R.id.snackbar_text;
    private static final int SNACKBAR_ACTION = android.support.design.R.id.snackbar_action;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's LocationManager, used to set provider state and last-known fixes and to
     * push simulated updates.
     */
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));

    /**
     * Stamps the fix with the current wall-clock and elapsed-realtime values, so each fix carries
     * a present time. The last-update text is later checked to be non-empty.
     */
    private static Location fix(String provider, double latitude, double longitude, double altitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Grants the permission before the build, so no request is made, and stores a GPS fix at
     * 59.9139, 10.7522 with altitude 100 and accuracy 5; the expected strings in later tests come
     * from these values. setup() runs create, start, resume and makes the activity visible.
     */
    private ActivityController<MainActivity> startWithFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 59.9139, 10.7522, 100, 5));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle() {
        // Runs main-looper tasks that fall due in the next two seconds, so posted work such as
        // showing a dialog or snackbar is done before a test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String text(MainActivity activity, int id) {
        idle();
        View view = activity.findViewById(id);
        // A null result means the view is absent, which the tests use to check that a snackbar has
        // been dismissed.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void choose(MainActivity activity, int itemId) {
        // Runs the item's action as if the user had picked it, then idles so any toast, dialog or
        // view update it posts has happened.
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent nextStarted() {
        // Removes and returns one recorded started-activity intent, or null when none was started,
        // so each call checks a separate launch.
        return shadowOf(app).getNextStartedActivity();
    }

    private void addActivity(String name, IntentFilter filter) {
        ComponentName component = new ComponentName("com.example.target", name);
        // startActivity and resolveActivity on implicit intents only match filters that have
        // CATEGORY_DEFAULT, so without it the fake target would never be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startShowsScreenAndMenuThenStops() {
        // No permission is granted here, yet every view must still be visible and the full pause,
        // stop, destroy sequence must run without throwing.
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

    @Test
    public void termsShowUntilAcceptedAndAgainFromTheMenuWithoutCancel() {
        MainActivity first = startWithFix().get();
        AlertDialog terms = latestDialog();
        assertTrue(terms.isShowing());
        assertEquals(View.VISIBLE, terms.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Accepting saves the true flag under sp_eula-1.0 in the activity's preferences, which is
        // why a second activity shows no new dialog and the latest dialog stays the same one.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(terms.isShowing());
        assertTrue(first.preferences.getBoolean("sp_eula-1.0", false));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(terms, latestDialog());
        choose(second, R.id.action_legal);
        AlertDialog again = latestDialog();
        assertTrue(again.isShowing());
        // Reopened from the legal menu item, the terms hide the negative button, so they can only
        // be read and confirmed.
        assertEquals(View.GONE, again.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void cancellingTheTermsClosesTheApp() {
        MainActivity activity = startWithFix().get();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionIsAskedOnceAndAGrantStartsUpdates() {
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 59.9139, 10.7522, 100, 5));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", text(activity, R.id.text_lat));

        controller.pause().resume();
        assertEquals(activity.getString(R.string.settings), text(activity, SNACKBAR_ACTION));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("59.9139", text(activity, R.id.text_lat));
        assertNull(text(activity, SNACKBAR_ACTION));
    }

    @Test
    public void rationaleSnackbarAsksOnOk() {
        // When a rationale is due, no request is made at startup; the request with code 1 happens
        // only after the snackbar's OK action is clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(android.R.string.ok), text(activity, SNACKBAR_ACTION));
        activity.findViewById(SNACKBAR_ACTION).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void denialOrEmptyResultShowsSnackbarThatOpensAppSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty result array, as when the dialog is interrupted, counts as a denial and shows
        // the rationale snackbar.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[0]);
        assertEquals(activity.getString(R.string.location_permission_rationale),
                text(activity, SNACKBAR_TEXT));
        activity.findViewById(SNACKBAR_ACTION).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.albevik.gpscoordinates", settings.getDataString());
        // Clicking the action both opens the settings screen and dismisses the snackbar; a later
        // explicit denial brings the snackbar back.
        assertNull(text(activity, SNACKBAR_ACTION));

        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.settings), text(activity, SNACKBAR_ACTION));
    }

    @Test
    public void gpsOffSnackbarOpensLocationSettingsAndLeavesWhenGpsReturns() {
        locations.setProviderEnabled(GPS_PROVIDER, false);
        MainActivity activity = startWithFix().get();
        assertEquals(activity.getString(R.string.enable_gps), text(activity, SNACKBAR_TEXT));
        // While the GPS snackbar shows, the floating button is pushed up, so its top is smaller;
        // once GPS is enabled the snackbar goes and the button's top grows again.
        int raisedFabTop = activity.findViewById(R.id.fab).getTop();
        locations.setProviderEnabled(GPS_PROVIDER, true);
        assertNull(text(activity, SNACKBAR_TEXT));
        assertTrue(activity.findViewById(R.id.fab).getTop() > raisedFabTop);

        locations.setProviderEnabled(GPS_PROVIDER, false);
        assertEquals(activity.getString(R.string.enable_gps), text(activity, SNACKBAR_TEXT));
        activity.findViewById(SNACKBAR_ACTION).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void fixShowsAtOnceThenEachUpdateUntilPause() {
        // A network fix exists too, but the stored GPS fix wins: the latitude shows 59.9139, not
        // 1.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 1, 2, 0, 900));
        ActivityController<MainActivity> controller = startWithFix();
        MainActivity activity = controller.get();
        assertEquals("59.9139", text(activity, R.id.text_lat));

        // DMS trace for -33.8688: 0.8688 × 60 = 52.128 gives 52', and 0.128 × 60 = 7.68'' gives
        // 7.68''. The sign becomes S, and -151.2093 becomes W the same way. Altitude and accuracy
        // keep two decimals.
        locations.simulateLocation(fix(GPS_PROVIDER, -33.8688, -151.2093, 58, 3.5f));
        assertEquals("-33.8688", text(activity, R.id.text_lat));
        assertEquals("33° 52' 7.68'' S", text(activity, R.id.text_lat_second));
        assertEquals("-151.2093", text(activity, R.id.text_lon));
        assertEquals("151° 12' 33.48'' W", text(activity, R.id.text_lon_second));
        assertEquals("58.00 meters", text(activity, R.id.text_alt));
        assertEquals("3.50 meters", text(activity, R.id.text_accuracy));
        assertFalse(text(activity, R.id.text_last_update).isEmpty());

        // After pause, updates are no longer applied, so the latitude keeps the last value shown.
        controller.pause();
        locations.simulateLocation(fix(GPS_PROVIDER, 10, 20, 0, 1));
        assertEquals("-33.8688", text(activity, R.id.text_lat));
    }

    @Test
    public void fixFallsBackToNetworkThenToAToast() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // With no GPS fix, the network fix is shown, including its coarse 900 m accuracy.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 1.5, 2.5, 0, 900));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1.5", text(activity, R.id.text_lat));
        assertEquals("900.00 meters", text(activity, R.id.text_accuracy));

        // With no last-known fix from any provider, a fresh activity only shows the
        // acquiring-location toast.
        locations.setLastKnownLocation(NETWORK_PROVIDER, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(activity.getString(R.string.acquiring_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unitsItemSwitchesToFeetAndIsRestoredChecked() {
        MainActivity activity = startWithFix().get();
        assertEquals("100.00 meters", text(activity, R.id.text_alt));
        choose(activity, R.id.action_unit);
        // Feet are meters divided by 0.3048: 100 becomes 328.084, shown as 328.08, and accuracy 5
        // becomes 16.404, shown as 16.40.
        assertEquals("328.08 feet", text(activity, R.id.text_alt));
        assertEquals("16.40 feet", text(activity, R.id.text_accuracy));

        // The unit choice persists, so a new activity starts in feet with the item checked;
        // toggling it again switches back to meters.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("328.08 feet", text(next, R.id.text_alt));
        assertTrue(menu(next).findItem(R.id.action_unit).isChecked());
        choose(next, R.id.action_unit);
        assertEquals("5.00 meters", text(next, R.id.text_accuracy));
        assertFalse(menu(next).findItem(R.id.action_unit).isChecked());
    }

    @Test
    public void copyItemsPutDecimalOrDmsOnTheClipboard() {
        MainActivity activity = startWithFix().get();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        choose(activity, R.id.action_copy_decimal);
        // Decimal copies join latitude and longitude with a bare comma.
        assertEquals("59.9139,10.7522", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_dec), ShadowToast.getTextOfLatestToast());
        choose(activity, R.id.action_copy_dms);
        // DMS trace for 59.9139: 0.9139 × 60 = 54.834 gives 54', and 0.834 × 60 = 50.04''. For
        // 10.7522: 0.7522 × 60 = 45.132 gives 45', and 0.132 × 60 = 7.92''.
        assertEquals("59° 54' 50.04'' N,10° 45' 7.92'' E", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_dms), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareItemSendsTheFixToTheChosenApp() {
        // A plain-text SEND handler must be registered before startup so the share submenu has a
        // target to list.
        addActivity("Send", IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
        MainActivity activity = startWithFix().get();
        choose(activity, R.id.action_share);
        SubMenu targets = menu(activity).findItem(R.id.action_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Shared text puts the decimal pair first, split by comma and space, then the DMS pair in
        // parentheses.
        assertEquals("59.9139, 10.7522 (59° 54' 50.04'' N, 10° 45' 7.92'' E)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mapButtonOpensTheFixInAMapAppOrToastsThatThereIsNone() {
        MainActivity activity = startWithFix().get();
        activity.findViewById(R.id.fab).performClick();
        // With no activity able to handle a geo URI, nothing is started and a toast is shown
        // instead.
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.no_map_app), ShadowToast.getTextOfLatestToast());

        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("geo");
        addActivity("Map", view);
        activity.findViewById(R.id.fab).performClick();
        Intent map = nextStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI centres on 0,0 and passes the fix as the query, so the map searches for that
        // point.
        assertEquals("geo:0,0?q=59.9139,10.7522", map.getDataString());
    }

    @Test
    public void aboutItemShowsTheAboutDialogUntilOk() {
        MainActivity activity = startWithFix().get();
        choose(activity, R.id.action_about);
        AlertDialog about = latestDialog();
        // The about text is the first child of the dialog's custom content area.
        ViewGroup custom = about.findViewById(android.support.v7.appcompat.R.id.custom);
        assertEquals(activity.getString(R.string.about_text), ((TextView) custom.getChildAt(0)).getText().toString());
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void formatCoordinateGivesDecimalOrDmsWithHemisphereOrNothing() {
        // Sets the JVM default locale for the rest of the process so decimals use a dot. Per these
        // cases, kind 1 gives N/S and kind 2 gives E/W. Style 0 is decimal with a degree sign,
        // style 2 is DMS, and zero gets no hemisphere letter.
        Locale.setDefault(Locale.US);
        assertEquals("48.85837° N", MainActivity.formatCoordinate(1, 48.85837, 0));
        assertEquals("33° 52' 7.68'' S", MainActivity.formatCoordinate(1, -33.8688, 2));
        assertEquals("2.2945° E", MainActivity.formatCoordinate(2, 2.2945, 0));
        assertEquals("151° 12' 33.48'' W", MainActivity.formatCoordinate(2, -151.2093, 2));
        assertEquals("0° 0' 0''", MainActivity.formatCoordinate(1, 0, 2));
        // Values past ±90 for kind 1 or ±180 for kind 2, NaN, and an unknown style such as 3 all
        // give an empty string.
        assertEquals("", MainActivity.formatCoordinate(1, 90.5, 0));
        assertEquals("", MainActivity.formatCoordinate(2, -180.5, 0));
        assertEquals("", MainActivity.formatCoordinate(2, Double.NaN, 2));
        assertEquals("", MainActivity.formatCoordinate(1, 10, 3));
    }
}
