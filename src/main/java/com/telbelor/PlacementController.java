package com.telbelor;

import android.util.Log;

/**
 * Controller of the game's placements (content shown over the game). The placement service tells
 * the activity through IPlacementActivity when content has loaded and when it has closed.
 */
public class PlacementController {

    private static final String TAG = "PlacementController";

    /**
     * Static, so shared by every controller; this class never sets it.
     */
    public static boolean isPlacementContentOpened = false;

    /**
     * Only logs the name; the activity is not kept.
     */
    public PlacementController(NeActivity activity, String name) {
        Log.d(TAG, "PlacementController name = " + name);
    }
}
