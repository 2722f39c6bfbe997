/*
 * Runs a session action by kind: 0 stops and 1 starts (both skipped without a core); any other
 * kind sends a people update and flushes buffered events.
 */
package analytics.actions

internal class SessionActions(private val sdk: SdkHolder, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> sdk.core?.stopSession()
            1 -> sdk.core?.startSession()
            else -> {
                val c = sdk.core
                if (c == null) { SdkHolder.reportNotInitialized("sendBufferedEvents"); return }
                c.sendPeopleUpdate(isEpilog = false)
                c.getReportService().sendBufferedEvents()
            }
        }
    }
}
