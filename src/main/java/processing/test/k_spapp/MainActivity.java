/*
 * Gives the sketch a bare frame with a fixed id, so K_Spapp and the tests can find it; the sketch
 * view becomes the frame's first child and the help page its second.
 */
package processing.test.k_spapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import processing.android.PFragment;

// Starts the sketch: a frame as content view, and a K_Spapp run by a PFragment in that frame.
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout frame = new FrameLayout(this);
    frame.setId(0x00001000);  // K_Spapp.onStart() adds its help page to this frame
    setContentView(frame);
    getFragmentManager().beginTransaction().add(frame.getId(), new PFragment(new K_Spapp())).commit();
  }
}
