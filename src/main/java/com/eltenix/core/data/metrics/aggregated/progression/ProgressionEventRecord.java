/*
 * Represents one occurrence of a progression event: its state, its parameters, its start and end
 * times and an attribute map created on demand. A record is created with its start time. It may
 * take over another record's state and params via copyFrom. close ends it, merging the closing
 * record's params and setting the end time. toJsonWithDuration then serializes the params with a
 * duration derived from the two times.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ProgressionEventRecord implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private ProgressionEventState state;
    private ProgressionEventParams params;
    private long startTimestamp;
    private long endTimestamp;

    private HashMap attributes;

    public HashMap getAttributes() {
        if (attributes == null) {
            attributes = new HashMap();
        }
        return attributes;
    }

    public ProgressionEventState getState() {
        return state;
    }

    /**
     * Marks the record Closed, merges the other record's params into this one's and stamps the end
     * time with the current Unix time; other must be non-null, since its params are read.
     */
    public void close(ProgressionEventRecord other) {
        state = ProgressionEventState.Closed;
        params.merge(other.params);
        endTimestamp = DeviceUtils.getCurrentUnixTime();
    }

    /**
     * Takes the other record's state, its params object itself (shared, not copied) and its start
     * time, while this record's end time and attributes are kept.
     */
    public void copyFrom(ProgressionEventRecord other) {
        state = other.state;
        params = other.params;
        startTimestamp = other.startTimestamp;
    }

    public void putAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.put(key, value);
    }

    public ProgressionEventRecord(ProgressionEventParams params, ProgressionEventState state) {
        this.state = state;
        this.params = params;
        startTimestamp = DeviceUtils.getCurrentUnixTime();
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }


    public boolean isClosed() {
        return state == ProgressionEventState.Closed;
    }

    public JSONObject toJsonWithDuration() {
        JSONObject json = params.toJSON();
        // On a record never closed the end time is still 0, so the difference is negative and is
        // not written below.
        long duration = endTimestamp - startTimestamp;

        JSONObject paramsJson = json.optJSONObject("params");
        long jduration = paramsJson.optLong("duration", 0);
        // A nonzero duration already in the params wins, and the computed one only fills a missing
        // or zero value: start 100 and end 160 with no stored duration writes 60.
        if (jduration == 0 && duration > 0) {
            try {
                paramsJson.put("duration", duration);
            } catch (Exception e) {
            }
        }
        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProgressionEventRecord{");
        sb.append("eventState=").append(state);
        sb.append(", params=").append(params);
        sb.append(", timestampStart=").append(startTimestamp);
        sb.append(", timestampEnd=").append(endTimestamp);
        sb.append('}');
        return sb.toString();
    }

}
