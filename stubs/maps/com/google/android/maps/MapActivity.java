/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * Not the real library: a plain linear map with no tiles, only what the app calls.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    /**
     * The real class also has isLocationDisplayed.
     */
    protected abstract boolean isRouteDisplayed();
}
