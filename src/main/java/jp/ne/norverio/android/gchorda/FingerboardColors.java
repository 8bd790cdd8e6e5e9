package jp.ne.norverio.android.gchorda;

/**
 * Note name at each string (row 0 is string 1, high E) and fret (column 0 is the open string),
 * one spelling per pitch; ChordSpec respells it by the chord's notes.
 */
class FingerboardColors {
    static final String[][] noteTable = new String[6][16];

    static {
        String[] names = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        int[] open = {4, 11, 7, 2, 9, 4};
        for (int str = 0; str < 6; str++) {
            for (int fret = 0; fret < 16; fret++) {
                noteTable[str][fret] = names[(open[str] + fret) % 12];
            }
        }
    }
}
