/*
 * Holds one in-game purchase: its id, type and currency URL-encoded as UTF-8, the amount and price
 * as given, a creation timestamp, and a map of extra record parameters. InGamePurchaseMetric
 * collects these objects and reads them back through the getters when building JSON.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class InGamePurchaseData
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private int purchaseAmount;
  private String purchaseId;
  private float purchasePrice;
  private String purchasePriceCurrency;
  private String purchaseType;
  private HashMap recordParameters;
  private long timestamp;

  public InGamePurchaseData(String purchaseId, String purchaseType, int purchaseAmount, float purchasePrice, String purchasePriceCurrency)
  {
    try
    {
      this.purchaseId = UrlEncoder.encode(purchaseId, "UTF-8");
      this.purchaseType = UrlEncoder.encode(purchaseType, "UTF-8");
      this.purchaseAmount = purchaseAmount;
      this.purchasePrice = purchasePrice;
      this.purchasePriceCurrency = UrlEncoder.encode(purchasePriceCurrency, "UTF-8");
      // If any encoding above throws, this line is skipped and the map stays null, which is why
      // addRecordParameter and getRecordParameters create it on demand.
      this.recordParameters = new HashMap();
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "", e);
    }
    // The timestamp is set outside the try, so it is recorded in milliseconds even when encoding
    // failed.
    this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
  }

  public void addRecordParameter(String key, Object value)
  {
    if (this.recordParameters == null)
      this.recordParameters = new HashMap();
    // An existing key is overwritten, e.g. adding sessionId twice keeps the later value.
    this.recordParameters.put(key, value);
  }

  public int getPurchaseAmount()
  {
    return this.purchaseAmount;
  }

  public String getPurchaseId()
  {
    return this.purchaseId;
  }

  public float getPurchasePrice()
  {
    return this.purchasePrice;
  }

  public String getPurchasePriceCurrency()
  {
    return this.purchasePriceCurrency;
  }

  public String getPurchaseType()
  {
    return this.purchaseType;
  }

  public HashMap getRecordParameters()
  {
    if (this.recordParameters == null)
      this.recordParameters = new HashMap();
    return this.recordParameters;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }
}
