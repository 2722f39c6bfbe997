/*
 * Shared helpers for an analytics layer, each used on its own with no state between them except
 * the event cache and the stored device id. compareVersions and its private helpers order dotted
 * version strings, and getUdid returns a persistent device id that it creates on first use. Person
 * properties are turned into a JSON array of one-key objects and parsed back. Other helpers cover
 * a root check, guarded reflection, a random pick from an inclusive range, queueing trimmed values
 * into EventCache before sending it, and turning event bundles into JSON.
 */
package app.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.bridge.ValueConverter
import app.errors.ErrorReporter
import app.events.BundleHolder
import app.events.EventBundle
import app.events.ParcelableValue
import app.image.ThreadPools
import app.random.RandomSource
import app.strings.StringUtils
import app.tasks.EventCache
import app.tasks.SendTask
import app.values.BooleanValue
import app.values.DoubleValue
import app.values.GenderValue
import app.values.LongValue
import app.values.NullValue
import app.values.PeopleValue
import app.values.StringValue
import com.eltenix.analytics.external.people.DTDGender
import com.eltenix.core.utils.IOUtils
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the sign of the comparison, 0 for equal, or null when a differing part has no digit.
 * Both strings are split on dots and the shorter one is padded with "0" parts, so "1.2" and
 * "1.2.0" compare as equal.
 */
internal fun compareVersions(first: String, second: String): Int? {
    if (first == second) return 0
    val parts1 = ArrayList(first.split('.'))
    val parts2 = ArrayList(second.split('.'))
    val sizeDiff = parts1.size - parts2.size
    if (sizeDiff == 0) return compareVersionParts(parts1, parts2)
    // Pad the shorter version with zero parts
    val padding = ArrayList<String>()
    for (i in 0 until abs(sizeDiff)) padding.add("0")
    if (sizeDiff > 0) parts2.addAll(padding) else parts1.addAll(padding)
    return compareVersionParts(parts1, parts2)
}

/**
 * Walks the parts in pairs and stops at the first pair that differs. The digit strings are
 * compared as BigInteger, so "10" ranks above "9" and long numbers cannot overflow. When the
 * digits match, a part with no letters ranks below one with letters, so "1" comes before "1beta".
 * Otherwise the lowercased letters are padded with '0' and compared char by char, so "a" against
 * "ab" becomes "a0" against "ab" and gives a negative result. Callers should use only the sign,
 * because a char difference can be any size.
 */
private fun compareVersionParts(parts1: ArrayList<String>, parts2: ArrayList<String>): Int? {
    parts1.zip(parts2).forEach { (part1, part2) ->
        if (part1 == part2) return@forEach
        val numVersion1 = splitNumericPrefix(part1) ?: return null
        val numVersion2 = splitNumericPrefix(part2) ?: return null
        if (numVersion1.first != numVersion2.first) {
            return numVersion1.first.toBigInteger().compareTo(numVersion2.first.toBigInteger())
        }
        if (numVersion1.second == numVersion2.second) return@forEach
        if (numVersion1.second.isEmpty()) return -1
        if (numVersion2.second.isEmpty()) return 1
        var string1 = numVersion1.second.lowercase()
        var string2 = numVersion2.second.lowercase()
        val lengthDiff = string1.length - string2.length
        if (lengthDiff != 0) {
            var padding = ""
            for (i in 0 until abs(lengthDiff)) padding += "0"
            if (lengthDiff > 0) string2 += padding else string1 += padding
        }
        for (i in string1.indices) {
            if (string1[i] != string2[i]) {
                return string1[i].compareTo(string2[i])
            }
        }
    }
    return 0
}

/**
 * Returns null without a context. Otherwise it reads "store_for_udid" from the app's private
 * files. If that read gives null, it tries to reuse a copy of the file, then generates a random
 * UUID, and writes the result back under the same name.
 */
