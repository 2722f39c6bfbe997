/*
 * Holds one real-money payment: the payment id and currency code URL-encoded as UTF-8, the price
 * as given, a creation timestamp, and a map of extra record parameters that RealPaymentMetric
 * reads back when building JSON.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class RealPaymentData
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String inAppCurrencyISOCode;
  private float inAppPrice;
  private String paymentId;
  private HashMap recordParameters;
  private long timestamp;

  public RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode)
  {
    try
    {
      this.paymentId = UrlEncoder.encode(paymentId, "UTF-8");
      this.inAppPrice = inAppPrice;
      this.inAppCurrencyISOCode = UrlEncoder.encode(inAppCurrencyISOCode, "UTF-8");
      // Timestamp and map are set inside the try, so after an encoding failure the timestamp stays
      // 0 and the map stays null until first used.
      this.timestamp = DeviceUtils.getCurrentUnixTimeInMillis();
      this.recordParameters = new HashMap();
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "", e);
    }
  }

  public void addRecordParameter(String key, Object value)
  {
    if (this.recordParameters == null)
      this.recordParameters = new HashMap();
    // Repeated keys overwrite, e.g. a second sessionId replaces the first.
    this.recordParameters.put(key, value);
  }

  public String getInAppCurrencyISOCode()
  {
    return this.inAppCurrencyISOCode;
  }

  public float getInAppPrice()
  {
    return this.inAppPrice;
  }

  public String getPaymentId()
  {
    return this.paymentId;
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
