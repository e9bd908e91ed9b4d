/*
 * Shows the device's position from the GPS provider and offers ways to use it. onResume checks
 * provider state and permission, then startLocationUpdates fills the screen from a last known fix
 * and registers this activity for updates, which onPause removes again. Each fix lands in
 * onLocationChanged, which stores the values in fields and writes decimal and degree-minute-second
 * texts that copy, share and the map button read later. Snackbars report a disabled provider or
 * missing permission, and a versioned terms dialog appears at startup until accepted; accepted
 * flags and the unit choice live in shared preferences.
 */
package com.albevik.gpscoordinates;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.regex.PatternSyntaxException;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private static final String logTag = MainActivity.class.getSimpleName();

    private AdView adView;

    private LocationManager locationManager;
    /**
     * Provider used for live updates and for the preferred last known fix; onResume always sets it
     * to GPS.
     */
    private String providerName;

    private TextView latText;
    private TextView latSecondText;
    private TextView lonText;
    private TextView lonSecondText;
    private TextView altitudeText;
    private TextView accuracyText;
    private TextView lastUpdateText;
    private ShareActionProvider shareActionProvider;

    /**
     * Built once in onCreate with indefinite length, so each stays up until dismissed;
     * updateFabPosition checks all three.
     */
    private Snackbar gpsDisabledSnackbar;
    private Snackbar permissionRationaleSnackbar;
    private Snackbar permissionDeniedSnackbar;

    private FloatingActionButton fab;

    /**
     * Set after the first runtime request so later calls show the denied snackbar instead of
     * asking again; it resets only with a new activity instance.
     */
    private boolean permissionRequested = false;

    /**
     * Package-visible so EulaAcceptListener can write the accepted flag through it.
     */
    SharedPreferences preferences;

    /**
     * Values of the latest fix, read later by openMap and setImperialUnits; all are 0 until the
     * first fix arrives.
     */
    double latitude;
    double longitude;
    float accuracy;
    double altitude;
    /**
     * True when altitude and accuracy are shown in feet; loaded from and saved under the key
     * sp_metric.
     */
    boolean imperial;

    /**
     * @param coordinate 1 for latitude, 2 for longitude
     * @param fmt format: 0 -&gt; decimal degrees; 2 -&gt; degrees, minutes and seconds
     */
    public static String formatCoordinate(int coordinate, double value, int fmt){
        // Out-of-range values, NaN and unknown formats return an empty string; negative values are
        // flipped positive and get an S or W suffix, and zero gets none. Example for latitude
        // -33.8675 with format 2: sign S, value 33.8675, dd 33, min 52.05, mm 52, sec about 3,
        // giving 33° 52' 3'' S.
        String sign = "";
        StringBuilder sb = new StringBuilder();
        if (((coordinate == 1) && ((value < -90) || (value > 90)))
                || ((coordinate == 2) && ((value < -180) || (value > 180)))
                || ((fmt != 0) && (fmt != 1) && (fmt != 2))
                || (Double.isNaN(value))) {
            return "";
        }
        if(coordinate==1){
            if (value<0){
                sign = " S";
                value = -value;
            }
            else if(value>0){
                sign = " N";
            }
        }
        else if(coordinate==2){
            if (value<0){
                sign = " W";
                value = -value;
            }
            else if(value>0){
                sign = " E";
            }
        }

        // Up to five fraction digits with trailing zeros dropped, so 12.3456789 becomes 12.34568
        // and 10.5 stays 10.5.
        DecimalFormat df= new DecimalFormat("###.#####");

        if(fmt==0){
            sb.append(df.format(value));
            sb.append("\u00B0");
        }
        else if(fmt==2) {
            double min;
            double sec;

            // Whole degrees come from the floor of the already positive value, so minutes and
            // seconds never turn negative.
            int dd = (int) Math.floor(value);
            sb.append(dd);
            sb.append("\u00B0 ");

            min = (value-dd)*60;
            int mm = (int) Math.floor(min);
            sb.append(mm);
            sb.append("\' ");

            // Only the seconds keep a fraction; degrees and minutes are cut to whole numbers.
            sec = (min-mm)*60;
            sb.append(df.format(sec));
            sb.append("\'\'");
        }
        sb.append(sign);

        return sb.toString();
    }

    /**
     * Multiplies by 3.28084 feet per meter when imperial; the pattern forces two decimals, so 100
     * m gives 328.08 feet and 12.5 m gives 12.50 meters.
     */
    private String convertAltitude(boolean imperial, double altitude) {
        DecimalFormat df= new DecimalFormat("0.00;-0.00");
        if(imperial){
            Logger.log(logTag, "convertAltitude: (" + altitude *3.28084f + " original) " +  df.format(altitude *3.28084f) + " feet");
            return df.format(altitude *3.28084f) + " feet";
        }else{
            Logger.log(logTag, "convertAltitude: (" + altitude + " original) " + df.format(altitude ) + " meters");
            return df.format(altitude ) + " meters";
        }
    }


    /**
     * Same factor and two-decimal pattern as convertAltitude, applied to the accuracy radius; 5 m
     * reads 16.40 feet.
     */
    private String convertAccuracy(boolean imperial, float accuracy){
        DecimalFormat df= new DecimalFormat("0.00;-0.00");
        if(imperial){
            Logger.log(logTag, "convertAccuracy: " +  df.format(accuracy *3.28084f) + " feet");
            return df.format(accuracy *3.28084f) + " feet";
        }else{
            Logger.log(logTag, "convertAccuracy: " + df.format(accuracy) + " meters");
            return df.format(accuracy) + " meters";
        }
    }

    /**
     * Takes a string resource id and shows that text briefly in the center of the screen.
     */
    private void showToast(int message) {
        Toast toast = Toast.makeText(this, getText(message), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Saves the new unit choice and reformats the stored altitude and accuracy at once, without
     * waiting for the next fix; the coordinate texts have no unit and stay as they are.
     */
    private void setImperialUnits(boolean useImperial) {
        imperial = useImperial;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sp_metric", imperial);
        editor.apply();

        altitudeText.setText(convertAltitude(imperial, altitude));
        accuracyText.setText(convertAccuracy(imperial, accuracy));
    }

    /**
     * Copies the decimal texts for the decimal menu item and the degree-minute-second texts for
     * any other id, joined by a comma, then confirms with a toast.
     */
    private void copyCoordinates(int itemId) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip;
        if (itemId == R.id.action_copy_decimal) {
            clip = ClipData.newPlainText("GPS coordinates", latText.getText().toString() + "," + lonText.getText().toString());
            showToast(R.string.copied_dec);
        } else {
            clip = ClipData.newPlainText("GPS coordinates", latSecondText.getText().toString() + "," + lonSecondText.getText().toString());
            showToast(R.string.copied_dms);
        }
        clipboard.setPrimaryClip(clip);
    }

    /**
     * With cancel true, as at startup, the dialog appears only while the current major version's
     * flag is unset and offers a cancel button that finishes the activity; with cancel false, from
     * the legal menu item, it always appears with just the accept button.
     */
    private void showEula(boolean cancel) {
        PackageInfo packageInfo = getAppPackageInfo();
        String majorVersion = "";
        if(packageInfo != null && packageInfo.versionName != null){
            try {
                // Keeps the part before the first dot and appends .0, so versionName 2.3.1 becomes
                // 2.0; a name made only of dots splits to an empty array and leaves the major
                // version empty.
                majorVersion = packageInfo.versionName.split("\\.")[0]+".0";
                Logger.log(logTag, "showEula info.versionName " + packageInfo.versionName + "  majorVersion:" + majorVersion);
            } catch (PatternSyntaxException e) {
                Logger.log(logTag, "PatternSyntaxException");
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.log(logTag, "ArrayIndexOutOfBoundException");
            }
        }else{
            majorVersion = packageInfo.versionName;
        }

        majorVersion = "-" + majorVersion;
        Logger.log(logTag, "showEula majorVersion:" + majorVersion);
        // The flag key carries the major version, so 2.3.1 uses sp_eula-2.0, and a new major
        // version asks for acceptance again while minor updates do not.
        final String eulaKey = "sp_eula" + majorVersion;
        final boolean hasBeenShown = preferences.getBoolean(eulaKey, false);
        if (!cancel || !hasBeenShown) {

            String title = getString(R.string.app_name);
            String message = getString(R.string.terms_and_privacy_policy);

            // Not cancelable, so back or an outside tap cannot close it; only its buttons can.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, new EulaAcceptListener(this, eulaKey));
            if (cancel) {
                builder.setNegativeButton(android.R.string.cancel, new ExitClickListener(this));
            }
            builder.create().show();
        }
    }

    /**
     * Returns true when the permission is already granted or the platform predates runtime
     * permissions; otherwise it starts the rationale or request flow and returns false, leaving
     * updates to onRequestPermissionsResult.
     */
    private boolean checkLocationPermission() {
        // For Android M+ check location permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits until the user
            // taps the snackbar action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionRationaleSnackbar.show();
            } else {
                requestLocationPermission();
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the system only once per activity instance; request code 1 is the one handled in
     * onRequestPermissionsResult.
     */
    final void requestLocationPermission() {
        if (!permissionRequested) {
            ActivityCompat
                    .requestPermissions(this, new
                            String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            permissionRequested = true;
        } else {
            // Later calls point the user to the denied snackbar instead of asking again.
            permissionDeniedSnackbar.show();
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has created the provider. The text holds decimal then
     * degree-minute-second values, for example 48.85, 2.35 (48° 51' 0'' N, 2° 21' 0'' E).
     */
    final void shareLocation() {
        if (shareActionProvider != null) {
            Logger.log(logTag, "setShareIntent");
            // Populate the share intent with the current coordinates
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, latText.getText().toString() + ", " + lonText.getText().toString() +
                    " (" + latSecondText.getText().toString() + ", " + lonSecondText.getText().toString() + ")");
            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Needs locationManager from onResume and a granted permission; without the manager a toast
     * shows, and without permission the SecurityException is logged.
     */
    private void startLocationUpdates() {
        // Get the last known location
        if (locationManager == null) {
            showToast(R.string.acquiring_location);
            return;
        }

        // Whatever last known fix exists, this activity is then registered for GPS updates no more
        // often than 400 ms and 1 m apart.
        try {
            // A GPS last known fix is preferred over a network one; either fills the screen at
            // once through onLocationChanged before live updates arrive.
            Location locationGPS = locationManager.getLastKnownLocation(providerName);
            Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (locationGPS != null) {
                Logger.log(logTag, "Use GPS last known location");
                onLocationChanged(locationGPS);
            } else {
                if (locationNet != null) {
                    Logger.log(logTag, "Use network last known location");
                    onLocationChanged(locationNet);
                } else {
                    showToast(R.string.acquiring_location);
                }
            }
            // Update changed location
            // TODO: is 400 ms enough?
            locationManager.requestLocationUpdates(providerName, 400, 1, this);
        } catch (SecurityException e) {
            Logger.logException(logTag, "Security exception", e);
        }
    }

    /**
     * Uses the stored fields rather than the texts, so before any fix the query is 0.0,0.0;
     * without an app that handles geo URIs a toast is shown instead.
     */
    final void openMap() {
        // Create an intent to open map
        Uri geoLocation = Uri.parse("geo:0,0?q=" + latitude + "," + longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
        // Make sure the environment has a default app to handle it
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showToast(R.string.no_map_app);
        }
    }

    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    private PackageInfo getAppPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning(logTag, "Package name not found. ", e);
        }
        return packageInfo;
    }

    /**
     * Inflates the about layout into a dialog whose OK button only dismisses it.
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.about_dialog, null));
        builder.setPositiveButton(getString(android.R.string.ok), new DismissClickListener(this));
        builder.show();
    }

    private void showGpsDisabled() {
        gpsDisabledSnackbar.show();
    }

    /**
     * Resets the button's vertical offset to 0 only when none of the three snackbars is showing,
     * so it is not moved while one is still up.
     */
    private void updateFabPosition() {
        if (!gpsDisabledSnackbar.isShown() && !permissionRationaleSnackbar.isShown() && !permissionDeniedSnackbar.isShown()) {
            fab.setTranslationY(0);
        }
    }

    /**
     * Must run in onCreate, because onResume, onPause and onDestroy call adView without a null
     * check.
     */
    private void loadAd() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and preferences are set before showEula reads preferences, and
        // the snackbars exist before onResume can show them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        latText = findViewById(R.id.text_lat);
        latSecondText = findViewById(R.id.text_lat_second);
        lonText = findViewById(R.id.text_lon);
        lonSecondText = findViewById(R.id.text_lon_second);
        altitudeText = findViewById(R.id.text_alt);
        accuracyText = findViewById(R.id.text_accuracy);
        lastUpdateText = findViewById(R.id.text_last_update);

        // Get saved preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Loaded here so onPrepareOptionsMenu checks the unit item to match.
        imperial = preferences.getBoolean("sp_metric", false);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new MapClickListener(this));

        // Prepare snackbars
        gpsDisabledSnackbar = Snackbar.make(findViewById(R.id.main_coordinator_layout), R.string.enable_gps, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, new SettingsClickListener(this));
        // The rationale and denied snackbars show the same message; only their actions differ,
        // with OK leading to requestLocationPermission.
        permissionRationaleSnackbar = Snackbar.make(findViewById(R.id.main_coordinator_layout), R.string.location_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new PermissionClickListener(this));
        permissionDeniedSnackbar = Snackbar.make(findViewById(R.id.main_coordinator_layout), R.string.location_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, new PermissionSettingsClickListener(this));

        loadAd();
        // True selects startup mode: shown only until accepted, with a cancel button that exits.
        showEula(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The share item gets a ShareProvider, and expanding it rebuilds the share intent from the
        // current texts.
        MenuItem item = menu.findItem(R.id.action_share);
        shareActionProvider = new ShareProvider(this, this);
        MenuItemCompat.setActionProvider(item, shareActionProvider);
        MenuItemCompat.setOnActionExpandListener(item, new ShareMenuItemListener(this));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad view created in loadAd.
        adView.destroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called for live updates and also directly by startLocationUpdates with a last known fix.
        // Decimal texts show the raw doubles in full, while the second texts use format 2,
        // degrees, minutes and seconds.
        Logger.log(logTag, "onLocationChanged");
        // Use the location here
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        latText.setText(String.valueOf(latitude));
        latSecondText.setText(MainActivity.formatCoordinate(1, latitude, 2));
        lonText.setText(String.valueOf(longitude));
        lonSecondText.setText(MainActivity.formatCoordinate(2, longitude, 2));
        altitudeText.setText(convertAltitude(imperial, altitude));
        accuracyText.setText(convertAccuracy(imperial, accuracy));
        // The timestamp is when this callback ran, in the device's locale and time zone, not the
        // time stored in the fix.
        try {
            String text = DateFormat.getDateTimeInstance().format(new Date());
            lastUpdateText.setText(text == null ? "" : text);
        } catch (Exception e) {
            Logger.logException(logTag, "getDateTimeInstance exception: ", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int itemId = item.getItemId();
        if (itemId == R.id.action_legal) {
            showEula(false);
            return true;
        } else if (itemId == R.id.action_share) {
            shareLocation();
        } else if (itemId == R.id.action_copy_decimal || itemId == R.id.action_copy_dms) {
            copyCoordinates(itemId);
        } else if (itemId == R.id.action_unit) {
            // The framework does not toggle checkable items, so the check state is flipped here
            // and its new value becomes the unit choice.
            item.setChecked(!item.isChecked());
            setImperialUnits(item.isChecked());
        } else if (itemId == R.id.action_about) {
            showAboutDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing updates here pairs with the registration made from onResume, so location is not
        // requested while paused; a missing permission raises SecurityException, which is logged.
        adView.pause();
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Logger.logException(logTag, "No permission for locationManager.removeUpdates", e);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check menu checkboxes
        menu.findItem(R.id.action_unit).setChecked(imperial);
        return true;
    }


    @Override
    public void onProviderDisabled(String provider) {
        Logger.log(logTag, "Disabled provider " + provider);
        // Shown for any disabled provider, though only GPS is registered here.
        gpsDisabledSnackbar.show();
    }


    @Override
    public void onProviderEnabled(String provider) {
        Logger.log(logTag, "Enabled new provider " + provider);
        gpsDisabledSnackbar.dismiss();
        // Called after the dismiss so the button is reset once no snackbar remains.
        updateFabPosition();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, used by requestLocationPermission, is handled; an empty result
        // array, as after a cancelled request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, updates start right away, since onResume skipped them while
                    // permission was missing.
                    startLocationUpdates();
                    permissionDeniedSnackbar.dismiss();
                    updateFabPosition();
                } else {
                    // request has been denied
                    permissionDeniedSnackbar.show();
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();

        // Get a reference to the LocationManager object.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Fetched on every resume; GPS is the only provider used for live updates.
        providerName = LocationManager.GPS_PROVIDER;

        // The disabled snackbar is shown, but the permission check still goes ahead, so updates
        // register even while GPS is off.
        if (!locationManager.isProviderEnabled(providerName)) {
            showGpsDisabled();
        }

        if (checkLocationPermission()) {
            startLocationUpdates();
        }

        updateFabPosition();
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status changes only trigger the button reset; the fix data is untouched.
        updateFabPosition();
    }
}
