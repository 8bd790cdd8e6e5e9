/*
 * Renders short text into bitmaps cropped to a requested aspect ratio and memoizes them. getBitmap
 * builds a key from the text, the rectangle's width and height, and the colour. It returns the
 * stored bitmap on a hit, and otherwise calls renderText and stores the result; entries are never
 * removed.
 */
package jp.ne.norverio.android.gchorda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Locale;

class ChordImageCache {

  private HashMap<String, Bitmap> cache = new HashMap<>();

  /**
   * Draws the text large on a square canvas, finds the bounding box of non-transparent pixels,
   * then crops around its centre to psize's aspect ratio. Example: "C" with psize width 10 gives
   * text size 20 and a 60-pixel square, drawn at x 20 on a baseline at y 40. Empty text gives a
   * zero-size bitmap, which createBitmap rejects.
   */
  private Bitmap renderText(String text, RectF psize, int color ) {
    final double textSize = psize.width() * 2f;
    final int xsize = (int) (text.length() * textSize * 3.);
    final int ysize = xsize;
    Bitmap bitmap = Bitmap.createBitmap(xsize, ysize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(color);
    paint.setTextSize((float) (textSize * 3. / 3.));
    canvas.drawText(text, (float) xsize/text.length()/3f, (float) xsize* 2f /3f, paint);

    int[] buffer = new int[xsize*ysize];
    bitmap.getPixels(buffer, 0, xsize, 0, 0, xsize, ysize);
    int top = -1;
    int left = xsize;
    int right = -1;
    int bottom = -1;
    // top is the first row with ink and bottom the last; left and right are the outermost inked
    // columns across all rows.
    for (int y = 0; y < ysize; y++) {
      for (int x = 0; x < xsize; x++) {
        if (buffer[y*xsize+x] != 0) {
          if (top == -1){top = y;}
          if (left > x) {left = x;}
          if (right < x) {right = x;}
          if (bottom < y) {bottom = y;}
        }
      }
    }

    // crop the drawn text to the aspect ratio of psize, centred on its bounding box
    Rect horizontal = new Rect(
        (int) ((double) (left+right) /2.-(bottom-top)/2.*(psize.width()/psize.height())),top,
        (int) ((double) (left+right) /2.+(bottom-top)/2.*(psize.width()/psize.height())),bottom);
    Rect vertical = new Rect(
        left,(int) ((double) (top+bottom)/2.-(right-left)/2./(psize.width()/psize.height())),
        right,(int) ((double) (top+bottom)/2.+(right-left)/2./(psize.width()/psize.height())));
    // Ink narrower than psize's ratio keeps its height and is widened around the centre; otherwise
    // it keeps its width and its height is extended.
    Rect rect = ((double) (right-left) / (bottom-top) < psize.width()/psize.height()) ? horizontal : vertical;

    return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
  }

  private String cacheKey(String text, RectF psize, int color) {
    // Locale.ENGLISH keeps the decimal separator fixed, so keys do not vary with the device
    // locale.
    return String.format(Locale.ENGLISH, "%s\trect%f%f\t%d", text, psize.width(), psize.height(), color );
  }

  Bitmap getBitmap(String text, RectF psize, int color ) {
    String k = cacheKey(text, psize, color);
    Bitmap cache = this.cache.get(k);
    if (cache != null) {
      return cache;
    }
    cache = renderText(text, psize, color);
    this.cache.put(k, cache);
    return cache;
  }
}
