/*
 * Bundles a list of per-user metrics storages with a user id, a previous user id and a network
 * storage. syncUserIds copies the last storage's user id and previous id onto every other storage.
 * mergeStorages folds each later storage's people data into the first and drops those whose size
 * is zero afterwards. removeFirstStorage pops the head of the list. The list must be set before
 * any of these three runs.
 */
package com.eltenix.core.utils.metrics;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

public class MetricsGroup {

    private ArrayList<MetricsStorage> metricsStorages;
    private String userId;
    private String prevUserId;

    private NetworkStorage networkStorage;

    public MetricsGroup() {
    }

    public String getUserId() {
        return userId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMetricsStorages(ArrayList<MetricsStorage> metricsStorages) {
        this.metricsStorages = metricsStorages;
    }

    public ArrayList<MetricsStorage> getMetricsStorages() {
        return metricsStorages;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void syncUserIds() {
        // With zero or one storage there is nothing to sync.
        if (metricsStorages.size() > 1) {
            MetricsStorage lastStorage = metricsStorages.get(metricsStorages.size() - 1);
            for (int i = 0; i < metricsStorages.size() - 1; i++) {
                MetricsStorage ms = metricsStorages.get(i);
                ms.setUserId(lastStorage.getUserId());
                ms.setPrevUserId(lastStorage.getPrevUserId());
            }
        }
    }

    public void mergeStorages() {
        // Example: [A, B, C] where B is empty after absorption gives [A, C]; A itself is never
        // removed.
        if (metricsStorages.size() > 1) {
            MetricsStorage first = metricsStorages.get(0);
            ArrayList<MetricsStorage> toRemove = new ArrayList<MetricsStorage>();
            for (int i = 1; i < metricsStorages.size(); i++) {
                MetricsStorage ms = metricsStorages.get(i);
                first.absorbPeopleData(ms);
                if (ms.size() == 0) toRemove.add(ms);
            }
            // Removal waits until after the loop so indices do not shift while iterating.
            metricsStorages.removeAll(toRemove);
        }
    }

    public MetricsStorage removeFirstStorage() {
        // Returns null on an empty list.
        if (metricsStorages.size() > 0) {
            MetricsStorage storage = metricsStorages.get(0);
            metricsStorages.remove(storage);
            return storage;
        }
        return null;
    }
}
