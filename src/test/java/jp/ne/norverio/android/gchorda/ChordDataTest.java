/*
 * Checks the chord tables that ChordApp loads, under Robolectric. It covers how ChordSpec turns
 * fret strings into fret types, offsets and note names spelled by the chord's composition. It also
 * covers the reverse lookup by root and marked frets, and that every shipped voicing fits its
 * composition and the four-column diagram. Each test builds its application through
 * AppRun.freshApp, which clears the cached components first, so no test reuses another's loaded
 * data.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class ChordDataTest {
    /**
     * JUnit makes a new instance for each test method, so this field gives every test its own
     * application and components.
     */
    private final ChordApp app = AppRun.freshApp();

    /**
     * Builds a seventh chord named root + "7" from frets given string 1 first. create takes them
     * string 6 first, hence frets[5] down to frets[0]. The last argument is the composition that
     * note names are spelled from; the other fields are fixed values these tests don't check.
     */
    private static ChordSpec spec(String kousei, String root, String... frets) {
        return ChordSpec.create(root + "7", "", root, "7", "1", 0, "1",
                frets[5], frets[4], frets[3], frets[2], frets[1], frets[0], "", "", "", "", "", "", "1", kousei);
    }

    @Test
    public void fretFormatsParseAndNotesFollowTheChordSpelling() {
        // strings 1..6
        ChordSpec bb7 = spec("Bb-D-F-Ab", "Bb", "s1", "a3", "u1", "d3", "1", "*");
        // A letter prefix is the fret's type and the digits are its offset. A bare "1" has the
        // empty type, and "*" (a muted string) has offset 0.
        assertArrayEquals(new String[]{"s", "a", "u", "d", "", "*"}, bb7.getFretTypes());
        assertArrayEquals(new int[]{1, 3, 1, 3, 1, 0}, bb7.getOffsets());
        // A# on string 5 and G# on string 3 take the chord's flats.
        assertArrayEquals(new String[]{"F", "D", "Ab", "F", "Bb", "E"}, bb7.getNoteNames());
        // Bb sounds on string 5, so the root is present.
        assertFalse(bb7.isRootOmitted());
        // The same shape under sharp spelling. Strings 5 and 6 are muted, so no string plays A#,
        // the root.
        ChordSpec noRoot = spec("A#-D-F-G#", "A#", "1", "3", "1", "3", "*", "*");
        assertEquals("G#", noRoot.getNoteNames()[2]);
        assertTrue("root omitted", noRoot.isRootOmitted());
        // Six frets of "0" make a blank chord; the voicing check below skips such entries.
        assertTrue(ChordSpec.create("C", "", "C", "", "1", 0, "0", "0", "0", "0", "0", "0", "0",
                "", "", "", "", "", "", "1", "C-E-G").isBlank());
    }

    /**
     * A set, so the lookup's order and any repeated names don't affect the assertions.
     */
    private Set<String> names(ChordItem[] items) {
        Set<String> names = new HashSet<>();
        for (ChordItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void reverseLookupByMarksRootOrBoth() {
        app.getChordData().isReady();
        // strings 1..6 of x32010
        Set<String> byMarks = names(app.getChordsByRootAndNotes(0, new int[]{0, 1, 0, 2, 3, -1}));
        // Marks list one fret per string, string 1 first, with -1 for an unmarked string. With
        // first argument 0 and marks set, the match is by marks alone.
        assertTrue(byMarks.contains("C"));
        assertFalse(byMarks.contains("Am"));
        // Index 2 with no marks yields all eight types under both spellings, C# and Db.
        Set<String> byRoot = names(app.getChordsByRootAndNotes(2, new int[]{-1, -1, -1, -1, -1, -1}));
        assertEquals(new HashSet<>(Arrays.asList("C#", "C#m", "C#7", "C#M7", "C#m7", "C#sus4", "C#dim", "C#aug",
                "Db", "Dbm", "Db7", "DbM7", "Dbm7", "Dbsus4", "Dbdim", "Dbaug")), byRoot);
        // String 5 open with root A: the A chords that hold it.
        Set<String> both = names(app.getChordsByRootAndNotes(10, new int[]{-1, -1, -1, -1, 0, -1}));
        assertEquals(new HashSet<>(Arrays.asList("A", "Am", "A7", "AM7", "Am7", "Asus4", "Adim", "Aaug")), both);
        // Neither a root nor a mark gives null, not an empty array.
        assertNull(app.getChordsByRootAndNotes(0, new int[]{-1, -1, -1, -1, -1, -1}));
    }

    /** The degree view and the renderer fail on a note outside KOUSEI or a fret off the diagram. */
    @Test
    public void shippedVoicingsFitTheirNotesAndDiagrams() {
        app.getChordData().isReady();
        String[] roots = app.getResources().getStringArray(R.array.str_root_name);
        String[] types = app.getResources().getStringArray(R.array.str_chord_name);
        // 17 roots by 8 types, one entry per pair.
        assertEquals(17 * 8, app.getChordCount());
        for (String root : roots) {
            for (String type : types) {
                ChordSpec[] chords = app.getChords(root, type);
                // The composition is read from the first entry of the pair, blank or not, and is
                // taken to apply to every voicing of it.
                List<String> notes = Arrays.asList(chords[0].getComposition().split("-"));
                assertEquals(root, notes.get(0));
                // Degree count and note count must agree, as "1,3,5" does with "C-E-G".
                assertEquals(app.getChordDegrees(type).split(",").length, notes.size());
                int voicings = 0;
                for (ChordSpec chord : chords) {
                    if (chord.isBlank()) continue;
                    voicings++;
                    int start = Integer.parseInt(chord.getStartFret());
                    for (int s = 0; s < 6; s++) {
                        String where = root + type + " voicing " + chord.getPosition() + " string " + (s + 1);
                        String fret = chord.getFrets()[s];
                        if (fret.equals("*")) continue;
                        assertTrue(where, notes.contains(chord.getNoteNames()[s]));
                        // An open string sounds a note but has no diagram column and no finger.
                        if (fret.equals("0")) continue;
                        // The column is the offset less the diagram's start fret. With start 1,
                        // offset 3 gives column 2, and 0..3 are the four columns.
                        int column = chord.getOffsets()[s] - start;
                        assertTrue(where, column >= 0 && column <= 3);
                        assertTrue(where, chord.getFingers()[s].matches("[1-4]"));
                    }
                }
                // Each root and type must have at least two non-blank voicings.
                assertTrue(root + type, voicings >= 2);
            }
        }
    }
}
