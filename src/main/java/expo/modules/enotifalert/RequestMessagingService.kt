package expo.modules.enotifalert

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import app.notify.AckQueue
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class RequestMessagingService : ExpoFirebaseMessagingService() {

    override fun handleIntent(intent: Intent) {
        val fromGms = intent.extras
        // Only intents whose extras carry fb == "true" are rewritten; every other intent reaches
        // the Firebase handling unchanged.
        if (fromGms != null && fromGms.getString("fb") == "true") {
            val copy = Intent(intent)
            // Removing every gcm.n. and gcm.notification. key leaves the Firebase SDK a data-only
            // message, which it passes to onMessageReceived instead of displaying a notification
            // itself. The edit is made on a copy, so the received intent keeps its keys.
            for (key in fromGms.keySet()) {
                if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) copy.removeExtra(key)
            }
            super.handleIntent(copy)
        } else {
            super.handleIntent(intent)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val d     = remoteMessage.data
        // The link comes from the url field, or else from a url inside a JSON body. A body that is
        // not JSON gives null, and a JSON body without url gives an empty string, which
        // extractCallId and the "/r/" check both reject.
        val url   = d["url"] ?: d["body"]?.let { runCatching { JSONObject(it).optString("url") }.getOrNull() }
        // A hush push only cancels a ringing call, when the link holds a call id, and returns
        // before any delivery report or display.
        if (d["hush"] == "true") { extractCallId(url)?.let { cancelCallNotification(this, it) }; return }
        val mid = d["mid"]
        if (mid != null) {
            val fromFb = d["fb"] == "true"
            // A repeated mid flagged fb is still reported as delivered, with false in place of
            // fromFb, but returns before anything is shown, so the same message is never displayed
            // twice.
            if (fromFb && AckQueue.hasSeen(this, mid)) {
                AckQueue.enqueue(this, mid, "delivered", isAppInForeground(), false)
                AckQueue.scheduleFlush(this)
                return
            }
            AckQueue.markSeen(this, mid)
            AckQueue.enqueue(this, mid, "delivered", isAppInForeground(), fromFb)
            AckQueue.scheduleFlush(this)
        }
        // A push is handled as a call only if the link contains an id such as cal_ followed by 22
        // letters or digits; that check makes url non-null for the url!! that follows.
        if (d["call"] == "true" && extractCallId(url) != null) {
            // The ringing signal goes out before the foreground check, so the server hears of it
            // whether the app is open or not.
            sendRingingRequest(url!!)
            if (isAppInForeground()) { super.onMessageReceived(remoteMessage); return }
            runCatching { showCallNotification(d, url) }.onFailure { super.onMessageReceived(remoteMessage) }
            return
        }
        val isRequest = d["categoryId"] == "request" && url?.startsWith("/r/") == true
        val isAlarm   = d["alarm"] == "true"
        if (isAppInForeground()) { super.onMessageReceived(remoteMessage); return }
        runCatching {
            // A full-screen intent is used for every alarm, and for a request only while the
            // device is locked or the screen is off, and in both cases only when the permission
            // check passes.
            val fullScreen = (isAlarm || (isRequest && isKeyguardLockedOrScreenOff())) && hasFullScreenIntentPermission(this)
            showNotification(d, url, isRequest, isAlarm, fullScreen)
        }.onFailure { super.onMessageReceived(remoteMessage) }
    }

    // Signale à l'API que l'appel sonne
    private fun sendRingingRequest(url: String) {
        // The call id comes from the link's path and u and k from its query string; if any of them
        // is missing, no request is sent.
        val callId = extractCallId(url) ?: return
        // The link is a bare path such as /appel/cal_…?u=1&k=ab, so it is given a scheme and the
        // dummy host x to make a URI whose query parameters can be read.
        val params = Uri.parse("enotif://x$url")
        val u = params.getQueryParameter("u") ?: return
        val k = params.getQueryParameter("k") ?: return
        val api = getSharedPreferences("enotif_alert", MODE_PRIVATE).getString("api", null)?.trimEnd('/') ?: return
        if (!api.startsWith("https://") && !api.startsWith("http://")) return
        // The POST runs on its own thread so onMessageReceived does not wait up to 8 seconds of
        // timeouts. Any failure is swallowed by runCatching, and nothing retries.
        Thread {
            runCatching {
                val conn = URL("$api/public/calls/$callId/ringing?u=${Uri.encode(u)}&k=${Uri.encode(k)}").openConnection() as HttpURLConnection
                conn.requestMethod  = "POST"
                conn.connectTimeout = 4000
                conn.readTimeout    = 4000
                conn.setRequestProperty("Accept", "application/json")
                conn.doOutput = true
                // An empty body is written and responseCode is read, which forces the request to
                // be sent and completed before the connection is closed.
                conn.outputStream.use { it.write(ByteArray(0)) }
                conn.responseCode
                conn.disconnect()
            }
        }.start()
    }

    // Écran verrouillé ou éteint
    private fun isKeyguardLockedOrScreenOff(): Boolean {
        val km  = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val pm  = getSystemService(POWER_SERVICE) as PowerManager
        // True when the keyguard is showing or the screen is not interactive.
        return km.isKeyguardLocked || !pm.isInteractive
    }

    private fun showNotification(d: Map<String, String>, url: String?, isRequest: Boolean, isAlarm: Boolean, fullScreen: Boolean) {
        val header  = d["title"] ?: "eNotif"
        val sender  = d["sender"]?.takeIf { it.isNotBlank() } ?: "eNotif"
        val body    = d["message"] ?: ""
        val label   = d["label"]?.takeIf { it.isNotBlank() }
        // Alarms always use the "alarm" channel; otherwise the payload's channelId wins, and
        // requests or inbox messages are the defaults.
        val channel = if (isAlarm) "alarm" else (d["channelId"] ?: if (isRequest) "requests" else "inbox")
        // The same link, or the same title and message when there is no link, gives the same id,
        // so a repeat push replaces the earlier notification instead of adding another.
        val notifId = (url ?: (header + body)).hashCode()
        val mid     = d["mid"]

        // Downloads run on this thread. An exception from loadBitmap is not caught here, so it
        // aborts the whole display and onMessageReceived falls back to super.
        val avatar = d["icon"]?.let { loadBitmap(it, 192) }?.let { cropToCircle(it) }
        val image  = d["image"]?.let { loadBitmap(it, 720) }

        val smallIcon = resources.getIdentifier("notification_icon", "drawable", packageName).takeIf { it != 0 } ?: applicationInfo.icon

        // With sender "Alice" and label "Urgent", the title reads "Alice · Urgent". The header is
        // put in front of the body only when it differs from the sender and is not blank.
        val contentTitle = label?.let { "$sender · $it" } ?: sender
        val bodyWithHeader = if (header != sender && header.isNotBlank()) "$header · $body" else body
        val style = if (image != null)
            // Passing a null large icon to bigLargeIcon hides the avatar while the picture is
            // expanded.
            NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null as Bitmap?).setSummaryText(bodyWithHeader)
        else
            NotificationCompat.BigTextStyle().bigText(bodyWithHeader)

        val builder = NotificationCompat.Builder(this, channel)
            .setSmallIcon(smallIcon)
            .setColor(0xFF000091.toInt())
            .setContentTitle(contentTitle)
            .setContentText(bodyWithHeader)
            .setLargeIcon(avatar)
            .setStyle(style)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setGroup(d["group"] ?: "enotif")
            .setPriority(if (isRequest || isAlarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isAlarm) NotificationCompat.CATEGORY_ALARM else if (isRequest) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(if (isAlarm) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(createContentIntent(url, null, notifId, false, mid))

        // Boutons d'action
        d["actions"]?.let { json ->
            runCatching {
                val arr = JSONArray(json)
                // At most the first two actions are added, with request codes notifId+1 and
                // notifId+2, so each differs from the content intent's code.
                for (i in 0 until minOf(arr.length(), 2)) {
                    val a = arr.getJSONObject(i)
                    builder.addAction(0, a.optString("title"), createContentIntent(url, a.optString("id"), notifId + i + 1, false, mid))
                }
            }
        }

        // Requests disappear after 5 minutes and alarms after 3 if they are not dismissed first.
        if (isRequest) builder.setTimeoutAfter(300_000L)
        if (isAlarm)   builder.setTimeoutAfter(180_000L)
        if (fullScreen) builder.setFullScreenIntent(createContentIntent(url, null, notifId, true, mid), true)

        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            val notification = builder.build().also {
                // FLAG_INSISTENT makes an alarm's sound repeat until the user acts on the
                // notification.
                if (isAlarm) it.flags = it.flags or Notification.FLAG_INSISTENT
            }
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Any notification posted under the tag enotif-fb with this mid and id 0 is removed
            // before this one is shown.
            if (mid != null) nm.cancel("enotif-fb:$mid", 0)
            // The tag separates requests, alarms and other messages, so equal ids under different
            // tags do not replace each other.
            nm.notify(if (isRequest) "enotif-request" else if (isAlarm) "enotif-alarm" else "enotif", notifId, notification)
        }
    }

    private fun showCallNotification(d: Map<String, String>, url: String) {
        val callId    = extractCallId(url) ?: return
        createCallChannel(this)
        val header    = d["title"] ?: "eNotif"
        val body      = d["message"] ?: ""
        val notifId   = callId.hashCode()
        val smallIcon = resources.getIdentifier("notification_icon", "drawable", packageName).takeIf { it != 0 } ?: applicationInfo.icon
        // Unlike in showNotification, a failed avatar download here only drops the avatar and does
        // not cancel the call notification.
        val avatar    = d["icon"]?.let { runCatching { loadBitmap(it, 192) }.getOrNull() }?.let { cropToCircle(it) }

        val contentIntent  = createContentIntent("/appel/$callId", null, notifId, true, null)
        val answerIntent   = createCallActionIntent(callId, "answer",  notifId + 1)
        val declineIntent  = createCallActionIntent(callId, "decline", notifId + 2)

        val fsiAllowed = hasFullScreenIntentPermission(this)

        val builder = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(smallIcon)
            .setColor(0xFF000091.toInt())
            .setContentTitle(header)
            .setContentText(body)
            .setLargeIcon(avatar)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setContentIntent(contentIntent)
            .setTimeoutAfter(45_000L)
            .setVibrate(vibrationPattern)
            .setSound(getRingtoneUri(this))

        if (fsiAllowed) builder.setFullScreenIntent(contentIntent, true)

        // CallStyle avec boutons Refuser/Répondre, sinon actions simples
        if (fsiAllowed) {
            runCatching {
                val caller = Person.Builder().setName(header).setImportant(true)
                    .also { b -> avatar?.let { b.setIcon(IconCompat.createWithBitmap(it)) } }
                    .build()
                builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent))
            }.onFailure {
                builder.addAction(0, if (Locale.getDefault().language == "en") "Decline" else "Refuser", declineIntent)
                builder.addAction(0, if (Locale.getDefault().language == "en") "Answer"  else "Répondre", answerIntent)
            }
        } else {
            builder.addAction(0, if (Locale.getDefault().language == "en") "Decline" else "Refuser", declineIntent)
            builder.addAction(0, if (Locale.getDefault().language == "en") "Answer"  else "Répondre", answerIntent)
        }

        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            val notification = builder.build().also { it.flags = it.flags or Notification.FLAG_INSISTENT }
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            d["mid"]?.let { nm.cancel("enotif-fb:$it", 0) }
            nm.notify("enotif-call", notifId, notification)
        }
    }

    private fun loadBitmap(url: String, size: Int): Bitmap? {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return null
        // The cache name is the first 32 hex characters of the URL's SHA-256, so any given URL is
        // downloaded at most once while its file stays in the cache.
        val key  = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        val file = File(cacheDir, "enotif-push/$key")
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout    = 2000
            try {
                if (conn.responseCode != 200) return null
                // A server that sends no length reports -1 and passes this check.
                if (conn.contentLength > 2_000_000) return null
                // The body goes to a side file that takes the cache name only once complete, so a
                // download that breaks off leaves no file for later pushes to reuse.
                val part = File(file.path + ".part")
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(file)
            } finally { conn.disconnect() }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // sample is doubled while the long side still reaches size after another halving. For
        // 1000×800 and size 192: 500≥192 gives 2, 250≥192 gives 4, 125<192 stops, so the image
        // decodes at 250×200.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun isAppInForeground(): Boolean =
        ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

    private fun createContentIntent(url: String?, action: String?, requestCode: Int, fullScreen: Boolean, mid: String?): PendingIntent {
        val path = (url ?: "/").removePrefix("/")
        val rawUri = if (action != null && path.startsWith("r/"))
            "enotif://demande/${path.removePrefix("r/")}?act=$action"
        else
            "enotif://$path"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(rawUri)).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (fullScreen) putExtra("enotif_full_screen", true)
            if (mid != null) putExtra("enotif_mid", mid)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that has the same
        // request code and URI.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // PendingIntent vers une action d'appel (answer/decline)
    private fun createCallActionIntent(callId: String, action: String, requestCode: Int): PendingIntent {
        // answer and decline use request codes notifId+1 and notifId+2 and different act values,
        // so they stay separate PendingIntents.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("enotif://appel/$callId?act=$action")).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("enotif_full_screen", true)
        }
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The result is a square with the side of the shorter edge. For a 300×200 source, size is 200
     * and the crop starts at left 50, top 0.
     */
    private fun cropToCircle(source: Bitmap): Bitmap {
        val size   = minOf(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint  = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // SRC_IN keeps the source pixels only where the circle was drawn and leaves the corners
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val left = (source.width - size) / 2
        val top  = (source.height - size) / 2
        canvas.drawBitmap(source, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
        return output
    }

    companion object {
        /**
         * No delay, then three one-second buzzes, each followed by a one-second pause.
         */
        private val vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000)

        fun getVibrationPattern(): LongArray = vibrationPattern

        fun extractCallId(url: String?): String? =
            url?.let { Regex("cal_[A-Za-z0-9]{22}").find(it)?.value }

        fun hasFullScreenIntentPermission(context: Context): Boolean {
            // Before API 34 the method always returns true; from API 34 the NotificationManager
            // decides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
            val nm = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            return nm.canUseFullScreenIntent()
        }

        fun cancelCallNotification(context: Context, callId: String) {
            val nm = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The tag and id must match showCallNotification's notify call, or the call
            // notification stays up.
            nm.cancel("enotif-call", callId.hashCode())
        }

        fun createCallChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is never rebuilt, because Android does not apply later sound or
            // vibration changes to a channel that already exists.
            if (nm.getNotificationChannel("calls") != null) return
            val channel = NotificationChannel("calls", if (Locale.getDefault().language == "en") "Calls" else "Appels", NotificationManager.IMPORTANCE_HIGH).apply {
                description        = if (Locale.getDefault().language == "en") "Incoming audio and video calls" else "Appels audio et vidéo entrants"
                setSound(getRingtoneUri(context), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                enableVibration(true)
                vibrationPattern   = RequestMessagingService.getVibrationPattern()
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(channel)
        }

        // Son d'appel res/raw/ringtone, s'il existe
        fun getRingtoneUri(context: Context): Uri? {
            val resId = context.resources.getIdentifier("ringtone", "raw", context.packageName)
            // getIdentifier returns 0 when there is no res/raw/ringtone, and then null leaves the
            // sound to the default.
            if (resId == 0) return null
            return Uri.parse("android.resource://${context.packageName}/$resId")
        }
    }
}
