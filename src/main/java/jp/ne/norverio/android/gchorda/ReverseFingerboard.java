/*
 * Fingerboard button that lets the user mark at most one fret per string on a grid of 6 strings by
 * 16 frets, and draws a marker bitmap in each marked cell. A press counts as a tap only when
 * ACTION_UP follows ACTION_DOWN with no cancel in between. toggleFinger turns the lift point into
 * a string and fret, mirrors the fret in left-handed mode, toggles the entry in fingerPositions
 * and notifies the listener. onDraw recomputes cell sizes from the current view size and maps each
 * stored fret back to a column.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import jp.ne.norverio.android.gchord4.R;

class ReverseFingerboard extends AppCompatButton {
    interface FingerListener {
        void onFingerChanged(int str, int fret, boolean wasRemoval, boolean allCleared);
    }

    private boolean leftHanded = false;
    /**
     * Fret per string for indexes 0..5, where -1 means no mark; values are logical frets 0..15,
     * before any left-handed mirroring.
     */
    private int[] fingerPositions = {-1, -1, -1, -1, -1, -1};
    private float cellWidth, cellHeight, topOffset;
    private float markerWidth, markerHeight;
    private Bitmap markBitmap = null;
    /**
     * Cleared by a cancel or a hover move, so an ACTION_UP toggles only when a press started in
     * this view.
     */
    private boolean touching = false;
    private FingerListener listener = null;

    public ReverseFingerboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouch();
    }

    // ─── 座標→フレット・弦変換 ────────────────────────────────

    private int xToFret(float x) {
        // Example: a width of 800 gives cellWidth 50, so x=125 maps to fret 2.
        return (int) Math.floor(x / cellWidth);
    }

    private int yToString(float y) {
        // Example: a height of 600 gives cellHeight 93, so y=200 maps to string 2; a y of 558 or
        // more maps to 6, which the caller rejects.
        return (int) Math.floor(y / cellHeight);
    }

    // ─── マーカー位置計算 ─────────────────────────────────────

    private RectF markerBounds(int str, int displayFret) {
        // Stored frets are logical, so left-handed mode mirrors them back for drawing: fret 3 is
        // drawn in column 12.
        int col = leftHanded ? (15 - displayFret) : displayFret;
        float cx = col * cellWidth + (cellWidth - markerWidth) / 2f;
        float cy = str * cellHeight + topOffset;
        return new RectF(cx, cy, cx + markerWidth, cy + markerHeight);
    }

    // ─── タッチ処理 ───────────────────────────────────────────

    private void toggleFinger(float x, float y) {
        // Cell sizes are refreshed first, because the view may have been resized since the last
        // draw.
        updateDimensions();

        int str = yToString(y);
        int fret = xToFret(x);
        if (str < 0 || fret < 0 || str > 5 || fret > 15) return;

        // 左利きミラー補正 (物理座標 → 論理座標)
        if (leftHanded) fret = 15 - fret;

        // Tapping the fret already marked on a string removes the mark; tapping any other fret on
        // that string replaces it.
        if (fingerPositions[str] == fret) {
            fingerPositions[str] = -1;
            invalidate();
            // allCleared is reported true only when this removal left every string empty.
            boolean allEmpty = true;
            for (int i = 0; i < 6; i++) {
                if (fingerPositions[i] != -1) {
                    allEmpty = false;
                }
            }
            if (listener != null) {
                if (allEmpty) {
                    listener.onFingerChanged(str, fret, true, true);
                } else {
                    listener.onFingerChanged(str, fret, true, false);
                }
            }
        } else {
            fingerPositions[str] = fret;
            invalidate();
            if (listener != null) {
                listener.onFingerChanged(str, fret, false, false);
            }
        }
    }

    private void updateDimensions() {
        cellWidth = (float) getWidth() / 16f;
        // Strings fill the top 93% of the height in six equal rows, and topOffset is always 0; the
        // marker is a square 13.5% of the height.
        cellHeight = (float) getHeight() * 0.93f / 6f;
        topOffset = (float) getHeight() * 0f;
        markerHeight = (float) getHeight() * 0.135f;
        markerWidth = markerHeight;
    }

    // ─── パブリックAPI ────────────────────────────────────────

    void clearFingers() {
        // Does not redraw; callers invalidate the view themselves.
        for (int i = 0; i < 6; i++) {
            fingerPositions[i] = -1;
        }
    }

    int[] getFingerPositions() {
        // Returns the live array, so changes made by a caller alter what is drawn and toggled.
        return fingerPositions;
    }

    void initTouch() {
        markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.finger_mark);
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_HOVER_MOVE:
                    touching = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!touching) break;
                    toggleFinger(event.getX(), event.getY());
                    touching = false;
                    break;
            }
            // Returning true consumes every event, so the button's own touch and click handling
            // does not run.
            return true;
        });
    }

    void setLeftHanded(boolean flag) {
        leftHanded = flag;
        setBackground(flag ?
                getResources().getDrawable(R.drawable.finger_bord_long_left, null) :
                getResources().getDrawable(R.drawable.finger_bord_long_right, null));
    }

    void setListener(FingerListener l) {
        this.listener = l;
    }

    public void setFingerPositions(int[] pos) {
        // Keeps the given array itself; it needs six entries because drawing and toggling index
        // strings 0..5.
        this.fingerPositions = pos;
    }

    // ─── onDraw ───────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateDimensions();

        // The source rectangle covers the whole bitmap, so it is scaled into each marker
        // rectangle.
        Rect src = new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight());
        for (int str = 0; str < 6; str++) {
            if (fingerPositions[str] == -1) continue;

            int displayFret = fingerPositions[str];
            RectF bounds = markerBounds(str, displayFret);
            canvas.drawBitmap(markBitmap, src, bounds, null);
        }
    }
}
