/*
 * Holds the network storage and per-user storages together with the user id, previous user id,
 * pending active user id and level supplied through the builder. The expected order is
 * loadStorages, which reads both storages from disk and folds legacy single-user files into the
 * per-user storage, then syncUserStorages to settle the active user, then sendMetrics and
 * saveStorages. syncUserStorages, setTrackingAvailable and isTrackingAvailable dereference
 * usersStorages directly, so they need loadStorages first, while getActiveUserId and isReadyToSend
 * tolerate its absence.
 */
package com.eltenix.core.logic.storage;

import android.content.Context;
import android.util.Log;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallChecker;
import com.eltenix.core.utils.log.CoreLog;

import java.util.HashMap;

public class SdkStorageManager {

    private final Context context;
    private NetworkStorage networkStorage;
    private UsersStorages usersStorages;
    private String userId;
    private String prevUserId;
    private String pendingActiveUserId;
    /**
     * Zero counts as "not set": on a first run syncUserStorages passes the level only when it is
     * non-zero.
     */
    private int level = 0;

    SdkStorageManager(Context context) {
        this.context = context;
    }

    /**
     * With no users yet, the pending id, or the empty string, becomes the active user, and the
     * pending id is cleared; with existing users, the pending id and level are applied as updates
     * instead. Example: no users, pending null, level 5 gives setActiveUserId("", 5).
     */
    public void syncUserStorages() {
        if (usersStorages.getUsersCount() == 0) {
            if (pendingActiveUserId != null) {
                usersStorages.setActiveUserId(pendingActiveUserId);
                pendingActiveUserId = null;
            } else {
                if (level != 0) {
                    usersStorages.setActiveUserId("", level);
                } else {
                    usersStorages.setActiveUserId("");
                }
            }
        } else {
            if (pendingActiveUserId == null) {
                // A null pending id becomes the empty string, which stays stored in the field
                // afterwards.
                pendingActiveUserId = "";
            }
            usersStorages.updateActiveUserId(pendingActiveUserId);
            usersStorages.updateCurrentLevel(level);
            usersStorages.getInfoIfNotExist();
        }

        usersStorages.clearNotClosedProgression();
        usersStorages.checkForChangeIds();

        // Only ever sets the flag to true; this class never clears it.
        if (InstallChecker.isNewInstall(context)) {
            usersStorages.setNewInstall(true);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    public int setLevel(int level) {
        this.level = level;
        return level;
    }

    /**
     * Package-private setters, reached through SdkStorageManagerBuilder.
     */
    void setUserId(String userId) {
        this.userId = userId;
    }

    void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    void setPendingActiveUserId(String pendingActiveUserId) {
        this.pendingActiveUserId = pendingActiveUserId;
    }

    public String getActiveUserId() {
        return usersStorages != null ? usersStorages.getActiveUserId() : null;
    }

    public String getUserId() {
        return userId;
    }

    public void setNetworkStorage(NetworkStorage storage) {
        networkStorage = storage;
    }

    public void setTrackingAvailable(boolean trackingAvailable) {
        usersStorages.setTrackingAvailable(trackingAvailable);
    }

    /**
     * Runs only when the legacy DataStorage file exists. It copies that file's user id and level
     * into the legacy MetricsStorage, stores both under that user id along with the saved
     * advertising id and udids, then deletes both legacy files. It writes into usersStorages, so
     * usersStorages must already be loaded.
     */
    private void migrateLegacyStorages() {
        if (IOUtils.isStorageExist(context, DataStorage.NAME)) {

            // read legacy storages
            DataStorage dataStorage = IOUtils.loadDataStorage(context);
            MetricsStorage oldStorage = IOUtils.loadStorage(context, MetricsStorage.class, "MetricsStorage", true);

            //prepare new storages
            String uId = dataStorage.getUserId();
            oldStorage.setUserId(uId);
            oldStorage.setLevel(dataStorage.getLevel(), null, false);

            //save to new storages
            usersStorages.putDataStorage(uId, dataStorage);
            usersStorages.putMetricsStorage(uId, oldStorage);
            usersStorages.setSavedAdvertisingId(dataStorage.getSavedAdvertisingId());
            usersStorages.setSavedUdids(dataStorage.getSavedUdids());

            // Deleting the legacy files is what stops the next loadStorages from migrating them
            // again over the current data.
            IOUtils.deleteStorage(context, DataStorage.NAME);
            IOUtils.deleteStorage(context, "MetricsStorage");
        }
    }

    public Context getContext() {
        return context;
    }

    public int getCustomEventParamsLimit() {
        // Falls back to 10 parameters when no network storage has been loaded or set.
        return (networkStorage != null) ? networkStorage.getCustomEventParamsCount() : 10;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public UsersStorages getUsersStorages() {
        return usersStorages;
    }

    public void sendMetrics() {
        if (isReadyToSend()) {
            usersStorages.sendMetrics(context, networkStorage);
        }
    }

    public boolean isReadyToSend() {
        // Both storages must be present; sendMetrics silently does nothing otherwise.
        return (usersStorages != null && networkStorage != null);
    }

    public boolean isTrackingAvailable() {
        return usersStorages.isTrackingAvailable();
    }

    ///// Data processing

    public void loadStorages() {
        networkStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);
        usersStorages = IOUtils.loadStorage(context, UsersStorages.class, "UsersStorages", true);
        // Must follow the load of usersStorages, which the migration writes into.
        migrateLegacyStorages();

        int savedUserLevel = usersStorages.getLevel();
        String savedActiveUserId = usersStorages.getActiveUserId();
        HashMap usersDataStorages = usersStorages.getUsersDataStorages();
        Boolean isTrackingAvailable = usersStorages.isTrackingAvailable();

        Log.e("[SDK1 Migration] userId", savedActiveUserId);
        Log.e("[SDK1 Migration] Storag", usersDataStorages.toString());
        Log.e("[SDK1 Migration] level", savedUserLevel + "");
        Log.e("[SDK1 Migration] Track", isTrackingAvailable.toString());
    }

    public void saveStorages() {
        try {
            // If this save throws, the users storage below is not saved, and the exception is only
            // logged at debug level.
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
            IOUtils.saveStorage(context, usersStorages, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }
    }
}
