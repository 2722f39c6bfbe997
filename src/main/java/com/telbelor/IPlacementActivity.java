package com.telbelor;

/**
 * The activity told when placement content has loaded and when it has closed.
 */
public interface IPlacementActivity {
    void onPlacementContentLoaded();
    /**
     * The game's activity replays queued placement events here, as AnalyticsTest checks.
     */
    void onPlacementContentClosed();
}
