/*
 * Runnable that records one currency operation against the SDK core, chosen at construction. A
 * virtual-currency payment has its resources map validated, stored as spent level resources and
 * queued as a payment event. A currency accrual is stored both as a level resource and as a
 * timestamped accrual record. Both paths need an initialized core, then passing validation and no
 * exclusion, and stop when either check fails.
 */
package analytics.actions

import analytics.event.Resources
import analytics.payment.VirtualPaymentEvent
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules
import userdata.CurrencyAccrual
import userdata.LevelResource
import userdata.ResourceKind
import utils.MapUtils

/**
 * Currency actions: virtualCurrencyPayment (with resources map)
 * and currencyAccrual (payload = DTDAccrualType).
 */

internal class CurrencyActions private constructor(
    private val kind: Int,
    private val sdk: SdkHolder,
    private val currencyName: String,
    private val amount: Int,
    private val callId: String,
    private val payload: Any
) : () -> Unit {
    /**
     * Payment form: kind 0, with the resources map kept as the untyped payload that invoke later
     * casts back.
     */
    constructor(sdkHolder: SdkHolder, resources: Map<*, *>, currencyName: String, callId: String, amount: Int) :
        this(0, sdkHolder, currencyName, amount, callId, resources)

    /**
     * Accrual form: kind 1, with the DTDAccrualType kept as the payload.
     */
    constructor(sdk: SdkHolder, currencyName: String, amount: Int, callId: String, type: DTDAccrualType) :
        this(1, sdk, currencyName, amount, callId, type)

    override fun invoke() {
        when (kind) {
            0 -> {
                val c = sdk.core
                if (c == null) { SdkHolder.reportNotInitialized("virtualCurrencyPayment"); return }
                val ls = c.getLevelResourceService()
                val res = payload as Map<*, *>
                @Suppress("UNCHECKED_CAST")
                val converted = res.mapValues { (_, v) -> (v as Number).toInt().toLong() } as Map<*, Long>
                val params = ValidatorRules.validateVirtualCurrencyPayment(
                    currencyName, callId, amount.toLong(), Resources(MapUtils.toMap(converted)))
                if (params != null && !Validator.isExcluded("vp", currencyName)) {
                    val purchaseId    = params.purchaseId
                    val purchaseType  = params.purchaseType
                    val boundedParams = params.boundedResources
                    c.getUserService().let { us ->
                        val sessionId = c.getActivityService().getSessionId()
                        // Without an active session nothing is stored, neither the spent resources
                        // nor the payment event.
                        if (sessionId != null) {
                            // Every bounded resource is stored as Spent before the payment event
                            // is queued.
                            for ((k, v) in boundedParams.resource) {
                                val resource = LevelResource(-1, -1, ResourceKind.Spent, k, v)
                                ls.addLevelResource(resource)
                            }
                            val vpEvent = VirtualPaymentEvent(
                                curLevel        = us.getUserLevel(),
                                sessionNumber   = sessionId,
                                spent           = boundedParams,
                                purchaseType    = purchaseType,
                                purchaseId      = purchaseId,
                                amount          = amount.toLong(),
                                locationList    = c.getLocationList()
                            )
                            c.getEventService().addEvent(vpEvent)
                        }
                    }
                }
            }
            else -> {
                val c = sdk.core
                if (c == null) { SdkHolder.reportNotInitialized("currencyAccrual"); return }
                val params = ValidatorRules.validateCurrencyAccrual(currencyName, amount.toLong(), callId)
                if (params != null && !Validator.isExcluded("ca", callId)) {
                    val cur = params.currencyName
                    val src = params.source
                    val type = payload as DTDAccrualType
                    // Picks the ResourceKind whose value equals the accrual type's value; first
                    // throws NoSuchElementException if none matches.
                    val kind = ResourceKind.values().first { it.value == type.value }
                    val resource = LevelResource(-1, -1, kind, cur, amount.toLong())
                    c.getLevelResourceService().addLevelResource(resource)
                    val accrualType = getAccrualType(type.value)
                    // The accrual uses the validated name and source and is stamped with the
                    // current wall-clock time in milliseconds.
                    val curAccr = CurrencyAccrual(
                        -1, -1, accrualType, cur, amount.toLong(), src, System.currentTimeMillis())
                    c.getCurrencyAccrualService().addCurrencyAccrual(curAccr)
                }
            }
        }
    }
}
