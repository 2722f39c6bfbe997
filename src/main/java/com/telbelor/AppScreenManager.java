/*
 * Measures the display of one activity once, when the object is built, and then controls how that
 * activity's window uses the screen. The constructor stores the window's decor view and the pixel
 * size. isTablet, getParadigm and getOrientation read the current display metrics and
 * configuration each time they are called. run picks a full-screen mode: phones go straight to
 * hideNavigation, and tablets first set the window's full-screen flag on KitKat and later. On
 * older tablets, the flag set through setUiFlagLayoutHideNavigation decides whether the
 * layout-hide-navigation flag is used.
 */
package com.telbelor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class AppScreenManager {

    private static final String TAG = "AppScreenManager";

    private Activity appActivity = null;
    /**
     * Captured once in the constructor; it stays null when the activity is null, and every later
     * visibility change goes through it.
     */
    private View mDecorView = null;

    /**
     * Pixel dimensions fixed at construction; both stay 0 when the activity passed in is null.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Read only in run's tablet branch below KitKat; setting it to null makes the unboxing there
     * throw.
     */
    private Boolean bUiFlagLayoutHideNavigation = true;

    public AppScreenManager(Activity activity)
    {
        appActivity = activity;

        if (appActivity != null) {

            mDecorView = appActivity.getWindow().getDecorView();

            Display display = appActivity.getWindowManager().getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    Point displaySize = new Point();
                    // getRealSize reports the full display without subtracting window decorations
                    // such as the navigation bar.
                    display.getRealSize(displaySize);
                    Log.d(TAG, "displaySize.x = " + displaySize.x + "; displaySize.y = " + displaySize.y);

                    screenWidth = displaySize.x;
                    screenHeight = displaySize.y;

                } catch (java.lang.NoSuchMethodError ignore) { // Older device
                    Log.e("error", "display.getRealSize can't work");

                    Point displaySize = new Point();
                    display.getSize(displaySize);
                    screenWidth = displaySize.x;
                    screenHeight = displaySize.y;
                }
            } else {
                // Before API 17 the metrics' pixel width and height serve as the screen size.
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
                Log.d(TAG, "onCreate metrics.widthPixels = " + metrics.widthPixels + "; metrics.heightPixels = " + metrics.heightPixels);
            }

            Log.d(TAG, "screenWidth = " + screenWidth + "; screenHeight = " + screenHeight);
        }
    }

    public int GetWidth() {
        return screenWidth;
    }

    public int GetHeight() {
        return screenHeight;
    }

    /**
     * Computes the physical diagonal from pixels and dpi. For example, 1080x1920 at 480 dpi gives
     * 2.25 by 4.0 inches and a diagonal of about 4.59, so the result is false; 6.5 inches or more
     * counts as a tablet. The method needs a non-null activity.
     */
    public boolean isTablet()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        appActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        Log.i(TAG, "isTablet: diagonalInches = " + diagonalInches);
        return diagonalInches >= 6.5;
    }

    public String getParadigm() {
        /*
         * This method will portray the device as reported by the screen size.
         */
        try {
            // The mask isolates the size bits of screenLayout, which also carries unrelated layout
            // flags.
            switch (appActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return "large";
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return "normal";
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return "small";
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return "xlarge";
                default:
                    return "undefined";
            }
        } catch(Exception ex) {
            Log.e(TAG, "getParadigm:" + (ex.getMessage() == null ? "getParadigm failed!" : ex.getMessage()));
            // Any failure, such as a null activity, yields "undefined" rather than throwing.
            return "undefined";
        }
    }

    public String getOrientation() {
        try {
            switch (appActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "landscape";
                case Configuration.ORIENTATION_PORTRAIT:
                    return "portrait";
                case Configuration.ORIENTATION_SQUARE:
                    return "square";
                default:
                    return "undefined";
            }
        } catch(Exception ex) {
            Log.e(TAG, "getOrientation:" + (ex.getMessage() == null ? "getOrientation failed!" : ex.getMessage()));
            return "undefined";
        }
    }

    public void setUiFlagLayoutHideNavigation(Boolean bUiFlagLayoutHideNavigation) {
        this.bUiFlagLayoutHideNavigation = bUiFlagLayoutHideNavigation;
    }

    public void hideNavigation()
    {
        Log.d(TAG, "hideNavigation");

        try {
            int sdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "sdkInt = " + sdkInt);

            // On KitKat and later, IMMERSIVE_STICKY makes the bars come back only briefly after a
            // swipe and then hide again; older versions get the same set of flags without it.
            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                mDecorView.setSystemUiVisibility(
                                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                    // Set the content to appear under the system bars so that the
                                                    // content doesn't resize when the system bars hide and show.
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide nav bar
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                );
            } else {
                mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                // Hide the nav bar and status bar
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            );

            }

            if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar actionBar = appActivity.getActionBar();
                // The action bar is hidden only if the activity has one.
                if (actionBar != null) {
                    actionBar.hide();
                }
            }

        } catch(Exception ex) {
            // Errors are logged and swallowed, for example the null decor view left by a null
            // activity, so the caller carries on with the bars still visible.
            Log.e(TAG, "hideNavigation:" + (ex.getMessage() == null ? "hideNavigation failed!" : ex.getMessage()));
        }
    }

    /**
     * Phones always go through hideNavigation. Tablets on KitKat and later also get the window
     * full-screen flag first, while older tablets get system UI flags chosen by
     * bUiFlagLayoutHideNavigation.
     */
    public void run()
    {
        if (!isTablet()) {

            hideNavigation();

        } else {

            Log.d(TAG, "run bUiFlagLayoutHideNavigation = " + bUiFlagLayoutHideNavigation);

            int sdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "sdkInt = " + sdkInt);

            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                Log.d(TAG, "super full screen is set bUiFlagLayoutHideNavigation = " + bUiFlagLayoutHideNavigation);
                appActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // setFlags with the same flag as its value and its mask turns full screen on while
                // leaving every other window flag unchanged.
                appActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                hideNavigation();
            } else {
                if (bUiFlagLayoutHideNavigation) {
                    mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                );
                } else {
                    // Without the layout-hide-navigation flag the content is laid out above the
                    // navigation bar.
                    mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        }
    }
}
