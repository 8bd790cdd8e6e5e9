/*
 * Draws one chord diagram as a 487 by 375 bitmap: four fret columns across and six strings down,
 * mirrored when the lefty preference is on. render returns null for a blank spec and a lock image
 * for a hidden one. Otherwise it paints the background, fret numbers and position stars, then
 * builds a column-by-string grid of finger text and shades the barres it finds. Last it draws each
 * string's open label, mute mark or finger dot, with the text chosen by the saved fingerboard view
 * mode and drawn from bitmaps that cache.getBitmap returns.
 */
package jp.ne.norverio.android.gchorda;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.preference.PreferenceManager;

import jp.ne.norverio.android.gchord4.R;

public class FingerboardRenderer extends ChordRenderer {
    /**
     * All colors are opaque except the shadow, at alpha 128; the shading is drawn before the dots,
     * so the dots cover it.
     */
    private static final int COLOR_BLACK = Color.argb(255, 0, 0, 0);
    private static final int COLOR_GRAY = Color.argb(255, 138, 138, 138);
    private static final int COLOR_LIGHT_GRAY = Color.argb(255, 229, 226, 226);
    private static final int COLOR_BLUE = Color.argb(255, 54, 118, 183);
    private static final int COLOR_SKY_BLUE = Color.argb(255, 147, 206, 240);
    private static final int COLOR_PALE_BLUE = Color.argb(255, 222, 234, 248);
    private static final int COLOR_WHITE = Color.argb(255, 255, 255, 255);
    private static final int COLOR_MARK_WHITE = Color.argb(255, 255, 255, 255);
    private static final int COLOR_STAR_GRAY = Color.argb(255, 153, 153, 153);
    private static final int COLOR_NOTE_YELLOW = Color.argb(255, 255, 255, 136);
    private static final int COLOR_NUMBER_CYAN = Color.argb(255, 181, 240, 242);
    private static final int COLOR_SHADOW_TRANSLUCENT = Color.argb(128, 150, 150, 150);

    public FingerboardRenderer(ChordApp app) {
        super(app);
    }

