/*
 * Declares static entry points implemented in native code, covering app state, session counts,
 * strings, OBB download progress, purchase results and navigation steps. Calling any of them
 * throws UnsatisfiedLinkError unless a loaded native library provides it.
 */
package com.telbelor;

class Callback {

    static native boolean IsAppFirstStarted();
    static native boolean IsPortIapPur();
    static native boolean IsGDPRAccept();
    static native String GetCurrentProfile();
    static native void SetPortIapPur(int bIsPortIapPur);
    static native void SetCountSession(int nCountSession);
    static native int GetCountSession();

    static native String getStringById(String id);
    static native void cleanResource();

    static native void onObbDownloadProgress(long totalProgress, long size, long speed, float downloadProgressF);
    static native void onObbDownloadStateChanged(int newState);
    static native void onObbDownloadCompleted();
    static native void addLotInfo(String lotId, String jsonInfo);
    static native void acceptPermisionNextStep();
    static native void fullBack();
    static native void fullHideWait();
    static native void goToMainMenu();
    static native void purchaseResult(boolean success);
}
