/*
 * Base for renderers that turn a ChordSpec into a Bitmap, with a shared image cache and small
 * string helpers for degrees and positions.
 */
package jp.ne.norverio.android.gchorda;

import android.graphics.Bitmap;

abstract class ChordRenderer {

  protected final ChordApp app;
  final ChordImageCache cache = new ChordImageCache();

  ChordRenderer(ChordApp app) {
    this.app = app;
  }

  abstract Bitmap render(ChordSpec entry);

  String getDegree(int index, String chordId) {
    String str = app.getChordDegrees(chordId);

    return str.split(",")[index];
  }

  /**
   * Returns -1 when target is absent; for example, indexOf("1-3-5", "3") gives 1.
   */
  int indexOf(String source, String target) {
    int index = -1;

    String[] arg = source.split("-");

    for (int i = 0; i < arg.length; i++) {
      if (arg[i].equals(target)) {
        index = i;
        break;
      }
    }

    return index;
  }
}
