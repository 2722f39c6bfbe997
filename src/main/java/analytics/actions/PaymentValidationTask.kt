/*
 * Validates a real-currency or subscription payment and queues it only if its order id has not
 * been marked before. PaymentTypes.ordinalOf maps paymentType to ordinal 0 (real currency) or 1
 * (subscription). That ordinal selects the not-initialized report name, the validator label, the
 * exclusion key and the final type flag of the CurrencyPaymentEvent. After the event is queued,
 * the order id is marked in the project service, so a later call with the same id takes the
 * debug-log path instead.
 */
package analytics.actions

import analytics.payment.CurrencyPaymentEvent
import analytics.types.PaymentTypes
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.PaymentData
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

/**
 * A class that used to validate and request payment events.
 *
 * @constructor Creates a new instance of [PaymentValidationTask].
 *
 * @param owner The [SdkHolder] that holds the [SdkCore] object.
 * @param paymentType The payment type (ordinal 0 is a real currency payment, 1 a subscription).
 * @param orderId The order ID.
 * @param price The price of the purchase.
 * @param productId The product ID.
 * @param currencyCode The code of the currency in which the purchase is made.
 */
class PaymentValidationTask(
    private val owner: SdkHolder,
    private val paymentType: Int,
    private val orderId: String,
    private val price: Double,
    private val productId: String,
    private val currencyCode: String
) : () -> Unit {

    override fun invoke() {
        val sdk = owner.sdk
        if (sdk == null) {
            // With no SDK core, only a not-initialized report is made and the task returns; an
            // ordinal other than 0 or 1 reports nothing at all here.
            when (PaymentTypes.ordinalOf(paymentType)) {
                0 -> SdkHolder.reportNotInitialized("realCurrencyPayment")
                1 -> SdkHolder.reportNotInitialized("subscriptionPayment")
            }
            return
        }
        val paymentData: PaymentData?
        when (PaymentTypes.ordinalOf(paymentType)) {
            0 -> {
                paymentData = ValidatorRules.validateCurrencyPayment(
                    "RealCurrencyPayment",
                    orderId,
                    price,
                    productId,
                    currencyCode
                )
                // A null from validation or an excluded "rp" key ends the task with no event, no
                // mark and no log from this method.
                if (paymentData == null || Validator.isExcluded("rp", null)) return
            }
            1 -> {
                paymentData = ValidatorRules.validateCurrencyPayment(
                    "SubscriptionPayment",
                    orderId,
                    price,
                    productId,
                    currencyCode
                )
                if (paymentData == null || Validator.isExcluded("sbs", null)) return
            }
            else -> throw NoWhenBranchMatchedException()
        }
        val sessionId = sdk.activityService.getSessionId()
        val sdkProjectService = sdk.projectService
        // The duplicate check uses the order id returned by validation, not the raw constructor
        // argument, and the same id is later passed to markCurrencyPayment.
        if (sessionId != null && !sdkProjectService.isCurrencyPaymentMarked(paymentData.getOrderId())) {
            val userLevel = sdk.userService.getUserLevel()

            val scpEvent = when (PaymentTypes.ordinalOf(paymentType)) {
                0 -> CurrencyPaymentEvent(
                    sessionId,
                    userLevel,
                    paymentData.getPrice(),
                    paymentData.getOrderId(),
                    paymentData.getProductId(),
                    paymentData.getCurrencyCode(),
                    sdk.getLocationList(),
                    0
                )
                1 -> CurrencyPaymentEvent(
                    sessionId,
                    userLevel,
                    paymentData.getPrice(),
                    paymentData.getOrderId(),
                    paymentData.getProductId(),
                    paymentData.getCurrencyCode(),
                    sdk.getLocationList(),
                    1
                )
                else -> throw NoWhenBranchMatchedException()
            }

            sdk.eventsService.addEvent(scpEvent)
            // Marking happens only after the event is queued, so the next call with this order id
            // fails the check above and goes to the logging branch.
            sdkProjectService.markCurrencyPayment(paymentData.getOrderId())

            // A non-forced people update is queued first, then the buffer, now holding this
            // payment event, is flushed.
            sdk.sendPeopleUpdate(false)
            sdk.reportService.sendBufferedEvents()
            return
        }

        // Reached when there is no session id or the order id was already marked.
        when (PaymentTypes.ordinalOf(paymentType)) {
            0 -> Logger.debug("Real payment with orderId [${paymentData.getOrderId()}] is already used")
            1 -> Logger.debug("Subscription payment with orderId [${paymentData.getOrderId()}] is renewal")
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
