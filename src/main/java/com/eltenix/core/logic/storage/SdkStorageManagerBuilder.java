/*
 * Collects the user id, pending active user id, previous user id and level into one
 * SdkStorageManager created up front. build returns that same instance each time, so setters
 * called after build still change it. Sharing its package is what lets the builder call the
 * manager's package-private setters.
 */
package com.eltenix.core.logic.storage;

import android.content.Context;

public class SdkStorageManagerBuilder {

    private SdkStorageManager storageManager;

    public SdkStorageManagerBuilder(Context context) {
        storageManager = new SdkStorageManager(context);
    }

    public SdkStorageManagerBuilder setUserId(String userId) {
        storageManager.setUserId(userId);
        return this;
    }

    public SdkStorageManagerBuilder setPendingActiveUserId(String pendingActiveUserId) {
        storageManager.setPendingActiveUserId(pendingActiveUserId);
        return this;
    }

    public SdkStorageManagerBuilder setPrevUserId(String prevUserId) {
        storageManager.setPrevUserId(prevUserId);
        return this;
    }

    public SdkStorageManagerBuilder setLevel(int level) {
        storageManager.setLevel(level);
        return this;
    }

    public SdkStorageManager build() {
        return storageManager;
    }
}
