/*
 * A fingerboard view state that labels a view with degrees instead of note names. Saving it clears
 * the relative flag and returns a new FingerViewState, so saving moves the cycle on from relative.
 */
package jp.ne.norverio.android.gchorda;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import jp.ne.norverio.android.gchord4.R;

class FingerboardRelativeState extends FingerboardViewState {
    FingerboardRelativeState() {
        viewMode = FingerboardViewMode.FVS_RELATIVE;
    }

    @Override
    protected String getName(Resources resources) {
        return resources.getString(R.string.str_fingerboardviewstate_relative);
    }

    @Override
    protected void applyToView(TextView tv, String notes, String degrees) {
        tv.setText(degrees);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    protected FingerboardViewState saveTo(SharedPreferences.Editor editor) {
        // Only the relative flag is written here; the scale flag keeps whatever value it already
        // had.
        editor.putBoolean("chk_Relative", false);
        editor.commit();
        return  new FingerViewState();
    }
}
