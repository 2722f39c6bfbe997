/*
 * Immutable holder for one installed package's descriptive fields; flags holds untyped entries and
 * may be null.
 */
package app.packages

class PackageInfo(
    @JvmField val language: String,
    @JvmField val appName: String?,
    @JvmField val packageId: String?,
    @JvmField val sdkVersion: String,
    @JvmField val installTime: Long,
    @JvmField val versionName: String?,
    @JvmField val buildNumber: String?,
    @JvmField val installationSource: String,
    @JvmField val flags: List<Any?>?
) {
}
