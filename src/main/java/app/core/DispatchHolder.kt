/*
 * One class stands behind many unrelated callback interfaces: each call casts the shared untyped
 * target to what that behaviour needs and, where several behaviours share a method, branches on
 * kind. The constructors fix kind and seed target. Kind 8 gets an EAN-13 writer, 7 a HashMap, 23 a
 * ConcurrentHashMap, and other single-argument kinds a private SharedPreferences file; the
 * remaining constructors take target directly or register a measurement listener. The HashMap form
 * backs a synchronized event-session store, where flushEvents feeds persisted events through
 * getOrCreateSession and getEventCount totals them. Other methods handle token-refresh backoff, a
 * settings fetch and cache write, recaptcha task chaining, toolbar menu callbacks, billing
 * results, UPC-A encoding, query-string building and reflective field migration.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import appbar.ToolbarActionHost
import appevents.AccessTokenAppIdPair
import appevents.AppEvent
import appevents.EventsState
import appevents.PersistedEvents
import attribution.AttributionLookup
import auth.RecaptchaConfigException
import auth.TokenRefresher
import barcode.BarcodeWriter
import com.android.billingclient.api.ProxyBillingActivityV2
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.migrator.Stamp
import com.facebook.FacebookSdk
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.DefaultClock
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import crash.CommonUtils
import crash.SettingsCall
import crashshield.CrashShield
import display.ScreenSize
import errors.NetworkFailureException
import events.EventBundleLogger
import facebook.KeyValueSerializer
import identity.DeviceIds
import inject.Provider
import linear.Ean13Writer
import listeners.MeasurementListener
import matrix.BitMatrix
import measurement.EventConnectorImpl
import menu.MenuBuilder
import menu.MenuCallback
import model.Settings
import model.SettingsRequest
import settings.SettingsController
import shared.SharedHolder
import util.Formats
import util.RefreshHolder
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.EnumMap
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class DispatchHolder : Provider<Any>, ActivityResultCallback<Any?>, KeyValueSerializer, BarcodeWriter,
    MenuCallback, OnFailureListener, Continuation<Any?, Any?>, EventBundleLogger,
    SuccessContinuation<Any?, Any?> {

    /**
     * Untyped state that every method casts to its own expected type, so kind and target must
     * match the method being called or a ClassCastException follows.
     */
    @JvmField
    var target: Any? = null

    // Selects which of the combined behaviours this instance serves.
    @JvmField
    val kind: Int

    /**
     * This form builds its own target from kind. Any kind other than 7, 8 and 23 reads the
     * access-token SharedPreferences, so the Facebook SDK application context must already be
     * available.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (this.kind) {
            8 -> target = Ean13Writer(0)
            7 -> target = HashMap<Any, Any>()
            23 -> {
                target = ConcurrentHashMap<Any, Any>()
            }
            else -> {
                target = FacebookSdk
                    .getApplicationContext()
                    .getSharedPreferences(
                        "com.facebook.AccessTokenManager.SharedPreferences",
                        Context.MODE_PRIVATE
                    )
            }
        }
    }

    /**
     * Wraps a caller-supplied target with no check that it suits kind.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Fixes kind at 9 and keeps the receiver as target, then registers a listener built around
     * this instance. Events may arrive as soon as the constructor returns.
     */
    constructor(analytics: AppMeasurementSdk, receiver: MeasurementEventReceiver) {
        this.kind = 9
        this.target = receiver
        analytics.registerOnMeasurementEventListener(
            MeasurementListener(this, 1)
        )

    }

    /**
     * Kind 20 with a Context target, the form that getScreenSize casts to.
     */
    constructor(target: Context) {
        this.kind = 20
        this.target = target
    }


    /**
     * Leaves target null; the flag only selects this overload, so target must be assigned before
     * any method that casts it runs.
     */
    constructor(kind: Int, marker: Boolean) {
        this.kind = kind
    }

    /**
     * Only network failures reschedule a refresh; any other exception is ignored here.
     */
    override fun onFailure(e: Exception) {
        if (e is NetworkFailureException) {
            val logger = TokenRefresher.logger
            logger.v("Failure to refresh token; scheduling refresh after failure")
            val tokenRefresher = (target as RefreshHolder).refresher as TokenRefresher
            // The stored delay is in seconds and is truncated to Int before being compared with
            // the ladder values.
            val seconds = tokenRefresher.retryDelaySeconds.toInt()
            // Doubles the delay up to 960 seconds; any other value starts over at 30.
            val delaySeconds: Long = if (seconds != 30 && seconds != 60 && seconds != 120 && seconds != 240 && seconds != 480) {
                // Values off the ladder: 960 is kept as the cap, and anything else, such as 45,
                // resets to 30.
                if (seconds != 960) 30L else 960L
            } else {
                val current = tokenRefresher.retryDelaySeconds
                // Ladder values double, e.g. 30 becomes 60, 240 becomes 480 and 480 becomes 960.
                current + current
            }
            tokenRefresher.retryDelaySeconds = delaySeconds
            val currentTimeMillis = DefaultClock.getInstance().currentTimeMillis()
            // Stores the absolute wall-clock time of the next attempt, e.g. a 60-second delay at
            // time T gives T plus 60000 ms.
            tokenRefresher.nextRefreshTimeMillis = tokenRefresher.retryDelaySeconds * 1000L + currentTimeMillis
            logger.v("Scheduling refresh for " + tokenRefresher.nextRefreshTimeMillis)
            // The runnable is posted with the same delay in milliseconds, so the stored time and
            // the actual post agree.
            tokenRefresher.handler.postDelayed(tokenRefresher.refreshRunnable, tokenRefresher.retryDelaySeconds * 1000L)
        }
    }

    /**
     * Continuation step: kind 14 chains a recaptcha execution onto the client task, and every
     * other kind ignores the task and returns the result of the target Callable.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            14 -> {
                val client = if (task.isSuccessful) {
                    (task.result as RecaptchaTasksClient).executeTask(target as RecaptchaAction)
                } else {
                    // A failed task is expected to carry an exception; checkNotNull throws if it
                    // is absent.
                    val e = Preconditions.checkNotNull(
                        task.exception
                    )
                    if (e is RecaptchaConfigException) {
                        if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
                            Log.i("RecaptchaHandler",
                                "Ignoring error related to fetching recaptcha config - " + e.message.toString()
                            )
                        }
                        // Config-fetch errors are logged at most and turned into a succeeded task,
                        // so the chain continues instead of failing.
                        return Tasks.forResult<String>("")
                    }
                    // Any other error is passed on as a failed task.
                    Tasks.forException<Any>(e)
                }
                return client
            }
            else -> (target as Callable<*>).call()
        }
    }

    /**
     * SuccessContinuation step that ignores its input and fetches settings over HTTP. On success
     * it parses, caches and publishes them. It always returns a task completed with null, so this
     * step never fails the chain.
     */
    override fun then(result: Any?): Task<Any?> {
        val httpTaskRunner: SettingsController = target as SettingsController
        val settingsCall: SettingsCall = httpTaskRunner.settingsCall as SettingsCall
        val settingsRequest: SettingsRequest = httpTaskRunner.settingsRequest as SettingsRequest
        val requestUrl = settingsCall.url as String
        var fileWriter: FileWriter? = null
        var jsonObject: JSONObject?
        try {
            // Query parameters come from the request first; applyHeaders then adds
            // request-specific headers on top of the two fixed ones set below.
            val parameters = SettingsCall.buildQueryParams(settingsRequest)
            val httpRequest = HttpGetRequest()
            httpRequest.url = requestUrl
            httpRequest.queryParams = parameters
            httpRequest.headers = HashMap<String, String>()
            val headers = httpRequest.headers as HashMap<String, String>
            headers["User-Agent"] = "Crashlytics Android SDK/18.3.7"
            headers["X-CRASHLYTICS-DEVELOPER-TOKEN"] = "YOUR_CRASHLYTICS_DEVELOPER_TOKEN"
            SettingsCall.applyHeaders(httpRequest, settingsRequest)
            val requestMessage = "Requesting settings from $requestUrl"
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", requestMessage, null)
            }
            val parametersMessage = "Settings query params were: $parameters"
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", parametersMessage, null)
            }
            // An IOException from execution or response handling leaves jsonObject null, which
            // skips all parsing, caching and publishing below.
            jsonObject = settingsCall.handleResponse(httpRequest.execute())
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", "Settings request failed.", e)
            jsonObject = null
        }

        if (jsonObject != null) {
            val settingsData: Settings = (httpTaskRunner.settingsParser as SharedHolder).parseSettings(jsonObject)
            // The parsed expiry is written back into the JSON so the cached copy carries it.
            val expiresAtMillis = settingsData.expiresAtMillis

            val settingsCacheDir: SharedHolder = httpTaskRunner.settingsCache as SharedHolder
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", "Writing settings to cache file...", null)
            }

            // Cache write failures are only logged; the settings are still persisted and published
            // afterwards.
            try {
                jsonObject.put("expires_at", expiresAtMillis)
                val file: File = settingsCacheDir.value as File
                fileWriter = FileWriter(file)
                fileWriter.write(jsonObject.toString())
                fileWriter.flush()
            } catch (e2: Exception) {
                Log.e("FirebaseCrashlytics", "Failed to cache settings", e2)
            } finally {
                // Runs even when writing failed; closeOrLog receives null if the FileWriter
                // constructor threw.
                CommonUtils.closeOrLog(fileWriter, "Failed to close settings writer.")
            }

            // After caching, the settings are logged and the instance identifier is saved. The
            // settings reference is then set before the pending task completes, so waiters woken
            // by trySetResult read the new value. trySetResult leaves an already-completed task
            // unchanged.
            SettingsController.logSettings("Loaded settings: ", jsonObject)
            // The value saved is the request's instance identifier, not a timestamp.
            val currentTimestampMillis = settingsRequest.instanceIdentifier
            val editor: SharedPreferences.Editor = (httpTaskRunner.context as Context).getSharedPreferences("com.google.firebase.crashlytics", Context
                .MODE_PRIVATE).edit()
            editor.putString("existing_instance_identifier", currentTimestampMillis)
            editor.apply()
            (httpTaskRunner.settings as AtomicReference<Any?>).set(settingsData)
            ((httpTaskRunner.settingsTask as AtomicReference<*>).get() as TaskCompletionSource<Any?>).trySetResult(settingsData)
        }

        return Tasks.forResult<Any?>(null)
    }



    /**
     * Kind 11 serves a toolbar action host; other kinds forward to the callback held in the
     * ActionMenuView's z, if it is set.
     */
    override fun onMenuModeChange(menu: MenuBuilder) {
        when (this.kind) {
            11 -> {
                val actionBar: ToolbarActionHost = target as ToolbarActionHost
                if (actionBar.windowCallback != null) {
                    // When the toolbar's p() returns true, the panel is reported closed. Otherwise
                    // onMenuOpened fires only if onPreparePanel accepts the menu. Nothing happens
                    // without a window callback.
                    if (actionBar.decorToolbar.toolbar.p()) {
                        actionBar.windowCallback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
                    } else if (actionBar.windowCallback
                            .onPreparePanel(
                                Window.FEATURE_OPTIONS_PANEL,
                                null,
                                menu
                            )
                    ) {
                        actionBar.windowCallback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
                    }
                }
                return
            }
            else -> {
                val menuCallback = (target as ActionMenuView).z
                if (menuCallback != null) {
                    menuCallback.onMenuModeChange(menu)
                    return
                }
                return
            }
        }
    }

    /**
     * Returns the map's live key view rather than a copy.
     */
    @Synchronized
    fun getKeys(): Set<*> {
        return (target as HashMap<*, *>).keys
    }

    @Synchronized
    fun getSession(accessTokenAppIdPair: AccessTokenAppIdPair): EventsState? {
        return (target as HashMap<*, *>)[accessTokenAppIdPair] as EventsState?
    }

    /**
     * Returns the window size minus all listed insets on Android R and newer, and the full real
     * display size on older versions. It returns 1 by 1 when no WindowManager is available.
     */
    fun getScreenSize(): ScreenSize {
        val point = Point()
        val systemService = (target as Context).getSystemService("window") as WindowManager?
        if (systemService != null) {
            val sdkInt = Build.VERSION.SDK_INT
            val screenSize: ScreenSize
            if (sdkInt >= Build.VERSION_CODES.R) {
                if (sdkInt >= Build.VERSION_CODES.R) {
                    val currentWindowMetrics = systemService.currentWindowMetrics
                    val windowInsets = currentWindowMetrics.windowInsets
                    val insets = windowInsets.getInsets(
                        WindowInsets.Type.captionBar()
                            or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime()
                            or WindowInsets.Type.mandatorySystemGestures() or WindowInsets.Type.navigationBars()
                            or WindowInsets.Type.statusBars() or WindowInsets.Type.systemBars()
                            or WindowInsets.Type.systemGestures() or WindowInsets.Type.tappableElement()
                    )
                    // Example: a 1080 by 2400 window with left and right insets of 0, top 80 and
                    // bottom 60 gives 1080 by 2260.
                    val horizontalInsets = insets.left + insets.right
                    val verticalInsets = insets.bottom + insets.top
                    val bounds = currentWindowMetrics.bounds
                    screenSize = ScreenSize(bounds.width() - horizontalInsets, bounds.height() - verticalInsets)
                } else {
                    screenSize = ScreenSize(1, 1)
                }
            } else {
                systemService.defaultDisplay.getRealSize(point)
                screenSize = ScreenSize(point.x, point.y)
            }
            return screenSize
        }
        return ScreenSize(1, 1)
    }

    /**
     * Reuses the stored session or builds one from attribution identifiers and the anonymous
     * device id. If the attribution lookup returns null, nothing is stored and null is returned.
     */
    @Synchronized
    fun getOrCreateSession(accessTokenAppIdPair: AccessTokenAppIdPair?): EventsState? {
        var session: EventsState? =
            (target as HashMap<*, *>).get(accessTokenAppIdPair) as EventsState?
        if (session == null) {
            val applicationContext = FacebookSdk.getApplicationContext()
            val attributionIdentifiers = AttributionLookup.lookup(applicationContext)
            if (attributionIdentifiers != null) {
                session = EventsState(
                    attributionIdentifiers,
                    DeviceIds.anonymousId(applicationContext)
                )
            }
        }
        // Both fresh and existing sessions reach the put below; re-putting an existing session
        // leaves the map unchanged.
        if (session == null) {
            return null
        }
        (target as HashMap<Any?, Any?>).put(accessTokenAppIdPair, session)
        return session
    }

    /**
     * Holds this instance's lock for the map, and each session's lock while reading that session's
     * event list.
     */
    @Synchronized
    fun getEventCount(): Int {
        var count = 0
        for (value in (target as HashMap<*, *>).values) {
            val session = value as EventsState
            var size = 0
            synchronized(session) {
                // A session flagged by CrashShield contributes 0. A throw while reading is handed
                // to CrashShield and also counts as 0.
                if (!CrashShield.isObjectCrashing(session)) {
                    try {
                        size = session.accumulatedEvents.size
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(e, session)
                    }
                }
            }
            count += size
        }
        return count
    }

    /**
     * Every bundle goes to the connector under the fixed origin and event name shown.
     */
    override fun logBundle(bundle: Bundle?) {
        (target as EventConnectorImpl).logEvent("clx", "_ae", bundle)
    }

    /**
     * Reads the billing response code from the result intent. It passes that code and the intent
     * extras to send on activity.c when that is non-null.
     */
    override fun onActivityResult(output: Any?) {
        val result = output as ActivityResult
        val activity: ProxyBillingActivityV2 = target as ProxyBillingActivityV2
        val resultCode = result.resultCode
        val data = result.data
        var billingResponseCode: Int = zzb.zze(data, "ProxyBillingActivityV2").a
        val localReceiver = activity.c
        localReceiver?.send(billingResponseCode, data?.extras)
        // Logs only when the result code is not RESULT_OK or the billing response is nonzero.
        if (resultCode != Activity.RESULT_OK || billingResponseCode != 0) {
            val logPrefix = "ProxyBillingActivityV2"
            val builder = StringBuilder("Alternative billing only dialog finished with resultCode ")
            builder.append(resultCode)
            builder.append(" and billing's responseCode: ")
            builder.append(billingResponseCode)
            zzb.zzk(logPrefix, builder.toString())
        }
        // The activity finishes whether or not anything was logged.
        activity.finish()
    }

    /**
     * Kind 11 never handles selection. Other kinds go through the ActionMenuView's E, the Toolbar
     * it targets and that toolbar's K to the host's wrapped window callback, using feature id 0.
     * The result is false whenever E or K is null.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        return when (this.kind) {
            11 -> false
            else -> {
                val itemClickListener = (target as ActionMenuView).E
                if (itemClickListener == null) {
                    false
                } else {
                    (itemClickListener.target as Toolbar).K?.let { callback ->
                        val actionBar = callback.value as ToolbarActionHost
                        return actionBar.windowCallback.wrapped.onMenuItemSelected(0, item)
                    }
                    return false
                }
            }
        }
    }

    /**
     * A null argument, a CrashShield-flagged object or a throw while reading its entries makes the
     * method return without adding anything.
     */
    @Synchronized
    fun flushEvents(persistedEvents: PersistedEvents?) {
        if (persistedEvents == null) {
            return
        }
        var entries: Set<*>? = null
        if (!CrashShield.isObjectCrashing(persistedEvents)) {
            try {
                entries = persistedEvents.events.entries
            } catch (e: Throwable) {
                CrashShield.handleThrowable(e, persistedEvents)
            }
        }
        for (item in entries ?: return) {
            val entry = item as Map.Entry<*, *>
            // getOrCreateSession takes this same monitor again, which Java allows. Events whose
            // session cannot be created are dropped.
            val session = getOrCreateSession(entry.key as AccessTokenAppIdPair?)
            if (session != null) {
                for (appEvent in entry.value as List<*>) {
                    session.addEvent(appEvent as AppEvent)
                }
            }
        }
    }

    /**
     * Accepts only format 15. It prefixes a 0 and hands the text to the EAN-13 writer with format
     * 8, e.g. 012345678905 becomes 0012345678905. Target must be the writer built for kind 8.
     */
    override fun encode(text: String?, format: Int, hints: EnumMap<*, *>?): BitMatrix {
        if (format == 15) {
            val contents = "0".plus(text)
            return (target as Ean13Writer).encode(contents, 8, hints)
        }
        throw IllegalArgumentException(
            "Can only encode UPC-A, but got ".plus(
                Formats.formatName(format)
            )
        )
    }

    /**
     * Appends key=value to the target list with only the value URL-encoded as UTF-8, e.g. key a
     * and value x y gives a=x+y. The key is inserted as is, and a null key prints as null.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun writeString(key: String?, value: String) {
        (target as ArrayList<String>).add(
            String.format(
                Locale.US,
                "%s=%s",
                *arrayOf<Any?>(key, URLEncoder.encode(value, "UTF-8"))
            )
        )
    }

    /**
     * Takes the wrapped provider's value as a Context and returns its package name.
     */
    override fun get(): Any {
        return (target as Provider<*>).get().let {
            (it as Context).packageName
        } ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
    }

    companion object {
        /**
         * Scans for a key whose string form equals key, then looks up key itself. It returns that
         * value only if its class simple name is DataStorage. Any exception, including a non-map
         * argument, is logged and yields null.
         */
        @JvmStatic
        fun findDataStorage(o: Any?, key: String): Any? {
            try {
                val map = o as HashMap<*, *>
                if (map.size > 0) {
                    val iterator: Iterator<*> = map.keys.iterator()
                    while (iterator.hasNext()) {
                        val next: Any = iterator.next()!!
                        if (key != next.toString()) continue
                        val param = map.get(key)
                        if (param!!.javaClass.simpleName == "DataStorage") {
                            return param
                        }
                    }
                }
            } catch (exc: Exception) {
                Logger.error("[Migration]", exc)
            }
            return null
        }
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun migrateFields(item: Any) {
        val className = item.toString()
        val stamp: Stamp = target as Stamp
        stamp.takeLevel(className)
        for (field in item::class.java.declaredFields) {
            field?.run {
                val fieldName = name
                val declaredField = item::class.java.getDeclaredField(fieldName)
                declaredField.isAccessible = true
                val valObject = declaredField.get(item)
                if (valObject != null) {
                    // Looks one level deeper only while the user card is empty, passing every
                    // ConcurrentHashMap found there to takePeopleCard.
                    if (stamp.UserCardIsEmpty()) {
                        val innerFields = valObject::class.java.declaredFields
                        if (innerFields.size > 0) {
                            for (innerField in innerFields) {
                                val innerFieldName = innerField.name
                                val innerDeclaredField =
                                    valObject::class.java.getDeclaredField(innerFieldName)
                                innerDeclaredField.isAccessible = true
                                val innerValObject = innerDeclaredField[valObject]
                                if (innerValObject is ConcurrentHashMap<*, *>) {
                                    stamp.takePeopleCard(innerValObject)
                                }
                            }
                        }
                    }
                    // A list goes to tutorial and order handling, each only while that part is
                    // still empty. Any other non-null value is offered as the user id while none
                    // is set.
                    if (valObject is ArrayList<*>) {
                        val list = valObject
                        if (stamp.tutorialJsonIsEmpty()) {
                            stamp.takeTutorialData(list)
                        }
                        if (stamp.ordersJsonIsEmpty()) {
                            stamp.getOrderData(list)
                        }
                    } else {
                        if (stamp.UserIdIsNull()) {
                            stamp.takeUserId(className, valObject)
                        }
                    }
                }
            }
        }
    }

}
