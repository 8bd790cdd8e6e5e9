/*
 * Shows one memo page of up to 20 saved chords in two forms: rows with a diagram, move and delete
 * buttons and name labels, and a strip of caption buttons that play a chord when touched. Chord
 * data is read from the current memo string into the chords, positions and savedChords arrays by
 * loadChords, and each change is written back through app.memo.saveMemos. Views are rebuilt by
 * rebuildPage, which calls clearRows, then buildRow for each filled slot, then showPage, which
 * sets visibility from orientation, count and the list, zoom and edit flags. Sharp and flat step a
 * 0–11 transpose counter; import parses tab-separated text on a worker thread and posts the reload
 * back through the handler.
 */
package jp.ne.norverio.android.gchorda;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.text.MessageFormat;
import java.util.ArrayList;

import jp.ne.norverio.android.gchord4.R;

/**
 * Every per-slot array is created with length 20 in onCreateView; slots 0 to count-1 hold chords
 * and the rest hold empty specs, so count bounds every loop that reads chord data.
 */
public class MemoFragment extends ChordBaseFragment implements FragmentRefreshable {

	// Layout build
	private LinearLayout noneLayout,topLayout,listZoomLayout,clearEditLayout,
			mainLayout,footLayout,importLayout,diagramLayout,memoTitleLayout,listArea;

	/**
	 * One row container and one text column per slot, created once and reused: buildRow adds their
	 * children and clearRows removes them.
	 */
	private LinearLayout[] rowLayouts,textLayouts;
	private Spinner titleSpinner;

	private LinearLayout keyChangeLayout, pageLayout, selectPageLayout;

	private Button listButton, zoomButton, clearButton, editButton,
			sharpButton, flatButton, importOpenButton, titleListButton, mailButton;

	private EditText memoTitleText,importText;
	/**
	 * Per-slot controls; ChordActionListener finds the slot a click came from by comparing the
	 * clicked view's reference with these arrays.
	 */
	private ImageButton[] imageButtons, upButtons, downButtons, deleteButtons;
	private AutoshrinkTextView[] nameTexts, subTexts;

	/**
	 * Zero means not yet measured; buildRow fills it once from the display size, and updateButtons
	 * multiplies it by a fraction to get row heights.
	 */
	private int screenHeight = 0;
	private Configuration config;
	private ScrollView diagramScroll;

	/**
	 * List view means listMode true and editMode false; buildRow and updateButtons treat every
	 * other combination as zoom, with edit controls only when editMode is true.
	 */
	private boolean listMode = true;
	private boolean editMode = false;

	/**
	 * Number of filled slots, from 0 to 20.
	 */
	private int count;
	/**
	 * Height divided by width of the fingerboard bitmap, set in onCreateView; buildRow divides the
	 * row height by it to get the diagram width.
	 */
	private float imageAspect;
	/**
	 * Background threads post UI work through this handler; onDestroyView removes its pending
	 * callbacks.
	 */
	private Handler handler = new Handler();
	private ChordRenderer renderer;
	/**
	 * chords holds what is shown and played; savedChords holds the chords as loaded, at transpose
	 * 0, and is copied back when the counter returns to 0.
	 */
	private ChordSpec[] chords, savedChords;
	/**
	 * Variant index of each loaded chord, reused when transposing without the popularity
	 * preference.
	 */
	private int[] positions;

	private String currentTitle;

	/**
	 * Semitone offset of the shown chords from savedChords, kept in the range 0 to 11 by wrapping.
	 */
	private int transpose=0;

	/**
	 * buildRow makes one instance per row, but every instance checks all filled slots, so any of
	 * them handles any row's image, up, down or delete button.
	 */
	class ChordActionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Runs first so a pending title edit is stored for the current page and the keyboard
			// is hidden before the action.
			saveTitle();

