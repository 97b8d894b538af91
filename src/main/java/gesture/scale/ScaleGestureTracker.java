package gesture.scale;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects transformation gestures using the supplied {@link MotionEvent}s.
 * The {@link Listener} callback will notify users when a particular
 * gesture event has occurred.
 *
 * This class should only be used with {@link MotionEvent}s reported via touch.
 *
 * To use this class:
 * <ul>
 *  <li>Create an instance of the {@code ScaleGestureTracker} for your {@link android.view.View}
 *  <li>In the {@link android.view.View#onTouchEvent(MotionEvent)} method ensure you call
 *          {@link #onTouchEvent(MotionEvent)}. The methods defined in your
 *          callback will be executed when the events occur.
 * </ul>
 */
public class ScaleGestureTracker {
  public interface Listener {
    // Called when a gesture starts; the result decides whether the gesture is tracked.
    public boolean onBegin(ScaleGestureTracker detector);

    // Called on each move while a gesture is in progress; returning true makes the
    // current values the new reference values.
    public boolean onMove(ScaleGestureTracker detector);

    // Called when a gesture in progress ends.
    public void onEnd(ScaleGestureTracker detector);
  }
  private final Context context;
  private final Listener listener;
  private int spanSlop;
  private int scaledSpanSlop;
  private float focusX;
  private float focusY;
  private long startTime;
  private long eventTime;
  private float spanX;
  private float startSpanX;
  private float spanY;
  private float startSpanY;

  private float startX;
  private float startY;

  private float currentSpan;
  private float startSpan;
  private float thresholdSpan;
  private boolean inProgress;
  private boolean isDragUpward;

  private final Handler handler;
  private static final int INACTIVE = 0;
  private static final int DOUBLE_TAP_ACTIVE = 1;
  private static final int MOUSE_DRAG_ACTIVE = 2;
  private int state = INACTIVE;
  private boolean gestureDetectorEnabled;
  private boolean mouseDragEnabled;
  private GestureDetector gestureDetector;

  /**
   * Consistent interface for all tracking events.
   *
   * @param context  application context
   * @param listener listener with which to capture the gesture events
   */
  public ScaleGestureTracker(Context context, Listener listener) {
    this(context, listener, null);
  }

  /**
   * Consistent interface for all tracking events.
   *
   * @param context  application context
   * @param listener listener with which to capture the gesture events
   * @param handler  used to create the GestureDetector that handles double tapping;
   *                 may be null.
   */
  public ScaleGestureTracker(Context context, Listener listener, Handler handler) {
    this.context = context;
    this.listener = listener;
    this.scaledSpanSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
    this.spanSlop = 0;
    this.handler = handler;
    int apiLevel = context.getApplicationInfo().targetSdkVersion;
    if (apiLevel > Build.VERSION_CODES.JELLY_BEAN_MR2) {
      setGestureDetectorEnabled(true);
    }
    if (apiLevel > Build.VERSION_CODES.LOLLIPOP_MR1) {
      setMouseDragEnabled(true);
    }
  }

  private boolean isActive() {
    return state != INACTIVE;
  }

  /**
   * Returns the distance between the current event's span points.
   */
  public float getCurrentSpan() {
    return currentSpan;
  }

  /**
   * Returns the focal point's x position.
   */
  public float getFocusX() {
    return focusX;
  }

  /**
   * Returns the focal point's y position.
   */
  public float getFocusY() {
    return focusY;
  }

  /**
   * Returns the scaling factor of the current gesture in relation to the
   * previous touch event.
   */
  public float getScaleFactor() {
    if (isActive()) {
      boolean scaleUp =
          (isDragUpward && currentSpan < startSpan) || (!isDragUpward && currentSpan > startSpan);
      float spanDiff = Math.abs(1 - currentSpan / startSpan) * .5f;
      return startSpan <= scaledSpanSlop ? 1 : scaleUp ? (1 + spanDiff) : (1 - spanDiff);
    }
    return startSpan > 0 ? currentSpan / startSpan : 1;
  }

  /**
   * Returns the time delta (in ms) between the prior and current events.
   */
  public long getTimeDelta() {
    return eventTime - startTime;
  }

  /**
   * Returns the time delta (in seconds) between the prior and current events.
   */
  public double getTimeDeltaSeconds() {
    return (double) getTimeDelta() / 1000;
  }

  /**
   * Accepts MotionEvents and dispatches events to a {@link Listener}
   * when appropriate.
   * <p>
   * <p>Applications should pass a complete and consistent event stream to this method.
   * A complete and consistent event stream involves all MotionEvents from the initial
   * {@link MotionEvent#ACTION_DOWN} to the final {@link MotionEvent#ACTION_UP} or
   * {@link MotionEvent#ACTION_CANCEL}.</p>
   *
   * @param event The event to process
   * @return true if the event was processed and the detector wants to receive the
   * rest of the MotionEvents in this event stream.
   */
  public boolean onTouchEvent(MotionEvent event) {
    eventTime = event.getEventTime();
    int action = event.getActionMasked();

    // Forward the event to check for double tap gesture
    if (gestureDetectorEnabled) {
      gestureDetector.onTouchEvent(event);
    }

    final int count = event.getPointerCount();
    boolean mousedown = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
    boolean mouseup = state == MOUSE_DRAG_ACTIVE && !mousedown;
    final boolean streamComplete = action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_CANCEL || mouseup;

    boolean updatePrev;
    if (streamComplete || action == MotionEvent.ACTION_DOWN) {
      if (inProgress) {
        listener.onEnd(this);
        inProgress = false;
        thresholdSpan = 0;
        state = INACTIVE;
      } else if (isActive() && streamComplete) {
        inProgress = false;
        thresholdSpan = 0;
        state = INACTIVE;
      }
      if (streamComplete) {
        return true;
      }
    }

    if (!inProgress && mouseDragEnabled && !isActive() && !streamComplete && mousedown) {
      startX = event.getX();
      startY = event.getY();
      state = MOUSE_DRAG_ACTIVE;
      thresholdSpan = 0;
    }

    updatePrev = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
        || action == MotionEvent.ACTION_POINTER_DOWN || mouseup;

    final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
    final int skipIndex = pointerUp ? event.getActionIndex() : -1;

    // Determine focal point
    float sumX = 0, sumY = 0;
    int divCount = pointerUp ? count - 1 : count;
    float mFocusXold;
    float mFocusYold;
    if (isActive()) {
      mFocusXold = startX;
      mFocusYold = startY;
      isDragUpward = event.getY() < mFocusYold;
    } else {
      for (int i = 0; i < count; i++) {
        if (skipIndex == i) continue;
        sumX += event.getX(i);
        sumY += event.getY(i);
      }
      mFocusXold = sumX / divCount;
      mFocusYold = sumY / divCount;
    }

    float devSumX = 0, devSumY = 0;
    for (int i = 0; i < count; i++) {
      if (skipIndex == i) continue;

      devSumX += Math.abs(event.getX(i) - mFocusXold);
      devSumY += Math.abs(event.getY(i) - mFocusYold);
    }
    // The span is twice the mean deviation from the focal point; while a double tap
    // or mouse drag is active only the vertical span counts.
    float spanX = devSumX / divCount * 2;
    float spanY = devSumY / divCount * 2;
    float span = isActive() ? spanY : (float) Math.hypot(spanX, spanY);

    boolean wasInProgress = inProgress;
    focusX = mFocusXold;
    focusY = mFocusYold;

    // End the current gesture when the span falls below the slop or the
    // set of pointers changes.
    if (!isActive() && inProgress && (span < spanSlop || updatePrev)) {
      listener.onEnd(this);
      inProgress = false;
      thresholdSpan = span;
    }
    if (updatePrev) {
      this.spanX = startSpanX = spanX;
      this.spanY = startSpanY = spanY;
      currentSpan = startSpan = span;
      thresholdSpan = span;
    }
    int minSpan = isActive() ? scaledSpanSlop : spanSlop;
    // Start a gesture once the span is large enough and has moved far enough
    // from the threshold span.
    if (!inProgress && span >= minSpan &&
        (wasInProgress || Math.abs(span - thresholdSpan) > scaledSpanSlop)) {
      this.spanX = startSpanX = spanX;
      this.spanY = startSpanY = spanY;
      currentSpan = startSpan = span;
      startTime = eventTime;
      inProgress = listener.onBegin(this);
    }

    if (action == MotionEvent.ACTION_MOVE) {
      this.spanX = spanX;
      this.spanY = spanY;
      currentSpan = span;
      boolean updateProgressCoordinates = true;
      if (inProgress) {
        updateProgressCoordinates = listener.onMove(this);
      }
      if (updateProgressCoordinates) {
        this.startSpanX = spanX;
        this.startSpanY = spanY;
        startSpan = currentSpan;
        startTime = eventTime;
      }
    }
    return true;
  }

  /**
   * Whether or not the gesture detector is enabled.
   *
   * @param enabled true for enabled, false for disabled
   */
  public void setGestureDetectorEnabled(boolean enabled) {
    gestureDetectorEnabled = enabled;
    if (enabled && gestureDetector == null) {
      GestureDetector.OnGestureListener gestureListener;
      gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
          startX = e.getX();
          startY = e.getY();
          state = DOUBLE_TAP_ACTIVE;
          return true;
        }
      };
      this.gestureDetector = new GestureDetector(context, gestureListener, handler);
    }
  }

  /**
   * Whether or not the mouse drag detector is enabled.
   *
   * @param enabled true for enabled, false for disabled
   * @see #setGestureDetectorEnabled(boolean)
   */
  public void setMouseDragEnabled(boolean enabled) {
    mouseDragEnabled = enabled;
  }
}
