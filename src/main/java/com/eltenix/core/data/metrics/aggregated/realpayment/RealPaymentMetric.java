/*
 * Aggregates real-money payments grouped under a caller-supplied name. The constructor builds a
 * RealPaymentData stamped with the current session id and files it in a one-element list under
 * that name. addEntry merges another metric's groups by name, appending to an existing list or
 * creating one. toJSON writes each group as {name, entries} with orderId, price, currencyCode and
 * timestamp per payment, while addRecordParameter and size visit every payment in every group.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric
{
  private static final long serialVersionUID = 1L;
  /**
   * Maps a group name to a CopyOnWriteArrayList of RealPaymentData; merging always appends into a
   * list owned by this map.
   */
  private HashMap entriesByName;

  public boolean addEntry(RealPaymentMetric other)
  {
    if (other != null)
    {
      Iterator iterator = other.entriesByName.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        String name = (String)entry.getKey();
        // A name seen for the first time gets a new list here, so the other metric's list objects
        // are never shared, only their elements.
        if (this.entriesByName.get(name) == null)
          this.entriesByName.put(name, new CopyOnWriteArrayList());
        ((CopyOnWriteArrayList)this.entriesByName.get(name)).addAll((Collection)entry.getValue());
      }
    }
    return false;
  }

  public RealPaymentMetric(String name, String paymentId, float price, String currencyCode)
  {
    super("Real payment", "rp");
    RealPaymentData payment = new RealPaymentData(paymentId, price, currencyCode);
    payment.addRecordParameter("sessionId", Long.valueOf(SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId()));
    this.entriesByName = new HashMap();
    this.entriesByName.put(name, new CopyOnWriteArrayList());
    ((CopyOnWriteArrayList)this.entriesByName.get(name)).add(payment);
  }

  public void addRecordParameter(String key, Object value)
  {
    Iterator listIterator = this.entriesByName.entrySet().iterator();
    while (listIterator.hasNext())
    {
      Iterator paymentIterator = ((CopyOnWriteArrayList)((Map.Entry)listIterator.next()).getValue()).iterator();
      while (paymentIterator.hasNext())
        ((RealPaymentData)paymentIterator.next()).addRecordParameter(key, value);
    }
  }

  public int size()
  {
    // Sums list sizes across groups, e.g. groups of 1 and 3 payments give 4.
    int count = 0;
    Iterator iterator = this.entriesByName.values().iterator();
    while (iterator.hasNext())
      count += ((CopyOnWriteArrayList)iterator.next()).size();
    return count;
  }

  public boolean addEntry(Metric metric)
  {
    // An argument that is not a RealPaymentMetric raises ClassCastException.
    return addEntry((RealPaymentMetric)metric);
  }

  public JSONObject toJSON()
  {
    JSONObject json = new JSONObject();
    try
    {
      JSONArray groups = new JSONArray();
      Iterator groupIterator = this.entriesByName.entrySet().iterator();
      while (groupIterator.hasNext())
      {
        Map.Entry group = (Map.Entry)groupIterator.next();
        JSONObject groupJson = new JSONObject();
        // Only the group name is encoded here; id and currency were already encoded in
        // RealPaymentData.
        groupJson.put("name", UrlEncoder.encode((String)group.getKey(), "UTF-8"));
        JSONArray entries = new JSONArray();
        Iterator paymentIterator = ((CopyOnWriteArrayList)group.getValue()).iterator();
        while (paymentIterator.hasNext())
        {
          RealPaymentData payment = (RealPaymentData)paymentIterator.next();
          JSONObject paymentJson = new JSONObject();
          // The payment id is emitted under the key orderId and the currency under currencyCode,
          // names that differ from the getters.
          paymentJson.put("orderId", payment.getPaymentId());
          paymentJson.put("price", payment.getInAppPrice());
          paymentJson.put("currencyCode", payment.getInAppCurrencyISOCode());
          paymentJson.put("timestamp", payment.getTimestamp());
          HashMap recordParameters = payment.getRecordParameters();
          putDataProperties(paymentJson, recordParameters);
          entries.put(paymentJson);
        }
        groupJson.put("entries", entries);
        groups.put(groupJson);
      }
      json.put("entries", groups);
    }
    catch (Exception e)
    {
      // Errors are only printed, so callers can receive a partial or empty object.
      e.printStackTrace();
    }
    return json;
  }
}
