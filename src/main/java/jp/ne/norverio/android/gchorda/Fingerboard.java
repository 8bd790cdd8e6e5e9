/*
 * Shows one ChordSpec as a bitmap from a ChordRenderer and reports taps and long presses on it.
 * The caller sets the chord and renderer and then calls updateView, which hides the view for a
 * blank chord and restores it otherwise. Either listener fires only when a chord and that listener
 * are set and the chord is not blank.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import jp.ne.norverio.android.gchord4.R;

class Fingerboard extends AppCompatImageView {

    private OnChordSelectListener clickListener = null;
    private OnChordSelectListener longClickListener = null;
    private int defaultMaxHeight;
    private ChordSpec chord = null;
    private ChordRenderer renderer;

    interface OnChordSelectListener {
        void onChordSelected(ChordSpec chordInfo);
    }

    public Fingerboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        setOnClickListener(v -> {
            if (chord != null && clickListener != null && !chord.isBlank()) {
                clickListener.onChordSelected(chord);
            }
        });
        setOnLongClickListener(v -> {
            if (chord != null && longClickListener != null && !chord.isBlank()) {
                longClickListener.onChordSelected(chord);
            }
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            return true;
        });
        // Keeps the max height from the layout so updateView can restore it after a blank chord
        // has shrunk it.
        defaultMaxHeight = getMaxHeight();
    }

    void updateView(boolean showDesc) {
        // Does nothing without a renderer. A chord must already be set, because the chord is
        // dereferenced below.
        if (renderer == null) return;

        int maxFingerHeight;
        if (chord.isBlank()) {
            // Blank chords collapse to a 10px max height and are removed from layout with GONE.
            maxFingerHeight = 10;
            setVisibility(GONE);
        } else {
            maxFingerHeight = defaultMaxHeight;
            setVisibility(VISIBLE);
        }
        setMaxHeight(maxFingerHeight);

        Bitmap bitmap = renderer.render(chord);
        setImageBitmap(bitmap);

        // Highlighted only for a visible standard voicing when descriptions are shown; otherwise the
        // background is cleared to transparent.
        if (chord.isStandard() && !chord.isHidden() && showDesc) {
            setBackgroundResource(R.drawable.popularity);
        } else {
            setBackgroundColor(0);
        }
    }

    void setChord(ChordSpec aChord) {
        chord = aChord;
    }


    void setRenderer(ChordRenderer chordRenderer) {
        renderer = chordRenderer;
    }

    void setLongClickListener(OnChordSelectListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    void setClickListener(OnChordSelectListener onChordSelectListener) {
        this.clickListener = onChordSelectListener;
    }
}
