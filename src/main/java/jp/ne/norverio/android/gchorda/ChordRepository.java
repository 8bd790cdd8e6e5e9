/*
 * Reads chord data from a SQLite table named GCHORD through raw SQL. Subclasses supply the chord
 * loading and readiness check, and each public lookup first checks the ready flag, returning null
 * or 0 while it is false. The note search builds its WHERE clause from a root number and
 * per-string note values.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class ChordRepository {

  protected final SQLiteOpenHelper helper;
  /**
   * Gates every lookup; while false, findChords and findChordsByRootAndNotes return null and
   * countChords returns 0.
   */
  boolean ready = false;

  ChordRepository(Context context) {
    // A null name gives an in-memory database, and onCreate creates nothing, so the GCHORD table
    // has to be filled before ready becomes true.
    helper =
        new SQLiteOpenHelper(context, null, null, 1) {
          @Override
          public void onCreate(SQLiteDatabase db) {}

          @Override
          public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
  }

  void close() {
    helper.close();
  }

  abstract boolean isReady();

  /**
   * The caller owns the returned cursor and must close it.
   */
  Cursor query(String sql) {
    SQLiteDatabase db = helper.getReadableDatabase();
    return db.rawQuery(sql, null);
  }

  ChordSpec[] findChords(String rootName, String chordId) {
    if (!ready) return null;

    return loadChords(rootName, chordId);
  }

  int countChords() {
    if (!ready) return 0;

    String sql = "SELECT COUNT(*) AS CNT FROM GCHORD ";

    int result = 0;
    Cursor cursor = query(sql);

    if (cursor.moveToFirst()) {
      result = cursor.getInt(cursor.getColumnIndex("CNT"));
    }

    cursor.close();
    return result;
  }

  /**
   * root 1 to 12 selects C through B, with both enharmonic spellings for sharps. notes holds one
   * value per string, with -1 for none. The result is null when no string is given and root is
   * outside 1 to 12, or when no row matches.
   */
  ChordItem[] findChordsByRootAndNotes(int root, int[] notes) {
    if (!ready) return null;

    ChordItem[] result = null;

    boolean mute = true;
    for (int note : notes) {
      if (note != -1) {
        mute = false;
        break;
      }
    }

    // With no sounding string and no valid root there is nothing to filter on, so no query runs.
    if ((mute && (root <= 0 || root >= 13))) {}
    else {

      String sql = "";
      StringBuilder sb = new StringBuilder();
      String root_sql = "";
      if (root > 0 && root < 13) {

        root_sql = "C_ROOT IN (";
        switch (root) {
          case 1:
            root_sql += "'C'";
            break;

          case 2:
            root_sql += "'C#', 'Db'";
            break;

          case 3:
            root_sql += "'D'";
            break;

          case 4:
            root_sql += "'D#', 'Eb'";
            break;

          case 5:
            root_sql += "'E'";
            break;

          case 6:
            root_sql += "'F'";
            break;

          case 7:
            root_sql += "'F#', 'Gb'";
            break;

          case 8:
            root_sql += "'G'";
            break;

          case 9:
            root_sql += "'G#', 'Ab'";
            break;

          case 10:
            root_sql += "'A'";
            break;

          case 11:
            root_sql += "'A#', 'Bb'";
            break;

          case 12:
            root_sql += "'B'";
            break;
        }

        root_sql += ")";
      }

      if (!mute) {

        // One alternative per position column set; every given string must match its column
        for (int s = 0; s < 6; s++) {

          StringBuilder sb_key = new StringBuilder();
          for (int n = 0; n < notes.length; n++) {

            if (notes[n] != -1) {

              // Column names use 1-based string numbers.
              int p = n + 1;

              if (!sb_key.toString().equals("")) {
                sb_key.append(" AND ");
              } else {
                sb_key.append(" (");
              }

              sb_key.append("(");
              sb_key.append("P").append(s).append("P").append(p);
              sb_key.append(" = '").append(notes[n]).append("' OR ");
              sb_key.append("P").append(s).append("P").append(p);
              sb_key.append(" = 's").append(notes[n]).append("' OR ");
              sb_key.append("P").append(s).append("P").append(p);
              sb_key.append(" = 'u").append(notes[n]).append("' OR ");
              sb_key.append("P").append(s).append("P").append(p);
              sb_key.append(" = 'd").append(notes[n]).append("' OR ");
              sb_key.append("P").append(s).append("P").append(p);
              sb_key.append(" = 'a").append(notes[n]).append("'");
              sb_key.append(")");
            }
          }

          // This closes the group opened before the first condition. The loop only runs when at
          // least one note is not -1, so every pass opens that group.
          sb_key.append(")");

          if (!sb.toString().equals("")) {
            sb.append(" OR ");
          }

          sb.append(sb_key);
        }
      }

      sql = "";

      if (!root_sql.equals("")) {
        sql += "(" + root_sql + ")";
      }

      if (!mute) {

        if (!sql.equals("")) {
          sql += " AND ";
        }

        sql += "(" + sb + ")";
      }

      // With a root and all strings muted, only the root filter applies.
      sql = "SELECT C_NAME,C_ROOT,C_CHORD,C_COMM,KOUSEI FROM GCHORD WHERE " + sql;

      Cursor cursor = query(sql);

      if (cursor.getCount() > 0) {

        // The array is sized from the row count and filled in cursor order.
        result = new ChordItem[cursor.getCount()];
        int i = 0;

        if (cursor.moveToFirst()) {
          do {
            result[i] = new ChordItem();
            result[i].setName(cursor.getString(cursor.getColumnIndex("C_NAME")));
            result[i].setSubName(cursor.getString(cursor.getColumnIndex("C_COMM")));
            result[i].setComposition(cursor.getString(cursor.getColumnIndex("KOUSEI")));
            result[i].setRootName(cursor.getString(cursor.getColumnIndex("C_ROOT")));
            result[i].setChordId(cursor.getString(cursor.getColumnIndex("C_CHORD")));

            i++;

          } while (cursor.moveToNext());
        }
      }

      cursor.close();
    }

    return result;
  }

  abstract ChordSpec[] loadChords(String rootName, String chordId);

  /**
   * Walks back from position to the nearest non-blank entry, stopping at index 0 even if that
   * entry is blank; position must be a valid index.
   */
  ChordSpec getChord(String rootName, String chordId, int position) {
    // Requires ready to be true, since findChords returns null otherwise.
    ChordSpec[] result = findChords(rootName, chordId);

    int i = position;
    while (result[i].isBlank() && i > 0) {
      i--;
    }

    return result[i];
  }
}
