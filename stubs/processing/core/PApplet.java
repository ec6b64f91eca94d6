/*
 * Stand-in for Processing's Android core class processing.core.PApplet, which no registry reached
 * here serves. It holds only the members that K_Spapp calls, written from those callers. It draws
 * with android.graphics.Canvas on an ARGB bitmap that PFragment's view shows; the P3D OpenGL
 * renderer is not rebuilt.
 */
package processing.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.stream.Collectors;

import processing.android.PFragment;

public class PApplet {
  public static final String P3D = "P3D";
  public static final int RGB = 1, GRAY = 12, LEFT = 37, CENTER = 3, TOP = 101;
  public static final float PI = (float) Math.PI;

  public int width, height, mouseX, mouseY;
  public PFragment fragment;  // the fragment that runs this sketch
  public Bitmap surface;      // the screen, shown by the fragment's view

  Canvas canvas;
  final Paint paint = new Paint();
  Style style = new Style();
  final ArrayDeque<Style> styles = new ArrayDeque<Style>();
  final long start = System.currentTimeMillis();

  // What pushStyle() saves and popStyle() restores.
  static class Style implements Cloneable {
    int fill = 0xFFFFFFFF, stroke = 0xFF000000, tint = 0xFFFFFFFF, alignX = LEFT, alignY;
    boolean doStroke = true;
    float weight = 1;
    PFont font;

