/*
 * Collects typed key/value parameters for a custom event in three separate maps for numbers,
 * strings and objects, whose combined size is capped. Each public put method checks the cap
 * through canAddParam and then hands off to a private helper that URL-encodes the key (and, for
 * strings, the value) as UTF-8 before storing. A refused put is only logged. The cap lives in a
 * static field that every constructor refreshes from the network storage, so all instances share
 * whichever limit was read most recently.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

import support.LabelBuilder;

public final class CustomEventParams
  implements Serializable
{
  private static final String TAG = "CustomEventParams";
  private static final long serialVersionUID = 1L;
  // Upper bound on parameters per event; replaced by the server setting when available
  private static int maxParamCount = 20;
  /**
   * Keys are stored URL-encoded, and putting an existing key again replaces its value, even across
   * number types, because all numbers share this map.
   */
  private HashMap numberParams = new HashMap();
  private HashMap stringParams = new HashMap();
  /**
   * Counted together with the other two maps toward the cap through getParamCount.
   */
  private HashMap objectParams = new HashMap();

  private void putNumberParam(String key, Number value)
  {
    if ((key != null) && (value != null))
    {
      try
      {
        // An encoding failure is logged and the parameter is dropped without any further signal to
        // the caller.
        this.numberParams.put(UrlEncoder.encode(key, "UTF-8"), value);
      }
      catch (Exception e)
      {
        CoreLog.e("ElteNix", "", e);
      }
    }
  }

  private void putStringParam(String key, String value)
  {
    if ((key != null) && (value != null))
    {
      try
      {
        // Both key and value are encoded here, whereas number values are stored as the boxed
        // objects given.
        this.stringParams.put(UrlEncoder.encode(key, "UTF-8"), UrlEncoder.encode(value, "UTF-8"));
      }
      catch (Exception e)
      {
        CoreLog.e("ElteNix", "", e);
      }
    }
  }

  private boolean canAddParam()
  {
    // The check runs before the put, so at the limit (e.g. 20 of 20) even overwriting an existing
    // key is refused.
    return getParamCount() < maxParamCount;
  }

  public HashMap getNumberParams()
  {
    // Returns the live map, so changes made through it affect getParamCount and therefore the cap
    // check.
    return this.numberParams;
  }

  public HashMap getObjectParams()
  {
    return this.objectParams;
  }

  public int getParamCount()
  {
    return this.numberParams.size() + this.stringParams.size() + this.objectParams.size();
  }

  public HashMap getStringParams()
  {
    return this.stringParams;
  }

  public CustomEventParams()
  {
    NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
    // Falls back to 20 when no network storage exists; because the field is static, constructing a
    // new instance changes the limit for instances already in use.
    maxParamCount = networkStorage == null ? 20 : networkStorage.getCustomEventParamsCount();
  }

  public void putDouble(String key, double value)
  {
    // A null key returns here without logging, before the cap is consulted.
    if (key == null)
      return;
    if (canAddParam())
      putNumberParam(key, Double.valueOf(value));
    else
      CoreLog.i(TAG, LabelBuilder.start("You have exceeded the maximum number of arguments for the event. Maximum count is ").append(maxParamCount).toString());
  }

  public void putFloat(String key, float value)
  {
    if (key == null)
      return;
    if (canAddParam())
      putNumberParam(key, Float.valueOf(value));
    else
      CoreLog.i("ElteNix", LabelBuilder.start("You have exceeded the maximum number of arguments for the event. Maximum count is ").append(maxParamCount).toString());
  }

  public void putInteger(String key, int value)
  {
    if (key == null)
      return;
    if (canAddParam())
      putNumberParam(key, Integer.valueOf(value));
    else
      CoreLog.i("ElteNix", LabelBuilder.start("You have exceeded the maximum number of arguments for the event. Maximum count is ").append(maxParamCount).toString());
  }

  public void putLong(String key, long value)
  {
    if (key == null)
      return;
    if (canAddParam())
      putNumberParam(key, Long.valueOf(value));
    else
      CoreLog.i("ElteNix", LabelBuilder.start("You have exceeded the maximum number of arguments for the event. Maximum count is ").append(maxParamCount).toString());
  }

  public void putString(String key, String value)
  {
    if (key == null)
      return;
    // A null value passes the cap check but is then ignored by putStringParam, so nothing is
    // stored and nothing is logged.
    if (canAddParam())
      putStringParam(key, value);
    else
      CoreLog.i("ElteNix", LabelBuilder.start("You have exceeded the maximum number of arguments for the event. Maximum count is ").append(maxParamCount).toString());
  }
}
