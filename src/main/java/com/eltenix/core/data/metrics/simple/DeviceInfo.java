/*
 * Builds the "Device Info" metric by reading hardware, OS and identifier values through helper
 * utilities and adding each one as a named parameter on the inherited Metric. Both constructors
 * run the same collectDeviceInfo pass and differ only in how the advertising ID is supplied. Each
 * helper wraps its lookups in try/catch and logs failures, so a failing lookup leaves only that
 * parameter out while collection continues.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.TelephonyUtils;
import com.eltenix.core.utils.RootChecker;
import com.eltenix.core.utils.log.CoreLog;

import udid.UdidProvider;

import odin.OdinUtils;

public final class DeviceInfo
  extends Metric
{
  private static final long serialVersionUID = 3L;
  
  private void addRootedParameter()
  {
    try
    {
      // The root check is stored as 1 or 0 rather than a boolean; if it throws, no parameter is
      // added.
      addParameter("isRooted", RootChecker.isRooted() ? 1 : 0);
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get is device rooted failed, message " + e.getMessage(), e);
    }
  }
  
  private void addSerialIdParameter()
  {
    try
    {
      String serialId = DeviceUtils.getSerialId();
      // A null serial is skipped, so the key is absent rather than present with no value.
      if (serialId != null) {
        addParameter("serialId", serialId);
      }
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get serial number failed, message " + e.getMessage(), e);
    }
  }
  
  /**
   * Each screen value has its own try block, so a failure reading the resolution does not stop DPI
   * or inches from being added.
   */
  private void addScreenParameters(Context context)
  {
    try
    {
      Point resolution = DeviceUtils.getScreenResolutionSorted(context);
      // The sorted point is written as "<x>x<y>", e.g. a point of (1080, 1920) gives "1080x1920".
      addParameter("screenResolution", resolution.x + "x" + resolution.y);
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get device resolution failed, message " + e.getMessage(), e);
    }
    try
    {
      addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get device resolution failed, message " + e.getMessage(), e);
    }
    try
    {
      addParameter("inch", DeviceUtils.getScreenInches(context));
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get device resolution failed, message " + e.getMessage(), e);
    }
  }
  
  private void addImeiParameter(Context context)
  {
    try
    {
      String imei = TelephonyUtils.getImei(context);
      // Both null and empty IMEI values are skipped.
      if ((imei != null) && (!imei.equals(""))) {
        addParameter("imei", imei);
      }
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get IMEI failed, message " + e.getMessage(), e);
    }
  }
  
  /**
   * The three IDs are fetched in separate try blocks so one failing provider does not drop the
   * other two.
   */
  private void addIdParameters(Context context)
  {
    try
    {
      addParameter("androidId", DeviceUtils.getAndroidID(context));
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get ID failed, message " + e.getMessage(), e);
    }
    try
    {
      addParameter("odin", OdinUtils.getOdin(context));
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get ID failed, message " + e.getMessage(), e);
    }
    try
    {
      addParameter("d2dUdid", UdidProvider.getUdid(context));
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get ID failed, message " + e.getMessage(), e);
    }
  }
  
  private void addMacAddressParameter(Context context)
  {
    try
    {
      String macAddress = TelephonyUtils.getMacAddress(context);
      // Only an empty string is filtered here; a null address throws inside the try and is logged
      // like any other failure.
      if (!macAddress.equals("")) {
        addParameter("macWifi", macAddress);
      }
      return;
    }
    catch (Exception e)
    {
      CoreLog.e("ElteNix", "Get mac address failed, message " + e.getMessage(), e);
    }
  }
  
  private void collectDeviceInfo(Context context)
  {
    addSerialIdParameter();
    addParameter("deviceVersion", Build.VERSION.RELEASE);
    addScreenParameters(context);
    addParameter("deviceOS", "Android");
    addRootedParameter();
    addMacAddressParameter(context);
    addImeiParameter(context);
    addIdParameters(context);
    // Unlike the helpers above, these last three calls are not wrapped, so an exception here
    // propagates out of the constructor.
    addParameter("manufacturer", DeviceUtils.getManufacturer());
    addParameter("model", DeviceUtils.getModel());
    addParameter("timeZoneOffset", DeviceUtils.getTimeZoneOffset());
  }
  
  public DeviceInfo(Context context)
  {
    super("Device Info", "di");
    // This constructor does not add an advertising ID itself; it is left to the callback bound to
    // this instance.
    DeviceUtils.getAdvertiserID(context, new DeviceInfo$AdvertiserIdCallback(this));
    collectDeviceInfo(context);
  }
  
  public DeviceInfo(Context context, String advertisingId)
  {
    super("Device Info", "di");
    // The caller's advertising ID is added first, before any collected value, with no null or
    // empty check.
    addParameter("advertisingId", advertisingId);
    collectDeviceInfo(context);
  }
}