    Style copy() {
      try {
        return (Style) clone();
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }

  // ----------------------------------------------------------------
  // What the sketch overrides
  public void settings() {}
  public void setup() {}
  public void draw() {}
  public void mousePressed() {}
  public void mouseDragged() {}
  public void mouseReleased() {}
  public void onStart() {}
  public void onStop() {}
  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  // ----------------------------------------------------------------
  // Surface and Android
  public void fullScreen(String renderer) {
    DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
    width = dm.widthPixels;
    height = dm.heightPixels;
    surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(surface);
  }

  public Activity getActivity() {
    return fragment.getActivity();
  }

  public void startActivity(Intent intent) {
    fragment.startActivity(intent);
  }

  public void startActivityForResult(Intent intent, int requestCode) {
    fragment.startActivityForResult(intent, requestCode);
  }

  public void exit() {
    getActivity().finish();
  }

  // Runs the public method of that name on a new thread.
  public void thread(final String name) {
    new Thread(new Runnable() {
      public void run() {
        try {
          PApplet.this.getClass().getMethod(name).invoke(PApplet.this);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }).start();
  }

  public void delay(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public int millis() {
    return (int) (System.currentTimeMillis() - start);
  }

  public static void println(Object... what) {
    System.out.println(Arrays.stream(what).map(String::valueOf).collect(Collectors.joining(" ")));
  }

  // ----------------------------------------------------------------
  // Images and fonts from the assets
  public PImage loadImage(String filename) {
    // A missing asset throws here; Processing's loadImage() prints an error and returns null.
    try (InputStream in = getActivity().getAssets().open(filename)) {
      return new PImage(BitmapFactory.decodeStream(in));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public PImage requestImage(String filename) {
    // Loads at once; Processing's requestImage() returns at once with width 0 and loads on another
    // thread.
    return loadImage(filename);
  }

  public PImage createImage(int w, int h, int format) {
    return new PImage(w, h);
  }

  public PFont createFont(String name, float size, boolean smooth) {
    // Only a font file in the assets works here, and smooth is ignored; Processing also takes the
    // name of an installed font.
    return new PFont(Typeface.createFromAsset(getActivity().getAssets(), name), size);
  }

  // ----------------------------------------------------------------
  // Colour and style
  // 0..255 is a grey level; any other value is ARGB.
  public int color(int c) {
    return (c & ~0xFF) == 0 ? Color.rgb(c, c, c) : c;
  }

  public int color(int r, int g, int b) {
    return Color.rgb(constrain(r, 0, 255), constrain(g, 0, 255), constrain(b, 0, 255));
  }

  public float green(int c) {
    return (c >> 8) & 0xFF;
  }

  public void background(int c) {
    canvas.drawColor(color(c));
  }

  public void fill(int c) {
    style.fill = color(c);
  }

  public void stroke(int c) {
    style.stroke = color(c);
    style.doStroke = true;
  }

  public void stroke(float gray, float alpha) {
    style.stroke = Color.argb((int) alpha, (int) gray, (int) gray, (int) gray);
    style.doStroke = true;
  }

  public void noStroke() {
    style.doStroke = false;
  }

  public void strokeWeight(float weight) {
    style.weight = weight;
  }

  public void tint(int c) {
    style.tint = color(c);
  }

  public void textFont(PFont font) {
    style.font = font;
  }

  public void textAlign(int alignX, int alignY) {
    style.alignX = alignX;
    style.alignY = alignY;
  }

  public void pushStyle() {
    styles.push(style);
    style = style.copy();
  }

  public void popStyle() {
    style = styles.pop();
  }

  public void clip(float x, float y, float w, float h) {
    // Each clip() saves and narrows the canvas clip, so a second clip() narrows the first, while
    // Processing's clip() replaces it.
    canvas.save();
    canvas.clipRect(x, y, x + w, y + h);
  }

  public void noClip() {
    // It undoes one clip(), so it must follow one; Processing's noClip() just ends clipping.
    canvas.restore();
  }

  // ----------------------------------------------------------------
  // Drawing
  Paint paint(int color, Paint.Style kind) {
    paint.reset();
    paint.setAntiAlias(true);
    paint.setColor(color);
    paint.setStyle(kind);
    paint.setStrokeWidth(style.weight);
    return paint;
  }

  public void rect(float x, float y, float w, float h) {
    rect(x, y, w, h, 0, 0, 0, 0);
  }

  // Corners are all rounded with the first radius.
  public void rect(float x, float y, float w, float h, float r, float r2, float r3, float r4) {
    // Processing's eight-argument rect() gives each corner its own radius.
    RectF box = new RectF(x, y, x + w, y + h);
    canvas.drawRoundRect(box, r, r, paint(style.fill, Paint.Style.FILL));
    if (style.doStroke) canvas.drawRoundRect(box, r, r, paint(style.stroke, Paint.Style.STROKE));
  }

  // Centred on x, y.
  public void ellipse(float x, float y, float w, float h) {
    RectF box = new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
    canvas.drawOval(box, paint(style.fill, Paint.Style.FILL));
    if (style.doStroke) canvas.drawOval(box, paint(style.stroke, Paint.Style.STROKE));
  }

  public void line(float x1, float y1, float x2, float y2) {
    if (style.doStroke) canvas.drawLine(x1, y1, x2, y2, paint(style.stroke, Paint.Style.STROKE));
  }

  // Scaled into w x h, its colours multiplied by the tint.
  public void image(PImage img, float x, float y, float w, float h) {
    Paint p = paint(style.tint, Paint.Style.FILL);
    p.setColorFilter(new LightingColorFilter(style.tint & 0xFFFFFF, 0));
    p.setFilterBitmap(true);
    canvas.drawBitmap(img.bitmap(), null, new RectF(x, y, x + w, y + h), p);
  }

  public void text(String text, float x, float y) {
    Paint p = paint(style.fill, Paint.Style.FILL);
    p.setTypeface(style.font.typeface);
    p.setTextSize(style.font.size);
    // RIGHT draws as LEFT here, and a vertical CENTER or BOTTOM draws at the baseline; Processing
    // places each as named. Without textFont() the font is null and this throws, where Processing
    // uses a default font.
    p.setTextAlign(style.alignX == CENTER ? Paint.Align.CENTER : Paint.Align.LEFT);
    canvas.drawText(text, x, style.alignY == TOP ? y - p.ascent() : y, p);
  }

  // ----------------------------------------------------------------
  // Maths and conversions
  public static float map(float value, float start1, float stop1, float start2, float stop2) {
    return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
  }

  public static float dist(float x1, float y1, float x2, float y2) {
    return (float) Math.hypot(x2 - x1, y2 - y1);
  }

  public static int constrain(int value, int low, int high) {
    return Math.max(low, Math.min(high, value));
  }

  public static float abs(float n) {
    return Math.abs(n);
  }

  public static int min(int a, int b) {
    return Math.min(a, b);
  }

  public static float cos(float angle) {
    return (float) Math.cos(angle);
  }

  public static int round(float n) {
    return Math.round(n);
  }

  // From 0 up to, not including, high.
  public static float random(float high) {
    return (float) (Math.random() * high);
  }

  public static int parseInt(float what) {
    return (int) what;
  }

  public static String str(int value) {
    return String.valueOf(value);
  }

  public static String[] concat(String[] a, String[] b) {
    String[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  // The desktop launcher; on Android, MainActivity starts the sketch.
  public static void main(String[] args) {
    throw new UnsupportedOperationException("no desktop launcher: start MainActivity on Android");
  }
}
