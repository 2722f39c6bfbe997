package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One in-game purchase, with its text fields URL-encoded and its timestamp taken when the object
 * is created.
 */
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

  public InGamePurchaseData(String paramString1, String paramString2, int paramInt, float paramFloat, String paramString3)
  {
    // If encoding fails, the fields after the failing one stay null, but the timestamp is still
    // set below.
    try
    {
      this.purchaseId = UrlEncoder.encode(paramString1, "UTF-8");
      this.purchaseType = UrlEncoder.encode(paramString2, "UTF-8");
      this.purchaseAmount = paramInt;
      this.purchasePrice = paramFloat;
      this.purchasePriceCurrency = UrlEncoder.encode(paramString3, "UTF-8");
      this.recordParameters = new HashMap();
    }
    catch (Exception localException)
    {
      CoreLog.e("ElteNix", "", localException);
    }
    this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
  }

  /**
   * The map is created lazily because a failed constructor can leave it null.
   */
  public void addRecordParameter(String paramString, Object paramObject)
  {
    if (this.recordParameters == null)
      this.recordParameters = new HashMap();
    this.recordParameters.put(paramString, paramObject);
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

  /**
   * Never returns null, so callers can add to or iterate the result directly.
   */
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
