/*
 * Shows a column of root-note buttons and a column of chord-type buttons and, for the selected
 * pair, the chord's name, sub-name, composition and fingerboard diagrams. onCreateView builds the
 * buttons from string-array resources and sizes them from the off-state bitmaps. A tap goes
 * through ButtonClickListener: onChordButtonSelected updates rootName or chordName and the button
 * backgrounds, then updateChordDisplay redraws from app.getChords. onResume and refreshContent
 * restyle every button from the two names and redraw only once the chord data is ready. The names
 * survive recreation through the saved instance state, while onDestroyView drops the views and the
 * app reference.
 */
package jp.ne.norverio.android.gchorda;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import jp.ne.norverio.android.gchord4.R;

public class ForwardFragment extends ChordBaseFragment implements FragmentRefreshable {
    @Override
    public void refreshContent() {
        // Re-runs the whole resume path, so a refresh restyles every button and redraws the chord
        // exactly as a return to this fragment does.
        onResume();
    }

    /**
     * Fixed number of root buttons; R.array.str_root_name needs at least this many entries, or the
     * loops in onCreateView and refreshButtons index past the end of rootNames.
     */
    private int rootCount = 17;
    private ButtonWithSubCaption[] rootButtons;

    /**
     * Set in onCreateView from chordNames.length; subChordNames is indexed with the same range, so
     * it needs at least as many entries.
     */
    private int chordCount;
    private ButtonWithSubCaption[] chordButtons;

    private String rootName = "C";
    /**
     * An empty chord type goes with chordButtons[0] when a root tap resets the type;
     * refreshButtons lights chord button i only when chordNames[i] equals this value.
     */
    private String chordName = "";

    private TextView kouseiText;
    private Button switchFingerViewButton;

    /**
     * Six views, filled in id order; updateChordDisplay writes chords[i] into fingerboards[i], so
     * app.getChords can return at most six chords here.
     */
    private Fingerboard[] fingerboards;
    private ScrollView fingerScroll;

    private String[] rootNames;
    private String[] chordNames;
    private String[] subChordNames;

