package jp.ne.norverio.android.gchorda;

/**
 * The note name and the note sound of every string and fret.
 */
class FingerboardNotes {
    /**
     * Note name at each string (row 0 is string 1, high E) and fret (column 0 is the open string),
     * one spelling per pitch; ChordSpec respells it by the chord's notes.
     */
    static final String[][] noteTable = new String[6][16];

    /**
     * Row 0..5 is string 1 (high E) to string 6 (low E); column is fret + 5. The value indexes the
     * note sound sNN, E2 + NN semitones, so string 6 open is 0 and string 1 open is 24.
     */
    static final int[][] fretTable = new int[6][21];

    static {
        String[] names = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        int[] open = {4, 11, 7, 2, 9, 4};
        for (int str = 0; str < 6; str++) {
            for (int fret = 0; fret < 16; fret++) {
                noteTable[str][fret] = names[(open[str] + fret) % 12];
            }
        }
    }

    static {
        int[] open = {24, 19, 15, 10, 5, 0};
        for (int str = 0; str < 6; str++) {
            for (int column = 0; column < 21; column++) {
                fretTable[str][column] = open[str] + column - 5;
            }
        }
    }
}