    @Override
    public Bitmap render(ChordSpec chordspec) {
        // A blank spec gives null instead of a bitmap, so callers must handle a missing image.
        if (chordspec.isBlank()) {
            return null;
        }
        boolean isLeft = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext()).getBoolean("chk_lefty", false);
        // A hidden chord is not drawn. The lock image for the hand is decoded and returned, and
        // position 0 chooses the first-fret variant.
        if (chordspec.isHidden()) {
            Resources res = app.getResources();
            int drawableId;
            if (isLeft) {
                drawableId = (chordspec.getPosition() == 0) ? R.drawable.finger_bord_01_left_lock : R.drawable.finger_bord_02_16_left_lock;
            } else {
                drawableId = (chordspec.getPosition() == 0) ? R.drawable.finger_bord_01_right_lock : R.drawable.finger_bord_02_16_right_lock;
            }
            return BitmapFactory.decodeResource(res, drawableId);
        }
        Paint g = new Paint();
        g.setAntiAlias(true);
        g.setStrokeWidth(1.0f);
        // Every coordinate below is a fixed pixel value for this size, and the background drawable
        // is stretched to exactly these bounds.
        Bitmap bitmap = Bitmap.createBitmap(487, 375, Bitmap.Config.ARGB_8888);
        Resources res = app.getResources();
        // Only start fret "1" uses the first-fret background. Every other one uses the shared
        // background for frets 2 to 16.
        int resId = chordspec.getStartFret().equals("1")
            ? (isLeft ? R.drawable.finger_bord_01_left : R.drawable.finger_bord_01_right)
            : (isLeft ? R.drawable.finger_bord_02_16_left : R.drawable.finger_bord_02_16_right);
        Drawable drawable = res.getDrawable(resId, null);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, 487, 375);
        drawable.draw(canvas);
        int i;
        // Column centers are 97.5 apart. Right-handed, column 0 is at 112.5 and column 3 at 405.0;
        // left-handed they run from 374.5 down to 82.0, which mirrors the fret order. Labels and
        // stars sit a little left of each center.
        for (i = 0; i < 4; i++) {
            float x, labelX, markX;
            if (isLeft) {
                x = 374.5f - (i * 97.5f);
                labelX = x - 10.0f;
                markX = x - 18.0f;
            } else {
                x = 112.5f + (i * 97.5f);
                labelX = x - 10.0f;
                markX = x - 18.0f;
            }
            // The start fret must parse as an integer, since it is the first fret shown. For
            // example, start fret "5" labels the columns 5 to 8.
            int position = Integer.parseInt(chordspec.getStartFret()) + i;
            g.setTextSize(28.0f);
            g.setColor(COLOR_NUMBER_CYAN);
            canvas.drawText(String.valueOf(position), labelX, 371.0f, g);
            // Position marks: one star at frets 3, 5, 7, 9 and 15, two stars at fret 12. Their
            // size scales with display density, unlike the fixed-size labels.
            if (position == 3 || position == 5 || position == 7 || position == 9) {
                g.setTextSize(18.0f * ChordApp.displayDensity);
                g.setColor(COLOR_STAR_GRAY);
                canvas.drawText("☆", markX, 183.75f, g);
            } else if (position == 12) {
                g.setTextSize(18.0f * ChordApp.displayDensity);
                g.setColor(COLOR_STAR_GRAY);
                canvas.drawText("☆", markX, 125.25f, g);
                canvas.drawText("☆", markX, 242.25f, g);
            } else if (position == 15) {
                g.setTextSize(18.0f * ChordApp.displayDensity);
                g.setColor(COLOR_STAR_GRAY);
                canvas.drawText("☆", markX, 183.75f, g);
            }
        }
        // fretText[column][string] holds the finger shown in each cell. Equal, non-empty text on
        // neighbouring strings in one column is what the shading pass treats as a barre. Every
        // cell starts as an empty string, so the equals checks never meet null.
        String[][] fretText = new String[4][6];
        String[][] fretFlag = new String[4][6];
        for (i = 0; i < 6; i++) {
            fretFlag[0][i] = "";
            fretFlag[1][i] = "";
            fretFlag[2][i] = "";
            fretFlag[3][i] = "";
            fretText[0][i] = "";
            fretText[1][i] = "";
            fretText[2][i] = "";
            fretText[3][i] = "";
        }
        // Muted strings ("*") leave their cells empty, and open strings empty their whole row.
        for (i = 0; i < 6; i++) {
            if (chordspec.getFrets()[i].equals("*")) {
            } else if (chordspec.getFrets()[i].equals("0")) {
                for (int j = 0; j < 4; j++) {
                    fretText[j][i] = "";
                }
            } else {
                // Column = offset minus first fret. It must fall in 0..3 or the array access
                // throws. For example, offset 7 with start fret "5" gives column 2.
                int f = chordspec.getOffsets()[i] - Integer.parseInt(chordspec.getStartFret());
                fretText[f][i] = chordspec.getFingers()[i];
                if (chordspec.getFretTypes()[i].equals("s")) {
                    fretFlag[f][i] = "s";
                }
                // If a later string, before any open string, has the same offset and finger, every
                // string between the two gets that finger too, so a partial barre is shaded across
                // them. A later string of type "s" does not count as a match.
                for (int k = i + 1; k < 6 && !chordspec.getFrets()[k].equals("0"); k++) {
                    if (chordspec.getOffsets()[i] == chordspec.getOffsets()[k] && chordspec.getFingers()[i].equals(chordspec.getFingers()[k]) && !chordspec.getFretTypes()[k].equals("s")) {
                        for (int j = k; j > i; j--) {
                            fretText[f][j] = chordspec.getFingers()[i];
                        }
                    }
                }
                // Types "u" and "a" spread the finger to every later string up to the first open
                // one. The next loop then empties muted strings counted inward from string 5, so
                // the barre does not run over muted strings at the end.
                if (chordspec.getFretTypes()[i].equals("u") || chordspec.getFretTypes()[i].equals("a")) {
                    for (int j = i + 1; j < 6 && !chordspec.getFrets()[j].equals("0"); j++) {
                        fretText[f][j] = chordspec.getFingers()[i];
                    }
                    for (int j = 5; j > i && !chordspec.getFrets()[j].equals("0") && chordspec.getFrets()[j].equals("*"); j--) {
                        fretText[f][j] = "";
                    }
                }
                // Types "d" and "a" spread the finger the other way, toward string 0, stopping at
                // an open string.
                if (chordspec.getFretTypes()[i].equals("d") || chordspec.getFretTypes()[i].equals("a")) {
                    for (int j = i - 1; j >= 0 && !chordspec.getFrets()[j].equals("0"); j--) {
                        fretText[f][j] = chordspec.getFingers()[i];
                    }
                }
            }
        }
        // Shading for one column: each pair of neighbouring strings with equal text gets a 73-wide
        // rectangle between their centers. The first run gets a half-circle cap above it, and the
        // last matched string gets a cap below.
        for (int j = 0; j < 4; j++) {
            int idx, last;
            float x = isLeft ? (374.5f - (j * 97.5f)) : (112.5f + (j * 97.5f));
            boolean m = false;
            // idx is the top string of the first run and is set only once. m records that the top
            // end has been drawn, and last is the lowest matched string.
            idx = -1;
            last = -1;
            for (int z = 0; z < 6; z++) {
                if (!fretText[j][z].equals("") && z > 0 && fretText[j][z].equals(fretText[j][z - 1])) {
                    if (idx == -1) {
                        idx = z - 1;
                    }
                    // The top cap is the upper half of a circle around the top string's center,
                    // and it is drawn at most once per column.
                    if (!m && idx != 0) {
                        float y1 = 28.5f + (idx * 58.5f);
                        g.setColor(COLOR_SHADOW_TRANSLUCENT);
                        canvas.drawArc(new RectF(x - 29.0f - 7.5f, y1 - 29.0f - 7.5f, x + 29.0f + 7.5f, y1 + 29.0f + 7.5f), 180.0f, 180.0f, true, g);
                        m = true;
                    }
                    float y1, y2;
                    // A run starting at string 0 gets no cap; its first rectangle goes from the
                    // image's top edge down to y 87, the center of string 1 (28.5 plus 58.5).
                    // Example: a full six-string barre in one column is shaded from y 0 down to a
                    // cap under string 5 at y 321.
                    if (m || idx != 0) {
                        y1 = 28.5f + ((z - 1) * 58.5f);
                        y2 = 28.5f + (z * 58.5f);
                    } else {
                        y1 = 0.0f;
                        y2 = 87.0f;
                        m = true;
                    }
                    g.setColor(COLOR_SHADOW_TRANSLUCENT);
                    canvas.drawRect(x - 29.0f - 7.5f, y1, x + 29.0f + 7.5f, y2, g);
                    last = z;
                }
            }
            // The bottom cap is the lower half of a circle at the last matched string; a column
            // with no run draws nothing.
            if (last != -1) {
                float y1 = 28.5f + (last * 58.5f);
                g.setColor(COLOR_SHADOW_TRANSLUCENT);
                canvas.drawArc(new RectF(x - 29.0f - 7.5f, y1 - 29.0f - 7.5f, x + 29.0f + 7.5f, y1 + 29.0f + 7.5f), 0.0f, 180.0f, true, g);
            }
        }
        // The view mode is read once per render, so a change to it shows on the next render.
        FingerboardViewState.FingerboardViewMode fvState = FingerboardViewState.loadViewMode(
            PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext())
        );
        for (i = 0; i < 6; i++) {
            // String centers follow y = 28.5 + 58.5 * i, from 28.5 for string 0 to 321.0 for
            // string 5.
            float y = (i * 58.5f) + 28.5f;
            // An empty fret draws nothing on that string.
            if (chordspec.getFrets()[i].equals("")) {
            } else if (chordspec.getFrets()[i].equals("0")) {
                String s;
                // Depending on the view mode, an open string shows "0", its note name, or
                // getDegree of the note's indexOf position in the composition. Any other mode
                // gives an empty label.
                switch (fvState) {
                   case FVS_FINGER:
                       s = "0";
                       break;
                   case FVS_ABSOLUTE:
                       s = chordspec.getNoteNames()[i];
                       break;
                   case FVS_RELATIVE:
                       int deg = indexOf(chordspec.getComposition(), chordspec.getNoteNames()[i]);
                       s = getDegree(deg, chordspec.getChordId());
                       break;
                   default:
                       s = "";
                }
                // The 30 by 30 open-string box sits in the nut margin, centered on the string,
                // with its left edge at 5 right-handed or 455 lefty.
                PointF pos = isLeft ? new PointF(455.0f, y - 15.0f) : new PointF(5.0f, y - 15.0f);
                RectF rect = new RectF(pos.x, pos.y, pos.x + 30.0f, pos.y + 30.0f);
                Bitmap bmp = cache.getBitmap(s, rect, COLOR_WHITE);
                canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), rect, null);
            } else if (chordspec.getFrets()[i].equals("*")) {
                g.setTextSize(32.0f);
                g.setColor(COLOR_MARK_WHITE);
                // A muted string gets an "X" in the same margin, with its baseline 12 below the
                // string center.
                canvas.drawText("X", isLeft ? 455.0f : 5.0f, y + 12.0f, g);
            } else if (chordspec.getFretTypes()[i].equals("s")) {
                // The dot uses the same column formula as the fret numbers. Offset 7 with start
                // fret "5" is column 2, at x 307.5 right-handed or 179.5 lefty.
                float x = isLeft ? (374.5f - ((chordspec.getOffsets()[i] - Integer.parseInt(chordspec.getStartFret())) * 97.5f)) : (112.5f + ((chordspec.getOffsets()[i] - Integer.parseInt(chordspec.getStartFret())) * 97.5f));
                RectF rect = new RectF(x - 29.0f, y - 29.0f, x + 29.0f, y + 29.0f);
                g.setColor(COLOR_SKY_BLUE);
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, g);
                g.setColor(COLOR_PALE_BLUE);
                canvas.drawCircle(x, y, 24.5f, g);
                String s;
                float fs;
                float offset;
                switch (fvState) {
                   case FVS_FINGER:
                       s = chordspec.getFingers()[i];
                       fs = 0.6f;
                       break;
                   case FVS_ABSOLUTE:
                       s = chordspec.getNoteNames()[i];
                       fs = 0.5f;
                       break;
                   case FVS_RELATIVE:
                       int deg = indexOf(chordspec.getComposition(), chordspec.getNoteNames()[i]);
                       s = getDegree(deg, chordspec.getChordId());
                       fs = 0.5f;
                       break;
                   default:
                       s = "";
                       fs = 0.5f;
                }
                // The label box trims 15% of the 58 width from each side and (1 - fs)/2 of the
                // height from top and bottom. With fs 0.6 for fingers that gives 40.6 by 34.8;
                // with 0.5 it gives 40.6 by 29. For a label of "1" the left edge moves 7 further
                // left.
                offset = s.equals("1") ? -7.0f : 0.0f;
                RectF sub = new RectF(
                    rect.left + rect.width() * 0.3f / 2.0f + offset,
                    rect.top + rect.height() * (1.0f - fs) / 2.0f,
                    rect.right - rect.width() * 0.3f / 2.0f,
                    rect.bottom - rect.height() * (1.0f - fs) / 2.0f
                );
                Bitmap bmp = cache.getBitmap(s, sub, COLOR_BLUE);
                canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), sub, null);
            } else {
                float x = isLeft ? (374.5f - (chordspec.getOffsets()[i] - Integer.parseInt(chordspec.getStartFret())) * 97.5f) : (112.5f + (chordspec.getOffsets()[i] - Integer.parseInt(chordspec.getStartFret())) * 97.5f);
                RectF rect = new RectF(x - 29.0f, y - 29.0f, x + 29.0f, y + 29.0f);
                g.setColor(COLOR_GRAY);
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2.0f, g);
                g.setColor(COLOR_LIGHT_GRAY);
                canvas.drawCircle(x, y, 24.5f, g);
                String s;
                float fs;
                float offset, centerX, centerY;
                float textLeft, textTop, textRight, textBottom;
                RectF sub;
                Bitmap bmp;
                switch (fvState) {
                    case FVS_FINGER:
                       s = chordspec.getFingers()[i];
                       fs = 0.6f;
                       break;
                   case FVS_ABSOLUTE:
                       s = chordspec.getNoteNames()[i];
                       fs = 0.5f;
                       break;
                   case FVS_RELATIVE:
                       int deg = indexOf(chordspec.getComposition(), chordspec.getNoteNames()[i]);
                       s = getDegree(deg, chordspec.getChordId());
                       fs = 0.5f;
                       break;
                   default:
                       s = "";
                       fs = 0.5f;
                }
                // This is the same label box as for "s" dots, built from separate edge values.
                offset = s.equals("1") ? -7.0f : 0.0f;
                centerX = rect.left + rect.width() * 0.3f / 2.0f + offset;
                centerY = rect.top;
                textLeft = centerX;
                textTop = centerY + rect.height() * (1.0f - fs) / 2.0f;
                textRight = rect.right - rect.width() * 0.3f / 2.0f;
                textBottom = rect.bottom - rect.height() * (1.0f - fs) / 2.0f;
                sub = new RectF(textLeft, textTop, textRight, textBottom);
                bmp = cache.getBitmap(s, sub, COLOR_BLACK);
                canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), sub, null);
            }
        }
        // The "Root omitted" notice appears when no string plays the root.
        if (chordspec.isRootOmitted()) {
            // The notice's baseline is 351, just above the fret numbers at 371; its x is 320
            // right-handed and 10 lefty.
            float x = isLeft ? 10.0f : 320.0f;
            g.setColor(COLOR_NOTE_YELLOW);
            g.setTextSize(25.0f);
            canvas.drawText("Root omitted", x, 351.0f, g);
        }
        return bitmap;
    }
}
