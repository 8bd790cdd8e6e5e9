/*
 * A fingerboard view state that labels a view with note names. Saving it clears the scale flag,
 * sets the relative flag and returns a new FingerboardRelativeState, so saving moves the cycle on
 * from absolute to relative.
 */
package jp.ne.norverio.android.gchorda;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import jp.ne.norverio.android.gchord4.R;

class FingerboardAbsoluteState extends FingerboardViewState {
    FingerboardAbsoluteState() {
        viewMode = FingerboardViewMode.FVS_ABSOLUTE;
    }

    @Override
    protected String getName(Resources resources) {
        return resources.getString(R.string.str_fingerboardviewstate_absolute);
    }

    @Override
    protected void applyToView(TextView tv, String notes, String degrees) {
        tv.setText(notes);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    protected FingerboardViewState saveTo(SharedPreferences.Editor editor) {
        // Both flags are written and committed synchronously before the next state is handed back.
        editor.putBoolean("chk_Scale", false);
        editor.putBoolean("chk_Relative", true);
        editor.commit();
        return  new FingerboardRelativeState();
    }
}
