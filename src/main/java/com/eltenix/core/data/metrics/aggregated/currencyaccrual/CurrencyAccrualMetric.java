/*
 * Aggregates currency accruals per currency name, each name mapping to a list of accrual records
 * that carry an amount, a timestamp and a count. A metric built with an amount starts with one
 * record for one currency. Merging another metric adopts its lists for names not seen yet and
 * folds its records into existing lists, where a repeat raises a count instead of adding a record.
 * size counts stored records, and toJSON writes one object per currency with its records.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric {

    private static final long serialVersionUID = 5l;

    /**
     * Keys are currency names and values are CopyOnWriteArrayList of CurrencyAccrualData; only the
     * two-argument constructor creates this map.
     */
    private HashMap entriesByKey;

    @Override
    public boolean addEntry(Metric metric) {
        // The cast means any other Metric type fails with ClassCastException before anything is
        // merged.
        return addEntry((CurrencyAccrualMetric) metric);
    }

    public CurrencyAccrualMetric() {
        super("Currency Accrual", "ca");
    }

    public CurrencyAccrualMetric(float amount, String currencyName) {
        super("Currency Accrual", "ca");
        entriesByKey = new HashMap();
        entriesByKey.put(currencyName, new CopyOnWriteArrayList());
        ((CopyOnWriteArrayList)entriesByKey.get(currencyName)).add(new CurrencyAccrualData(amount));
    }


    /**
     * The incoming metric's records are added by reference, so a record whose count is raised
     * later here is the same object the other metric holds. Returns false in every case, whether
     * or not anything was merged.
     */
    public boolean addEntry(CurrencyAccrualMetric metric) {
        if (metric != null) {
            for (Iterator iterator = metric.entriesByKey.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String name = (String)entry.getKey();
                if (entriesByKey.get(name) == null) {
                    // For a name not seen yet, the incoming records are taken over as they are,
                    // without the duplicate check below, even when the incoming list itself
                    // repeats an amount and timestamp.
                    entriesByKey.put(name, new CopyOnWriteArrayList());
                    ((CopyOnWriteArrayList)entriesByKey.get(name)).addAll((Collection)entry.getValue());
                } else {
                    incoming:
                    for (Object incomingObj : (CopyOnWriteArrayList)entry.getValue()) {
                        CurrencyAccrualData incomingData = (CurrencyAccrualData)incomingObj;
                        // An entry with the same amount and timestamp only has its count raised.
                        for (Object existingObj : (CopyOnWriteArrayList)entriesByKey.get(name)) {
                            CurrencyAccrualData existingData = (CurrencyAccrualData)existingObj;
                            // Amounts are compared with exact float equality: an existing 5.0 at
                            // timestamp 1000 and an incoming 5.0 at 1000 call increment on the
                            // existing record, while an incoming 5.0 at 1001 is appended.
                            if ((existingData.getAmount() == incomingData.getAmount()) && (existingData.getTimestamp() == incomingData.getTimestamp())) {
                                existingData.increment();
                                continue incoming;
                            }
                        }
                        ((CopyOnWriteArrayList)entriesByKey.get(name)).add(incomingData);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int size() {
        // Counts stored records, not accrual events: a record whose count was raised to 3 still
        // adds 1.
        int total = 0;
        for (Iterator iterator = this.entriesByKey.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            total += ((CopyOnWriteArrayList)entry.getValue()).size();
        }
        return total;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> r : (Set<Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>>>)entriesByKey.entrySet()) {
                JSONObject jr = new JSONObject();
                JSONArray data = new JSONArray();
                // The currency name is URL-encoded as UTF-8 before output.
                jr.put("name", UrlEncoder.encode( r.getKey(), "UTF-8"));
                for (CurrencyAccrualData accrual : r.getValue()) {
                    JSONObject jd = new JSONObject();
                    // Amount is written as the per-record amount times its count, e.g. amount 2.5
                    // with count 3 writes 7.5.
                    jd.put("amount", accrual.getAmount()*accrual.getCount());
                    jd.put("timestamp", accrual.getTimestamp());
                    jd.put("count", accrual.getCount());
                    data.put(jd);
                }
                jr.put("entries", data);
                entries.put(jr);
            }
            json.put("entries", entries);
        }
        catch (Exception e) {
            // On failure the output keeps whatever was put before the exception, and the exception
            // is only printed.
            e.printStackTrace();
        }
        return json;
    }
}
