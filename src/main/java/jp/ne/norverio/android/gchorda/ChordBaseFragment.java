/*
 * Base fragment that routes chord taps and long presses: a tap on a hidden chord opens the store
 * and a tap on a visible chord plays it, while a hold adds a visible chord to the memo; a subclass
 * can block both by overriding isNoChordSelected.
 */
package jp.ne.norverio.android.gchorda;

import android.view.View;

import androidx.fragment.app.Fragment;

class ChordBaseFragment extends Fragment {
    protected ChordApp app;
    protected View rootView;

    protected boolean isNoChordSelected() {
        return false;
    }

    void onChordHold(ChordSpec chord) {
        if (isNoChordSelected())
            return;
        if (!chord.isHidden()) {
            app.memo.addMemo(chord, false);
        }
    }

    void onChordSelected(ChordSpec chord) {
        if (isNoChordSelected()) return;

        if (chord.isHidden()) {
            app.openPlayStore();
        } else {
            app.chordPlayer.playChord(chord);
        }
    }
}
