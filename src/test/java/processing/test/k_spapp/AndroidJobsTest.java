/*
 * Taps the sketch's buttons, then reads what Robolectric recorded: the help WebView's state, the
 * intents started, and whether the activity is finishing. Pictures return through receiveResult
 * and PFragment.onActivityResult to the sketch. awaitReconstruction then waits until the new
 * source is transformed, so its pixels can be compared.
 */
package processing.test.k_spapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import processing.core.PImage;

// The help page, gallery, camera, rate and exit.
public class AndroidJobsTest extends SketchTest {
  @Test
  public void menuShowsHelpTopicsAndStopHidesIt() throws Exception {
    WebView help = (WebView) ((ViewGroup) activity.findViewById(0x00001000)).getChildAt(1);
    // While the page is shown, a tap on a mode button loads that button's topic anchor.
    tap(sketch.buttons[sketch.iHelp]);
    assertEquals(View.VISIBLE, help.getVisibility());
    tap(sketch.buttons[sketch.iHalf]);
    assertEquals("file:///android_asset/html/help.html#half", shadowOf(help).getLastLoadedUrl());
    tap(sketch.buttons[sketch.iHelp]);
    assertEquals(View.GONE, help.getVisibility());
    // Shown again, the page must hide when the activity stops, which PFragment hands on to the
    // sketch.
    tap(sketch.buttons[sketch.iHelp]);
    controller.pause().stop();
    assertEquals(View.GONE, help.getVisibility());

    try (InputStream in = activity.getAssets().open("html/help.html")) {
      String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // Each button's help id must be an element id in the asset page; buttons has null gaps.
      for (K_Spapp.RButton b : sketch.buttons) {
        if (b != null) assertTrue(b.help, page.contains("id=\"" + b.help + "\""));
      }
    }
  }

  @Test
  public void galleryPictureBecomesTheSourceCroppedScaledAndGrey() throws Exception {
    tap(sketch.buttons[sketch.iPick]);
    // Robolectric records the intent without starting anything, and the same intent goes back with
    // the result.
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    PImage before = sketch.imgSource.img;
    // An unreadable picture must leave the source as the very same object.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///no/picture.png")));
    frames(2);
    assertSame(before, sketch.imgSource.img);

    // 640x480: red outside the centre square, green and black halves inside it.
    Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.RED);
    Canvas canvas = new Canvas(picture);
    Paint paint = new Paint();
    paint.setColor(Color.GREEN);
    canvas.drawRect(80, 0, 320, 480, paint);
    paint.setColor(Color.BLACK);
    canvas.drawRect(320, 0, 560, 480, paint);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri uri = Uri.parse("content://media/external/images/1");
    shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
    tap(sketch.buttons[sketch.iPick]);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(uri));
    awaitReconstruction();

    PImage source = sketch.imgSource.img;
    // The 480x480 centre square becomes 256x256, so no red shows: row 128 starts in the green
    // half, grey (151 * 255) >> 8 = 150, and ends in the black half.
    assertEquals(256, source.width);
    assertEquals(0xFF969696, source.pixels[128 * 256]);  // the luminance of green, 150
    assertEquals(0xFF000000, source.pixels[128 * 256 + 255]);
    assertShows(source);
  }

  @Test
  public void cameraPhotoBecomesTheSource() throws Exception {
    tap(sketch.buttons[sketch.iCam]);
    Intent take = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
    PImage before = sketch.imgSource.img;
    Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.rgb(200, 100, 50));
    // The photo comes as the data extra, as a capture intent without an output file returns it.
    shadowOf(activity).receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    awaitReconstruction();

    PImage source = sketch.imgSource.img;
    assertNotSame(before, source);
    assertEquals(256, source.height);
    // (77 * 200 + 151 * 100 + 28 * 50) >> 8 = 31900 >> 8 = 124; the photo is one colour, so any
    // pixel will do.
    assertEquals(0xFF7C7C7C, source.pixels[300]);  // the luminance of (200, 100, 50), 124
    assertShows(source);
  }

  @Test
  public void rateOpensTheStoreOrElseItsWebPage() {
    // By default Robolectric records an intent even if no app could take it.
    tap(sketch.buttons[sketch.iLike]);
    assertEquals("market://details?id=processing.test.k_spapp",
        shadowOf(activity).getNextStartedActivity().getDataString());

    // With an http browser registered and checkActivities(true), an intent that no activity takes
    // throws, so the market link fails and the web page must open instead.
    ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
    shadowOf(activity.getApplication()).checkActivities(true);
    tap(sketch.buttons[sketch.iLike]);
    assertEquals("http://play.google.com/store/apps/details?id=processing.test.k_spapp",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void exitClosesTheApp() {
    tap(sketch.buttons[sketch.iExit]);
    frames(1);
    assertTrue(activity.isFinishing());
  }
}
