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

/**
 * Aggregated "rp" metric that groups payments by name, each name holding a copy-on-write list.
 */
public final class RealPaymentMetric extends AggregatedMetric
{
  private static final long serialVersionUID = 1L;
  private HashMap entriesByName;

  /**
   * Always creates or extends this metric's own list for each name, so no list is shared with the
   * argument.
   */
  public boolean addEntry(RealPaymentMetric paramRealPaymentMetric)
  {
    if (paramRealPaymentMetric != null)
    {
      Iterator localIterator1 = paramRealPaymentMetric.entriesByName.entrySet().iterator();
      while (localIterator1.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator1.next();
        String str = (String)localEntry.getKey();
        if (this.entriesByName.get(str) == null)
          this.entriesByName.put(str, new CopyOnWriteArrayList());
        ((CopyOnWriteArrayList)this.entriesByName.get(str)).addAll((Collection)localEntry.getValue());
      }
    }
    // Returns false even after a successful merge, and also for a null argument.
    return false;
  }

  /**
   * The first argument is the grouping name; the second becomes the encoded order id of the single
   * initial payment.
   */
  public RealPaymentMetric(String paramString1, String paramString2, float paramFloat, String paramString3)
  {
    super("Real payment", "rp");
    RealPaymentData localRealPaymentData = new RealPaymentData(paramString2, paramFloat, paramString3);
    localRealPaymentData.addRecordParameter("sessionId", Long.valueOf(SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId()));
    this.entriesByName = new HashMap();
    this.entriesByName.put(paramString1, new CopyOnWriteArrayList());
    ((CopyOnWriteArrayList)this.entriesByName.get(paramString1)).add(localRealPaymentData);
  }

  public void addRecordParameter(String paramString, Object paramObject)
  {
    Iterator localIterator1 = this.entriesByName.entrySet().iterator();
    while (localIterator1.hasNext())
    {
      Iterator localIterator2 = ((CopyOnWriteArrayList)((Map.Entry)localIterator1.next()).getValue()).iterator();
      while (localIterator2.hasNext())
        ((RealPaymentData)localIterator2.next()).addRecordParameter(paramString, paramObject);
    }
  }

  /**
   * Total number of payments across all names.
   */
  public int size()
  {
    int i = 0;
    Iterator localIterator = this.entriesByName.values().iterator();
    while (localIterator.hasNext())
      i += ((CopyOnWriteArrayList)localIterator.next()).size();
    return i;
  }

  public boolean addEntry(Metric metric)
  {
    return addEntry((RealPaymentMetric)metric);
  }

  /**
   * Builds {"entries":[{"name":..., "entries":[payments]}]}; the name is URL-encoded at this
   * point, while payment fields were encoded at creation.
   */
  public JSONObject toJSON()
  {
    JSONObject localJSONObject1 = new JSONObject();
    try
    {
      JSONArray localJSONArray1 = new JSONArray();
      Iterator localIterator1 = this.entriesByName.entrySet().iterator();
      while (localIterator1.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator1.next();
        JSONObject localJSONObject2 = new JSONObject();
        localJSONObject2.put("name", UrlEncoder.encode((String)localEntry.getKey(), "UTF-8"));
        JSONArray localJSONArray2 = new JSONArray();
        Iterator localIterator2 = ((CopyOnWriteArrayList)localEntry.getValue()).iterator();
        while (localIterator2.hasNext())
        {
          RealPaymentData localRealPaymentData = (RealPaymentData)localIterator2.next();
          JSONObject localJSONObject3 = new JSONObject();
          localJSONObject3.put("orderId", localRealPaymentData.getPaymentId());
          localJSONObject3.put("price", localRealPaymentData.getInAppPrice());
          localJSONObject3.put("currencyCode", localRealPaymentData.getInAppCurrencyISOCode());
          localJSONObject3.put("timestamp", localRealPaymentData.getTimestamp());
          HashMap localRecordParameters = localRealPaymentData.getRecordParameters();
          putDataProperties(localJSONObject3, localRecordParameters);
          localJSONArray2.put(localJSONObject3);
        }
        localJSONObject2.put("entries", localJSONArray2);
        localJSONArray1.put(localJSONObject2);
      }
      localJSONObject1.put("entries", localJSONArray1);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return localJSONObject1;
  }
}
