/*
 * Drives the chord finder screen through AppRun: root and type buttons found by tag, the six
 * fingerboard diagrams, the view-mode switch, restored state, tap-to-play and long-press to memo.
 * Each diagram is checked against what the app's ChordRenderer renders for the same ChordSpec at
 * that moment, so the test follows the renderer rather than fixed images. The finder is the first
 * tab, so run.shown() returns it without selecting anything.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class ForwardFragmentTest {
    /**
     * Board i shows getChords(root, type)[i], so this order is the voicing order.
     */
    static final int[] BOARDS = {R.id.btn_finger_bord0, R.id.btn_finger_bord1, R.id.btn_finger_bord2,
            R.id.btn_finger_bord3, R.id.btn_finger_bord4, R.id.btn_finger_bord5};

    /**
     * A new AppRun per test starts the app afresh, settled on the first tab.
     */
    private final AppRun run = new AppRun();

    private String text(int id) {
        return ((TextView) run.shown().getView().findViewById(id)).getText().toString();
    }

    private Fingerboard board(int i) {
        return run.shown().getView().findViewById(BOARDS[i]);
    }

    /** Every voicing of root + type is drawn, as the renderer draws it now, and only those. */
    private void assertBoardsShow(String root, String type) {
        // Six entries are read per root and type, blank ones included.
        ChordSpec[] chords = run.app.getChords(root, type);
        for (int i = 0; i < 6; i++) {
            // A blank voicing hides its board instead of drawing an empty diagram.
            if (chords[i].isBlank()) {
                assertEquals(View.GONE, board(i).getVisibility());
            } else {
                BitmapDrawable shown = (BitmapDrawable) board(i).getDrawable();
                // sameAs compares size and pixels, so any change in how the renderer draws this
                // chord must appear on screen.
                assertTrue(shown.getBitmap().sameAs(AppComponents.instance.getChordRenderer().render(chords[i])));
            }
        }
    }

    @Test
    public void pickingRootAndTypeShowsThatChordKeepingTypeHighlightingAndMirroringAsSet() {
        // In this layout, tag btn_root_8 gives F# and btn_chord_4 gives m7.
        run.click("btn_root_8");
        run.click("btn_chord_4");
        assertEquals("F#m7", text(R.id.txt_ChordName));
        assertEquals("F sharp minor 7th", text(R.id.txt_SelectSubName));
        assertBoardsShow("F#", "m7");

        // With chk_keepChordType set, a new root keeps the current type, so A arrives as Am7.
        run.prefs().edit().putBoolean("chk_keepChordType", true).commit();
        run.click("btn_root_13");
        assertEquals("Am7", text(R.id.txt_ChordName));
        // With the flag cleared again, the next root comes back as the plain major chord.
        run.prefs().edit().putBoolean("chk_keepChordType", false).putBoolean("chk_Popularity", true).commit();
        run.click("btn_root_5");
        assertEquals("Eb", text(R.id.txt_ChordName));
        assertBoardsShow("Eb", "");
        // Eb's standard voicing is its second: only that one is highlighted.
        assertTrue(board(1).getBackground() instanceof BitmapDrawable);
        assertTrue(board(0).getBackground() instanceof ColorDrawable);
        assertTrue(board(2).getBackground() instanceof ColorDrawable);

        // The right-handed bitmap is kept first. Clicking the same root redraws with chk_lefty
        // set, and the new diagram must match the renderer yet differ from the kept one.
        Bitmap rightHanded = ((BitmapDrawable) board(0).getDrawable()).getBitmap();
        run.prefs().edit().putBoolean("chk_lefty", true).commit();
        run.click("btn_root_5");
        assertBoardsShow("Eb", "");
        assertFalse(rightHanded.sameAs(((BitmapDrawable) board(0).getDrawable()).getBitmap()));
    }

    @Test
    public void stateSavedWhileTheViewIsGoneKeepsTheChord() {
        run.click("btn_root_8");
        run.click("btn_chord_4");
        ForwardFragment shown = run.shown();
        FragmentManager fm = shown.getParentFragmentManager();
        // Detaching destroys the view but keeps the fragment, so the state saved next is taken
        // while no view exists and must still hold the chord.
        fm.beginTransaction().detach(shown).commitNow();
        Fragment.SavedState state = fm.saveFragmentInstanceState(shown);
        // A new fragment given that state in the same container must show F#m7 with no click.
        ForwardFragment again = new ForwardFragment();
        again.setInitialSavedState(state);
        fm.beginTransaction().add(shown.getId(), again).commitNow();
        run.settle();
        assertEquals("F#m7", ((TextView) again.getView().findViewById(R.id.txt_ChordName)).getText().toString());
    }

    @Test
    public void switchButtonCyclesViewModesAndTheCompositionLineFollows() {
        // The composition line is hidden at start, as it is again once the cycle reaches Fingers.
        TextView kousei = run.shown().getView().findViewById(R.id.txt_kousei);
        assertEquals(View.GONE, kousei.getVisibility());
        String[] names = {"Notes", "Degrees", "Fingers"};
        String[] lines = {"C-E-G", "1,3,5", null};
        for (int step = 0; step < 3; step++) {
            TextView button = (TextView) run.click(R.id.btn_SwitchFingerView);
            assertEquals(names[step], button.getText().toString());
            if (lines[step] == null) {
                assertEquals(View.GONE, kousei.getVisibility());
            } else {
                assertEquals(View.VISIBLE, kousei.getVisibility());
                assertEquals(lines[step], kousei.getText().toString());
            }
            // The diagrams depend on the mode, so all six are compared with the renderer at each
            // step.
            assertBoardsShow("C", "");
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        // The stream is closed once its bytes are read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void tapPlaysTheSoundedStringsMixed() throws IOException {
        List<byte[]> written = new ArrayList<>();
        // Collects each buffer the app writes to an AudioTrack.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            board(0).performClick();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // C at the nut, x32010: string 6 is muted, strings 5 to 1 sound C3 E3 G3 C4 E4.
        SoundPlayer mixer = new SoundPlayer();
        // The expected sound is built with SoundPlayer.mixSamples: starting from null, one raw
        // sample per sounded string from string 5 up, each with its index as the last argument.
        byte[] expected = null;
        int[] sounds = {R.raw.s08, R.raw.s12, R.raw.s15, R.raw.s20, R.raw.s24};
        for (int i = 0; i < sounds.length; i++) {
            expected = mixer.mixSamples(expected, read(run.app.getResources().openRawResource(sounds[i])), 0, i);
        }
        // The whole chord goes out in one write, not one per string.
        assertEquals(1, written.size());
        // The track receives the mix without its first 4096 bytes, so those bytes are cut before
        // comparing.
        byte[] body = new byte[expected.length - 4096];
        System.arraycopy(expected, 4096, body, 0, body.length);
        assertArrayEquals(body, written.get(0));
    }

    @Test
    public void longPressAddsTheVoicingToTheMemoUpToTwenty() {
        // Board 1 is C's voicing index 1, stored as root, type (empty for major) and voicing
        // index, joined by ";".
        board(1).performLongClick();
        assertEquals("C;;1", run.app.memo.currentMemo());
        for (int i = 1; i < 20; i++) {
            board(0).performLongClick();
        }
        // Entries are joined by "|", so the split counts the chords on the page.
        assertEquals(20, run.app.memo.currentMemo().split("\\|").length);
        // The 21st press is refused: the page stays at 20 and a toast explains why.
        board(0).performLongClick();
        assertEquals(20, run.app.memo.currentMemo().split("\\|").length);
        assertEquals("A page holds at most 20 chords.", ShadowToast.getTextOfLatestToast());
    }
}
