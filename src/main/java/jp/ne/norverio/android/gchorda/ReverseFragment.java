/*
 * Reverse chord lookup screen. The user marks frets on a ReverseFingerboard and picks a root; the
 * fragment asks the app for chords that match, lists them as clickable rows, and shows the chosen
 * chord's voicings on six Fingerboard diagrams. A finger change or a root change resets the
 * diagram area and rebuilds the list from chordItems. Choosing a row sets selectedChordIndex,
 * which isNoChordSelected uses to gate the inherited tap and hold handlers. onCreateView wires the
 * views and sizes the row arrays, onActivityCreated clears or restores state, and onResume reloads
 * once the chord data is ready.
 */
package jp.ne.norverio.android.gchorda;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.PreferenceManager;

import jp.ne.norverio.android.gchord4.R;

public class ReverseFragment extends ChordBaseFragment implements FragmentRefreshable {

    // ─── UI要素 ───────────────────────────────────────────────
    private LinearLayout listLayout, listBody, diagramLayout;
    private TextView selectNameView, selectSubNameView;
    private TextView compositionView;
    private Button switchViewButton;
    private ReverseFingerboard fingerboard;   // 逆引き用の指板
    /**
     * Diagrams are filled by spec position, so showChordDetails writes at most six voicings here.
     */
    private Fingerboard[] fingerboards;        // ダイアグラム表示用の指板
    private Button[] rootButtons = new Button[13];         // ルートボタン

    // ─── ダイアグラムエリア ──────────────────────────────────────
    private AppCompatButton diagramDisableButton;
    private AppCompatButton listDisableButton;

    // ─── データ ─────────────────────────────────────────────────
    private int rootIndex = 0;       // 選択中のルート
    private String rootName = "";
    private String chordName = "";
    /**
     * Only reset to -1, saved and restored here.
     */
    private int selectedNo = -1;

    /**
     * Row views are created lazily by index and reused across rebuilds; the arrays are sized to
     * chordCount in onCreateView.
     */
    private ChordItem[] chordItems;
    private int chordCount;
    private LinearLayout[] chordRows;
    private TextView[] chordNameViews;
    private TextView[] chordSubNameViews;
    private int selectedChordIndex = -1;  // ダイアグラム表示中のコード index

    /**
     * Cached left-handed preference, reread in onCreateView and in reloadChords.
     */
    private boolean lefty = false;
    // ─── ユーティリティ ──────────────────────────────────────────
    private Handler handler = new Handler();

