/*
 * Plays chord shapes and single notes as sound. A chord's frets become per-string note indices,
 * each index maps through a 40-row table to a raw audio resource, and the resources go to a
 * SoundPlayer. A stored preference decides whether a delay value of 240 or 0 is passed along with
 * them.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

import jp.ne.norverio.android.gchord4.R;

class ChordPlayer {

  private Context context;
  /**
   * Six slots, one per string; stopAll releases whichever of them are non-null.
   */
  private MediaPlayer[] players = new MediaPlayer[6];

  private SoundPlayer notePlayer = new SoundPlayer();

  /**
   * Row k holds note index k and its raw resource. Only column 1 is read, so the row number itself
   * is the lookup key and valid note indices run from 0 to 39.
   */
  private int[][] noteResIds = {
    {0, R.raw.s00},
    {1, R.raw.s01},
    {2, R.raw.s02},
    {3, R.raw.s03},
    {4, R.raw.s04},
    {5, R.raw.s05},
    {6, R.raw.s06},
    {7, R.raw.s07},
    {8, R.raw.s08},
    {9, R.raw.s09},
    {10, R.raw.s10},
    {11, R.raw.s11},
    {12, R.raw.s12},
    {13, R.raw.s13},
    {14, R.raw.s14},
    {15, R.raw.s15},
    {16, R.raw.s16},
    {17, R.raw.s17},
    {18, R.raw.s18},
    {19, R.raw.s19},
    {20, R.raw.s20},
    {21, R.raw.s21},
    {22, R.raw.s22},
    {23, R.raw.s23},
    {24, R.raw.s24},
    {25, R.raw.s25},
    {26, R.raw.s26},
    {27, R.raw.s27},
    {28, R.raw.s28},
    {29, R.raw.s29},
    {30, R.raw.s30},
    {31, R.raw.s31},
    {32, R.raw.s32},
    {33, R.raw.s33},
    {34, R.raw.s34},
    {35, R.raw.s35},
    {36, R.raw.s36},
    {37, R.raw.s37},
    {38, R.raw.s38},
    {39, R.raw.s39},
  };

  ChordPlayer(Context context) {
    this.context = context;
  }

  private int[] toNoteIndices(ChordSpec entry) {
    // The result is reversed: string i fills slot 5 - i, and an empty or "*" fret gives -1,
    // which marks a muted string.
    int[] indice = new int[6];

    // Example: string 0 with fret "*" sets slot 5 to -1, and string 5 with offset 2 sets slot 0 to
    // fretTable[5][7]. Frets and offsets must each hold at least six entries.
    for (int i = 0; i < 6; i++) {
      String fretValue = entry.getFrets()[i];
      if (fretValue.isEmpty() || fretValue.equals("*")) {
        indice[6 - i - 1] = -1;
        continue;
      }
      int fret = entry.getOffsets()[i];
      // Offsets are shifted by 5 to index fretTable, so offset 0 reads column 5 and offset -5
      // reads column 0.
      indice[6 - i - 1] = FingerboardNotes.fretTable[i][fret + 5];
    }
    return indice;
  }

  void playChord(ChordSpec entry) {
    playNotes(toNoteIndices(entry));
  }

  /**
   * index must lie within 0 to 39, the row count of noteResIds, or the lookup throws.
   */
  void playNote(int index) {
    notePlayer.playResource(context.getResources(), noteResIds[index][1]);
  }

  void playNotes(int[] indices) {
    // Muted strings (-1) are dropped, so a chord with three sounding strings yields three resource
    // ids and an all-muted chord yields an empty array.
    int[] ids =
        Arrays.stream(indices)
            .filter(i -> i != -1)
            .map(i -> noteResIds[i][1])
            .toArray();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The setting is read on every call, so a change applies to the next chord without recreating
    // the player.
    boolean delayNote = prefs.getBoolean("chk_delayNote", false);
    notePlayer.playChord(context.getResources(), ids, delayNote ? 240 : 0);
  }

  /**
   * Each non-null player is stopped, reset, released and cleared, so a second call does nothing.
   */
  void stopAll() {
    for (int i = 0; i < 6; i++) {
      if (players[i] != null) {
        players[i].stop();
        players[i].reset();
        players[i].release();
        players[i] = null;
      }
    }
  }
}
