package jp.ne.norverio.android.gchorda;

/**
 * The one components object of the app, and the sound index of every string and fret.
 */
class AppComponents3 {
    static final AppComponents instance = new AppComponents2();

    /**
     * Row 0..5 is string 1 (high E) to string 6 (low E); column is fret + 5. The value indexes the
     * note sound sNN, E2 + NN semitones, so string 6 open is 0 and string 1 open is 24.
     */
    static final int[][] fretTable = new int[6][21];

    static {
        int[] open = {24, 19, 15, 10, 5, 0};
        for (int str = 0; str < 6; str++) {
            for (int column = 0; column < 21; column++) {
                fretTable[str][column] = open[str] + column - 5;
            }
        }
    }
}
