/*
 * Taps and drags where the sketch draws its buttons, slider and views, then reads its fields: mode
 * and slider state, the k-space arrays, spikes, window, level, zoom and pan. Edits are checked
 * against a copy of dataInv made before them. Each set() waits for the reconstruction, so the
 * array holds the finished edit.
 */
package processing.test.k_spapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

import org.junit.Test;

// Touches on the places where the sketch draws its buttons, slider and views.
public class TouchJobsTest extends SketchTest {
  long vibration() {
    return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
  }

  void hold(K_Spapp.RButton b) {
    touch(MotionEvent.ACTION_DOWN, b.x + b.w / 2, b.y + b.h / 2);
    frames(25);
    touch(MotionEvent.ACTION_UP, b.x + b.w / 2, b.y + b.h / 2);
    frames(1);
  }

  // Taps the k-space view where it shows the point (x, y) of the 256x256 k-space image.
  void tapKspace(float x, float y) {
    K_Spapp.MImage k = sketch.imgKspace;
    // The k-space shows as a zoom x zoom square centred in the view; with zoom 510, point 30 sits
    // (30 + 0.5) * 510 / 255 = 61 px into it.
    tap(k.x + (k.w - k.zoom) / 2 + (x + 0.5f) * k.zoom / 255, k.y + (k.h - k.zoom) / 2 + (y + 0.5f) * k.zoom / 255);
  }

  @Test
  public void modeButtonLoadsTheSliderAndTheSliderSetsItsParameter() throws Exception {
    tap(sketch.buttons[sketch.iHalf]);
    assertEquals("Half scan", sketch.buttons[sketch.modeKspace].label);
    K_Spapp.Parameter half = sketch.parameters[sketch.iHalf];
    assertEquals(half.minX, sketch.sld.min);
    assertEquals(half.maxX, sketch.sld.max);
    assertEquals(half.valueX, sketch.sld.val);

    int runs = sketch.fft.count;
    set(sketch.iHalf, 40);
    assertEquals(40, half.valueX);
    assertEquals("40 %", sketch.lbl.text);
    assertTrue(sketch.fft.count > runs);
    set(sketch.iHalf, 100);
    assertEquals(15, vibration());
  }

