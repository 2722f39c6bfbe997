package com.telbelor;

/**
 * A loading indicator that can be shown and hidden.
 */
public interface IProgress {
    /**
     * Progressor calls show and hide only on the UI thread.
     */
    void show();
    void hide();
}
