/*
 * Checks the acknowledgement queue, which is kept as a JSON array under "queue" in the enotif_acks
 * preferences. It covers which ids enqueue accepts, how a flush posts the queue to the address
 * stored under "api" in the enotif_alert preferences, and what each posted ack carries. Each test
 * enqueues, sets or clears that address and flushes. It then reads the batches the local ApiServer
 * received and the queue left behind.
 */
package app.notify

import api.ApiServer
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import support.app
import support.prefs
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class AckQueueTest {
  private val server = ApiServer()

  @After fun stop() = server.close()

  /**
   * Accepted ids are "pm_" plus 22 characters: id(7) is "pm_" with 21 zeros and a 7, so the
   * rejected ids below differ only in length or prefix.
   */
  private fun id(n: Int) = "pm_" + n.toString().padStart(22, '0')

  private fun queue() = JSONArray(prefs("enotif_acks").getString("queue", "[]"))

  private fun setApi(base: String?) = prefs("enotif_alert").edit().putString("api", base).commit()

  // The flushes run one at a time on the queue's worker: a task queued after them runs once they end.
  private fun flushAndWait() {
    AckQueue.scheduleFlush(app)
    ReflectionHelpers.getField<ExecutorService>(AckQueue, "worker").submit {}.get()
  }

  @Test
  fun onlyPmIdsAreQueued() {
    AckQueue.enqueue(app, id(1), "delivered", false, false)
    AckQueue.enqueue(app, "pm_short", "delivered", false, false)
    AckQueue.enqueue(app, "xx_" + "0".repeat(22), "delivered", false, false)
    assertEquals(1, queue().length())
  }

  @Test
  fun flushPostsFiftyPerRequestUntilTheQueueIsEmpty() {
    repeat(60) { AckQueue.enqueue(app, id(it), "opened", true, false) }
    // The base ends in a slash here, and the flush still reaches the server.
    setApi(server.base + "/")
    AckQueue.scheduleFlush(app)
    waitUntil { server.ackBatches.size == 2 && queue().length() == 0 }
    // The 60 queued acks go out as two requests, one of 50 and one of 10.
    assertEquals(listOf(50, 10), server.ackBatches.map { it.length() })
    val first = server.ackBatches[0].getJSONObject(0)
    assertEquals(listOf(id(0), "opened", true, false), listOf(first["id"], first["event"], first["fg"], first["fb"]))
  }

  @Test
  fun queueIsKeptWithoutAnHttpApiOrOnAnErrorAnswer() {
    AckQueue.enqueue(app, id(1), "delivered", false, false)
    // Three failing cases: null leaves no address, ftp is not HTTP, and /missing gets an error
    // answer. In each case the one ack stays queued and nothing is received.
    for (base in listOf(null, "ftp://127.0.0.1", server.base + "/missing")) {
      setApi(base)
      flushAndWait()
      assertEquals(1, queue().length())
    }
    assertEquals(0, server.ackBatches.size)
  }

  @Test
  fun ageIsMeasuredOnlyForAcksFromThisBoot() {
    AckQueue.enqueue(app, id(1), "delivered", false, false)
    // This ack claims another boot. After the clock moves on 60 s it reports age 0, while the ack
    // queued in this boot reports 60000 ms.
    val fromOtherBoot = JSONObject().put("id", id(2)).put("event", "delivered").put("at", 5).put("boot", 0)
    prefs("enotif_acks").edit().putString("queue", queue().put(fromOtherBoot).toString()).commit()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
    setApi(server.base)
    flushAndWait()
    val acks = server.ackBatches.single()
    assertEquals(listOf(60_000L, 0L), (0 until 2).map { acks.getJSONObject(it).getLong("age_ms") })
  }
}
