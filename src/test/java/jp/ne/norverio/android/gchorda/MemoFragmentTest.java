/*
 * Exercises the memo screen. It covers rows built from the chords in app.memo, the zoom, edit and
 * list modes, moving and deleting rows, transposing with sharp and flat, the page spinner and page
 * dialog, titles that outlive a new AppRun, importing chord text, and sending a page by mail.
 * Pages are compared in their stored text form: root;type;voicing entries joined by "|".
 * openMemoWith fills the page before the tab opens, so the fragment builds from the filled page.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class MemoFragmentTest {
    private final AppRun run = new AppRun();

    /**
     * Each argument uses the same root;type;voicing form that currentMemo returns.
     */
    private void openMemoWith(String... chords) {
        for (String chord : chords) {
            String[] part = chord.split(";");
            run.app.memo.addMemo(run.app.getChords(part[0], part[1])[Integer.parseInt(part[2])], true);
        }
        run.select(R.id.navigation_memo);
    }

    private View view(int id) {
        return run.shown().getView().findViewById(id);
    }

    /**
     * A row's child 1 moves it up in edit mode and child 3 deletes it.
     */
    private ViewGroup row(int i) {
        return (ViewGroup) ((ViewGroup) view(R.id.ll_List_Area)).getChildAt(i);
    }

    /**
     * Presses the positive button of the latest dialog: used for delete, clear, and replacing a
     * filled page on import.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
    }

    @Test
    public void pageShowsRowsAndCaptionsInEveryModeEditsAndClears() {
        openMemoWith("C;;0", "A;m;1", "G;7;0");
        assertEquals(3, ((ViewGroup) view(R.id.ll_List_Area)).getChildCount());
        // btn01 is the second row's chord button.
        assertEquals("Am", ((ButtonWithSubCaption) view(R.id.btn01)).getMainText());
        assertEquals(View.VISIBLE, view(R.id.linearLayout_Page).getVisibility());

        // Zoom mode hides the page bar.
        run.click(R.id.btn_Zoom);
        assertEquals(View.GONE, view(R.id.linearLayout_Page).getVisibility());
        run.click(R.id.btn_Edit);
        // Edit mode shows each row's controls.
        assertEquals(View.VISIBLE, row(0).getChildAt(1).getVisibility());
        // Row 1 up, then row 0 deleted (confirmed).
        row(1).getChildAt(1).performClick();
        run.settle();
        assertEquals("A;m;1|C;;0|G;7;0", run.app.memo.currentMemo());
        row(0).getChildAt(3).performClick();
        confirm();
        assertEquals("C;;0|G;7;0", run.app.memo.currentMemo());
        assertEquals(2, ((ViewGroup) view(R.id.ll_List_Area)).getChildCount());
        // The transpose baseline moved with the rows: twelve steps give these chords back.
        for (int i = 0; i < 12; i++) {
            run.click(R.id.btn_Sharp);
        }
        assertEquals("C;;0|G;7;0", run.app.memo.currentMemo());

        // List mode hides the row controls again.
        run.click(R.id.btn_List);
        assertEquals(View.GONE, row(0).getChildAt(1).getVisibility());
        // Clear needs confirming; afterwards the page is empty and the none layout is shown.
        run.click(R.id.btn_Clear);
        confirm();
        assertEquals("", run.app.memo.currentMemo());
        assertEquals(View.VISIBLE, view(R.id.linearLayout_None).getVisibility());

        // Leaving within 250 ms of a mode change: the pending rebuild goes with the view.
        view(R.id.btn_Zoom).performClick();
        // The activity is destroyed inside that window. The 300 ms that follow run whatever was
        // still scheduled, and the test passes only if nothing throws.
        run.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void sharpAndFlatMoveEveryChordAndTwelveStepsReturn() {
        openMemoWith("C;;0", "A;m;2", "Eb;;1");
        run.click(R.id.btn_Sharp);
        // Sharp spells new roots with sharps, as in A to A# and Eb to E. Flat spells them with
        // flats, as in A# through A to Ab. Voicing indices stay as they were.
        assertEquals("C#;;0|A#;m;2|E;;1", run.app.memo.currentMemo());
        run.click(R.id.btn_Flat);
        run.click(R.id.btn_Flat);
        assertEquals("B;;0|Ab;m;2|D;;1", run.app.memo.currentMemo());
        // One sharp and two flats is one semitone down, so 11 more flats make 12 and bring back
        // the first key.
        for (int i = 0; i < 11; i++) {
            run.click(R.id.btn_Flat);
        }
        assertEquals("C;;0|A;m;2|Eb;;1", run.app.memo.currentMemo());
        // With chk_Popularity every chord takes its standard voicing in the new key.
        run.prefs().edit().putBoolean("chk_Popularity", true).commit();
        run.click(R.id.btn_Sharp);
        assertEquals("C#;;0|A#;m;0|E;;0", run.app.memo.currentMemo());
    }

    @Test
    public void pagesAndTitlesAreChosenKeptAndSurviveARestart() {
        // The framework's own Spinner, which calls onItemSelected only when the selection changes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            pagesAndTitles();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private void pagesAndTitles() {
        openMemoWith("C;;0");
        Spinner spinner = (Spinner) view(R.id.spn_TitleList);
        // Page 3 becomes current and it is empty.
        spinner.setSelection(3);
        run.settle();
        assertEquals(3, run.app.memo.currentPage);
        assertEquals("", run.app.memo.currentMemo());
        // D m goes straight into page 3; leaving the tab and coming back rebuilds the memo view
        // from it.
        run.app.memo.addMemo(run.app.getChords("D", "m")[0], true);
        run.select(R.id.navigation_forward);
        run.select(R.id.navigation_memo);
        ((EditText) view(R.id.txt_MemoTitle)).setText("Intro");
        run.click(R.id.btn_List);
        assertEquals("Intro", run.app.memo.pageTitles[3]);

        run.click(R.id.btn_TitleList);
        AlertDialog pages = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The page dialog lists all 30 pages and shows the stored title at index 3.
        assertEquals(30, pages.getListView().getAdapter().getCount());
        assertEquals("Intro", pages.getListView().getAdapter().getItem(3));
        // Choosing page 0 in the dialog also moves the spinner, and that page's chord comes back.
        shadowOf(pages).clickOnItem(0);
        run.settle();
        assertEquals(0, run.app.memo.currentPage);
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("C;;0", run.app.memo.currentMemo());
        // A title typed with no Enter key is kept when the spinner changes the page.
        ((EditText) view(R.id.txt_MemoTitle)).setText("Verse");
        spinner.setSelection(3);
        run.settle();
        assertEquals(3, run.app.memo.currentPage);
        assertEquals("Verse", run.app.memo.pageTitles[0]);

        // A new AppRun rebuilds the application and components in the same test. The current page,
        // the titles and each page's chords must all come back from what was saved.
        AppRun restarted = new AppRun();
        assertEquals(3, restarted.app.memo.currentPage);
        assertEquals("Intro", restarted.app.memo.pageTitles[3]);
        restarted.select(R.id.navigation_memo);
        assertEquals("Intro", ((EditText) restarted.shown().getView().findViewById(R.id.txt_MemoTitle)).getText().toString());
        assertEquals("D;m;0", restarted.app.memo.currentMemo());
        // Setting currentPage directly is enough for currentMemo to read that page.
        restarted.app.memo.currentPage = 0;
        assertEquals("C;;0", restarted.app.memo.currentMemo());
        assertEquals("Verse", restarted.app.memo.pageTitles[0]);
    }

    /**
     * Opens the import box, fills it and imports; a caller confirms if a dialog follows.
     */
    private void importText(String text) {
        run.click(R.id.btn_ImportOpen);
        assertEquals(View.VISIBLE, view(R.id.txt_Import).getVisibility());
        ((EditText) view(R.id.txt_Import)).setText(text);
        run.click(R.id.btn_Import);
    }

    @Test
    public void importFillsThePageOnceAndWithATitle() {
        run.select(R.id.navigation_memo);
        // A major chord's line ("G<TAB>") is a chord, not the title.
        importText("G\t\nSong\nC\tm7\t**\nG\t\nC\tm7\t**\nXx\tm\n");
        // "Song" has no tab, so it is the title. The trailing "**" gives voicing 2, the form the
        // mail text writes. The repeated G and Cm7 lines are taken once, and the unknown root "Xx"
        // is dropped.
        assertEquals("G;;0|C;m7;2", run.app.memo.currentMemo());
        assertEquals("Song", run.app.memo.pageTitles[0]);
        // A page with chords asks first.
        importText("D\tm\n");
        confirm();
        assertEquals("D;m;0", run.app.memo.currentMemo());
    }

    @Test
    public void importWithNoKnownChordSaysSo() {
        run.select(R.id.navigation_memo);
        // No known chord: a toast says so and the page stays empty.
        importText("hello\tworld\n");
        assertEquals("No chord was found in the text.", ShadowToast.getTextOfLatestToast());
        assertEquals("", run.app.memo.currentMemo());
    }

    @Test
    public void mailSendsThePageToTheSetAddress() {
        // The recipient comes from the txt_MailTo preference and is passed in EXTRA_EMAIL.
        run.prefs().edit().putString("txt_MailTo", "band@example.org").commit();
        openMemoWith("C;m7;2", "G;;0");
        run.click(R.id.btn_Mail);
        Intent mail = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"band@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Each entry is the chord name, a tab, one star per voicing index and a newline: Cm7
        // voicing 2 has two stars, G voicing 0 none.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Cm7\t**\nG\t\n"));
    }
}
