/*
 * Stand-in for Processing's Android core class processing.core.PImage, which no registry reached
 * here serves. It holds only the members that K_Spapp calls: an ARGB pixel array that the sketch
 * reads and writes, and the bitmap that PApplet.image() draws from it.
 */
package processing.core;

import android.graphics.Bitmap;

public class PImage {
  public int width, height;
  public int[] pixels;
  Bitmap bitmap;  // made from pixels when drawn; dropped by updatePixels()

  public PImage(int width, int height) {
    this.width = width;
    this.height = height;
    pixels = new int[width * height];
  }

  public PImage(Bitmap bitmap) {
    this(bitmap.getWidth(), bitmap.getHeight());
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
  }

  public void loadPixels() {}

  public void updatePixels() {
    bitmap = null;
  }

  Bitmap bitmap() {
    if (bitmap == null) bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    return bitmap;
  }

  // Scales the source rectangle into the target rectangle of this image.
  public void copy(PImage src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
    for (int j = 0; j < dh; j++) {
      for (int i = 0; i < dw; i++) {
        pixels[(dy + j) * width + dx + i] = src.pixels[(sy + j * sh / dh) * src.width + sx + i * sw / dw];
      }
    }
    updatePixels();
  }

  // GRAY sets red, green and blue to the luminance; alpha stays.
  public void filter(int kind) {
    // Any kind greys the image here; Processing's filter() also has THRESHOLD, INVERT, BLUR and
    // other kinds.
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      int lum = (77 * ((c >> 16) & 0xFF) + 151 * ((c >> 8) & 0xFF) + 28 * (c & 0xFF)) >> 8;
      pixels[i] = (c & 0xFF000000) | lum << 16 | lum << 8 | lum;
    }
    updatePixels();
  }
}
