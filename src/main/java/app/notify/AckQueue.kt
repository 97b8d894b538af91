/*
 * Persists message-event acks and a bounded list of seen message ids in shared preferences, and
 * uploads the acks in batches of up to 50. enqueue appends under the object lock. scheduleFlush
 * runs sendAcks on one background thread, which posts a snapshot of the queue. On an accepted
 * response it removes the sent entries from a fresh read, so acks enqueued during the request
 * survive. A flush that leaves entries behind schedules another.
 */
package app.notify

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/** Persisted ack queue, posted to the configured API; acks are removed after a successful post. */
object AckQueue {
    private val worker = Executors.newSingleThreadExecutor()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("enotif_acks", Context.MODE_PRIVATE)

    private fun loadQueue(context: Context): JSONArray {
        return runCatching {
            JSONArray(prefs(context).getString("queue", "[]") ?: "[]")
        }.getOrElse { JSONArray() }
    }

    /**
     * Keeps only the application context; any exception from the flush is swallowed and the stored
     * queue stays unchanged.
     */
    fun scheduleFlush(context: Context) {
        val appContext = context.applicationContext
        worker.execute {
            runCatching {
                sendAcks(appContext)
            }
        }
    }

    @Synchronized
    fun hasSeen(context: Context, mid: String): Boolean {
        val values = prefs(context).getString("seen", "") ?: ""
        return values.split(',').any { it == mid }
    }

    @Synchronized
    fun markSeen(context: Context, mid: String) {
        val values = prefs(context).getString("seen", "") ?: ""
        // Removes any earlier copy of mid and keeps the newest 199 others, so the list holds at
        // most 200 ids and a re-seen id moves to the end.
        val kept = values.split(',')
            .filter { it.isNotBlank() && it != mid }
            .takeLast(199)
            .toMutableList()
        kept.add(mid)
        prefs(context).edit().putString("seen", kept.joinToString(",")).apply()
    }

    @Synchronized
    fun enqueue(context: Context, mid: String, event: String, fg: Boolean, fb: Boolean) {
        // Ids that are not "pm_" followed by exactly 22 letters or digits are dropped silently.
        if (!Regex("pm_[A-Za-z0-9]{22}").matches(mid)) {
            return
        }
        val json = loadQueue(context)
        json.put(
            JSONObject()
                .put("id", mid)
                .put("event", event)
                .put("at", SystemClock.elapsedRealtime())
                .put("boot", bootTimeBucket())
                .put("fg", fg)
                .put("fb", fb)
        )
        // Caps the queue at 100 entries by discarding the oldest from the front.
        while (json.length() > 100) {
            json.remove(0)
        }
        prefs(context).edit().putString("queue", json.toString()).apply()
    }

    // Boot time in 10-minute buckets; tells whether a stored elapsedRealtime is from this boot.
    private fun bootTimeBucket(): Long =
        ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 600000L)

    private fun sendAcks(context: Context) {
        val api = context.getSharedPreferences("enotif_alert", Context.MODE_PRIVATE)
            .getString("api", null) ?: return
        // Trailing slashes are trimmed so the path joins with a single slash; a base without an
        // http or https scheme ends the flush with the queue untouched.
        val base = api.trimEnd('/')
        if (!base.startsWith("https://") && !base.startsWith("http://")) {
            return
        }
        val queue = synchronized(this) { loadQueue(context) }
        if (queue.length() == 0) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        val currentBoot = bootTimeBucket()
        val acks = JSONArray()
        // Only the first 50 entries go in one request; later ones wait for the follow-up flush.
        val n = min(queue.length(), 50)
        for (i in 0 until n) {
            val item = queue.getJSONObject(i)
            // elapsedRealtime restarts at each boot, so age is computed only for entries from the
            // current boot bucket: at=1000 and now=4500 give age_ms 3500, while entries from an
            // earlier boot report 0.
            val age = if (item.optLong("boot") == currentBoot) {
                max(0L, now - item.optLong("at"))
            } else {
                0L
            }
            acks.put(
                JSONObject()
                    .put("id", item.getString("id"))
                    .put("event", item.getString("event"))
                    .put("age_ms", age)
                    .put("fg", item.optBoolean("fg"))
                    .put("fb", item.optBoolean("fb"))
            )
        }
        val url = URL("$base/push/acks")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { output ->
                output.write(JSONObject().put("acks", acks).toString().toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            // Any status outside 2xx other than 422 keeps the whole queue for a later flush; 422
            // counts as handled, so that batch is dropped rather than retried.
            if (code !in 200..299 && code != 422) {
                return
            }
            synchronized(this) {
                // Re-reads the queue because enqueue may have run during the request; entries
                // match on id plus event, so a later duplicate of a sent pair is removed too.
                val latest = loadQueue(context)
                val remaining = JSONArray()
                val sentKeys = mutableSetOf<String>()
                for (index in 0 until n) {
                    val item = queue.getJSONObject(index)
                    sentKeys.add(item.getString("id") + item.getString("event"))
                }
                for (index in 0 until latest.length()) {
                    val item = latest.getJSONObject(index)
                    val key = item.getString("id") + item.getString("event")
                    if (key !in sentKeys) {
                        remaining.put(item)
                    }
                }
                prefs(context).edit().putString("queue", remaining.toString()).apply()
                if (remaining.length() > 0) {
                    // This runs on the worker thread, so the next batch is queued behind the
                    // current task rather than started in parallel.
                    scheduleFlush(context)
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
