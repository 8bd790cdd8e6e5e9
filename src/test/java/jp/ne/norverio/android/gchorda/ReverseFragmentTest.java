/*
 * Drives the reverse chord lookup screen by synthesizing taps on the ReverseFingerboard. It checks
 * that each tap plays one sound and that the marks list C but not Am. It then checks that a root
 * button narrows the list to chords on that root and that picking a row draws the same diagram as
 * the chord renderer. Finally it checks that tapping a mark again removes it and that Clear
 * empties both the list and the board. All steps share one AppRun.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class ReverseFragmentTest {
    private final AppRun run = new AppRun();

    private void tap(ReverseFingerboard board, int str, int fret) {
        // The board is split into 16 equal fret columns and the tap lands mid-column; for example
        // fret 2 on a width of 1600 gives 2.5 * 100 = 250.
        float x = (fret + 0.5f) * board.getWidth() / 16f;
        // Six string rows share the top 93% of the height; for example string 0 on a height of 600
        // gives 0.5 * 600 * 0.93 / 6 = 46.5.
        float y = (str + 0.5f) * board.getHeight() * 0.93f / 6f;
        // Down and up carry the same time, so the board sees a tap rather than a hold or drag.
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        run.settle();
    }

    private List<View> rows() {
        ViewGroup body = run.shown().getView().findViewById(R.id.ll_list_body);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++) {
            rows.add(body.getChildAt(i));
        }
        return rows;
    }

    private static String name(View row) {
        return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
    }

    @Test
    public void marksListTheChordsHoldingThemRootsNarrowRowsShowDiagramsClearEmpties() {
        run.select(R.id.navigation_reverse);
        View view = run.shown().getView();
        ReverseFingerboard board = view.findViewById(R.id.btn_finger_bord);
        // A zero width would put every tap at x = 0 and so on the same fret.
        assertTrue(board.getWidth() > 0);
        List<byte[]> played = new ArrayList<>();
        // Each buffer written to an AudioTrack is collected, so five taps should give five writes.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        // x32010, strings 1..5
        int[] frets = {0, 1, 0, 2, 3};
        for (int str = 0; str < 5; str++) {
            tap(board, str, frets[str]);
        }
        // The listener is registered statically, so it is removed before any later sound could be
        // counted.
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertEquals(5, played.size());
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(name(row));
        }
        assertTrue(names.contains("C"));
        assertTrue(!names.contains("Am"));

        run.click(R.id.btn_root_01);
        assertTrue(view.findViewById(R.id.btn_root_01).getBackground() instanceof BitmapDrawable);
        View cRow = null;
        for (View row : rows()) {
            // Only names on the root C may remain, with C# excluded; the name is the failure
            // message.
            assertTrue(name(row), name(row).startsWith("C") && !name(row).startsWith("C#"));
            if (name(row).equals("C")) cRow = row;
        }
        cRow.performClick();
        run.settle();
        assertEquals("C", ((TextView) view.findViewById(R.id.txt_SelectName)).getText().toString());
        Fingerboard first = view.findViewById(R.id.btn_finger_bord0);
        // The first diagram must match the renderer's picture of the first C voicing, pixel for
        // pixel.
        assertTrue(((BitmapDrawable) first.getDrawable()).getBitmap()
                .sameAs(AppComponents.instance.getChordRenderer().render(run.app.getChords("C", "")[0])));

        // A tap on a mark removes it.
        tap(board, 4, 3);
        // -1 marks a string with no fret held.
        assertEquals(-1, board.getFingerPositions()[4]);
        run.click(R.id.btn_rev_Clear);
        assertEquals(0, rows().size());
        for (int fret : board.getFingerPositions()) {
            assertEquals(-1, fret);
        }
    }
}
