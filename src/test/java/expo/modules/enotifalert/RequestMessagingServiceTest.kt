/*
 * Drives RequestMessagingService with FCM intents built as Firebase delivers them. It checks the
 * notifications posted, the acks queued and the ring calls sent to the local ApiServer. Each test
 * starts with the API address stored, the app in the background and full-screen intents denied,
 * then changes one of these, or the keyguard or locale, to pick a branch. Notifications are found
 * by tag: enotif, enotif-call, enotif-request or enotif-alarm. Images come from a throwaway
 * loopback HTTP server.
 */
package expo.modules.enotifalert

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import api.ApiServer
import app.notify.AckQueue
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.allowFullScreenIntents
import support.app
import support.prefs
import support.setAppInBackground
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class RequestMessagingServiceTest {
  private val server = ApiServer()
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  private val callId = "cal_" + "c".repeat(22)
  private val mid = "pm_" + "m".repeat(22)

  @Before fun setUp() {
    prefs("enotif_alert").edit().putString("api", server.base).commit()
    setAppInBackground(true)
    allowFullScreenIntents(false)
  }

  @After fun stop() {
    server.close()
    // Puts back the default locale, which the call test switches to French.
    Locale.setDefault(Locale.US)
  }

  /** An FCM intent as Firebase hands it to the service. */
  private fun push(vararg data: Pair<String, String>): Intent {
    // Each push gets a fresh google.message_id and is handled by a newly built and created service
    // instance.
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", UUID.randomUUID().toString())
    data.forEach { (key, value) -> intent.putExtra(key, value) }
    Robolectric.buildService(RequestMessagingService::class.java).create().get().handleIntent(intent)
    return intent
  }

  private fun posted(tag: String) = nm.activeNotifications.filter { it.tag == tag }

  private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

  private fun acks() = server.ackBatches.flatMap { b -> (0 until b.length()).map { b.getJSONObject(it) } }

  /**
   * Every image server in these tests answers with this PNG, the app's notification icon.
   */
  private val png = File("src/main/res/drawable/notification_icon.png").readBytes()

  /** Runs `pushes` with the base address of an image server that answers with `handler`. */
  private fun withImages(handler: HttpHandler, pushes: (String) -> Unit) {
    // Port 0 takes a free port, and the finally block stops the server even when a push throws.
    val images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/", handler)
      start()
    }
    try {
      pushes("http://127.0.0.1:${images.address.port}")
    } finally {
      images.stop(0)
    }
  }

  @Test
  fun anFbPushLosesItsNotificationKeysSoTheAppShowsIt() {
    // The push carries Firebase notification keys, yet it is still shown by the app under enotif
    // with the message text. The check below shows the intent handed in keeps gcm.n.e.
    val intent = push("fb" to "true", "gcm.n.e" to "1", "gcm.notification.title" to "Firebase's", "message" to "Hello")
    assertEquals("Hello", posted("enotif").single().notification.text(Notification.EXTRA_TEXT))
    assertEquals("1", intent.getStringExtra("gcm.n.e"))
  }

  @Test
  fun inTheForegroundThePushGoesToJs() {
    setAppInBackground(false)
    // handedToJs is a shared static list, so it is cleared to hold only this push.
    ExpoFirebaseMessagingService.handedToJs.clear()
    push("message" to "Hello")
    assertEquals("Hello", ExpoFirebaseMessagingService.handedToJs.single().data["message"])
    assertEquals(0, nm.activeNotifications.size)
  }

  @Test
  fun hushCancelsTheCallNotification() {
    nm.notify("enotif-call", callId.hashCode(), Notification())
    // The call id is the last path segment of url. Hush cancels enotif-call under that id's
    // hashCode.
    push("hush" to "true", "url" to "/appel/$callId")
    assertEquals(0, nm.activeNotifications.size)
  }

  @Test
  fun aPushIsAckedDeliveredAndItsFbCopyIsNotShownTwice() {
    // With no API address the delivered acks stay queued until the flush below, which posts both
    // together.
    prefs("enotif_alert").edit().remove("api").commit()
    push("mid" to mid, "message" to "First")
    // The fb copy with the same mid is not shown again, but it is still acked delivered, which
    // gives two delivered acks for one mid.
    push("mid" to mid, "fb" to "true", "message" to "Copy")
    assertEquals("First", posted("enotif").single().notification.text(Notification.EXTRA_TEXT))
    prefs("enotif_alert").edit().putString("api", server.base).commit()
    AckQueue.scheduleFlush(app)
    waitUntil { acks().size == 2 }
    assertEquals(listOf("$mid delivered", "$mid delivered"), acks().map { it.getString("id") + " " + it.getString("event") })
  }

  @Test
  fun aCallRingsTheApiAndShowsDeclineAndAnswer() {
    // The url carries the call id in its path and u and k in its query. k is decoded, so K%202
    // rings the API as "K 2".
    push("call" to "true", "url" to "/appel/$callId?u=U1&k=K%202", "title" to "Alice", "message" to "Audio call")
    waitUntil { server.ringing.isNotEmpty() }
    assertEquals(listOf("$callId U1 K 2"), server.ringing)
    val call = posted("enotif-call").single()
    assertEquals(callId.hashCode(), call.id)
    assertEquals("calls", call.notification.channelId)
    assertNotNull(nm.getNotificationChannel("calls"))
    assertTrue(call.notification.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals(listOf("Decline", "Answer"), call.notification.actions.map { it.title.toString() })
    // Action titles follow the default locale at the time of the push. The second push replaces
    // the notification, since tag and id are the same.
    Locale.setDefault(Locale.FRENCH)
    push("call" to "true", "url" to "/appel/$callId")
    assertEquals(listOf("Refuser", "Répondre"), posted("enotif-call").single().notification.actions.map { it.title.toString() })
  }

  @Test
  fun withFullScreenIntentsACallUsesCallStyle() {
    allowFullScreenIntents(true)
    push("call" to "true", "url" to "/appel/$callId", "title" to "Alice")
    val call = posted("enotif-call").single().notification
    assertNotNull(call.fullScreenIntent)
    // EXTRA_TEMPLATE holds the name of the style class the notification was built with.
    assertEquals(Notification.CallStyle::class.java.name, call.extras.getString(Notification.EXTRA_TEMPLATE))
  }

  @Test
  fun anInboxPushShowsTwoActionsAPictureAndAnAvatar() {
    // Every requested image path gets the same PNG.
    withImages({ it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }) { base ->
      push("title" to "Order", "sender" to "Shop", "label" to "Kitchen", "message" to "Ready", "url" to "/m/1",
        "image" to "$base/big.png", "icon" to "$base/face.png",
        "actions" to """[{"id":"a","title":"One"},{"id":"b","title":"Two"},{"id":"c","title":"Three"}]""")
    }
    val shown = posted("enotif").single()
    val n = shown.notification
    // The id is the url's hashCode, so pushes with the same url replace one another.
    assertEquals("/m/1".hashCode(), shown.id)
    assertEquals(listOf("inbox", NotificationCompat.CATEGORY_MESSAGE), listOf(n.channelId, n.category))
    // The title joins sender and label, and the text joins title and message, each with " · ". Of
    // the three actions sent, only the first two are shown.
    assertEquals("Shop · Kitchen", n.text(Notification.EXTRA_TITLE))
    assertEquals("Order · Ready", n.text(Notification.EXTRA_TEXT))
    assertEquals(listOf("One", "Two"), n.actions.map { it.title.toString() })
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE, android.graphics.Bitmap::class.java))
    assertNotNull(n.getLargeIcon())
    assertNull(n.fullScreenIntent)
  }

  @Test
  fun anImageWhoseDownloadBrokeOffIsFetchedAgain() {
    var requests = 0
    // The handler counts requests. The first answer sends half the PNG and then stalls; every
    // later answer sends the PNG whole.
    withImages({
      it.sendResponseHeaders(200, png.size.toLong())
      // The first answer stops halfway for longer than the 2 s read timeout.
      if (requests++ == 0) it.responseBody.apply { write(png, 0, png.size / 2); flush(); Thread.sleep(2500) }
      else it.responseBody.write(png)
      it.close()
    }) { base ->
      push("message" to "First", "image" to "$base/big.png")
      // The one enotif notification left has a picture, so the URL whose first download broke off
      // is fetched again on the second push rather than remembered as failed.
      push("message" to "Second", "image" to "$base/big.png")
    }
    assertNotNull(posted("enotif").single().notification.extras.getParcelable(Notification.EXTRA_PICTURE, android.graphics.Bitmap::class.java))
  }

  @Test
  fun aRequestGoesFullScreenOnlyWhenLockedAndAllowed() {
    allowFullScreenIntents(true)
    // While unlocked, a request gets the requests channel, call category, max priority and a
    // 300000 ms (5 minute) timeout. It gets no full-screen intent, even though full-screen is
    // allowed.
    push("categoryId" to "request", "url" to "/r/42", "message" to "Table 4")
    val request = posted("enotif-request").single().notification
    assertEquals(listOf("requests", NotificationCompat.CATEGORY_CALL), listOf(request.channelId, request.category))
    assertEquals(Notification.PRIORITY_MAX, @Suppress("DEPRECATION") request.priority)
    assertEquals(300_000L, request.timeoutAfter)
    assertNull(request.fullScreenIntent)
    // Locking the keyguard is the only change, and the repost now gets a full-screen intent.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    push("categoryId" to "request", "url" to "/r/42", "message" to "Table 4")
    assertNotNull(posted("enotif-request").single().notification.fullScreenIntent)
  }

  @Test
  fun anAlarmInsistsAndGoesFullScreenOnlyWhenAllowed() {
    // Alarms insist and time out after 180000 ms (3 minutes). Unlike requests, they need only the
    // permission for a full-screen intent; the keyguard stays unlocked here.
    push("alarm" to "true", "message" to "Fire")
    val alarm = posted("enotif-alarm").single().notification
    assertEquals(listOf("alarm", NotificationCompat.CATEGORY_ALARM), listOf(alarm.channelId, alarm.category))
    assertTrue(alarm.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals(180_000L, alarm.timeoutAfter)
    assertNull(alarm.fullScreenIntent)
    allowFullScreenIntents(true)
    push("alarm" to "true", "message" to "Fire")
    assertNotNull(posted("enotif-alarm").single().notification.fullScreenIntent)
  }
}
