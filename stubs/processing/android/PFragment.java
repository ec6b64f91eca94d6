/*
 * Stand-in for Processing's Android core class processing.android.PFragment, which no registry
 * reached here serves. It runs a sketch in an Android fragment: settings() when its view is made,
 * a main-looper frame loop (about 60 frames a second) that calls setup() once and then draw(),
 * a view that shows the sketch's surface and turns touches into the mouse handlers, and the
 * lifecycle and activity results handed on to the sketch.
 */
package processing.android;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import processing.core.PApplet;

public class PFragment extends Fragment {
  public final PApplet sketch;
  final Handler handler = new Handler(Looper.getMainLooper());
  boolean setupDone = false;
  View view;

  final Runnable frame = new Runnable() {
    public void run() {
      if (!setupDone) {
        sketch.setup();
        setupDone = true;
      }
      sketch.draw();
      view.invalidate();
      handler.postDelayed(this, 16);
    }
  };

  public PFragment(PApplet sketch) {
    this.sketch = sketch;
    sketch.fragment = this;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    sketch.settings();
    view = new View(getActivity()) {
      @Override
      protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(sketch.surface, 0, 0, null);
      }

      // Touches reach the sketch once setup() has run.
      @Override
      public boolean onTouchEvent(MotionEvent event) {
        if (!setupDone) return true;
        // Only mouseX and mouseY are updated here; Processing also keeps pmouseX, pmouseY, the
        // mousePressed flag and the touches array.
        sketch.mouseX = (int) event.getX();
        sketch.mouseY = (int) event.getY();
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN: sketch.mousePressed(); break;
          case MotionEvent.ACTION_MOVE: sketch.mouseDragged(); break;
          case MotionEvent.ACTION_UP: sketch.mouseReleased(); break;
        }
        return true;
      }
    };
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    sketch.onStart();
    handler.post(frame);
  }

  @Override
  public void onStop() {
    super.onStop();
    handler.removeCallbacks(frame);
    sketch.onStop();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    sketch.onActivityResult(requestCode, resultCode, data);
  }
}
