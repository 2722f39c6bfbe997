/*
 * Callback that, for kind 0, wraps a ConfigEntry argument in SdkTask kind 1 on the incoming queue;
 * for any other kind it queues the string argument as an encrypted install-referrer source,
 * flushes buffered events and marks the referrer sent.
 */
package analytics.actions

import analytics.event.InstallReferrerEvent
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.queue.QueueManager

internal class ConfigReferrerTask(private val core: SdkCore, private val kind: Int) : (Any?) -> Unit {
        override fun invoke(arg: Any?) {
            when (kind) {
                0 -> QueueManager.runIncoming(SdkTask(core, arg as ConfigEntry, 1))
                else -> {
                    core.getEventService().addEvent(InstallReferrerEvent(encryptedSource = arg as String))
                    core.getReportService().sendBufferedEvents()
                    core.getProjectService().isRefererSent = true
                }
            }
        }
    }
