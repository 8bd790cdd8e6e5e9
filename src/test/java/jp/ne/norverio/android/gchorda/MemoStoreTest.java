/*
 * Checks how app.memo stores its 30 pages under the "memo" key of the gchordaPref preferences, and
 * how its page list names and marks them.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class MemoStoreTest {
    private final ChordApp app = AppRun.freshApp();

    {
        app.getChordData().isReady();
    }

    private String stored() {
        return app.getSharedPreferences("gchordaPref", Context.MODE_PRIVATE).getString("memo", "");
    }

    @Test
    public void pagesAreJoinedByUnderscoreEntriesByBarFieldsBySemicolon() {
        app.memo.currentPage = 2;
        app.memo.addMemo(app.getChords("C", "")[0], true);
        app.memo.addMemo(app.getChords("G", "7")[1], true);
        // Only page 2 has chords, so two underscores come before it and 27 after: 30 fields, with
        // empty pages as empty strings.
        assertEquals("__C;;0|G;7;1___________________________", stored());
        assertEquals(30, stored().split("_", -1).length);
        app.memo.currentPage = 29;
        // saveMemos replaces the current page's list. The empty ChordSpec and the null are left
        // out, so only Bb;m;2 is kept.
        app.memo.saveMemos(new ChordSpec[]{ChordSpec.createEmpty(), app.getChords("Bb", "m")[2], null});
        assertEquals("Bb;m;2", app.memo.currentMemo());
        app.memo.currentPage = 2;
        assertEquals("C;;0|G;7;1", app.memo.currentMemo());
        app.memo.currentPage = 5;
        assertEquals("", app.memo.currentMemo());
    }

    @Test
    public void pageListNamesUntitledPagesAndMarksFilledOnes() {
        app.memo.currentPage = 1;
        app.memo.addMemo(app.getChords("E", "m")[0], true);
        app.memo.pageTitles[1] = "Verse";
        app.memo.refreshPages();
        // Untitled pages are numbered from 1, so page 0 shows "Page 1". A page with chords gets
        // memo_on, an empty one memo_off.
        assertEquals("Page 1", app.memo.pages[0].getTitle());
        assertEquals(R.drawable.memo_off, app.memo.pages[0].getIconRes());
        assertEquals("Verse", app.memo.pages[1].getTitle());
        assertEquals(R.drawable.memo_on, app.memo.pages[1].getIconRes());
    }
}
