/*
 * Each test gets a fresh activity from the package's launcher intent and the K_Spapp held by its
 * first fragment. Time moves only when the main looper is idled, at 16 ms per frame like
 * PFragment's loop. Touches go straight to the sketch view, so each helper ends with a frame in
 * which the sketch acts on the input.
 */
package processing.test.k_spapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import processing.android.PFragment;
import processing.core.PImage;

// Starts the app as Android does and drives its sketch with touches and frames.
@RunWith(RobolectricTestRunner.class)
public abstract class SketchTest {
  ActivityController<? extends Activity> controller;
  Activity activity;
  K_Spapp sketch;

  @Before
  public void launch() throws Exception {
    Context context = org.robolectric.RuntimeEnvironment.getApplication();
    Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> main =
        Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs create, start, resume and visible, which commits the fragment and posts its
    // first frame.
    controller = Robolectric.buildActivity(main, start).setup();
    activity = controller.get();
    sketch = (K_Spapp) ((PFragment) activity.getFragmentManager().getFragments().get(0)).sketch;
    awaitReconstruction();
  }

  void frames(int n) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * n));
  }

  // Runs frames until the reconstruction that has been asked for is drawn.
  void awaitReconstruction() throws InterruptedException {
    frames(1);
    // Runs up to 1000 rounds of a real 5 ms sleep and one frame while the transform is busy or has
    // a change waiting; the sleep lets the other thread run, since idling moves only the looper's
    // clock.
    for (int i = 0; i < 1000 && (sketch.fft.fftBusy || sketch.fft.fftChanged); i++) {
      Thread.sleep(5);
      frames(1);
    }
    if (sketch.fft.fftBusy) throw new AssertionError("no reconstruction");
  }

  View view() {
    return ((ViewGroup) activity.findViewById(0x00001000)).getChildAt(0);
  }

  void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    frames(1);
  }

  void tap(K_Spapp.RButton b) {
    tap(b.x + b.w / 2, b.y + b.h / 2);
  }

  void drag(float x, float y, float dx, float dy) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
    touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    frames(1);
  }

  // Selects a k-space mode and taps the slider where it gives that value.
  void set(int button, int value) throws InterruptedException {
    tap(sketch.buttons[button]);
    K_Spapp.RSlider s = sketch.sld;
    // With min 0, max 100, x 0, w 500 and t 25, value 40 taps at 25 + 40 * 450 / 100 = 205, inside
    // the end margins t.
    tap(s.x + s.t + (value - s.min) * (s.w - 2 * s.t) / (s.max - s.min), s.y + s.h / 2);
    awaitReconstruction();
  }

  // The reconstruction equals the image in grey level.
  void assertShows(PImage source) {
    int[] shown = sketch.imgDest.img.pixels;
    for (int i = 0; i < shown.length; i++) {
      // Only green is compared, within 1, because both images are grey.
      assertEquals("pixel " + i, (source.pixels[i] >> 8) & 0xFF, (shown[i] >> 8) & 0xFF, 1);
    }
  }
}
