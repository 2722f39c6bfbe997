/*
 * Runnable that answers one read-only SDK query through the callback, chosen by kind: 0 version, 1
 * tracking availability, 2 active user id, 3 restore-history flag, 4 user level, 5 device
 * identifier, and any other value the project service's account-id getter.
 */
package analytics.actions

/**
 * SDK information queries:
 *   getSDKVersion, getTrackingAvailability, getUserId, getDeviceId,
 *   getObfuscatedAccountId, isRestoreTransactionHistoryRequired,
 *   getCurrentLevel.
 */

internal class InfoQuery(
    private val sdk: SdkHolder,
    private val callback: (Any?) -> Unit,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        // Every branch invokes the callback exactly once; without a core it passes a default
        // (empty string, true, false or 0) and then reports the method name as not initialized.
        when (kind) {
            0 -> { val c = sdk.core; if (c == null) { callback("") ; SdkHolder.reportNotInitialized("getSDKVersion") } else callback(c.getProjectService().getSDKVersion()) }
            1 -> { val c = sdk.core; if (c == null) { callback(true); SdkHolder.reportNotInitialized("getTrackingAvailability") } else callback(c.getProjectService().getTrackingAvailable()) }
            // A null active user id is passed on as an empty string, the same as the uninitialized
            // default.
            2 -> { val c = sdk.core; if (c == null) { callback("");   SdkHolder.reportNotInitialized("getUserId") } else callback(c.getUserService().getActiveUserId() ?: "") }
            3 -> { val c = sdk.core; if (c == null) { callback(false); SdkHolder.reportNotInitialized("isRestoreTransactionHistoryRequired") } else callback(c.getRestoreHistoryService().isNeedRestoreHistory()) }
            4 -> { val c = sdk.core; if (c == null) { callback(0);    SdkHolder.reportNotInitialized("getCurrentLevel") } else callback(c.getUserService().getUserLevel()) }
            5 -> { val c = sdk.core; if (c == null) { callback("");   SdkHolder.reportNotInitialized("getDeviceId") } else callback(c.getProjectService().getDeviceIdentifiers().getDeviceIdentifier()) }
            else -> { val c = sdk.core; if (c == null) { callback(""); SdkHolder.reportNotInitialized("getObfuscatedAccountId") } else callback(c.getProjectService().getObfuscatedAccountId()) }
        }
    }
}
