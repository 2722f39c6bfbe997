/*
 * Holds a map of reported data, its creation time in milliseconds and a separate map of extra
 * values. It can also derive a new instance that keeps only the "cheater" entry. The extras map is
 * created on demand by both addExtra and getExtras, so callers can always write into the map that
 * getExtras returns.
 */
package com.eltenix.core.data.metrics.aggregated.cheater;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class CheaterInfo implements Serializable {
	private static final long serialVersionUID = 0L;
	private HashMap extras;

	private HashMap data;
	private long timestamp;

    public HashMap getData() {
        return data;
    }

    public void addExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap();
        }
        extras.put(key, value);
    }

    /**
     * A null argument clears the held data; otherwise every entry of the argument is copied into
     * the held map, replacing values under equal keys.
     */
    public void mergeData(HashMap data) {
        if (data == null) {
            this.data = null;
        }else {
            this.data.putAll(data);
        }
    }

    public CheaterInfo(HashMap data) {
        this.data = data;
        timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
        extras = new HashMap();
    }

    public HashMap getExtras() {
        if (extras == null) {
            extras = new HashMap();
        }
        return extras;
    }

    /**
     * Builds a new instance with a fresh timestamp and empty extras, whose data holds only the
     * "cheater" value when one is present, so that data may be empty; returns null when this
     * instance has no data.
     */
    public CheaterInfo filterCheater() {
        if (data != null) {
            HashMap cheaterData = new HashMap();
            if (data.get("cheater") != null) {
                cheaterData.put("cheater",data.get("cheater"));
            }
            return new CheaterInfo(cheaterData);
        }
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
