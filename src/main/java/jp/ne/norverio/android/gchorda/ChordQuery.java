/*
 * Builds a SQLite table of chord fingerings from a bundled tab-separated resource and reads one
 * chord's six fingering variants from it. isReady has to succeed before loadChords can find
 * anything, because it creates and fills GCHORD through the inherited helper and sets the
 * inherited ready flag. Making isReady synchronized keeps two threads from filling the table at
 * once. loadChords looks a chord up by the concatenation of root and chord id and turns the single
 * matching row into six ChordSpec objects, numbered 0 to 5, or into six empty ones when nothing
 * matches.
 */
package jp.ne.norverio.android.gchorda;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.ne.norverio.android.gchord4.R;

public class ChordQuery extends ChordRepository {
	/**
	 * Kept only to open the raw resource in isReady; the superclass receives the same context in
	 * the constructor.
	 */
	private final Context context;

	ChordQuery(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Creates GCHORD and fills it once from res/raw/gchord, a tab-separated file whose first line
	 * names the columns; later calls return at once.
	 */
	@Override
	synchronized boolean isReady() {
		// The flag is set only after a complete load, so a failed attempt leaves it false and the
		// next call tries again.
		if (ready) return true;
		SQLiteDatabase db = helper.getWritableDatabase();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.gchord), StandardCharsets.UTF_8))) {
			// The header fixes the column count, and every later line must split into exactly that
			// many fields for the insert below to bind.
			String[] columns = reader.readLine().split("\t");
			// Every column is declared TEXT, which is why loadChords reads each value with
			// getString. For a header "A\tB\tC" this yields CREATE TABLE GCHORD (A TEXT, B TEXT, C
			// TEXT).
			db.execSQL("CREATE TABLE GCHORD (" + TextUtils.join(" TEXT, ", columns) + " TEXT)");
			// One placeholder per column, so with three columns the statement becomes INSERT INTO
			// GCHORD VALUES (?,?,?).
			String[] marks = new String[columns.length];
			Arrays.fill(marks, "?");
			String insert = "INSERT INTO GCHORD VALUES (" + TextUtils.join(",", marks) + ")";
			// All rows go in one transaction, so a failing insert leaves none of the rows
			// committed, and the load avoids a separate commit for each row.
			db.beginTransaction();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// The limit of -1 keeps trailing empty fields: "x\t\t" becomes ["x", "", ""],
					// three values for three placeholders. A plain split would drop them to ["x"],
					// and the bind count would no longer match.
					db.execSQL(insert, line.split("\t", -1));
				}
				// Without this mark, endTransaction in the finally block rolls back every inserted
				// row.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (IOException e) {
			// A read failure reports not ready and leaves the flag unset, and the
			// try-with-resources still closes the reader.
			return false;
		}
		ready = true;
		return true;
	}

	/**
	 * Fills all six slots of the returned array in either branch. If several rows share the name,
	 * only the first one is used.
	 */
	@Override
	public ChordSpec[] loadChords(String rootName,String chordId) {
		// Slot n holds the variant built from the PnST, PnP6 to PnP1 and PnF6 to PnF1 columns, and
		// n is also passed to ChordSpec.create as its number.
		ChordSpec[] chordList = new ChordSpec[6];
		ChordSpec editChord;

		// single quotes are doubled so the name stays inside the SQL literal
		Cursor cursor = query("SELECT C_NAME,C_ROOT,C_CHORD,C_COMM,STD,P0ST,P0BS,P0P6,P0P5,P0P4,P0P3,P0P2,P0P1,P0F6,P0F5,P0F4,P0F3,P0F2,P0F1,P1ST,P1BS,P1P6,P1P5,P1P4,P1P3,P1P2,P1P1,P1F6,P1F5,P1F4,P1F3,P1F2,P1F1,P2ST,P2BS,P2P6,P2P5,P2P4,P2P3,P2P2,P2P1,P2F6,P2F5,P2F4,P2F3,P2F2,P2F1,P3ST,P3BS,P3P6,P3P5,P3P4,P3P3,P3P2,P3P1,P3F6,P3F5,P3F4,P3F3,P3F2,P3F1,P4ST,P4BS,P4P6,P4P5,P4P4,P4P3,P4P2,P4P1,P4F6,P4F5,P4F4,P4F3,P4F2,P4F1,P5ST,P5BS,P5P6,P5P5,P5P4,P5P3,P5P2,P5P1,P5F6,P5F5,P5F4,P5F3,P5F2,P5F1,FREE_FLG,KOUSEI FROM GCHORD WHERE C_NAME = '"+(rootName+chordId).replace("'", "''")+"'");
		// A false result means no row has C_NAME equal to root plus chord id; for example, "C" and
		// "m7" look up 'Cm7'.
		if (cursor.moveToFirst()) {
			// Each call passes the row's shared name, comment, root, chord and STD values, then
			// the variant number. It then passes that variant's ST value, the P columns and the F
			// columns numbered 6 down to 1, and finally the shared FREE_FLG and KOUSEI values.
			editChord = ChordSpec.create(cursor.getString( cursor.getColumnIndex("C_NAME")),cursor.getString( cursor.getColumnIndex("C_COMM")),cursor.getString( cursor.getColumnIndex("C_ROOT")),cursor.getString( cursor.getColumnIndex("C_CHORD")), cursor.getString( cursor.getColumnIndex("STD")), 0, cursor.getString( cursor.getColumnIndex("P0ST")), cursor.getString( cursor.getColumnIndex("P0P6")), cursor.getString( cursor.getColumnIndex("P0P5")), cursor.getString( cursor.getColumnIndex("P0P4")), cursor.getString( cursor.getColumnIndex("P0P3")), cursor.getString( cursor.getColumnIndex("P0P2")), cursor.getString( cursor.getColumnIndex("P0P1")), cursor.getString( cursor.getColumnIndex("P0F6")), cursor.getString( cursor.getColumnIndex("P0F5")), cursor.getString( cursor.getColumnIndex("P0F4")), cursor.getString( cursor.getColumnIndex("P0F3")), cursor.getString( cursor.getColumnIndex("P0F2")), cursor.getString( cursor.getColumnIndex("P0F1")), cursor.getString( cursor.getColumnIndex("FREE_FLG")),cursor.getString( cursor.getColumnIndex("KOUSEI")));
			chordList[0] = editChord;
			// The remaining calls repeat this pattern with only the prefix and the number changed,
			// so adding a column means changing the SELECT and all six calls together.
			editChord = ChordSpec.create(cursor.getString( cursor.getColumnIndex("C_NAME")),cursor.getString( cursor.getColumnIndex("C_COMM")),cursor.getString( cursor.getColumnIndex("C_ROOT")),cursor.getString( cursor.getColumnIndex("C_CHORD")), cursor.getString( cursor.getColumnIndex("STD")), 1, cursor.getString( cursor.getColumnIndex("P1ST")), cursor.getString( cursor.getColumnIndex("P1P6")), cursor.getString( cursor.getColumnIndex("P1P5")), cursor.getString( cursor.getColumnIndex("P1P4")), cursor.getString( cursor.getColumnIndex("P1P3")), cursor.getString( cursor.getColumnIndex("P1P2")), cursor.getString( cursor.getColumnIndex("P1P1")), cursor.getString( cursor.getColumnIndex("P1F6")), cursor.getString( cursor.getColumnIndex("P1F5")), cursor.getString( cursor.getColumnIndex("P1F4")), cursor.getString( cursor.getColumnIndex("P1F3")), cursor.getString( cursor.getColumnIndex("P1F2")), cursor.getString( cursor.getColumnIndex("P1F1")), cursor.getString( cursor.getColumnIndex("FREE_FLG")),cursor.getString( cursor.getColumnIndex("KOUSEI")));
			chordList[1] = editChord;
			editChord = ChordSpec.create(cursor.getString( cursor.getColumnIndex("C_NAME")),cursor.getString( cursor.getColumnIndex("C_COMM")),cursor.getString( cursor.getColumnIndex("C_ROOT")),cursor.getString( cursor.getColumnIndex("C_CHORD")), cursor.getString( cursor.getColumnIndex("STD")), 2, cursor.getString( cursor.getColumnIndex("P2ST")), cursor.getString( cursor.getColumnIndex("P2P6")), cursor.getString( cursor.getColumnIndex("P2P5")), cursor.getString( cursor.getColumnIndex("P2P4")), cursor.getString( cursor.getColumnIndex("P2P3")), cursor.getString( cursor.getColumnIndex("P2P2")), cursor.getString( cursor.getColumnIndex("P2P1")), cursor.getString( cursor.getColumnIndex("P2F6")), cursor.getString( cursor.getColumnIndex("P2F5")), cursor.getString( cursor.getColumnIndex("P2F4")), cursor.getString( cursor.getColumnIndex("P2F3")), cursor.getString( cursor.getColumnIndex("P2F2")), cursor.getString( cursor.getColumnIndex("P2F1")), cursor.getString( cursor.getColumnIndex("FREE_FLG")),cursor.getString( cursor.getColumnIndex("KOUSEI")));
			chordList[2] = editChord;
			editChord = ChordSpec.create(cursor.getString( cursor.getColumnIndex("C_NAME")),cursor.getString( cursor.getColumnIndex("C_COMM")),cursor.getString( cursor.getColumnIndex("C_ROOT")),cursor.getString( cursor.getColumnIndex("C_CHORD")), cursor.getString( cursor.getColumnIndex("STD")), 3, cursor.getString( cursor.getColumnIndex("P3ST")), cursor.getString( cursor.getColumnIndex("P3P6")), cursor.getString( cursor.getColumnIndex("P3P5")), cursor.getString( cursor.getColumnIndex("P3P4")), cursor.getString( cursor.getColumnIndex("P3P3")), cursor.getString( cursor.getColumnIndex("P3P2")), cursor.getString( cursor.getColumnIndex("P3P1")), cursor.getString( cursor.getColumnIndex("P3F6")), cursor.getString( cursor.getColumnIndex("P3F5")), cursor.getString( cursor.getColumnIndex("P3F4")), cursor.getString( cursor.getColumnIndex("P3F3")), cursor.getString( cursor.getColumnIndex("P3F2")), cursor.getString( cursor.getColumnIndex("P3F1")), cursor.getString( cursor.getColumnIndex("FREE_FLG")),cursor.getString( cursor.getColumnIndex("KOUSEI")));
			chordList[3] = editChord;
			editChord = ChordSpec.create(cursor.getString( cursor.getColumnIndex("C_NAME")),cursor.getString( cursor.getColumnIndex("C_COMM")),cursor.getString( cursor.getColumnIndex("C_ROOT")),cursor.getString( cursor.getColumnIndex("C_CHORD")), cursor.getString( cursor.getColumnIndex("STD")), 4, cursor.getString( cursor.getColumnIndex("P4ST")), cursor.getString( cursor.getColumnIndex("P4P6")), cursor.getString( cursor.getColumnIndex("P4P5")), cursor.getString( cursor.getColumnIndex("P4P4")), cursor.getString( cursor.getColumnIndex("P4P3")), cursor.getString( cursor.getColumnIndex("P4P2")), cursor.getString( cursor.getColumnIndex("P4P1")), cursor.getString( cursor.getColumnIndex("P4F6")), cursor.getString( cursor.getColumnIndex("P4F5")), cursor.getString( cursor.getColumnIndex("P4F4")), cursor.getString( cursor.getColumnIndex("P4F3")), cursor.getString( cursor.getColumnIndex("P4F2")), cursor.getString( cursor.getColumnIndex("P4F1")), cursor.getString( cursor.getColumnIndex("FREE_FLG")),cursor.getString( cursor.getColumnIndex("KOUSEI")));
			chordList[4] = editChord;
			editChord = ChordSpec.create(cursor.getString( cursor.getColumnIndex("C_NAME")),cursor.getString( cursor.getColumnIndex("C_COMM")),cursor.getString( cursor.getColumnIndex("C_ROOT")),cursor.getString( cursor.getColumnIndex("C_CHORD")), cursor.getString( cursor.getColumnIndex("STD")), 5, cursor.getString( cursor.getColumnIndex("P5ST")), cursor.getString( cursor.getColumnIndex("P5P6")), cursor.getString( cursor.getColumnIndex("P5P5")), cursor.getString( cursor.getColumnIndex("P5P4")), cursor.getString( cursor.getColumnIndex("P5P3")), cursor.getString( cursor.getColumnIndex("P5P2")), cursor.getString( cursor.getColumnIndex("P5P1")), cursor.getString( cursor.getColumnIndex("P5F6")), cursor.getString( cursor.getColumnIndex("P5F5")), cursor.getString( cursor.getColumnIndex("P5F4")), cursor.getString( cursor.getColumnIndex("P5F3")), cursor.getString( cursor.getColumnIndex("P5F2")), cursor.getString( cursor.getColumnIndex("P5F1")), cursor.getString( cursor.getColumnIndex("FREE_FLG")),cursor.getString( cursor.getColumnIndex("KOUSEI")));
			chordList[5] = editChord;

		} else {

			// Even with no match, every slot gets an empty spec rather than staying unset, so
			// callers see a complete array of six entries.
			chordList[0] = ChordSpec.createEmpty();
			chordList[1] = ChordSpec.createEmpty();
			chordList[2] = ChordSpec.createEmpty();
			chordList[3] = ChordSpec.createEmpty();
			chordList[4] = ChordSpec.createEmpty();
			chordList[5] = ChordSpec.createEmpty();

		}
		// The cursor is closed only after every value has been copied into the specs, since its
		// getString reads are invalid once it is closed.
		cursor.close();
		return chordList;
	}
}