    /**
     * Walks the view tree depth first and clears image drawables and the background of every view
     * it reaches.
     */
    private static void recycleViews(View view) {
        if (view instanceof android.widget.ImageButton) {
            android.widget.ImageButton ib = (android.widget.ImageButton) view;
            ib.setImageDrawable(null);
            ib.setImageBitmap(null);
        } else if (view instanceof android.widget.ImageView) {
            ((android.widget.ImageView) view).setImageDrawable(null);
        }
        view.setBackground(null);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                recycleViews(vg.getChildAt(i));
            }
        }
    }

    @Override
    protected boolean isNoChordSelected() {
        // A selection exists only after a row is clicked, or after an index restored from saved
        // state still fits the rebuilt list.
        return selectedChordIndex == -1;
    }

    // ─── コードダイアグラムを表示 ────────────────────────────────

    private void showChordDetails() {
        // Fetches every voicing for the selected row's root and chord id; specs[0] supplies the
        // composition, so at least one spec must come back.
        ChordSpec[] specs = app.getChords(
                chordItems[selectedChordIndex].getRootName(),
                chordItems[selectedChordIndex].getChordId());

        selectNameView.setText(chordItems[selectedChordIndex].getName());
        selectSubNameView.setText(chordItems[selectedChordIndex].getSubName());
        app.showComposition(compositionView, specs[0].getComposition(),
                app.getChordDegrees(chordName));

        boolean showPopularity = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("chk_Popularity", false);
        // Each voicing goes to the diagram at the same position, and a blank voicing hides its
        // diagram.
        for (int i = 0; i < specs.length; i++) {
            fingerboards[i].setChord(specs[i]);
            fingerboards[i].updateView(showPopularity);
            if (specs[i].isBlank()) fingerboards[i].setVisibility(View.GONE);
        }
        // Re-applies the highlight, because buildChordList resets every row to unselected colours.
        chordRows[selectedChordIndex].setBackgroundColor(Color.WHITE);
        chordNameViews[selectedChordIndex].setTextColor(Color.BLACK);
        chordSubNameViews[selectedChordIndex].setTextColor(Color.BLUE);

        switchViewButton.setText(app.getViewModeName());
        setDiagramEnabled(true);
    }

    private void setDiagramEnabled(boolean enabled) {
        // A disabled area is dimmed to half opacity and its overlay button is shown.
        diagramLayout.setAlpha(enabled ? 1f : 0.5f);
        diagramDisableButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void setListEnabled(boolean enabled) {
        listLayout.setAlpha(enabled ? 1f : 0.5f);
        listDisableButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    // ─── クリア ──────────────────────────────────────────────────

    private void clearAll() {
        // Name views are detached from their rows before the list body is cleared, because reused
        // views must be free of any parent before buildChordList adds them again.
        for (int i = 0; i < chordCount; i++) {
            if (chordRows[i] != null) chordRows[i].removeAllViews();
        }
        listBody.removeAllViews();

        chordItems = null;
        selectedChordIndex = -1;
        resetFingerboard();
        rootName = "";
        chordName = "";
        selectedNo = -1;
        rootIndex = 0;
        updateRootButtons();
        fingerboard.clearFingers();
        fingerboard.invalidate();
        // Both the diagram area and the list stay disabled until the user marks a fret or picks a
        // root.
        setDiagramEnabled(false);
        setListEnabled(false);
    }

    // ─── 指板のスクロール ─────────────────────────────────────

    private void scrollFingerboardLater() {
        // Sleeps 500 ms off the UI thread, then posts the scroll through handler, which was
        // created on the fragment's thread; the board width is read only after that wait.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                handler.post(() -> {
                    try {
                        final HorizontalScrollView sv = rootView.findViewById(R.id.scrollView_fb);
                        // In left-handed mode fret 0 is drawn in the rightmost column, so the
                        // board scrolls to its far end. A NullPointerException, as when
                        // onDestroyView has already cleared fingerboard, is ignored.
                        if (lefty) {
                            sv.scrollTo(fingerboard.getWidth(), 0);
                        } else {
                            sv.scrollTo(0, 0);
                        }
                    } catch (NullPointerException ignored) {
                    }
                });
            }
        }.start();
    }

    // ─── Fingerboard (フレット)の表示をリセット ──────────────────

    private void resetFingerboard() {
        selectNameView.setText("");
        selectSubNameView.setText("");
        compositionView.setVisibility(View.GONE);
        // Clearing the index makes isNoChordSelected true, so diagram taps and holds do nothing
        // until a row is chosen.
        selectedChordIndex = -1;

        // The first diagram gets a different image from the rest, and both images follow the
        // handedness setting.
        if (lefty) {
            for (Fingerboard fb : fingerboards) {
                fb.setImageResource(R.drawable.finger_bord_02_16_left);
                fb.setBackgroundColor(Color.TRANSPARENT);
            }
            fingerboards[0].setImageResource(R.drawable.finger_bord_01_left);
        } else {
            for (Fingerboard fb : fingerboards) {
                fb.setImageResource(R.drawable.finger_bord_02_16_right);
                fb.setBackgroundColor(Color.TRANSPARENT);
            }
            fingerboards[0].setImageResource(R.drawable.finger_bord_01_right);
        }

        rootView.findViewById(R.id.scroll_finger).scrollTo(0, 0);
        setDiagramEnabled(false);
    }

    // ─── 再ロード ─────────────────────────────────────────────

    private void reloadChords() {
        // Rereads handedness, rebuilds the list from the current marks and root, and shows the
        // restored selection again only if its index still fits the new list; otherwise the
        // diagram area is cleared.
        lefty = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("chk_lefty", false);
        fingerboard.setLeftHanded(lefty);
        fingerboard.invalidate();
        updateRootButtons();

        // chordItems may be null; buildChordList then leaves the list empty.
        chordItems = app.getChordsByRootAndNotes(rootIndex, fingerboard.getFingerPositions());
        buildChordList();

        if (chordItems != null && selectedChordIndex >= 0
                && selectedChordIndex < chordItems.length) {
            showChordDetails();
        } else {
            resetFingerboard();
        }
        switchViewButton.setText(app.getViewModeName());
    }

    // ─── コードリストをビルド ─────────────────────────────────────

    private void buildChordList() {
        // One listener serves every row and its two text views; it finds the clicked index by
        // comparing view identity.
        ChordRowClickListener listener = new ChordRowClickListener();
        // Every slot up to chordCount is detached, not only the rows used last time.
        for (int i = 0; i < chordCount; i++) {
            if (chordRows[i] != null) chordRows[i].removeAllViews();
        }
        listBody.removeAllViews();

        if (chordItems == null) return;
        for (int i = 0; i < chordItems.length; i++) {
            // Reuses the view created for this index by an earlier build; chordItems can hold at
            // most chordCount entries.
            if (chordRows[i] == null) {
                chordRows[i] = new LinearLayout(getContext());
            }
            chordRows[i].setGravity(Gravity.CENTER_VERTICAL);
            chordRows[i].setOrientation(LinearLayout.VERTICAL);
            chordRows[i].setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, app.dpToPx(38f)));
            chordRows[i].setPadding(20, 0, 0, 0);
            // Every row starts unselected here, and showChordDetails re-highlights the selected
            // row afterwards.
            chordRows[i].setBackgroundColor(Color.TRANSPARENT);
            chordRows[i].setClickable(true);
            chordRows[i].setOnClickListener(listener);

            if (chordNameViews[i] == null) {
                chordNameViews[i] = new TextView(getContext());
            }
            chordNameViews[i].setTextSize(16);
            chordNameViews[i].setTextColor(Color.WHITE);
            chordNameViews[i].setText(chordItems[i].getName());
            chordNameViews[i].setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            chordNameViews[i].setClickable(true);
            chordNameViews[i].setOnClickListener(listener);

            if (chordSubNameViews[i] == null) {
                chordSubNameViews[i] = new TextView(getContext());
            }
            chordSubNameViews[i].setTextSize(12);
            if ("".equals(chordItems[i].getSubName())) {
                // A row with an empty sub-name gets text size 0, so only its name line takes
                // visible space.
                chordSubNameViews[i].setTextSize(0);
            }
            chordSubNameViews[i].setHorizontallyScrolling(true);
            chordSubNameViews[i].setTextColor(Color.CYAN);
            chordSubNameViews[i].setText(chordItems[i].getSubName());
            chordSubNameViews[i].setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            chordSubNameViews[i].setClickable(true);
            chordSubNameViews[i].setOnClickListener(listener);

            chordRows[i].addView(chordNameViews[i]);
            chordRows[i].addView(chordSubNameViews[i]);
            listBody.addView(chordRows[i]);
        }
    }

    // ─── リスナー ─────────────────────────────────────────────

    /**
     * 指板の押弦位置が変わったときのコールバック
     */
    private void onFingerToggled(int str, int fret,
                                 boolean wasRemoval, boolean allCleared) {
        // Any finger change drops the current diagram selection, because the list is rebuilt
        // below.
        resetFingerboard();
        if (!wasRemoval) {
            // Only added marks play their note; a removal just rebuilds the list.
            app.playNote(str, fret);
        }
        chordItems = app.getChordsByRootAndNotes(rootIndex, fingerboard.getFingerPositions());
        buildChordList();
        // The list is disabled only when the last mark was removed; adding a mark enables it even
        // if no chord matches.
        setListEnabled(!allCleared);
    }

    /**
     * ルートボタン: rootIndex 0 is any root, 1..12 are C..B.
     */
    private void onKeyBtnRoot(View v) {
        // The pressed button is matched by identity, and its array index becomes rootIndex.
        for (int i = 0; i < rootButtons.length; i++) {
            if (v == rootButtons[i]) {
                rootIndex = i;
            }
        }
        updateRootButtons();
        resetFingerboard();
        chordItems = app.getChordsByRootAndNotes(rootIndex, fingerboard.getFingerPositions());
        buildChordList();
        // Unlike a finger change, this enables the list only when the lookup returned an array.
        setListEnabled(chordItems != null);
    }

    private void updateRootButtons() {
        for (int i = 0; i < rootButtons.length; i++) {
            rootButtons[i].setBackgroundResource(i == rootIndex ? R.drawable.btn_root_on : R.drawable.btn_root_off);
        }
    }

    /**
     * Clear ボタン
     */
    private void onKeyBtnClear(View v) {
        clearAll();
    }

    /**
     * ダイアグラム切替 ボタン
     */
    private void onKeyBtnSwitchFingerView(View v) {
        switchViewButton.setText(app.nextViewModeName());
        // Diagrams are redrawn only while a row is selected, so the new view mode appears at once.
        if (!isNoChordSelected()) {
            showChordDetails();
        }
    }

    // ─── コードリスト行クリックリスナー ──────────────────────────

    class ChordRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Scans every slot: the clicked row is selected and highlighted, and each other row
            // that was ever created goes back to the unselected colours.
            for (int i = 0; i < chordNameViews.length; i++) {
                if (v == chordNameViews[i] || v == chordSubNameViews[i] || v == chordRows[i]) {
                    selectedChordIndex = i;
                    rootName = chordItems[i].getRootName();
                    chordName = chordItems[i].getChordId();
                    selectedNo = -1;
                    showChordDetails();

                    ScrollView sv = rootView.findViewById(R.id.scrollView_Main);
                    // Centres the row in the scroll view. Example: row top 400, row height 100,
                    // view height 600 gives 400 - (600 - 100) / 2 = 150.
                    sv.smoothScrollTo(0, (int) (chordRows[i].getY()
                            - (sv.getHeight() - chordRows[i].getHeight()) / 2));

                    chordRows[i].setBackgroundColor(Color.WHITE);
                    chordNameViews[i].setTextColor(Color.BLACK);
                    chordSubNameViews[i].setTextColor(Color.BLUE);
                } else if (chordRows[i] != null) {
                    chordRows[i].setBackgroundColor(Color.TRANSPARENT);
                    chordNameViews[i].setTextColor(Color.WHITE);
                    chordSubNameViews[i].setTextColor(Color.CYAN);
                }
            }
        }
    }

    // ─── 残り ─────────────────────────────────────────────────


    @Override
    public void onResume() {
        super.onResume();
        // While chord data is still loading, the reload is deferred through runAfterLoad;
        // otherwise it runs now.
        if (!app.getChordData().ready) {
            app.runAfterLoad(this::reloadChords);
        } else {
            reloadChords();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onActivityCreated.
        outState.putInt("ii_root", rootIndex);
        // The live positions array is saved, and on restore it is handed back to the board as its
        // own array.
        outState.putIntArray("ii_pos", fingerboard.getFingerPositions());
        outState.putString("is_RootName", rootName);
        outState.putString("is_ChordName", chordName);
        outState.putInt("ii_SelNo", selectedNo);
        // The index is saved so reloadChords can show the same chord again if it still fits the
        // rebuilt list.
        outState.putInt("ii_Selected_Chord_index", selectedChordIndex);
        super.onSaveInstanceState(outState);
    }

    // ─── Fragment ライフサイクル ───────────────────────────────────

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start clears everything and schedules the initial board scroll; a restore only
        // reloads fields, and onResume then rebuilds the list and the diagrams from them.
        if (savedInstanceState == null) {
            rootIndex = 0;
            rootName = "";
            chordName = "";
            selectedNo = -1;
            selectedChordIndex = -1;
            clearAll();
            scrollFingerboardLater();
        } else {
            rootIndex = savedInstanceState.getInt("ii_root");
            fingerboard.setFingerPositions(
                    savedInstanceState.getIntArray("ii_pos"));
            rootName = savedInstanceState.getString("is_RootName");
            chordName = savedInstanceState.getString("is_ChordName");
            selectedNo = savedInstanceState.getInt("ii_SelNo");
            selectedChordIndex = savedInstanceState.getInt("ii_Selected_Chord_index");
        }
    }

    @Override
    public void refreshContent() {
        // Refreshing reruns the resume path, which rereads preferences and rebuilds the list and
        // diagrams.
        onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.reverse, container, false);
        // app must be set here because the wiring below and every later handler use it.
        app = (ChordApp) getActivity().getApplication();

        // ── UI要素の取得 ──────────────────────────────────────
        selectNameView = rootView.findViewById(R.id.txt_SelectName);
        selectSubNameView = rootView.findViewById(R.id.txt_SelectSubName);
        switchViewButton = rootView.findViewById(R.id.btn_SwitchFingerView);
        compositionView = rootView.findViewById(R.id.txt_kousei);
        fingerboard = rootView.findViewById(R.id.btn_finger_bord);
        fingerboards = new Fingerboard[]{
                rootView.findViewById(R.id.btn_finger_bord0),
                rootView.findViewById(R.id.btn_finger_bord1),
                rootView.findViewById(R.id.btn_finger_bord2),
                rootView.findViewById(R.id.btn_finger_bord3),
                rootView.findViewById(R.id.btn_finger_bord4),
                rootView.findViewById(R.id.btn_finger_bord5),
        };
        listBody = rootView.findViewById(R.id.ll_list_body);
        diagramLayout = rootView.findViewById(R.id.linearLayout_Diagram_v);
        listLayout = rootView.findViewById(R.id.ll_list);
        diagramDisableButton = rootView.findViewById(R.id.disable_linearLayout_Diagram_v);
        listDisableButton = rootView.findViewById(R.id.disable_ll_list);

        for (Fingerboard fb : fingerboards) {
            fb.setRenderer(AppComponents.instance.getChordRenderer());
            // Diagram taps and holds go to the base-class handlers, which do nothing while no row
            // is selected.
            fb.setClickListener(this::onChordSelected);
            fb.setLongClickListener(this::onChordHold);

        }

        rootButtons[0] = rootView.findViewById(R.id.btn_root_00);
        rootButtons[1] = rootView.findViewById(R.id.btn_root_01);
        rootButtons[2] = rootView.findViewById(R.id.btn_root_02);
        rootButtons[3] = rootView.findViewById(R.id.btn_root_03);
        rootButtons[4] = rootView.findViewById(R.id.btn_root_04);
        rootButtons[5] = rootView.findViewById(R.id.btn_root_05);
        rootButtons[6] = rootView.findViewById(R.id.btn_root_06);
        rootButtons[7] = rootView.findViewById(R.id.btn_root_07);
        rootButtons[8] = rootView.findViewById(R.id.btn_root_08);
        rootButtons[9] = rootView.findViewById(R.id.btn_root_09);
        rootButtons[10] = rootView.findViewById(R.id.btn_root_10);
        rootButtons[11] = rootView.findViewById(R.id.btn_root_11);
        rootButtons[12] = rootView.findViewById(R.id.btn_root_12);
        for (Button rootButton : rootButtons) {
            // Every root button shares one handler, which finds its index by identity.
            rootButton.setOnClickListener(this::onKeyBtnRoot);
        }
        // ── 指板リスナー ──────────────────────────────────

        fingerboard.setListener((str, fret, wasRemoval, allCleared) ->
                onFingerToggled(str, fret, wasRemoval, allCleared));

        // ── ボタンリスナー ────────────────────────────────────
        rootView.findViewById(R.id.btn_rev_Clear).setOnClickListener(this::onKeyBtnClear);

        switchViewButton.setOnClickListener(this::onKeyBtnSwitchFingerView);

        // ── 配列初期化 ────────────────────────────────────────
        chordCount = app.getChordCount();
        if (chordCount == 0) chordCount = 100;
        chordRows = new LinearLayout[chordCount];
        chordNameViews = new TextView[chordCount];
        chordSubNameViews = new TextView[chordCount];

        // ── 初期設定 ──────────────────────────────────────────
        lefty = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("chk_lefty", false);
        fingerboard.setLeftHanded(lefty);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Strips drawables and backgrounds from the whole layout, then drops the references to
        // views and data; rootView itself stays set.
        recycleViews(rootView.findViewById(R.id.linearLayout_root));
        app = null;
        selectNameView = null;
        selectSubNameView = null;
        compositionView = null;
        fingerboard = null;
        fingerboards = null;
        listBody = null;
        chordRows = null;
        chordNameViews = null;
        chordSubNameViews = null;
        rootButtons = null;
        chordItems = null;
        rootName = null;
        chordName = null;
    }
}