			for (int i = 0; i < count; i++) {
				if (v == imageButtons[i]) {
					app.chordPlayer.playChord(chords[i]);
				}
				if (v == upButtons[i]) {
					// Slot 0 has no slot above it, so its up button does nothing.
					if (i != 0 && count > 1 )
						swapChords(i, i - 1);
				}
				if (v == downButtons[i]) {
					// The last filled slot has no slot below it, so its down button does nothing.
					if (i != count - 1 && count > 1)
						swapChords(i, i + 1);
				}
				if (v == deleteButtons[i]) {
					confirmDeleteChord(i);
				}
			}
		}
	}

	/**
	 * On confirmation, the slots after pos shift left by one, and chords, positions,
	 * savedChords and every row widget move together.
	 */
	private void confirmDeleteChord(final int pos) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		alertDialog.setTitle(R.string.str_memo1DeleteTitle);
		alertDialog.setMessage(R.string.str_memo1DeleteMessage);
		alertDialog.setPositiveButton(R.string.str_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Row widgets stay where they are while the data shifts left, so each
						// moved slot gets its image, labels and caption redrawn; for example count
						// 4 and pos 1 copy slot 2 into 1 and slot 3 into 2.
						for (int i = pos; i < count - 1; i++) {
							chords[i] = chords[i + 1];
							positions[i] = positions[i + 1];
							imageButtons[i]
									.setImageBitmap(renderer.render(chords[i]));
							nameTexts[i].setShrinkingText(chords[i].getName());
							subTexts[i].setShrinkingText(chords[i].getSubName());
							captionButtons[i]
									.setMainText(chords[i].getName());
							fitCaptionText(captionButtons[i]);
							savedChords[i] = savedChords[i + 1];
						}

						// The old last slot now duplicates its left neighbour, so it is reset to
						// empty, its row is detached and its caption cleared and made unclickable.
						chords[count - 1] = ChordSpec.createEmpty();
						positions[count - 1]=0;
						savedChords[count - 1] = ChordSpec.createEmpty();
						listArea.removeView(rowLayouts[count - 1]);
						captionButtons[count - 1].setText("");
						captionButtons[count - 1].setMainText("");
						fitCaptionText(captionButtons[count - 1]);
						captionButtons[count - 1].setClickable(false);
						// Decremented only after the old last index count-1 has been used for the
						// clean-up above.
						count--;

						app.memo.saveMemos(chords);

						// Deleting the last chord clears the rows, which also blanks currentTitle,
						// so the empty title is stored for this page and the key offset is reset.
						if (count == 0) {
							clearRows();
							setPageTitle(currentTitle);
							transpose=0;
						}

						// Rebuilds rows and visibility for the new count, then redraws once more
						// after a delay.
						refreshLayout();

						app.playSound(2);
						MessageFormat mText = new MessageFormat(getContext()
								.getResources().getString(
										R.string.str_memoAdded));

						// Passes the remaining count and the capacity 20 as the two format
						// arguments of the string resource.
						Toast toast = Toast.makeText(getContext(),
								mText.format(new Object[] { count, 20 }),
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});
		alertDialog.setNegativeButton(R.string.str_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog confirmDialog = alertDialog.create();

		confirmDialog.show();
	}

	/**
	 * Plays on ACTION_DOWN so the chord sounds when the finger lands, and returns true for every
	 * event, which consumes the touch so the caption button's own click handling does not run.
	 */
	class ChordTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				saveTitle();
				for (int i = 0; i < count; i++) {
					if (v == captionButtons[i]) {
						app.chordPlayer.playChord(chords[i]);
					}
				}
			}
			return true;
		}
	}

	/**
	 * Rebuilds at once, then again after 250 ms through redrawLayout, where the second pass runs
	 * with layout animations off.
	 */
	private void refreshLayout() {
		rebuildPage();
		handler.postDelayed(this::redrawLayout, 250);
	}

	/**
	 * Reloads the chord arrays from the memo store before rebuilding, so any unsaved array changes
	 * are replaced.
	 */
	private void refreshAll() {

		loadChords();

		refreshLayout();
	}

	/**
	 * The 20 caption buttons declared in the layout as btn00 to btn19, filled in onCreateView.
	 */
	private ButtonWithSubCaption[] captionButtons;

	/**
	 * Resets all 20 slots, not only the filled ones, and sets count to 0; views are left
	 * untouched.
	 */
	private void clearChords() {
		for (int i = 0; i < 20; i++) {
			chords[i]=ChordSpec.createEmpty();
			positions[i]=0;
			savedChords[i] = ChordSpec.createEmpty();
		}
		count = 0;
	}

	/**
	 * Detaches the layout transition so the rebuild is not animated, then reattaches the same
	 * transition object.
	 */
	private void redrawLayout() {
		LayoutTransition layoutTrans = mainLayout.getLayoutTransition();

		mainLayout.setLayoutTransition(null);

		rebuildPage();

		mainLayout.setLayoutTransition(layoutTrans);
	}

	/**
	 * Parses the current memo string, where entries are separated by '|' and fields by ';': root,
	 * suffix and variant index. For "C;m;2|G;7;0" slot 0 gets variant 2 of C m and slot 1 gets
	 * variant 0 of G 7. Entries with an empty root, an index outside 0 to 5 or a blank variant are
	 * skipped, and parsing stops at 20 chords.
	 */
	private void loadChords() {
		clearChords();

		String memo = app.memo.currentMemo();

		if (!memo.equals("")) {
			// String.split takes a regular expression, so the bar must be escaped to split on a
			// literal '|'.
			String[] pair = memo.split("\\|");

			for (String set : pair) {
				if (count >= 20)
					break;
				String[] item = set.split(";");
				if (item[0].equals(""))
					continue;

				// Only indexes 0 to 5 pass these two checks and reach the array lookup below.
				if (Integer.parseInt(item[2]) < 0)
					continue;
				if (Integer.parseInt(item[2]) > 5)
					continue;

				ChordSpec[] foundchords = app.getChords(item[0], item[1]);

				// A blank variant is skipped without taking a slot, so the filled slots stay
				// contiguous.
				if (!foundchords[Integer.parseInt(item[2])].isBlank()) {
					count++;
					chords[count-1] = foundchords[Integer.parseInt(item[2])];
					positions[count-1] = foundchords[Integer.parseInt(item[2])].getPosition();
				}
			}
		}

		// Writes the loaded array back through saveMemos, so the store is rebuilt from what was
		// kept here.
		app.memo.saveMemos(chords);
		transpose = 0;
		// Copies the references of all 20 slots; this is the transpose-0 state that the key
		// buttons restore.
		System.arraycopy(chords, 0, savedChords, 0, chords.length);
	}

	/**
	 * Appends slot pos's row to listArea and enables its caption button. Must run after clearRows
	 * and in ascending slot order: the widgets are reused, and adding a view that already has a
	 * parent makes Android throw IllegalStateException.
	 */
	private void buildRow(int pos) {
		ChordActionListener actionListener = new ChordActionListener();
		ChordTouchListener touchListener = new ChordTouchListener();

		// Measured only once per fragment instance.
		if (screenHeight == 0) {
			Point size = new Point();
			WindowManager w = (WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE);
			w.getDefaultDisplay().getSize(size);

			screenHeight = size.y;
		}

		// Row height as a fraction of screen height: list view 0.1 portrait or 0.216 landscape,
		// zoom 0.2 or 0.404, zoom with edit 0.168 or 0.269; updateButtons uses the same table, so
		// changes must be made in both places.
		float rowhmax = 0;
		if (listMode == true && editMode == false)

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				rowhmax = 0.1f;
			else
				rowhmax = 0.216f;
		else
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				if (editMode == true)
					rowhmax = 0.168f;
				else
					rowhmax = 0.2f;
			else {
				if (editMode == true)
					rowhmax = 0.269f;
				else
					rowhmax = 0.404f;
			}

		// Diagram width that fits the bitmap's shape into the row height; for example a height of
		// 1920 px in portrait list view gives 192 px of row, and an aspect of 2.0 gives 96 px.
		final int imageh = (int) ((float)screenHeight * rowhmax/imageAspect);

		rowLayouts[pos].setOrientation(LinearLayout.HORIZONTAL);

		// The 80 dp height is provisional; updateButtons later sets the height from screenHeight
		// and the fraction above.
		LinearLayout.LayoutParams rowPar = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, app.dpToPx(80));

		rowLayouts[pos].setLayoutParams(rowPar);
		rowLayouts[pos].setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams par1 = new LinearLayout.LayoutParams(
				imageh, LinearLayout.LayoutParams.MATCH_PARENT);
		imageButtons[pos].setPadding(10, 10, 10, 10);
		imageButtons[pos].setAdjustViewBounds(true);
		imageButtons[pos].setBackground(null);
		imageButtons[pos].setImageBitmap(renderer.render(chords[pos]));
		imageButtons[pos].setScaleType(ImageView.ScaleType.FIT_START);
		imageButtons[pos].setLayoutParams(par1);
		imageButtons[pos].setOnClickListener(actionListener);

		upButtons[pos].setAdjustViewBounds(true);
		upButtons[pos]
				.setBackground(getResources().getDrawable(R.drawable.btn_up,
				null));
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(app.dpToPx(30),
				app.dpToPx(30));
		upButtons[pos].setLayoutParams(par);
		upButtons[pos].setClickable(true);

		upButtons[pos].setOnClickListener(actionListener);
		// Alpha 255 draws the button background fully opaque.
		upButtons[pos].getBackground().setAlpha(255);

		downButtons[pos].setAdjustViewBounds(true);
		downButtons[pos].setBackground(getResources().getDrawable(
				R.drawable.btn_down, null));

		par = new LinearLayout.LayoutParams(app.dpToPx(30), app.dpToPx(30));
		par.leftMargin = app.dpToPx(10);
		downButtons[pos].setLayoutParams(par);
		downButtons[pos].setClickable(true);

		downButtons[pos].setOnClickListener(actionListener);
		downButtons[pos].getBackground().setAlpha(255);

		deleteButtons[pos].setAdjustViewBounds(true);
		deleteButtons[pos].setBackground(getResources().getDrawable(
				R.drawable.btn_dustbin_w, null));
		par = new LinearLayout.LayoutParams(app.dpToPx(30), app.dpToPx(30));
		par.leftMargin = app.dpToPx(10);
		deleteButtons[pos].setLayoutParams(par);

		deleteButtons[pos].setClickable(true);
		deleteButtons[pos].setOnClickListener(actionListener);
		deleteButtons[pos].getBackground().setAlpha(255);

		// txt1
		textLayouts[pos].setOrientation(LinearLayout.VERTICAL);

		// Zero width with weight 1 lets the text column take the width left after the image and
		// buttons; updateButtons later switches the weight between 0.75 and 1.
		LinearLayout.LayoutParams rowPar2 = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowPar2.weight=1;

		textLayouts[pos].setLayoutParams(rowPar2);
		textLayouts[pos].setGravity(Gravity.CENTER_VERTICAL);

		// Zero height with weight 1 on both labels splits the text column's height evenly between
		// name and sub-name.
		LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		par2.weight=1;

		nameTexts[pos].setLayoutParams(par2);
		nameTexts[pos].setBaseTextSize(15f);
		nameTexts[pos].setTextColor(Color.WHITE);

		nameTexts[pos].setShrinkingText(chords[pos].getName());

		nameTexts[pos].setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		// txt2
		LinearLayout.LayoutParams par3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		par3.weight=1;

		subTexts[pos].setLayoutParams(par3);

		subTexts[pos].setBaseTextSize(15f);
		subTexts[pos].setTextColor(Color.CYAN);
		subTexts[pos].setShrinkingText(chords[pos].getSubName());

		subTexts[pos].setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		// add to layout

		textLayouts[pos].addView(nameTexts[pos]);
		textLayouts[pos].addView(subTexts[pos]);

		// The add order fixes the row's left-to-right order: diagram, up, down, delete, then text.
		rowLayouts[pos].addView(imageButtons[pos]);
		rowLayouts[pos].addView(upButtons[pos]);
		rowLayouts[pos].addView(downButtons[pos]);
		rowLayouts[pos].addView(deleteButtons[pos]);
		rowLayouts[pos].addView(textLayouts[pos]);

		listArea.addView(rowLayouts[pos]);

		// Enables the caption, which clearRows hid and deleteChord made unclickable, and sets its
		// text size from the chord name length.
		captionButtons[pos].setClickable(true);

		captionButtons[pos].setOnTouchListener(touchListener);
		captionButtons[pos].setMainText(chords[pos].getName());
		captionButtons[pos].setTextColor(Color.BLACK);
		captionButtons[pos].setVisibility(View.VISIBLE);
		fitCaptionText(captionButtons[pos]);
	}

	/**
	 * Detaches every row and its children, blanks the title in both the field and the text box
	 * without storing it, and hides all 20 captions. In rebuildPage, showPage then reads the
	 * stored title back.
	 */
	private void clearRows() {
		for (int i = 0; i < 20; i++) {
			textLayouts[i].removeAllViews();
			rowLayouts[i].removeAllViews();
		}
		listArea.removeAllViews();

		currentTitle = "";
		memoTitleText.setText(currentTitle);

		for (int i = 0; i < 20; i++) {
			captionButtons[i].setText("");
			captionButtons[i].setMainText("");
			captionButtons[i].setTextColor(Color.BLACK);
			captionButtons[i].setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the data of two adjacent slots and redraws both rows in place instead of rebuilding
	 * the page, then saves the new order.
	 */
	private void swapChords(int from, int to) {
		ChordSpec temp = chords[from];
		int p = positions[from];
		chords[from] = chords[to];
		positions[from] = positions[to];

		chords[to] = temp;
		positions[to] = p;

		nameTexts[from].setShrinkingText(chords[from].getName());
		subTexts[from].setShrinkingText(chords[from].getSubName());
		captionButtons[from].setMainText(chords[from].getName());
		fitCaptionText(captionButtons[from]);
		imageButtons[from].setImageBitmap(renderer.render(chords[from]));

		nameTexts[to].setShrinkingText(chords[to].getName());
		subTexts[to].setShrinkingText(chords[to].getSubName());
		captionButtons[to].setMainText(chords[to].getName());
		fitCaptionText(captionButtons[to]);
		imageButtons[to].setImageBitmap(renderer.render(chords[to]));

		app.memo.saveMemos(chords);

		// savedChords is swapped too, so returning to transpose 0 restores the new order and not
		// the old one.
		ChordSpec tt = savedChords[from];
		savedChords[from] = savedChords[to];
		savedChords[to] = tt;

		// Lets the diagram layout re-measure after the images have changed.
		requestLayoutDelayed();
	}

	/**
	 * Builds the plain-text mail body from the stored memo string: the title, a blank line, then
	 * one line per entry of root and suffix, a tab, and one star per variant level 1 to 3. For
	 * example "A;m7;2" becomes "Am7\t**", and variant 0, 4 or 5 gets no stars. importFromText
	 * reads the same line layout back.
	 */
	private String buildMailBody() {
		StringBuilder memos = new StringBuilder();

		String strMemo = app.memo.currentMemo();
		String[] pair = strMemo.split("\\|");

		memos.append(memoTitleText.getText());
		memos.append("\n\n");

		for (String set : pair) {
			String[] item = set.split(";");

			memos.append(item[0]);
			memos.append(item[1]);
			memos.append("\t");

			switch (item[2]) {
			case "1":

				memos.append("*");

				break;
			case "2":

				memos.append("**");

				break;

			case "3":

				memos.append("***");

				break;
			default:
				break;
			}
			memos.append("\n");
		}

		return memos.toString();
	}

	/**
	 * Sizes text as 1 divided by the name length, with a minimum divisor of 5: "C" and "Cmaj7"
	 * both get 0.2 and a 6-character name gets about 0.167. An empty text returns early, so that
	 * caption keeps its previous size.
	 */
	private void fitCaptionText(ButtonWithSubCaption b) {

		int chCount = b.getMainText().length();
		if (chCount == 0) return;

		chCount = chCount < 5 ? 5:chCount;

		b.setTextAspectSize(1f / chCount);
	}

	/**
	 * Disables the main and footer layouts and shows progress while importFromText runs on a
	 * worker thread; the UI steps are posted back through the handler, and both outcomes re-enable
	 * the layouts and hide the progress.
	 */
	private void importPages() {

		mainLayout.setEnabled(false);
		footLayout.setEnabled(false);

		MainActivity.showProgress();

		new Thread() {
			@Override
			public void run() {
				// A result of zero means no chord was added, so only a not-found toast is shown
				// and the page is left as it was.
				if (importFromText() == 0) {

					handler.post(() -> {
								MainActivity.hideProgress();

								mainLayout.setEnabled(true);
								footLayout.setEnabled(true);

								Toast toast = Toast.makeText(getContext(),
										getResources().getString(
												R.string.str_memoNotFound),
										Toast.LENGTH_LONG);

								toast.show();
							});

				} else {
					// Stores the title found by extractTitle and reloads the arrays from the
					// updated memo before the rebuild is posted.
					setPageTitle(currentTitle);

					loadChords();

					handler.post(() -> {
								MainActivity.hideProgress();

								mainLayout.setEnabled(true);
								footLayout.setEnabled(true);

								refreshLayout();
							});
				}
			}
		}.start();
	}

	/**
	 * Takes as the title the first non-empty line that contains no tab, trimmed; for "My
	 * song\nC\tm\t**" that is "My song". With no such line the title becomes "".
	 */
	private void extractTitle() {

		String text = importText.getText().toString();
		String[] pair = text.split("\n", 0);

		currentTitle = "";
		for (String item : pair) {
			if (item.length() > 0) {
				String[] row = item.split("\t", -1);
				if (row.length == 1) {
					if (row[0].length() != 0) {
						if (item.length() > 0) {
							currentTitle = item.trim().replaceAll("\n", "").replaceAll("\t", "");
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Waits 100 ms off the main thread, then posts requestLayout. The null check covers the case
	 * where onDestroyView has already run.
	 */
	private void requestLayoutDelayed() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
				}
				try {
					handler.post(() -> {
								if (diagramLayout != null) {
									diagramLayout.requestLayout();
								}
							});
				} catch (NullPointerException ignored) {
				}
			}
		}.start();
	}

	/**
	 * Reads the title box, stores it for the current page and hides the soft keyboard; almost
	 * every handler calls it first so an edit is not lost.
	 */
	private void saveTitle() {

		currentTitle = memoTitleText.getText().toString();

		setPageTitle(currentTitle);

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(
				memoTitleText.getWindowToken(), 0);
	}

	/**
	 * Writes into the page-title array at the current page index and saves all titles, so
	 * currentPage must already name the page being saved.
	 */
	private void setPageTitle(String title) {
		app.memo.pageTitles[app.memo.currentPage] = title;

		app.memo.saveTitles();
	}

	/**
	 * Imports lines of the form root TAB suffix with an optional TAB and one to three stars, and
	 * returns how many chords were added through addMemo. Lines without a tab, such as a title
	 * line, are skipped, and an exact repeat of an earlier line is checked only once. For
	 * "C\tm\t**" the tone is "C", the suffix "m" and the variant index 2. Import stops after 20
	 * chords.
	 */
	private int importFromText() {
		String text = filterText(importText.getText().toString());

		// Clears only the local arrays; loadChords later refills them from the memo store that
		// addMemo appended to.
		clearChords();

		String[] pair = text.split("\n", 0);

		ArrayList<String> history = new ArrayList<>();
		int importCount = 0;

		for (String item : pair) {
			if (item.length() > 0) {
				String[] strs = item.split("\t", -1);

				// A line with no tab is treated as a title line, not as a chord.
				if (strs.length == 1)
					continue;

				boolean check = false;

				for (String h : history) {
					if (h.equals(item)) {
						check = true;
						break;
					}
				}

				if (check == false) {
					String tone = strs[0].trim();
					String suffix;

					String accuracy;

					int rate;

					// With only two fields there is no star column, so variant 0 is used.
					if (strs.length > 2) {
						suffix = strs[1].trim();
						accuracy = strs[2].trim();

						if (accuracy.equals("***"))
							rate = 3;

						else if (accuracy.equals("**"))
							rate = 2;
						else if (accuracy.equals("*"))
							rate = 1;
						else
							rate = 0;

					} else {
						suffix = strs[1].trim();
						rate = 0;
					}
					// Apostrophes are turned into spaces in both fields before the lookup.
					tone = tone.replaceAll("'", " ");
					suffix = suffix.replaceAll("'", " ");

					ChordSpec[] importChord = app.getChords(tone,
							suffix);

					// An empty result or an empty root name in the first entry means the tone/suffix
					// pair was not found.
					if (importChord.length != 0
							&& !importChord[0].getRootName().equals("")) {

						// A hidden variant is not added and does not count toward the limit, but
						// its line still goes into the history.
						if (importChord[rate].isHidden()) {

						} else {
							app.memo.addMemo(importChord[rate], true);
							importCount++;

						}
						// Stops the import once 20 chords have been added, even if more lines
						// follow.
						if (importCount == 20) {
							break;
						}
					}

					// Lines whose chord was not found are also recorded, so a repeated unknown
					// line is not looked up again.
					history.add(item);
				}
			}
		}
		// The title is only replaced when at least one chord was added.
		if (importCount != 0)
			extractTitle();

		return importCount;
	}

	/**
	 * Walks the view tree depth first, clearing images on image views and backgrounds on every
	 * view, including the children of each group.
	 */
	private static void releaseViews(View v) {
		if (v instanceof ImageButton) {
			ImageButton b = (ImageButton) v;
			b.setImageDrawable(null);
			b.setImageBitmap(null);
		} else if (v instanceof ImageView) {
			ImageView b = (ImageView) v;

			b.setImageDrawable(null);
		}
		v.setBackground(null);

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int nChildren = vg.getChildCount();
			for (int i = 0; i < nChildren; i++) {
				releaseViews(vg.getChildAt(i));
			}
		}
	}

	private void hideImportPanel() {

		importText.setVisibility(View.GONE);
		importLayout.setVisibility(View.GONE);
		diagramScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Id 0 confirms clearing the page, id 1 confirms clearing then importing, id 2 lists the 30
	 * pages to pick from; any other id returns null.
	 */
	private Dialog createDialog(int id) {

		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		String[] pages;

		switch (id) {
		case 0:
			builder.setTitle(R.string.str_memoDeleteTitle)
					.setMessage(R.string.str_memoDeleteMessage)
					.setPositiveButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// clearRows blanks currentTitle, so the next setPageTitle
									// stores an empty title for the cleared page.
									clearChords();
									clearRows();
									app.playSound(2);

									app.memo.saveMemos(chords);
									setPageTitle(currentTitle);
									transpose = 0;

									showPage();
								}
							})
					.setNegativeButton(R.string.str_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			dialog = builder.create();
			break;
		case 1:
			builder.setTitle(R.string.str_memoDeleteTitle)
					.setMessage(R.string.str_memoDeleteMessage)
					.setPositiveButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									clearChords();
									clearRows();

									app.playSound(2);
									app.memo.saveMemos(chords);
									setPageTitle(currentTitle);

									transpose = 0;
									// The page has just been emptied and saved, so the import
									// starts from an empty memo.
									importPages();

									InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);

									inputMethodManager
											.hideSoftInputFromWindow(
													importText
															.getWindowToken(),
													0);
								}
							})
					.setNegativeButton(R.string.str_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			dialog = builder.create();

			break;

		case 2:
			// Page titles are read for the fixed 30 pages, and an empty title is shown as a
			// 1-based label such as "Page 3".
			pages = new String[30];

			for (int i = 0; i < 30; i++)	{

				if (app.memo.pageTitles[i].equals(""))
					pages[i] = "Page " + (i+1);
				else
					pages[i] = app.memo.pageTitles[i];
			}

			builder.setTitle(R.string.str_memoPageSelect);
			builder.setItems(pages, (dialog1, item) -> {
						// currentPage is set before setSelection, so when the spinner then reports
						// the same position its listener sees no change and does not load the page
						// a second time.
						app.memo.currentPage = item;
						titleSpinner.setSelection(item);
						loadChords();

						refreshLayout();

					});
			dialog = builder.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Shows the import text box in place of the diagram scroll, and hides the sharp and flat
	 * buttons while keeping their bar visible.
	 */
	private void showImportView() {

		noneLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);

		keyChangeLayout.setVisibility(View.VISIBLE);
		sharpButton.setVisibility(View.GONE);
		flatButton.setVisibility(View.GONE);

		importText.setVisibility(View.VISIBLE);
		importLayout.setVisibility(View.VISIBLE);
		diagramScroll.setVisibility(View.GONE);
	}

	/**
	 * Sets the list and zoom button images, row heights from screenHeight and the fraction table,
	 * text column weights, and the visibility of edit controls for each filled slot. It needs rows
	 * built by buildRow first, since it changes their layout params in place.
	 */
	private void updateButtons() {

		if (listMode == true && editMode == false ) {
			listButton.setBackground(getResources()
					.getDrawable(R.drawable.btn_list_on,
							null));

			zoomButton.setBackground(getResources()
					.getDrawable(R.drawable.btn_zoom_off,
							null));
			editButton.setText(R.string.str_btn_edit);

			float rowhmax;

			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				pageLayout.setVisibility(View.GONE);

				LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) diagramLayout
						.getLayoutParams();
				par.weight = 1;
				par = (LinearLayout.LayoutParams) pageLayout.getLayoutParams();
				par.weight = 1;
				rowhmax = 0.1f;
			} else {
				pageLayout.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) diagramLayout
						.getLayoutParams();
				par.weight = 1;
				par = (LinearLayout.LayoutParams) pageLayout.getLayoutParams();
				par.weight = 1;
				rowhmax = 0.216f;
			}

			// This follows the orientation branch, so the page bar and footer end up visible in
			// list view in both orientations.
			pageLayout.setVisibility(View.VISIBLE);
			footLayout.setVisibility(View.VISIBLE);

			for (int i = 0; i < count; i++) {

				// Example: 1920 px screen in portrait list view gives rows 192 px high.
				rowLayouts[i].getLayoutParams().height = (int) (screenHeight * rowhmax);

				LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) textLayouts[i]
						.getLayoutParams();
				par.weight = 0.75f;

				upButtons[i].setVisibility(View.GONE);
				downButtons[i].setVisibility(View.GONE);
				deleteButtons[i].setVisibility(View.GONE);
			}
		} else {// zoom
			listButton.setBackground(getResources()
					.getDrawable(R.drawable.btn_list_off, null));

			zoomButton.setBackground(getResources()
					.getDrawable(R.drawable.btn_zoom_on,
							null));

			float rowhmax;
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				pageLayout.setVisibility(View.GONE);
				footLayout.setVisibility(View.GONE);

				LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) diagramLayout
						.getLayoutParams();
				par.weight = 1;
				par = (LinearLayout.LayoutParams) pageLayout.getLayoutParams();
				par.weight = 1;

				if (editMode)
					rowhmax = 0.168f;
				else
					rowhmax = 0.2f;
			} else {
				pageLayout.setVisibility(View.VISIBLE);
				footLayout.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) diagramLayout
						.getLayoutParams();
				par.weight = 1;
				par = (LinearLayout.LayoutParams) pageLayout.getLayoutParams();
				par.weight = 1;

				if (editMode)
					rowhmax = 0.269f;
				else
					rowhmax = 0.404f;
			}

			for (int i = 0; i < count; i++) {

				if (editMode == true) {

					// The edit button label is set inside the slot loop, so it only changes when
					// count is above zero.
					editButton.setText(R.string.str_btn_edit_done);

					rowLayouts[i].getLayoutParams().height = (int) (screenHeight * rowhmax);

					LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) textLayouts[i]
							.getLayoutParams();
					par.weight = 1;

					upButtons[i].setVisibility(View.VISIBLE);
					downButtons[i].setVisibility(View.VISIBLE);
					deleteButtons[i].setVisibility(View.VISIBLE);
				} else {
					editButton.setText(R.string.str_btn_edit);

					rowLayouts[i].getLayoutParams().height = (int) (screenHeight * rowhmax);

					LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) textLayouts[i]
							.getLayoutParams();
					par.weight = 0.75f;

					upButtons[i].setVisibility(View.GONE);
					downButtons[i].setVisibility(View.GONE);
					deleteButtons[i].setVisibility(View.GONE);
				}
			}
		}

		requestLayoutDelayed();
	}

	/**
	 * Decides which of the 20 caption buttons are visible. The first min are always shown, where
	 * min is 20 in landscape and the larger of count and 10 in portrait. After that, buttons stay
	 * visible until a full line of 5 in landscape or 2 in portrait is reached at or past count.
	 * For a portrait page with count 13, buttons 0 to 13 are shown, padding to 14, and 14 to 19
	 * are hidden.
	 */
	private void updateCaptions() {

		// once set, the remaining caption buttons are hidden
		int captionTrigger = 0;

		app.getScreenScale(getContext());

		int max = 20;
		int min = count;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			min = 20;
		else
		if (count < 10)
			min = 10;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			for (int i = 0; i < max; i++) {
				if (i < min) {
					captionButtons[i].setVisibility(View.VISIBLE);
					fitCaptionText(captionButtons[i]);
				} else {
					if (captionTrigger != 0) {
						captionButtons[i].setVisibility(View.GONE);
					} else {
						captionButtons[i].setVisibility(View.VISIBLE);
						fitCaptionText(captionButtons[i]);
					}
				}

				// The trigger trips at the first index whose 1-based number is at least count and
				// a multiple of 5, and from then on later buttons beyond min are hidden.
				if (i + 1 >= count)
					if ((i + 1) % 5 == 0)
						captionTrigger = 1;
			}
		} else {
			for (int i = 0; i < max; i++) {
				if (i < min) {
					captionButtons[i].setVisibility(View.VISIBLE);
					fitCaptionText(captionButtons[i]);
				} else {
					if (captionTrigger != 0) {
						captionButtons[i].setVisibility(View.GONE);
					} else {
						captionButtons[i].setVisibility(View.VISIBLE);
						fitCaptionText(captionButtons[i]);
					}
				}
				// Same rule with pairs: for count 5 in portrait the trigger trips at button 9, so
				// buttons 10 to 19 are hidden.
				if (i + 1 >= count)
				if ((i + 1) % 2 == 0)
					captionTrigger = 1;
			}
		}
	}

	/**
	 * Reloads the title from the page store, lays out the captions, and sets every panel's
	 * visibility from orientation and whether the page has chords; an empty page also returns to
	 * list mode. It ends by hiding the import panel, so calling it always closes the import view.
	 */
	private void showPage() {

		currentTitle = app.memo.pageTitles[app.memo.currentPage];

		memoTitleText.setText(currentTitle);

		updateCaptions();

		titleListButton.setText("Page " + (app.memo.currentPage+1));

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (count != 0) {

				noneLayout.setVisibility(View.GONE);

				topLayout.setVisibility(View.VISIBLE);

				listZoomLayout.setVisibility(View.VISIBLE);
				listButton.setVisibility(View.VISIBLE);
				zoomButton.setVisibility(View.VISIBLE);

				clearEditLayout.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);

				titleListButton.setVisibility(View.VISIBLE);
				titleSpinner.setVisibility(View.VISIBLE);

				mainLayout.setVisibility(View.VISIBLE);
				footLayout.setVisibility(View.VISIBLE);

				keyChangeLayout.setVisibility(View.VISIBLE);
				sharpButton.setVisibility(View.VISIBLE);
				flatButton.setVisibility(View.VISIBLE);

				selectPageLayout.setVisibility(View.VISIBLE);
				memoTitleLayout.setVisibility(View.VISIBLE);

			} else {//count=0

				noneLayout.setVisibility(View.VISIBLE);

				topLayout.setVisibility(View.VISIBLE);

				listZoomLayout.setVisibility(View.VISIBLE);

				clearEditLayout.setVisibility(View.VISIBLE);

				listButton.setVisibility(View.GONE);
				zoomButton.setVisibility(View.GONE);
				clearButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				titleListButton.setVisibility(View.VISIBLE);
				titleSpinner.setVisibility(View.VISIBLE);

				mainLayout.setVisibility(View.GONE);
				footLayout.setVisibility(View.GONE);

				keyChangeLayout.setVisibility(View.VISIBLE);
				sharpButton.setVisibility(View.GONE);
				flatButton.setVisibility(View.GONE);

				selectPageLayout.setVisibility(View.VISIBLE);
				memoTitleLayout.setVisibility(View.GONE);

				listMode=true;
				editMode=false;
			}
		} else {//portrait
			if (count != 0) {

				noneLayout.setVisibility(View.GONE);

				topLayout.setVisibility(View.VISIBLE);

				listZoomLayout.setVisibility(View.VISIBLE);

				clearEditLayout.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);

				mainLayout.setVisibility(View.VISIBLE);
				memoTitleLayout.setVisibility(View.VISIBLE);
				footLayout.setVisibility(View.VISIBLE);

				keyChangeLayout.setVisibility(View.VISIBLE);
				sharpButton.setVisibility(View.VISIBLE);
				flatButton.setVisibility(View.VISIBLE);

				selectPageLayout.setVisibility(View.VISIBLE);
				titleListButton.setVisibility(View.VISIBLE);
				titleSpinner.setVisibility(View.VISIBLE);

			} else {//count=0

				noneLayout.setVisibility(View.VISIBLE);

				topLayout.setVisibility(View.GONE);

				listZoomLayout.setVisibility(View.GONE);

				clearEditLayout.setVisibility(View.GONE);

				 clearButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);

				mainLayout.setVisibility(View.GONE);
				memoTitleLayout.setVisibility(View.GONE);

				footLayout.setVisibility(View.VISIBLE);

				keyChangeLayout.setVisibility(View.VISIBLE);
				sharpButton.setVisibility(View.GONE);
				flatButton.setVisibility(View.GONE);

				selectPageLayout.setVisibility(View.VISIBLE);
				titleListButton.setVisibility(View.VISIBLE);
				titleSpinner.setVisibility(View.VISIBLE);

				listMode=true;
				editMode=false;
			}
		}

		// While needsReload is set, import, page selection, mail and the title field are hidden,
		// overriding the choices made above.
		if (app.needsReload==true) {
			importOpenButton.setVisibility(View.GONE);
			titleListButton.setVisibility(View.GONE);
			titleSpinner.setVisibility(View.GONE);
			mailButton.setVisibility(View.GONE);
			memoTitleLayout.setVisibility(View.GONE);

		} else {
			importOpenButton.setVisibility(View.VISIBLE);
			titleListButton.setVisibility(View.VISIBLE);
			titleSpinner.setVisibility(View.VISIBLE);
			mailButton.setVisibility(View.VISIBLE);
			if (count!=0)
				memoTitleLayout.setVisibility(View.VISIBLE);
			else
				memoTitleLayout.setVisibility(View.GONE);
		}

		updateButtons();
		hideImportPanel();
	}

	private String filterText(String str) {

		return str;
	}

	/**
	 * Refreshes the page list and binds it to the spinner: dropdown rows inflate a custom layout
	 * with title and icon, and the closed spinner shows only the title. Both views are inflated by
	 * hand, which is why the adapter is given resource 0.
	 */
	private void setupSpinner(){

		app.memo.refreshPages();

		// Spinnerにデータをセットする
		ArrayAdapter<MemoStore.MemoItem> adapter = new ArrayAdapter<MemoStore.MemoItem>(requireContext(),
                0, app.memo.pages) {

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.spinneritem_dropdown, parent, false);
				}
				MemoStore.MemoItem item = getItem(position);
				((TextView) convertView.findViewById(R.id.spinner_text1)).setText(item.getTitle());
				((ImageView) convertView.findViewById(R.id.spinner_icon))
						.setImageResource(item.getIconRes());
				return convertView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(android.R.layout.simple_spinner_item, parent, false);
				}
				((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
				return convertView;
			}
		};

		titleSpinner.setAdapter(adapter);

		// The selection is set before the listener is registered, and when the listener does get a
		// callback for it, its page check stops a reload.
		titleSpinner.setSelection(app.memo.currentPage);

		// Spinnerにアイテム選択のイベントハンドラを登録する
		titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Skips positions that already match the current page, including those set by code
				// through setSelection.
				if (app.memo.currentPage != position) {
					// Must run before currentPage changes, or the old page's title would be stored
					// under the new page.
					saveTitle();

					app.memo.currentPage = position;
					loadChords();
					refreshLayout();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// 特に何もしない
			}
		});

	}

	/**
	 * Full rebuild: the order clearRows, buildRow per filled slot, then showPage is needed because
	 * buildRow appends to emptied containers and showPage's updateButtons sizes the rows it built.
	 */
	private void rebuildPage(){
		clearRows();
		for (int i = 0; i < count; i++) {
			buildRow(i);
		}
		showPage();
	}

	// ************************************** Key change
	private void onBtnKeyDown(View v) {
		saveTitle();

		if (transpose == 0)
			transpose = 11;
		else
			transpose--;

		// Back at offset 0 the loaded chords are copied back exactly, so the original variants
		// return instead of being looked up again.
		if (transpose == 0)
			System.arraycopy(savedChords, 0, chords, 0, chords.length);
		else
			for (int i = 0; i < count; i++) {
				String tone, suffix;
				int position;
				// With the popularity preference on, the standard voicing in the new key is
				// taken. Otherwise the variant index stored at load time is reused.
				if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("chk_Popularity",false)) {
					tone = app.getPreviousNote(chords[i].getRootName());
					suffix = chords[i].getChordId();
					position = app.findStandardIndex(app.getPreviousNote(chords[i].getRootName()),chords[i].getChordId());
				} else {
					tone = app.getPreviousNote(chords[i].getRootName());
					suffix = chords[i].getChordId();
					position = positions[i];
				}
				// Looks up the shifted chord by root, chord id and variant index.
				chords[i] = app.getChord(tone, suffix, position);
			}

		// The transposed chords are saved while savedChords keeps the loaded key.
		app.memo.saveMemos(chords);
		// Rebuilds at once with animations off, without the delayed second pass of refreshLayout.
		redrawLayout();
	}

	/**
	 * Mirror of onBtnKeyDown, one semitone up: the counter wraps from 11 to 0 and each chord is
	 * replaced by the one on the next note.
	 */
	private void onBtnKeyUp(View v) {
		saveTitle();

		if (transpose == 11)
			transpose = 0;
		else
			transpose++;

		if (transpose == 0)
			for (int i = 0; i < chords.length; i++)
				chords[i] = savedChords[i];
		else
			for (int i = 0; i < count; i++) {

				String tone, suffix;
				int position;

				if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("chk_Popularity",false)) {
					tone = app.getNextNote(chords[i].getRootName());
					suffix = chords[i].getChordId();
					position = app.findStandardIndex(app.getNextNote(chords[i].getRootName()),chords[i].getChordId());
				} else {
					tone = app.getNextNote(chords[i].getRootName());
					suffix = chords[i].getChordId();
					position = positions[i];
				}
				chords[i] = app.getChord(tone, suffix, position);
			}

		app.memo.saveMemos(chords);
		redrawLayout();
	}

	private void onBtnList(View v) {
		saveTitle();

		listMode = true;
		editMode = false;
		refreshLayout();
	}

	private void onBtnTitleList(View v) {
		saveTitle();

		app.memo.refreshPages();

		Dialog check = createDialog(2);
		check.show();
	}

	/**
	 * Leaves editMode as it is, so zoom keeps the edit state it had before.
	 */
	private void onBtnZoom(View v) {
		saveTitle();

		listMode = false;
		refreshLayout();
	}

	private void onClearBtnClick(View v) {
		saveTitle();

		Dialog check = createDialog(0);
		check.show();
	}

	/**
	 * Toggles edit controls; the layout code treats editMode as zoom even when listMode is still
	 * true.
	 */
	private void onEditBtnClick(View v) {
		saveTitle();

		if (editMode == true)
			editMode = false;
		else
			editMode = true;

		refreshLayout();
	}

	/**
	 * Chord data may still be loading, so the refresh is run at once when it is ready and
	 * otherwise queued through runAfterLoad.
	 */
	@Override
	public void onResume() {

		super.onResume();

		if (app.getChordData().ready) {
			refreshAll();
		} else {
			app.runAfterLoad(() -> refreshAll());
		}
	}

	/**
	 * Delegates to onResume, which also calls super.onResume before refreshing.
	 */
	@Override
	public void refreshContent() {
		onResume();
	}

	/**
	 * Inflates the layout, measures the fingerboard aspect, looks up the views, creates the 20
	 * per-slot widget sets and empty chord arrays, wires the listeners, fills the page spinner and
	 * loads the page; onResume then refreshes again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.memo, container, false);

		// The bitmap is decoded only to read its height and width for imageAspect.
		Bitmap scanBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.finger_bord_01_right);

		imageAspect = (float) scanBitmap.getHeight() / (float) scanBitmap.getWidth();

		app = (ChordApp) getActivity()
				.getApplication();

		renderer = AppComponents.instance.getChordRenderer();

		// Orientation is read from this configuration captured once when the view is created.
		config = getResources().getConfiguration();


		noneLayout = rootView
				.findViewById(R.id.linearLayout_None);
		topLayout = rootView
				.findViewById(R.id.linearLayout_Top);
		listZoomLayout = rootView
				.findViewById(R.id.linearLayout_ListZoom);
		clearEditLayout = rootView
				.findViewById(R.id.linearLayout_ClearEdit);
		mainLayout = rootView
				.findViewById(R.id.linearLayout_Main);
		footLayout = rootView
				.findViewById(R.id.linearLayout_Foot);
		importLayout = rootView
				.findViewById(R.id.linearLayout_Import);
		diagramLayout = rootView
				.findViewById(R.id.linearLayout_Diagram);
		diagramScroll = rootView
				.findViewById(R.id.scr_Diagram);
		memoTitleLayout = rootView
				.findViewById(R.id.linearLayout_MemoTitle);
		memoTitleText = rootView.findViewById(R.id.txt_MemoTitle);
		listArea = rootView.findViewById(R.id.ll_List_Area);

		keyChangeLayout = rootView
				.findViewById(R.id.linearLayout_KeyChange);
		pageLayout = rootView
				.findViewById(R.id.linearLayout_Page);
		selectPageLayout = rootView
				.findViewById(R.id.linearLayout_SelectPage);

		listButton = rootView.findViewById(R.id.btn_List);
		zoomButton = rootView.findViewById(R.id.btn_Zoom);
		clearButton = rootView.findViewById(R.id.btn_Clear);
		editButton = rootView.findViewById(R.id.btn_Edit);
		importText = rootView.findViewById(R.id.txt_Import);

		sharpButton = rootView.findViewById(R.id.btn_Sharp);
		flatButton = rootView.findViewById(R.id.btn_Flat);
		importOpenButton = rootView.findViewById(R.id.btn_ImportOpen);
		titleListButton = rootView.findViewById(R.id.btn_TitleList);

		titleSpinner = rootView.findViewById(R.id.spn_TitleList);

		mailButton = rootView.findViewById(R.id.btn_Mail);

		captionButtons = new ButtonWithSubCaption[20];

		captionButtons[0] = rootView
				.findViewById(R.id.btn00);
		captionButtons[1] = rootView
				.findViewById(R.id.btn01);
		captionButtons[2] = rootView
				.findViewById(R.id.btn02);
		captionButtons[3] = rootView
				.findViewById(R.id.btn03);
		captionButtons[4] = rootView
				.findViewById(R.id.btn04);

		captionButtons[5] = rootView
				.findViewById(R.id.btn05);
		captionButtons[6] = rootView
				.findViewById(R.id.btn06);
		captionButtons[7] = rootView
				.findViewById(R.id.btn07);
		captionButtons[8] = rootView
				.findViewById(R.id.btn08);
		captionButtons[9] = rootView
				.findViewById(R.id.btn09);

		captionButtons[10] = rootView
				.findViewById(R.id.btn10);
		captionButtons[11] = rootView
				.findViewById(R.id.btn11);
		captionButtons[12] = rootView
				.findViewById(R.id.btn12);
		captionButtons[13] = rootView
				.findViewById(R.id.btn13);
		captionButtons[14] = rootView
				.findViewById(R.id.btn14);

		captionButtons[15] = rootView
				.findViewById(R.id.btn15);
		captionButtons[16] = rootView
				.findViewById(R.id.btn16);
		captionButtons[17] = rootView
				.findViewById(R.id.btn17);
		captionButtons[18] = rootView
				.findViewById(R.id.btn18);
		captionButtons[19] = rootView
				.findViewById(R.id.btn19);

		// Captions start hidden; buildRow and updateCaptions make the needed ones visible.
		for (int i = 0; i < 20; i++) {
			captionButtons[i].setVisibility(View.GONE);
		}

		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		par.weight=1;

		noneLayout.setLayoutParams(par);

		getResources().getStringArray(R.array.str_delStr);

		getResources().getStringArray(R.array.str_imp_root);

		rowLayouts = new LinearLayout[20];
		textLayouts = new LinearLayout[20];

		imageButtons = new ImageButton[20];
		nameTexts = new AutoshrinkTextView[20];
		subTexts = new AutoshrinkTextView[20];
		upButtons = new ImageButton[20];
		downButtons = new ImageButton[20];
		deleteButtons = new ImageButton[20];

		for (int i = 0; i < 20; i++) {
			rowLayouts[i] = new LinearLayout(getContext());
			textLayouts[i] = new LinearLayout(getContext());

			imageButtons[i] = new ImageButton(getContext());
			// Click sounds are turned off on the diagram buttons, since tapping one plays the
			// chord.
			imageButtons[i].setSoundEffectsEnabled(false);
			nameTexts[i] = new AutoshrinkTextView(getContext());
			subTexts[i] = new AutoshrinkTextView(getContext());
			upButtons[i] = new ImageButton(getContext());
			downButtons[i] = new ImageButton(getContext());
			deleteButtons[i] = new ImageButton(getContext());
		}

		chords = new ChordSpec[20];
		positions = new int[20];
		for (int i = 0; i < 20; i++) {
			chords[i] = ChordSpec.createEmpty();
			positions[i] = 0;
		}

		savedChords = new ChordSpec[20];
		for (int i = 0; i < 20; i++) {
			savedChords[i] = ChordSpec.createEmpty();
		}

		// Handles only key events for Enter: the title is saved on key up, and true is returned
		// for both down and up so the key is consumed. Editor actions without a key event return
		// false.
		memoTitleText.setOnEditorActionListener((v, actionId, event) -> {
			if ((event != null)
					&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					saveTitle();
				}
				return true;
			}
			return false;
		});

		// Leaving the title field also saves the title.
		memoTitleText.setOnFocusChangeListener((v, hasFocus) -> {

			if (!hasFocus) {
				saveTitle();
			}
		});

		listButton.setOnClickListener(this::onBtnList);
		zoomButton.setOnClickListener(this::onBtnZoom);
		clearButton.setOnClickListener(this::onClearBtnClick);
		editButton.setOnClickListener(this::onEditBtnClick);

		sharpButton.setOnClickListener(this::onBtnKeyUp);

		flatButton.setOnClickListener(this::onBtnKeyDown);
		titleListButton.setOnClickListener(this::onBtnTitleList);
		importOpenButton.setOnClickListener(this::onBtnImportOpen);
		mailButton.setOnClickListener(this::onBtnMail);
		rootView.findViewById(R.id.btn_Import).setOnClickListener(this::onBtnImport);
		rootView.findViewById(R.id.btn_ImportClose).setOnClickListener(this::onBtnImportClose);

		importText.setText("");

		setupSpinner();

		refreshAll();

		return rootView;
	}

	/**
	 * Drops pending rebuilds, clears images and backgrounds in the view tree, then drops all view and
	 * data references.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending posted rebuilds are removed first, because the fields they use are set to null
		// below.
		handler.removeCallbacksAndMessages(null);

		releaseViews(rootView.findViewById(R.id.linearLayout_root));

		app = null;
		config = null;

		// Layout build
		noneLayout = null;topLayout=null;listZoomLayout=null;clearEditLayout=null;mainLayout=null;
		footLayout=null;importLayout=null;diagramLayout=null;diagramScroll=null;
		memoTitleLayout=null;memoTitleText=null;listArea=null;

		keyChangeLayout=null;pageLayout=null;selectPageLayout=null;

		listButton=null;zoomButton=null;clearButton=null;editButton=null;
		importText=null;

		sharpButton=null;flatButton=null;
		importOpenButton=null;titleListButton=null;titleSpinner=null;mailButton=null;

		textLayouts=null;rowLayouts=null;
		nameTexts=null;subTexts=null;
		upButtons=null;downButtons=null;deleteButtons=null;
		captionButtons = null;
		chords=savedChords=null;
		positions = null;
	}

	/**
	 * Ignores an empty import box; an empty page is imported into directly, and otherwise dialog 1
	 * asks before clearing the page and importing.
	 */
	public void onBtnImport(View v) {
		saveTitle();

		if (importText.getText().length()==0)
			return;

		if (count == 0) {
			importPages();
		} else {
			Dialog check = createDialog(1);
			check.show();
		}
	}

	public void onBtnImportClose(View v) {
		saveTitle();

		showPage();
	}

	/**
	 * Toggles between the import view and the normal page.
	 */
	public void onBtnImportOpen(View v) {
		saveTitle();

		if (importText.getVisibility() == View.VISIBLE)
			showPage();
		else
			showImportView();
	}

	/**
	 * Does nothing on an empty page. Otherwise it sends an ACTION_SEND plain-text intent addressed
	 * to the mail preference, which defaults to an empty string, with a fixed subject and the memo
	 * body followed by a fixed trailing line.
	 */
	public void onBtnMail(View v) {
		saveTitle();
		if (count==0)
			return;

		String address= PreferenceManager.getDefaultSharedPreferences(getContext()).getString("txt_MailTo","");

		String url="\n\nhttps://market.android.com/details?id=jp.ne.norverio.android.gchorda";
		String[] recipients = {address};

		String body=buildMailBody()+url;


		Intent email = new Intent();
		email.setAction(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_EMAIL, recipients);
		email.putExtra(Intent.EXTRA_SUBJECT, "GChordA Notes");
		email.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(email);
	}
}
