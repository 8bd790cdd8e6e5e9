/*
 * Keeps chord memos in the gchordaPref preferences: the memo string holds 30 pages, currentPage
 * picks which one is edited, and the titles go in memo_titles. addMemo and saveMemos build the
 * text of one page, and writeMemo splices it into the full string and stores the page index with
 * it. loadMemos and currentMemo read pages back, and refreshPages turns them into list items.
 * pageTitles must be set before addMemo, saveTitles or refreshPages run.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.MessageFormat;

import jp.ne.norverio.android.gchord4.R;

/**
 * The "memo" preference holds 30 pages joined by "_". Within a page, entries are joined by "|",
 * and each entry is "root;chord type;position", e.g. "C;m7;0".
 */
class MemoStore {
	MemoStore(ChordApp application) {
		this.application = application;
	}

	/**
	 * Adds "root;chord id;position" to the current page, up to pageTitleLimit entries (20). Unless
	 * isSilent is set, it also plays sound 1 and shows a toast with the page number or title and
	 * the entry's 1-based count.
	 */
	void addMemo(ChordSpec chordData, boolean isSilent) {
		// Null specs and specs with an empty root name are ignored, as saveMemos also does.
		if (chordData == null || chordData.getRootName().equals("")) return;
		int i = 0;
		String memoText = currentMemo();
		// Splitting an empty page would give one empty entry, so an empty page counts as zero.
		// Example: "C;m7;0|G;7;1" counts 2, so the new entry is shown as 3 of 20.
		if (!memoText.equals("")) {
			String[] memoList = memoText.split("\\|");
			i = memoList.length;
		}
		if (i >= pageTitleLimit) {
			MessageFormat mf2 = new MessageFormat(application.getResources().getString(R.string.str_memoLimit));
			Toast.makeText(application.getApplicationContext(), mf2.format(new Object[]{pageTitleLimit}), Toast.LENGTH_LONG).show();
			return;
		}
		if (!memoText.equals("")) memoText = memoText + "|";
		memoText = memoText + chordData.getRootName() + ";" + chordData.getChordId() + ";" + chordData.getPosition();
		writeMemo(memoText);

		if (!isSilent) {
			application.playSound(1);
			MessageFormat mf;
			if (pageTitles[currentPage].equals("")) {
				mf = new MessageFormat(application.getResources().getString(R.string.str_memoAddedPage));
				Toast.makeText(application.getApplicationContext(), mf.format(new Object[]{currentPage + 1, i + 1, pageTitleLimit}), Toast.LENGTH_SHORT).show();
			} else {
				mf = new MessageFormat(application.getResources().getString(R.string.str_memoAddedTitle));
				Toast.makeText(application.getApplicationContext(), mf.format(new Object[]{pageTitles[currentPage], i + 1, pageTitleLimit}), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Rebuilds the whole memo string as exactly 30 pages, putting pageText at currentPage and
	 * copying the others, then stores it together with the page index through apply.
	 */
	private void writeMemo(String pageText) {
		SharedPreferences.Editor editor;
		int currentMemoPage = currentPage;
		SharedPreferences stateData = null;
		StringBuilder memoText = new StringBuilder();
		try {
			stateData = application.getSharedPreferences("gchordaPref", Context.MODE_PRIVATE);
			memoText = new StringBuilder(stateData.getString("memo", ""));
		} catch (Exception e) {
			Toast.makeText(application.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
		// split drops trailing empty pages, so missing pages are filled with empty ones. If the
		// read failed, memoText stays empty and every other page is written back empty.
		String[] memoList = memoText.toString().split("_");
		memoText = new StringBuilder();
		// Example: stored "a__b" splits into 3 pages, and writing "x" to page 1 gives "a_x_b"
		// followed by 27 more separators for the empty pages.
		for (int i = 0; i < 30; i++) {
			String c = "";
			if (memoList.length > i) {
				c = memoList[i];
			}
			if (i != 0) {
				memoText.append("_");
			}
			if (i == currentMemoPage) {
				memoText.append(pageText);
			} else {
				memoText.append(c);
			}
		}
		try {
			editor = application.getSharedPreferences("gchordaPref", Context.MODE_PRIVATE).edit();
			editor.putString("memo", memoText.toString());
			editor.putInt("memopage", currentMemoPage);
			editor.apply();
		} catch (Exception e) {
			Toast.makeText(application.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pages are split on "_". Trailing empty pages are dropped, so the array can be shorter than
	 * 30, and an empty string gives one empty page. A read failure is shown as a toast and treated
	 * as an empty string.
	 */
	String[] loadMemos() {
		SharedPreferences stateData;
		String memoText = "";
		try {
			stateData = application.getSharedPreferences("gchordaPref", Context.MODE_PRIVATE);
			memoText = stateData.getString("memo", "");
		} catch (Exception e) {
			Toast.makeText(application.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return memoText.split("_");
	}

	/**
	 * An index past the end of the array means an empty page.
	 */
	String currentMemo() {
		String[] memoList = loadMemos();
		String str = "";
		if (memoList.length > currentPage) {
			str = memoList[currentPage];
		}
		return str;
	}

	/**
	 * Replaces the current page with the given specs in order, skipping null and empty-root
	 * entries.
	 */
	void saveMemos(ChordSpec[] chordData) {
		// If the array has no usable entries, the current page is written as empty.
		StringBuilder memoText = new StringBuilder();
		for (ChordSpec chordSpec : chordData) {
			if (chordSpec != null && !chordSpec.getRootName().equals("")) {
				if (!memoText.toString().equals("")) {
					memoText.append("|");
				}
				memoText.append(chordSpec.getRootName());
				memoText.append(";");
				memoText.append(chordSpec.getChordId());
				memoText.append(";");
				memoText.append(chordSpec.getPosition());
			}
		}
		writeMemo(memoText.toString());
	}

	/**
	 * Every title, the last one too, is followed by the system line separator.
	 */
	void saveTitles() {
		SharedPreferences.Editor editor;
		StringBuilder titles = new StringBuilder();
		for (final String pageTitle : pageTitles) {
			titles.append(pageTitle).append(System.getProperty("line.separator"));
		}
		try {
			editor = application.getSharedPreferences("gchordaPref", Context.MODE_PRIVATE).edit();
			editor.putString("memo_titles", titles.toString());
			editor.apply();
		} catch (Exception e) {
			Toast.makeText(application.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds all 30 list items. An untitled page gets "Page n", with n counted from 1, and the
	 * icon shows whether the page has any text. pageTitles needs at least 30 entries.
	 */
	void refreshPages() {
		String[] memoList = loadMemos();
		for (int i = 0; i < 30; i++) {
			if (pageTitles[i].equals("")) {
				pages[i] = new MemoItem("Page " + (i + 1), memoList.length > i && !memoList[i].isEmpty() ? R.drawable.memo_on : R.drawable.memo_off);
			} else {
				pages[i] = new MemoItem(pageTitles[i], memoList.length > i && !memoList[i].isEmpty() ? R.drawable.memo_on : R.drawable.memo_off);
			}
		}
	}

	/**
	 * memoLimit sizes pages, while pageTitleLimit is the number of entries per page that addMemo
	 * allows.
	 */
	int memoLimit = 30;
	int pageTitleLimit = 20;
	private final ChordApp application;
	int currentPage;
	MemoItem[] pages = new MemoItem[memoLimit];
	/**
	 * This field is not assigned in this class, yet addMemo, saveTitles and refreshPages index it.
	 */
	String[] pageTitles;

	static class MemoItem {
		MemoItem(String title, int img) {
			this.title = title;
			this.iconRes = img;
		}

		private String title;
		private int iconRes;

		int getIconRes() {
			return iconRes;
		}

		String getTitle() {
			return title;
		}
	}
}