  @Test
  public void eachKspaceEditFollowsItsRule() throws Exception {
    K_Spapp.Mfft fft = sketch.fft;
    float[][] base = new float[256][];
    // Each row is 512 floats, with column c's real and imaginary parts at 2c and 2c + 1; DC is at
    // row 0 and rows wrap at 256.
    for (int i = 0; i < 256; i++) base[i] = fft.dataInv[i].clone();

    set(sketch.iPerc, 50);  // 64 rows on each side of DC stay
    // Removed data is marked 0.1, not 0; at 50 % rows 64 and 192 keep base, and 65 and 191 are the
    // first marked.
    assertEquals(base[64][2], fft.dataInv[64][2], 0);
    assertEquals(base[192][2], fft.dataInv[192][2], 0);
    assertEquals(0.1f, fft.dataInv[65][3], 0);
    assertEquals(0.1f, fft.dataInv[191][3], 0);
    set(sketch.iPerc, 100);

    set(sketch.iShutOut, 50);  // radius 90 around DC, which is at every corner
    // [10][20] is column 10 at row 10, about 14 from DC, so it is kept; [80][161] is column 80 at
    // row 80, 113 from (0, 0), and [175][161] is 113.8 from (256, 0), so both are marked.
    assertEquals(base[10][20], fft.dataInv[10][20], 0);
    assertEquals(0.1f, fft.dataInv[80][161], 0);
    assertEquals(0.1f, fft.dataInv[175][161], 0);
    set(sketch.iShutOut, 0);

    set(sketch.iShutIn, 50);
    // Shutting in marks the centre instead: [0][1] and [250][1] are column 0, 0 and 6 rows from a
    // corner; [100][200] is about 141 away and stays.
    assertEquals(0.1f, fft.dataInv[0][1], 0);
    assertEquals(0.1f, fft.dataInv[250][1], 0);
    assertEquals(base[100][200], fft.dataInv[100][200], 0);
    set(sketch.iShutIn, 0);

    set(sketch.iHann, 100);
    // Row 0 keeps base; row 100 is scaled by 1 - hanning[199], within 0.1 % of base.
    assertEquals(base[0][6], fft.dataInv[0][6], 0);
    assertTrue(fft.hanning[199] > 0.5f);
    assertEquals(base[100][6] * (1 - fft.hanning[199]), fft.dataInv[100][6], 1e-3f * Math.abs(base[100][6]));
    set(sketch.iHann, 0);

    set(sketch.iNoise, 10);  // up to 25000 either way on each part
    float most = 0;
    // The largest change over row 40 must pass 1000, which shows noise was added, and stay within
    // 25000.
    for (int i = 0; i < 512; i++) most = Math.max(most, Math.abs(fft.dataInv[40][i] - base[40][i]));
    assertTrue(most > 1000 && most <= 25000);
    // Half scan rebuilds the rows past DC from their conjugate point mirror, noise and all.
    set(sketch.iHalf, 100);
    // Row 5, column 7 mirrors to row 256 - 5 = 251 and column 256 - 7 = 249: the real parts are
    // equal and the imaginary parts opposite.
    assertEquals(fft.dataInv[251][2 * 249], fft.dataInv[5][2 * 7], 0);
    assertEquals(-fft.dataInv[251][2 * 249 + 1], fft.dataInv[5][2 * 7 + 1], 0);
    set(sketch.iHalf, 0);
    set(sketch.iNoise, 0);

    set(sketch.iMotion, 10);  // 20 lines move 5 rows down and are marked removed
    boolean[] moved = new boolean[256];
    // Rows other than the chosen ones and those 5 above them must hold base; a chosen index below
    // 5 would throw here.
    for (int n = 0; n < 20; n++) moved[fft.motionRandom[n]] = moved[fft.motionRandom[n] - 5] = true;
    for (int r = 0; r < 256; r++) if (!moved[r]) assertEquals(base[r][8], fft.dataInv[r][8], 0);
    assertEquals(0.1f, fft.dataInv[fft.motionRandom[19]][9], 0);
    set(sketch.iMotion, 0);

    set(sketch.iSkip, 2);  // odd rows on each side of DC are zero
    // Skipped rows are 0, not the 0.1 mark: rows 1 and 255 are 1 row from DC, and rows 2 and 254
    // keep base.
    assertEquals(0f, fft.dataInv[1][8], 0);
    assertEquals(0f, fft.dataInv[255][8], 0);
    assertEquals(base[2][8], fft.dataInv[2][8], 0);
    assertEquals(base[254][8], fft.dataInv[254][8], 0);
  }

  @Test
  public void tapInSpikesModeAddsASpikeWhereTapped() throws Exception {
    tap(sketch.buttons[sketch.iSpike]);
    tapKspace(30, 200);
    awaitReconstruction();
    assertEquals(1, sketch.spikes.size());
    // The spike sits in the real part of column 200 at row 30, at -2e6 times the spike parameter,
    // whose reset value is 25.
    assertEquals(-2e6f * 25, sketch.fft.dataKspace[30][2 * 200], 0);

    K_Spapp.MImage d = sketch.imgDest;
    tap(d.x + d.w / 2, d.y + d.h / 2);
    assertEquals(1, sketch.spikes.size());
  }

