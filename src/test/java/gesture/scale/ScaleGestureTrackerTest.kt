/*
 * Feeds synthetic touch events to ScaleGestureTracker and records the listener callbacks, along
 * with each scaleFactor seen in onMove. feed builds one MotionEvent at a clock advanced by its
 * pause. pinch and doubleTapDrag compose down, second-finger, move and up sequences from it. The
 * tests expect a pinch outwards to give factors at or above 1 and inwards at or below 1. A span
 * change within the slop should start nothing, and a drag after a double tap should scale by its
 * direction.
 */
package gesture.scale

import android.view.InputDevice
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.app

@RunWith(RobolectricTestRunner::class)
class ScaleGestureTrackerTest {
  private val calls = mutableListOf<String>()
  private val factors = mutableListOf<Float>()
  private val tracker = ScaleGestureTracker(app, object : ScaleGestureTracker.Listener {
    override fun onBegin(detector: ScaleGestureTracker) = calls.add("begin")

    override fun onMove(detector: ScaleGestureTracker) = factors.add(detector.scaleFactor).also { calls.add("move") }

    override fun onEnd(detector: ScaleGestureTracker) { calls.add("end") }
  })
  private var time = 0L

  /** Feeds one event with the fingers at these x (all at y 100) or, with `y`, one finger at (100, y). */
  private fun feed(action: Int, vararg xs: Float, y: Float = 100f, pause: Long = 10) {
    // Each event time is the previous one plus pause. doubleTapDrag's 50 and 100 ms pauses keep
    // its taps close together, while its 1000 ms pause sets them apart from earlier events.
    time += pause
    val props = Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; this.y = y } }
    val event = MotionEvent.obtain(0, time, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    tracker.onTouchEvent(event)
    event.recycle()
  }

  /**
   * These are the pointer actions with index 1 in the pointer-index bits: the second finger going
   * down and up.
   */
  private val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
  private val secondUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

  private fun pinch(vararg spans: Float) {
    // The fingers sit symmetric about x 200: span 100 puts them at 150 and 250, and span 140 at
    // 130 and 270.
    feed(MotionEvent.ACTION_DOWN, 200f - spans[0] / 2)
    feed(secondDown, 200f - spans[0] / 2, 200f + spans[0] / 2)
    for (span in spans.drop(1)) feed(MotionEvent.ACTION_MOVE, 200f - span / 2, 200f + span / 2)
    feed(secondUp, 200f - spans.last() / 2, 200f + spans.last() / 2)
    feed(MotionEvent.ACTION_UP, 200f - spans.last() / 2)
  }

  @Test
  fun aPinchOutwardsScalesUp() {
    pinch(100f, 140f, 180f, 220f)
    assertEquals("begin", calls.first())
    assertEquals("end", calls.last())
    assertTrue(factors.isNotEmpty() && factors.all { it >= 1f } && factors.any { it > 1f })
  }

  @Test
  fun aPinchInwardsScalesDown() {
    pinch(220f, 180f, 140f, 100f)
    assertTrue(factors.any { it < 1f } && factors.all { it <= 1f })
  }

  @Test
  fun aSpanChangeWithinTheSlopStartsNothing() {
    // The span changes by 4 px per move, 8 px in all, and the tracker calls no listener method.
    pinch(100f, 104f, 108f)
    assertEquals(listOf<String>(), calls)
  }

  /** A double tap at (100, 100), then the second finger down drags to these y. */
  private fun doubleTapDrag(vararg ys: Float): List<Float> {
    factors.clear()
    feed(MotionEvent.ACTION_DOWN, 100f, pause = 1000)
    feed(MotionEvent.ACTION_UP, 100f, pause = 50)
    feed(MotionEvent.ACTION_DOWN, 100f, pause = 100)
    // Each move changes only the single finger's y. The test expects a drag below the tap (larger
    // y) to give factors above 1 and a drag above it to give factors below 1.
    for (y in ys) feed(MotionEvent.ACTION_MOVE, 100f, y = y)
    feed(MotionEvent.ACTION_UP, 100f, y = ys.last())
    return factors.toList()
  }

  @Test
  fun aDoubleTapThenAVerticalDragScalesOneWayDownAndTheOtherUp() {
    val down = doubleTapDrag(130f, 160f, 190f)
    assertTrue(down.any { it > 1f } && down.all { it >= 1f })
    val up = doubleTapDrag(70f, 40f, 10f)
    assertTrue(up.any { it < 1f } && up.all { it <= 1f })
    assertEquals("end", calls.last())
  }
}
