/*
 * Stand-in for Processing's Android core class processing.core.PFont, which no registry reached
 * here serves: a typeface and the size that createFont() gave it.
 */
package processing.core;

import android.graphics.Typeface;

public class PFont {
  final Typeface typeface;
  final float size;

  PFont(Typeface typeface, float size) {
    this.typeface = typeface;
    this.size = size;
  }
}