internal fun getUdid(context: Context?): String? {
    if (context == null) return null

    val udidFile = context.getFileStreamPath("store_for_udid")
    var udidIO = if (udidFile.exists()) IOUtils.loadString(udidFile) else null
    if (udidIO == null) {
        var preferenceFile: File = context.getFileStreamPath("store_for_udid")
        try {
            try {
                val packageManager = context.packageManager
                var info: ApplicationInfo? = null
                try {
                    info = packageManager.getApplicationInfo(context.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                // The store path is made relative to this app's data directory so the same
                // relative path can be checked under each installed app's data directory. The
                // first copy that exists is the one read.
                val canonical = preferenceFile.canonicalPath
                if (info != null && canonical.startsWith(info.dataDir)) {
                    // Look for the same store file in the data directories of installed apps
                    val relPath = canonical.substring(info.dataDir.length)
                    val packages: List<ApplicationInfo>? =
                        packageManager.getInstalledApplications(0)
                    if (packages != null) {
                        for (packInfo in packages) {
                            val storeFile = File(packInfo.dataDir, relPath)
                            if (storeFile.exists()) {
                                preferenceFile = storeFile
                                break
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
            // Any error is swallowed if a store file already exists to read, and rethrown
            // otherwise.
            if (!preferenceFile.exists()) throw e
        }
        val storeReadable = preferenceFile.exists()
        udidIO = if (storeReadable) IOUtils.loadString(preferenceFile) else null
        if (udidIO == null) {
            udidIO = UUID.randomUUID().toString()
        }
        // Saved even when the value came from another directory, so the next call finds it
        // locally.
        IOUtils.saveString(context, "store_for_udid", udidIO)
    }
    return udidIO
}

/**
 * Each entry becomes its own single-key object, so {a: "x", b: null} gives [{"a":"x"},{"b":null}].
 * A PeopleValue subtype not listed in the when is left out.
 */
internal fun Map<String, PeopleValue>.mapToJsonArray(): String {
    val array = JSONArray()

    forEach { (key, value) ->
        when(value) {
            is StringValue -> array.put(JSONObject().accumulate(key, value.value))
            is LongValue -> array.put(JSONObject().accumulate(key, value.value))
            is GenderValue -> array.put(JSONObject().accumulate(key, value.value))
            is BooleanValue -> array.put(JSONObject().accumulate(key, value.value))
            is DoubleValue -> array.put(JSONObject().accumulate(key, value.value))
            is NullValue -> array.put(JSONObject().accumulate(key, JSONObject.NULL))
        }
    }

    return array.toString()
}

/**
 * Reverses mapToJsonArray. An empty string or "[]" gives an empty map. Every array element must be
 * a JSONObject, or the cast throws. A key seen again in a later element overwrites the earlier
 * value.
 */
internal fun parseJsonToMap(json: String): LinkedHashMap<String, PeopleValue> {
    if(json == "" || json == "[]") return LinkedHashMap<String, PeopleValue>()
    val map = LinkedHashMap<String, PeopleValue>()
    val jsonArray = JSONArray(json)
    for (i in 0 until jsonArray.length()) {
        val item = jsonArray[i] as JSONObject
        val keys = item.keys()
        while(keys.hasNext()) {
            val key = keys.next()
            when {
                item.isNull(key) -> map[key] = NullValue()
                else -> {
                    val value = item[key]
                    when (value) {
                        is Int -> putLongValue(key, value, map)
                        is Long -> putLongValue(key, value, map)
                        is String -> when {
                            key != "gender" -> map[key] = StringValue(value)
                            value == DTDGender.Unknown.name -> map[key] =
                                GenderValue(DTDGender.Unknown)
                            value == DTDGender.Male.name -> map[key] = GenderValue(DTDGender.Male)
                            value == DTDGender.Female.name -> map[key] = GenderValue(DTDGender.Female)
                        }
                        is Boolean -> when {
                            key != "cheater" -> map[key] = BooleanValue(value)
                            !value -> map[key] = BooleanValue(false)
                            else -> map[key] = BooleanValue(true)
                        }
                        is Double -> map[key] = DoubleValue(value)
                    }
                }
            }
        }
    }
    return map
}

/**
 * Collects every digit into the first string and every other char into the second, wherever they
 * appear, so "1a2" gives ("12", "a"). Returns null when there is no digit.
 */
private fun splitNumericPrefix(string: String): Pair<String, String>? {
    var number = ""
    var text = ""

    string.forEach { c ->
        if (c.isDigit()) number += c
        else text += c
    }

    if (number.isEmpty()) return null

    return Pair(number, text)
}

private fun putLongValue(key: String, value: Number, map: LinkedHashMap<String, PeopleValue>) {
   map[key] = LongValue(value.toLong())
}

/**
 * Runs "which su" and reports rooted when it prints any line. A failure to start the process
 * counts as not rooted, and a failure while reading the output counts as rooted. The process is
 * destroyed in every case.
 */
internal fun isRooted(): Boolean {
    val command = arrayOf(
        "/system/xbin/which",
        "su"
    )

    val lines = ArrayList<String>()
    val proc: Process
    try {
        proc = Runtime.getRuntime().exec(command)
    } catch (e: Exception) {
        return false
    }

    try {
        val inputReader = BufferedReader(InputStreamReader(proc.inputStream))
        while (true) {
            val line: String = inputReader.readLine() ?: break
            lines.add(line)
        }
        return lines.isNotEmpty()
    } catch (e: Exception) {
        e.printStackTrace()
        return true
    } finally {
        proc.destroy()
    }
}

/**
 * Throws NullPointerException with the given message when the value is null. Otherwise it does
 * nothing.
 */
internal fun checkNotNull(value: Any?, message: String?) {
    if (value == null) {
        throw NullPointerException(message)
    }
}

// The class of this file, used as the key for error reporting in the reflection helpers
private val fileClass: Class<*> = object {}.javaClass.enclosingClass

/**
 * Gives null when error reporting is turned off for this file or the class is absent. A missing
 * class is not reported, but any other error is sent to ErrorReporter.
 */
internal fun classForName(className: String): Class<*>? {
    if (ErrorReporter.isDisabled(fileClass)) return null
    try {
        return Class.forName(className)
    } catch (ignored: ClassNotFoundException) {
    } catch (t: Throwable) {
        ErrorReporter.handleThrowable(t, fileClass)
    }
    return null
}

internal fun getMethodOrNull(
    clazz: Class<*>,
    methodName: String,
    vararg parameterTypes: Class<*>
): Method? {
    if (ErrorReporter.isDisabled(fileClass)) return null
    try {
        // getMethod finds only public methods, inherited ones included.
        return clazz.getMethod(methodName, *parameterTypes)
    } catch (ignored: NoSuchMethodException) {
    } catch (t: Throwable) {
        ErrorReporter.handleThrowable(t, fileClass)
    }
    return null
}

/**
 * A null obj passes a null receiver, which suits static methods. A receiver of the wrong type
 * makes cast throw, and that error is reported. Access errors and exceptions thrown by the called
 * method are swallowed, and null is returned.
 */
internal fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? {
    if (ErrorReporter.isDisabled(fileClass)) return null
    try {
        val receiver = if (obj == null) null else clazz.cast(obj)

        try {
            return method.invoke(receiver, *args)
        } catch (e: IllegalAccessException) {

        } catch (e: InvocationTargetException) {

        }
    } catch (t: Throwable) {
        ErrorReporter.handleThrowable(t, fileClass)
    }
    return null
}

/**
 * Picks from an inclusive range. end + 1 turns the last value into an exclusive bound, but it
 * would overflow at Int.MAX_VALUE. In that case the window is shifted down by one and the result
 * shifted back, so 5..Int.MAX_VALUE draws from 4 until MAX and adds 1. Only the full Int range
 * falls through to nextInt().
 */
internal fun RandomSource.nextIntInRange(
    range: IntRange
): Int {
    if (range.isEmpty()) {
        throw IllegalArgumentException("Cannot get random in empty range: $range")
    }

    val start = range.first
    val end = range.last
    return if (end < Int.MAX_VALUE) {
        nextInt(start, end + 1)
    } else if (start > Int.MIN_VALUE) {
        nextInt(start - 1, end) + 1
    } else {
        nextInt()
    }
}

internal fun queueMapEntries(map: HashMap<String, String>) {
    if(ErrorReporter.isDisabled(EventCache::class.java)) return
    try {
        // Flushes the cache first when it is not enabled.
        if(!EventCache.enabled.get()) EventCache.flush()

        map.forEach { (key, value) ->
            // Trim whitespace and control characters from both ends
            var start = 0
            var end = value.length - 1
            var foundStart = false
            // Works like trim(): the start moves forward past chars at or below space, then the
            // end moves back, so "  ab \n" becomes "ab".
            while (start <= end) {
                val check = if (foundStart) end else start
                if (value[check].compareTo(' ') <= 0) {
                    if (!foundStart) start++
                    else end--
                } else {
                    if (!foundStart) foundStart = true
                    else break
                }
            }

            val cache = EventCache.cache

            var shortened = EventCache.sanitize(key,value.subSequence(start, end + 1).toString())
            shortened = StringUtils.normalize(shortened)

            // A stored value is a comma-joined list of earlier values. A value already in the list
            // leaves the cache unchanged for that key.
            if (cache.containsKey(key)) {
                val stored = cache[key]
                val array = stored?.let { Regex(",").split(it).toTypedArray() } ?: arrayOf<String>()
                val set = mutableSetOf(*array)
                if(set.contains(shortened)) return@forEach
                // Keep at most five values per key, dropping the oldest
                val list = StringBuilder()
                if (array.isNotEmpty()) {
                    // With five or more stored values, it keeps the second through fifth and
                    // appends the new one, so "a,b,c,d,e" plus "f" becomes "b,c,d,e,f".
                    if (array.size >= 5) {
                        for (i in 1 until 5) {
                            list.append(array[i]).append(",")
                        }
                        list.append(shortened)
                        set.remove(array[0])
                    } else {
                        list.append(stored).append(",")
                        list.append(shortened)
                    }
                } else {
                    list.append(shortened)
                }
                shortened = list.toString()
            }
            cache[key] = shortened
        }

        // The whole cache is serialized and sent on the executor, even when no key changed.
        val cacheJson = StringUtils.mapToString(EventCache.cache)

        if(ErrorReporter.isDisabled(EventCache)) return
        try {
            ThreadPools.executor().execute(SendTask(cacheJson))
        } catch (t: Throwable) {
            ErrorReporter.handleThrowable(t, EventCache)
        }
    } catch (t: Throwable) {
        ErrorReporter.handleThrowable(t, EventCache::class.java)
    }
}

/**
 * Returns null for a null bundle. Each value is converted through valueToJson, and a null result
 * makes org.json's put drop that key.
 */
internal fun bundleToJson(bundle: EventBundle?, converter: ValueConverter): JSONObject? {
    if (bundle == null) return null
    val json = JSONObject()
    val bundleData = bundle.data
    for (key in bundleData.keySet()) {
        json.put(key, valueToJson(bundleData.get(key), converter))
    }

    return json
}

/**
 * A null value becomes JSONObject.NULL. Strings, booleans and numbers pass through unchanged.
 * Parcelable values go through the converter, while bundle holders and lists are converted
 * recursively into objects and arrays. Any other type, or an exception during conversion, gives
 * null.
 */
internal fun valueToJson(value: Any?, converter: ValueConverter): Any? {
    if(value == null) return JSONObject.NULL
    if (
        value is String
        || value is Boolean
        || value is Double
        || value is Float
        || value is Int
        || value is Long
    ) return value
    try {
        if (value is ParcelableValue) {
            return converter.convert(value)
        } else if (value is BundleHolder) {
            val bundle = value.data
            val nestedJson = JSONObject()
            for (key in bundle.keySet()) {
                nestedJson.put(key, valueToJson(bundle.get(key), converter))
            }
            return nestedJson
        } else if (value is List<*>) {
            val array = JSONArray()
            for (item in value) {
                array.put(valueToJson(item, converter))
            }
            return array
        }
    } catch (ignored: Exception) {
    }
    return null
}
