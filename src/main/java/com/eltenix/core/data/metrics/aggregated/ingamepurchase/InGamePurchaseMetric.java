/*
 * Aggregates in-game purchase records. The constructor wraps the given purchase details in an
 * InGamePurchaseData stamped with the current session id, addEntry appends another metric's
 * purchases, and toJSON emits every purchase as one flat "entries" array. Purchases live in a
 * CopyOnWriteArrayList, so the iterations in addRecordParameter, size and toJSON each see a
 * snapshot and are not disturbed by concurrent appends.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InGamePurchaseMetric extends AggregatedMetric
{
  /**
   * These values match the literal field names toJSON writes for each purchase.
   */
  public static final String PURCHASE_AMOUNT_KEY = "purchaseAmount";
  public static final String PURCHASE_ID_KEY = "purchaseId";
  public static final String PURCHASE_PRICE_CURRENCY_KEY = "purchasePriceCurrency";
  public static final String PURCHASE_PRICE_KEY = "purchasePrice";
  public static final String PURCHASE_TYPE_KEY = "purchaseType";
  private static final long serialVersionUID = 1L;
  /**
   * Holds the id passed to the constructor; it is not updated when other metrics' purchases are
   * merged in.
   */
  private String purchaseId;
  private CopyOnWriteArrayList purchases;

  public boolean addEntry(InGamePurchaseMetric other)
  {
    if (other != null)
    {
      // Copies the other metric's element references into this list; the data objects themselves
      // are shared, so record parameters added later through either metric reach both.
      this.purchases.addAll(other.purchases);
      return true;
    }
    return false;
  }

  public InGamePurchaseMetric(String purchaseId, String purchaseType, int purchaseAmount, float purchasePrice, String purchasePriceCurrency)
  {
    super("In Game Purchase", "ip");
    this.purchaseId = purchaseId;
    InGamePurchaseData purchase = new InGamePurchaseData(purchaseId, purchaseType, purchaseAmount, purchasePrice, purchasePriceCurrency);
    purchase.addRecordParameter("sessionId", Long.valueOf(SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId()));
    this.purchases = new CopyOnWriteArrayList();
    this.purchases.add(purchase);
  }

  public void addRecordParameter(String key, Object value)
  {
    Iterator iterator = this.purchases.iterator();
    while (iterator.hasNext())
      ((InGamePurchaseData)iterator.next()).addRecordParameter(key, value);
  }

  public String getPurchaseId()
  {
    return this.purchaseId;
  }

  public int size()
  {
    return this.purchases.size();
  }

  public boolean addEntry(Metric metric)
  {
    // An argument that is not an InGamePurchaseMetric raises ClassCastException.
    return addEntry((InGamePurchaseMetric)metric);
  }

  public JSONObject toJSON()
  {
    JSONObject json = new JSONObject();
    try
    {
      JSONArray entries = new JSONArray();
      Iterator iterator = this.purchases.iterator();
      while (iterator.hasNext())
      {
        InGamePurchaseData purchase = (InGamePurchaseData)iterator.next();
        JSONObject purchaseJson = new JSONObject();
        // Id, type and currency were already URL-encoded by InGamePurchaseData, so they are
        // written as stored.
        purchaseJson.put("purchaseId", purchase.getPurchaseId());
        purchaseJson.put("purchaseAmount", purchase.getPurchaseAmount());
        purchaseJson.put("purchasePriceCurrency", purchase.getPurchasePriceCurrency());
        purchaseJson.put("purchasePrice", purchase.getPurchasePrice());
        purchaseJson.put("purchaseType", purchase.getPurchaseType());
        purchaseJson.put("timestamp", purchase.getTimestamp());
        HashMap recordParameters = purchase.getRecordParameters();
        putDataProperties(purchaseJson, recordParameters);
        entries.put(purchaseJson);
      }
      json.put("entries", entries);
    }
    catch (JSONException e)
    {
      // A JSON error is only printed, and the returned object may then lack the entries key.
      e.printStackTrace();
    }
    return json;
  }
}
