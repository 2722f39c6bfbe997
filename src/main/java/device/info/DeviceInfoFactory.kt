/*
 * Builds one of three device snapshots on demand: application data, device constants or display
 * resolution. The kind field is fixed at construction and is the only thing invoke checks to pick
 * which companion builder runs against the shared DeviceEnvironment, so each instance always
 * produces the same kind of result. The builders read the Android Context reached through
 * environment.components. Where a platform lookup fails, most of them fall back to an empty string
 * or zero, then wrap the values in the platform data classes.
 */
package device.info

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt
import security.RootHelper

internal class DeviceInfoFactory(
    private val environment: DeviceEnvironment,
    private val kind: Int
) : Lambda<Any>(0), Function0<Any> {

    /**
     * Any kind other than 0 or 1, including negative values, falls through to the resolution
     * branch.
     */
    override fun invoke(): Any =
        when (kind) {
            0 -> environment.appData()
            1 -> environment.deviceInfo()
            else -> environment.deviceResolution()
        }

    private companion object {
        /**
         * A failed version-name lookup yields an empty string for either caught exception, while
         * the version-code lookup catches only NameNotFoundException and falls back to 0.
         */
        val appData: DeviceEnvironment.() -> ApplicationData = {
            val versionContext = components.appHolder.appContext.context
            val appVersion: String = try {
                val packageInfo = versionContext.packageManager.getPackageInfo(versionContext.packageName, 0)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            } catch (e: IllegalStateException) {
                ""
            }
            val packetName = components.appHolder.appContext.context.packageName
            val codeContext = components.appHolder.appContext.context
            val appVersionCode = try {
                val packageInfo = codeContext.packageManager.getPackageInfo(codeContext.packageName, 0)
                // From API 28 the long version code is read; older releases widen the int
                // versionCode, so 42 becomes 42L.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                0L
            }
            val installerContext = components.appHolder.appContext.context
            val installerPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the install source's initiating package is used and earlier releases
                // use the older installer lookup; a null result becomes an empty string on both
                // paths.
                installerContext.packageManager.getInstallSourceInfo(installerContext.packageName).initiatingPackageName ?: ""
            } else {
                installerContext.packageManager.getInstallerPackageName(installerContext.packageName) ?: ""
            }

            ApplicationData(
                appVersion,
                packetName,
                appVersionCode,
                installerPackageName,
                "2.3.4",
                1L,
                "Native"
            )
        }

        /**
         * Collects identifiers, locale, root status and network details. timeZone is the current
         * UTC offset in seconds, so UTC+2 gives 7200000 / 1000 = 7200.
         */
        val deviceInfo: DeviceEnvironment.() -> DeviceConstants = {
            val androidId = Settings.Secure.getString((components.deviceInfo.hardware.context as Context).contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val osVersion = Build.VERSION.RELEASE
            val gaid = UUID.randomUUID().toString()
            // test-keys build, a known su binary or the helper's check marks the device as rooted
            val jailbroken = try {
                val tags = Build.TAGS
                // When the tags contain "test-keys", the file scan and the helper check are skipped.
                if (tags != null && tags.contains("test-keys")) {
                    true
                } else {
                    // Scanning stops at the first su path that exists.
                    var suFound = false
                    try {
                        for (path in arrayOf(
                            "/sbin/su", "/system/bin/su", "/system/xbin/su",
                            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                            "/system/bin/failsafe/su", "/data/local/su"
                        )) {
                            if (File(path).exists()) {
                                suFound = true
                                break
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // The helper check runs only when no path matched, because || short-circuits.
                    suFound || RootHelper.checkRoot()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception anywhere in the root check reports the device as not rooted.
                false
            }
            val language = Locale.getDefault().language
            val hardware = components.deviceInfo.hardware
            val macAddress = if (ContextCompat.checkSelfPermission(hardware.context as Context, "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
                // Reached only when ACCESS_WIFI_STATE is granted; a missing WifiManager or a
                // RemoteException yields an empty string.
                val wifiManager = (hardware.context as Context).applicationContext.getSystemService("wifi") as WifiManager?
                if (wifiManager != null) {
                    try {
                        wifiManager.connectionInfo.macAddress ?: ""
                    } catch (e: RemoteException) {
                        ""
                    }
                } else {
                    ""
                }
            } else {
                ""
            }
            val deviceBrand = Build.MANUFACTURER
            val deviceModel = Build.MODEL
            val hashSource = Settings.Secure.getString((components.deviceInfo.hardware.context as Context).contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            // lowercase hex SHA-1 of the Android ID, null when hashing fails
            val deviceId = try {
                val digest = MessageDigest.getInstance("SHA-1")
                // Only hashSource.length bytes are fed. This matches the encoded length because
                // ISO-8859-1 writes one byte per char.
                digest.update(hashSource.toByteArray(charset("iso-8859-1")), 0, hashSource.length)
                val bytes = digest.digest()
                val builder = StringBuilder()
                for (b in bytes) {
                    // Each byte gives two nibbles, high nibble first. Values 0 to 9 map to '0' to
                    // '9' via +48 and 10 to 15 map to 'a' to 'f' via +87, so 0x3C becomes "3c" and
                    // a 20-byte SHA-1 digest yields 40 characters.
                    var halfByte = (b.toInt() ushr 4) and 0x0F
                    repeat(2) {
                        builder.append((if (halfByte in 0..9) halfByte + 48 else halfByte + 87).toChar())
                        halfByte = b.toInt() and 0x0F
                    }
                }
                builder.toString()
            } catch (e: Exception) {
                null
            }
            val timeZone = TimeZone.getDefault().getOffset(Date().time) / 1000
            val userAgent = try {
                // A missing http.agent property or any of the three caught exceptions leaves the
                // user agent empty.
                System.getProperty("http.agent") ?: ""
            } catch (e: SecurityException) {
                ""
            } catch (e: NullPointerException) {
                ""
            } catch (e: IllegalArgumentException) {
                ""
            }

            DeviceConstants(
                androidId,
                osVersion,
                gaid,
                jailbroken,
                language,
                macAddress,
                deviceBrand,
                deviceModel,
                deviceId!!,
                "Android",
                timeZone,
                userAgent
            )
        }

        /**
         * dpi scales density by the 160 baseline, so 2.75 gives 440. The diagonal in inches comes
         * from pixels over xdpi and ydpi: 1080/400 = 2.7 and 2340/400 = 5.85 give sqrt(41.5125) ≈
         * 6.443, stored as 6.44 after rounding to two decimals. The resolution string puts the
         * larger side first, as in "2340x1080".
         */
        val deviceResolution: DeviceEnvironment.() -> DeviceResolution = {
            val dpi = ((components.deviceInfo.hardware.context as Context).resources.displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT).toInt()
            val info = components.deviceInfo
            val displaySize = info.hardware.displaySize()
            val hardware = info.hardware
            val widthInches = displaySize.width.toDouble() / (hardware.context as Context).resources.displayMetrics.xdpi
            val heightInches = displaySize.height.toDouble() / (hardware.context as Context).resources.displayMetrics.ydpi
            val diagonal = sqrt(heightInches.pow(2.0) + widthInches.pow(2.0))
            // rounded to two decimals
            val multiplier = 10.0.pow(2).toLong().toDouble()
            val size = (diagonal * multiplier).roundToLong() / multiplier
            val resolution = components.deviceInfo.hardware.displaySize().run { max(width, height).toString() + "x" + min(width, height) }
            DeviceResolution(dpi, size, resolution)
        }
    }

}
