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

/**
 * Aggregated "ip" metric holding a flat list of purchases; merging just appends the lists.
 */
public final class InGamePurchaseMetric extends AggregatedMetric
{
  public static final String PURCHASE_AMOUNT_KEY = "purchaseAmount";
  public static final String PURCHASE_ID_KEY = "purchaseId";
  public static final String PURCHASE_PRICE_CURRENCY_KEY = "purchasePriceCurrency";
  public static final String PURCHASE_PRICE_KEY = "purchasePrice";
  public static final String PURCHASE_TYPE_KEY = "purchaseType";
  private static final long serialVersionUID = 1L;
  private String purchaseId;
  private CopyOnWriteArrayList purchases;

  /**
   * Copies the other metric's purchases into this list; returns false only for a null argument.
   */
  public boolean addEntry(InGamePurchaseMetric paramInGamePurchaseMetric)
  {
    if (paramInGamePurchaseMetric != null)
    {
      this.purchases.addAll(paramInGamePurchaseMetric.purchases);
      return true;
    }
    return false;
  }

  /**
   * Starts with one purchase stamped with the current session id; purchaseId keeps the raw id,
   * while the data stores it encoded.
   */
  public InGamePurchaseMetric(String paramString1, String paramString2, int paramInt, float paramFloat, String paramString3)
  {
    super("In Game Purchase", "ip");
    this.purchaseId = paramString1;
    InGamePurchaseData localInGamePurchaseData = new InGamePurchaseData(paramString1, paramString2, paramInt, paramFloat, paramString3);
    localInGamePurchaseData.addRecordParameter("sessionId", Long.valueOf(SDKClient.getInstance().getUsersStorages().getDataStorage().getSessionId()));
    this.purchases = new CopyOnWriteArrayList();
    this.purchases.add(localInGamePurchaseData);
  }

  /**
   * Sets the parameter on every purchase; the copy-on-write list allows this during concurrent
   * appends.
   */
  public void addRecordParameter(String paramString, Object paramObject)
  {
    Iterator localIterator = this.purchases.iterator();
    while (localIterator.hasNext())
      ((InGamePurchaseData)localIterator.next()).addRecordParameter(paramString, paramObject);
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
    return addEntry((InGamePurchaseMetric)metric);
  }

  /**
   * Emits one JSON object per purchase under "entries"; a JSON error stops the loop and returns
   * what was built so far.
   */
  public JSONObject toJSON()
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      JSONArray localJSONArray = new JSONArray();
      Iterator localIterator = this.purchases.iterator();
      while (localIterator.hasNext())
      {
        InGamePurchaseData localInGamePurchaseData = (InGamePurchaseData)localIterator.next();
        JSONObject localJSONObject2 = new JSONObject();
        localJSONObject2.put("purchaseId", localInGamePurchaseData.getPurchaseId());
        localJSONObject2.put("purchaseAmount", localInGamePurchaseData.getPurchaseAmount());
        localJSONObject2.put("purchasePriceCurrency", localInGamePurchaseData.getPurchasePriceCurrency());
        localJSONObject2.put("purchasePrice", localInGamePurchaseData.getPurchasePrice());
        localJSONObject2.put("purchaseType", localInGamePurchaseData.getPurchaseType());
        localJSONObject2.put("timestamp", localInGamePurchaseData.getTimestamp());
        HashMap localRecordParameters = localInGamePurchaseData.getRecordParameters();
        // Record parameters are merged into each purchase object after its fixed fields.
        putDataProperties(localJSONObject2, localRecordParameters);
        localJSONArray.put(localJSONObject2);
      }
      localJSONObject.put("entries", localJSONArray);
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    return localJSONObject;
  }
}
