/*
 * The fingering display state. It hides the note text view, and saving it sets chk_Scale so that
 * the next read of the preferences gives the absolute state.
 */
package jp.ne.norverio.android.gchorda;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import jp.ne.norverio.android.gchord4.R;

class FingerViewState extends FingerboardViewState {

  FingerViewState() {
    super();
    this.viewMode = FingerboardViewMode.FVS_FINGER;
  }

  @Override
  protected String getName(Resources res) {
    return res.getString(R.string.str_fingerboardviewstate_finger);
  }

  @Override
  protected void applyToView(TextView view, String notes, String degrees) {
    view.setVisibility(View.GONE);
  }

  @Override
  protected FingerboardViewState saveTo(SharedPreferences.Editor editor) {
    editor.putBoolean("chk_Scale", true);
    // chk_Relative is already false in this state, so after this synchronous write only chk_Scale
    // is set.
    editor.commit();

    return new FingerboardAbsoluteState();
  }
}