    /**
     * Restyles every button from rootName and chordName alone, so it works after a restore or
     * refresh without knowing which button was tapped. A chord button gets the lock look and an
     * empty sub caption only while app.needsReload is set and isChordLocked reports the type as
     * locked. Otherwise it gets the plain on or off look with dark or gray sub text. With
     * needsReload set, isChordLocked runs one query per chord button.
     */
    private void refreshButtons() {
        for (int i = 0; i < rootCount; ++i) {
            if (rootName.equals(rootNames[i])) {
                rootButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_root_on, null));
            } else {
                rootButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_root_off, null));
            }
        }

        for (int i = 0; i < chordCount; ++i) {
            if (chordName.equals(chordNames[i])) {
                if (app.needsReload && isChordLocked(chordNames[i])) {
                    chordButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_chord_lock_on, null));
                    chordButtons[i].setSubText("");
                } else {
                    chordButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_chord_on, null));
                    chordButtons[i].setSubTextColor(0xFF666666);
                }
            } else {
                if (app.needsReload && isChordLocked(chordNames[i])) {
                    chordButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_chord_lock_off, null));
                    chordButtons[i].setSubText("");
                } else {
                    chordButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_chord_off, null));
                    chordButtons[i].setSubTextColor(Color.GRAY);
                }
            }
        }

        // While chord data is still loading, the redraw is deferred by running onResume again once
        // loading completes, so this method runs twice.
        if (!app.getChordData().ready) {
            app.runAfterLoad(this::onResume);
        } else {
            updateChordDisplay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // By now onActivityCreated has restored the names, so the buttons reflect the saved
        // selection.
        refreshButtons();
    }

    /**
     * A single instance is shared by every root and chord button; onChordButtonSelected works out
     * which one was tapped by comparing references.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onChordButtonSelected(v);
            updateChordDisplay();
        }
    }

    /**
     * Only writes the current orientation to the debug log; onConfigurationChanged is its only
     * caller.
     */
    private void logOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                Log.d("ForwardActivity", "ORIENTATION_LANDSCAPE");
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                Log.d("ForwardActivity", "ORIENTATION_PORTRAIT");
                break;
            }
            default: {
                Log.d("ForwardActivity", "ORIENTATION ?");
            }
        }
    }

    /**
     * Teardown: drawables are stripped from the whole tree before the references are dropped. app
     * and the arrays are set again in onCreateView; the names stay, so saving the state still has them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ForwardFragment.releaseViews(rootView.findViewById(R.id.linearLayout_root));

        app = null;
        rootButtons = null;
        chordButtons = null;
        kouseiText = null;
        fingerboards = null;
        rootNames = null;
        chordNames = null;
    }

    /**
     * Walks the tree depth first. An ImageView loses its image drawable, an ImageButton also its
     * bitmap, and every view loses its background; the child count is read once before the loop
     * over a ViewGroup's children.
     */
    private static void releaseViews(View v) {
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            iv.setImageDrawable(null);
            if (v instanceof ImageButton) {
                ImageButton ib = (ImageButton) v;
                ib.setImageBitmap(null);
            }
        }
        v.setBackground(null);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, childcount = vg.getChildCount(); i < childcount; ++i) {
                View child = vg.getChildAt(i);
                releaseViews(child);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onActivityCreated reads back.
        outState.putString("is_RootName", rootName);
        outState.putString("is_ChordName", chordName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreateView and before onResume, so refreshButtons sees the restored or default
     * names.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh instance starts on root C with the empty chord type.
        if (savedInstanceState == null) {
            rootName = "C";
            chordName = "";
        } else {
            rootName = savedInstanceState.getString("is_RootName");
            chordName = savedInstanceState.getString("is_ChordName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the tree that the other methods, and releaseViews in onDestroyView, look
        // their views up in.
        rootView = inflater.inflate(R.layout.forward, container, false);

        // Fetched on every view creation because onDestroyView sets app back to null.
        app = (ChordApp) getActivity().getApplication();
        app.resetPlayback();

        switchFingerViewButton = rootView.findViewById(R.id.btn_SwitchFingerView);
        kouseiText = rootView.findViewById(R.id.txt_kousei);

        fingerboards = new Fingerboard[]{
                rootView.findViewById(R.id.btn_finger_bord0),
                rootView.findViewById(R.id.btn_finger_bord1),
                rootView.findViewById(R.id.btn_finger_bord2),
                rootView.findViewById(R.id.btn_finger_bord3),
                rootView.findViewById(R.id.btn_finger_bord4),
                rootView.findViewById(R.id.btn_finger_bord5),
        };
        fingerScroll = rootView.findViewById(R.id.scroll_finger);

        // Every fingerboard shares the app's one renderer and sends taps and long
        // presses back to this fragment.
        for (Fingerboard fingerboard : fingerboards) {
            fingerboard.setRenderer(AppComponents.instance.getChordRenderer());
            fingerboard.setClickListener(this::onChordSelected);
            fingerboard.setLongClickListener(this::onChordHold);
        }

        rootNames = getResources().getStringArray(R.array.str_root_name);
        chordNames = getResources().getStringArray(R.array.str_chord_name);
        subChordNames = getResources().getStringArray(R.array.str_sub_chord_name);

        chordCount = chordNames.length;

        LinearLayout lv_root = rootView.findViewById(R.id.lv_root);
        LinearLayout lv_chord = rootView.findViewById(R.id.lv_chord);

        rootButtons = new ButtonWithSubCaption[rootCount];
        chordButtons = new ButtonWithSubCaption[chordCount];

        ButtonClickListener buttonClickListener = new ButtonClickListener();

        // Empties both containers so they hold only the buttons built below, rootCount in one and
        // chordCount in the other.
        lv_root.removeAllViews();
        lv_chord.removeAllViews();

        // The bitmap is decoded only for its size. rootRate is height over width, and the text
        // size is given as a share of the width; for a 400x100 bitmap the rate is 100/400 = 0.25
        // and the main text share is 43/400 = 0.1075.
        Bitmap rootRef = BitmapFactory.decodeResource(getResources(), R.drawable.btn_root_off);
        float rootRate = (float) rootRef.getHeight() / (float) rootRef.getWidth();
        for (int i = 0; i < rootCount; ++i) {
            rootButtons[i] = new ButtonWithSubCaption(getContext());
            rootButtons[i].setTag("btn_root_" + i);
            rootButtons[i].setMainText("   " + rootNames[i]);
            rootButtons[i].setTextAspectSize(43f / (float) rootRef.getWidth());
            rootButtons[i].setTextColor(Color.BLACK);
            rootButtons[i].setAspectRate(rootRate);
            rootButtons[i].setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rootButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_root_off, null));
            rootButtons[i].setPadding(0, 0, 0, 0);
            lv_root.addView(rootButtons[i]);

            rootButtons[i].setOnClickListener(buttonClickListener);
        }

        // Chord buttons get their size the same way from the chord-off bitmap, with a second,
        // smaller share (25 over the width) for the sub caption.
        Bitmap chordRef = BitmapFactory.decodeResource(getResources(), R.drawable.btn_chord_off);
        float chordRate = (float) chordRef.getHeight() / (float) chordRef.getWidth();
        for (int i = 0; i < chordCount; ++i) {
            chordButtons[i] = new ButtonWithSubCaption(getContext());

            chordButtons[i].setTag("btn_chord_" + i);
            chordButtons[i].setMainText(chordNames[i]);
            chordButtons[i].setTextAspectSize(43f / (float) chordRef.getWidth());
            chordButtons[i].setTextColor(Color.BLACK);

            // Uses the same index i as chordNames, so sub captions line up with chord names.
            chordButtons[i].setSubText(subChordNames[i]);
            chordButtons[i].setSubTextAspectSize(25f / (float) chordRef.getWidth());
            chordButtons[i].setSubTextColor(Color.GRAY);

            chordButtons[i].setAspectRate(chordRate);
            chordButtons[i].setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            chordButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_chord_off, null));
            chordButtons[i].setPadding(0, 0, 0, 0);
            lv_chord.addView(chordButtons[i]);

            chordButtons[i].setOnClickListener(buttonClickListener);
        }

        switchFingerViewButton.setOnClickListener(this::onKeyBtnSwitchFingerView);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logOrientation();
    }

    /**
     * Sums FREE_FLG over the GCHORD rows of chord type c and calls the type locked only when the
     * sum is 0. For example, three rows all 0 give 0, which is locked; any row holding 1 gives at
     * least 1, which is unlocked. The result is false while the data isn't ready or when the
     * cursor has no first row.
     */
    private boolean isChordLocked(String c) {
        boolean locked = false;
        if (app.getChordData().ready) {
            // quotes are doubled so the name stays a single SQL literal
            String cmd = "SELECT SUM(FREE_FLG) FROM GCHORD WHERE C_CHORD = '" + c.replace("'", "''") + "'";
            Cursor cursor = app.getChordData().query(cmd);

            locked = (cursor.moveToFirst() && (cursor.getInt(0) == 0));

            // Closed right after the single read, because this method runs once per chord button
            // during restyling.
            cursor.close();
        }
        return locked;
    }

    /**
     * Redraws everything that follows from rootName and chordName. chords[0] supplies the name,
     * sub-name and composition, so app.getChords must return at least one chord. Each returned
     * chord goes into the fingerboard of the same index. Fingerboards past chords.length keep
     * their old chord.
     */
    private void updateChordDisplay() {
        ChordSpec[] chords = app.getChords(rootName, chordName);

        TextView txt_chordname = rootView.findViewById(R.id.txt_ChordName);
        TextView txt_subname = rootView.findViewById(R.id.txt_SelectSubName);

        txt_chordname.setTextColor(Color.WHITE);
        txt_subname.setTextColor(Color.CYAN);
        txt_chordname.setText(chords[0].getName());
        txt_subname.setText(chords[0].getSubName());

        app.showComposition(kouseiText, chords[0].getComposition(), app.getChordDegrees(chordName));

        // Read on each redraw, so a changed popularity setting shows the next time this runs.
        boolean isPopular = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("chk_Popularity", false);

        for (int i = 0; i < chords.length; ++i) {
            fingerboards[i].setChord(chords[i]);
            fingerboards[i].updateView(isPopular);
        }

        // Sends the fingerboard list back to the top so a new chord starts at its first diagram.
        fingerScroll.scrollTo(0, 0);

        switchFingerViewButton.setText(app.getViewModeName());
    }

    private void onKeyBtnSwitchFingerView(View v) {
        // Uses the name that nextViewModeName returns, then redraws so the fingerboards and
        // captions follow it.
        switchFingerViewButton.setText(app.nextViewModeName());
        updateChordDisplay();
    }

    /**
     * Matches the view by reference against both arrays, and each loop stops at its first match. A
     * view in neither array changes nothing, and a root button can never match a chord button, so
     * at most one loop acts. A root tap keeps the chord type only when chk_keepChordType is true.
     * Otherwise chordName goes back to empty, chordButtons[0] is lit, and the chord list scrolls
     * to the top.
     */
    private void onChordButtonSelected(View v) {
        int i;

        for (i = 0; i < rootCount; ++i) {
            if (v == rootButtons[i]) {
                rootName = rootNames[i];
                rootButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_root_on, null));
                for (int j = 0; j < rootCount; ++j) {
                    if (j != i) {
                        rootButtons[j].setBackground(getResources().getDrawable(R.drawable.btn_root_off, null));
                    }
                }
                if (!PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getBoolean("chk_keepChordType", false)) {
                    chordName = "";
                    chordButtons[0].setBackground(getResources().getDrawable(R.drawable.btn_chord_on, null));
                    chordButtons[0].setSubTextColor(0xFF666666);
                    for (int j = 1; j < chordCount; ++j) {
                        if (app.needsReload && isChordLocked(chordNames[j])) {
                            chordButtons[j].setBackground(getResources().getDrawable(R.drawable.btn_chord_lock_off, null));
                            chordButtons[j].setSubText("");
                        } else {
                            chordButtons[j].setBackground(getResources().getDrawable(R.drawable.btn_chord_off, null));
                            chordButtons[j].setSubTextColor(Color.GRAY);
                        }
                    }
                    ((ScrollView) rootView.findViewById(R.id.scroll_chord)).scrollTo(0, 0);
                }
                break;
            }
        }

        for (i = 0; i < chordCount; ++i) {
            if (v == chordButtons[i]) {
                chordName = chordNames[i];
                if (app.needsReload && isChordLocked(chordNames[i])) {
                    chordButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_chord_lock_on, null));
                    chordButtons[i].setSubText("");
                } else {
                    chordButtons[i].setBackground(getResources().getDrawable(R.drawable.btn_chord_on, null));
                    chordButtons[i].setSubTextColor(0xFF666666);
                }
                // Every other chord button is set off, following the same lock rule as
                // refreshButtons.
                for (int j = 0; j < chordCount; ++j) {
                    if (j != i) {
                        if (app.needsReload && isChordLocked(chordNames[j])) {
                            chordButtons[j].setBackground(getResources().getDrawable(R.drawable.btn_chord_lock_off, null));
                            chordButtons[j].setSubText("");
                        } else {
                            chordButtons[j].setBackground(getResources().getDrawable(R.drawable.btn_chord_off, null));
                            chordButtons[j].setSubTextColor(Color.GRAY);
                        }
                    }
                }
                break;
            }
        }
    }
}