  @Test
  public void dragsChangeWindowZoomPanAndSlider() {
    K_Spapp.MImage d = sketch.imgDest, k = sketch.imgKspace;
    int x = (int) (d.x + d.w / 2), y = (int) (d.y + d.h / 2);
    drag(x, y, 40, 30);
    // A drag of (40, 30) lowers the window width by 10 * 40 and raises the level by 10 * 30 from
    // 4096 and 2048.
    assertEquals(4096 - 400, d.WW, 0);
    assertEquals(2048 + 300, d.WL, 0);

    tap(sketch.buttons[sketch.iZoom]);
    float zoom = k.zoom;
    drag(x, (int) (k.y + k.h / 2), 40, 30);
    // In zoom mode the same drag on the k-space view grows zoom by 40 + 30 = 70.
    assertEquals(zoom + 70, k.zoom, 0);

    tap(sketch.buttons[sketch.iPan]);
    drag(x, y, 40, 30);
    assertEquals(40, d.panX, 0);
    assertEquals(30, d.panY, 0);

    tap(sketch.buttons[sketch.iSettings]);
    drag(x, y, -100, -100);
    // In settings mode a (-100, -100) drag moves the slider from 100 to about 80 and stores it in
    // the percent parameter.
    assertEquals(80, sketch.sld.val, 1);
    assertEquals(sketch.sld.val, sketch.parameters[sketch.iPerc].valueX);

    // A move of up to 20 px is still a tap on the button where it began; a longer one is not.
    K_Spapp.RButton zoomButton = sketch.buttons[sketch.iZoom], panButton = sketch.buttons[sketch.iPan];
    // From 20 px inside the zoom button, a (10, 10) move is 14 px and still a tap; a (30, 0) move
    // off the pan button is 30 px, so the mode stays zoom.
    drag(zoomButton.x + 20, zoomButton.y + 20, 10, 10);
    assertEquals(sketch.iZoom, sketch.modeView);
    drag(panButton.x + 20, panButton.y + 20, 30, 0);
    assertEquals(sketch.iZoom, sketch.modeView);
  }

  @Test
  public void holdingAButtonResetsItsParameter() throws Exception {
    set(sketch.iHalf, 50);
    hold(sketch.buttons[sketch.iHalf]);
    assertEquals(0, sketch.parameters[sketch.iHalf].valueX);
    assertEquals(0, sketch.sld.val);
    assertEquals(20, vibration());

    set(sketch.iSpike, 60);
    tapKspace(30, 200);
    hold(sketch.buttons[sketch.iSpike]);
    assertEquals(25, sketch.parameters[sketch.iSpike].valueX);
    assertTrue(sketch.spikes.isEmpty());
  }

  @Test
  public void resetRestoresParametersSpikesAndViews() throws Exception {
    set(sketch.iSpike, 60);
    tapKspace(30, 200);
    set(sketch.iPerc, 50);
    K_Spapp.MImage d = sketch.imgDest, k = sketch.imgKspace;
    drag((int) (d.x + d.w / 2), (int) (d.y + d.h / 2), 40, 30);
    tap(sketch.buttons[sketch.iZoom]);
    drag((int) (k.x + k.w / 2), (int) (k.y + k.h / 2), 40, 30);

    tap(sketch.buttons[sketch.iReset]);
    for (K_Spapp.Parameter p : sketch.parameters) if (p != null) assertEquals(p.defX, p.valueX);
    assertEquals(100, sketch.sld.val);
    assertTrue(sketch.spikes.isEmpty());
    assertEquals(4096, d.WW, 0);
    assertEquals(2048, d.WL, 0);
    assertEquals(1024, k.WL, 0);
    assertEquals(k.h, k.zoom, 0);
    assertEquals(20, vibration());
  }

  @Test
  public void selectImageStepsThroughTheImagesAndWraps() throws Exception {
    tap(sketch.buttons[sketch.iImage]);
    awaitReconstruction();
    assertSame(sketch.images.get(1), sketch.imgSource.img);
    assertShows(sketch.images.get(1));
    for (int i = 2; i <= 13; i++) {
      tap(sketch.buttons[sketch.iImage]);
      // i % 13 wraps the thirteenth tap back to image 0.
      assertSame(sketch.images.get(i % 13), sketch.imgSource.img);
    }
    // A first tap on a command leaves the app open for a later tap on a view.
    tapKspace(100, 100);
    assertFalse(activity.isFinishing());
  }
}
