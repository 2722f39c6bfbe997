/*
 * Builds the "User Info" metric from the device locale, carrier, network operator and HTTP user
 * agent, plus an optional cross-user ID and registration time. Optional values are added only when
 * present, and telephony lookups log and skip on failure instead of aborting construction.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.TelephonyUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.util.Locale;

public final class UserInfo
  extends Metric
{
  private static final long serialVersionUID = 3534202138558134410L;
  
  private void addCarrierParameter(Context context)
  {
    try
    {
      String carrierName = TelephonyUtils.getCarrierName(context);
      // An empty carrier name is skipped; a null one throws inside the try and is only logged.
      if (!carrierName.equals("")) {
        addParameter("carrier", carrierName);
      }
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get carrier name failed, message " + e.getMessage(), e);
    }
  }
  
  private void addNetworkOperatorParameter(Context context)
  {
    try
    {
      int networkOperator = TelephonyUtils.getNetworkOperator(context);
      // Zero is treated as no operator and left out.
      if (networkOperator != 0) {
        addParameter("networkOperator", networkOperator);
      }
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get network operator failed, message " + e.getMessage(), e);
    }
  }
  
  private void addUserAgentParameter()
  {
    try
    {
      addParameter("userAgent", System.getProperty("http.agent"));
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get user agent failed, message " + e.getMessage(), e);
    }
  }
  
  public UserInfo(Context context)
  {
    // Uses the SDK client's user UDID as crossUid and 0 for registered, so this path never adds
    // the registered parameter.
    this(context, SDKClient.getInstance().getUserUdid(), 0L);
  }
  
  public UserInfo(Context context, String crossUid, long registered)
  {
    super("User Info", "ui");
    Locale locale = context.getResources().getConfiguration().locale;
    // Falls back to an empty string when the configuration has no locale, so "locale" is always
    // added.
    String localeName = "";
    if (locale != null) {
      localeName = locale.toString();
    }
    addParameter("locale", localeName);
    addCarrierParameter(context);
    addNetworkOperatorParameter(context);
    addUserAgentParameter();
    if ((crossUid != null) && (!crossUid.equals(""))) {
      addParameter("crossUid", crossUid);
    }
    // Only positive registration times are recorded.
    if (registered > 0L) {
      addParameter("registered", registered);
    }
  }
}
