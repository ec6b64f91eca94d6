/*
 * Checks what launch alone gives: the image list, the loaded icons, a hidden help page and a first
 * reconstruction equal to the source.
 */
package processing.test.k_spapp;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

import org.junit.Test;

// The start and the first reconstruction; also the README's start command, which saves the screen
// to target/k_spapp.png.
public class StartTest extends SketchTest {
  @Test
  public void startsAndReconstructsTheSourceImage() throws Exception {
    assertEquals(13, sketch.images.size());
    int icons = 0;
    // buttons has null gaps, and an icon counts only once it has a width.
    for (K_Spapp.RButton b : sketch.buttons) if (b != null && b.icon.width > 0) icons++;
    assertEquals(21, icons);
    FrameLayout frame = activity.findViewById(0x00001000);
    WebView help = (WebView) frame.getChildAt(1);
    assertEquals(View.GONE, help.getVisibility());

    assertShows(sketch.imgSource.img);

    View screen = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    // The path is relative to the working directory, and the target folder must already exist
    // there or this throws.
    try (FileOutputStream out = new FileOutputStream("target/k_spapp.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
