/*
 * Keeps one of three fingerboard display modes in two boolean preferences and rebuilds the state
 * object on every call. chk_Scale alone means absolute, chk_Relative alone means relative, neither
 * means finger, and both set at once throws. The static helpers read the current state to get its
 * name, apply it to a text view, or advance it one step through the subclass's saveTo.
 */
package jp.ne.norverio.android.gchorda;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.TextView;

abstract class FingerboardViewState {

  FingerboardViewMode viewMode;

  enum FingerboardViewMode {
    FVS_FINGER,
    FVS_ABSOLUTE,
    FVS_RELATIVE
  }

  private static FingerboardViewState fromPreferences(SharedPreferences preferences) {
    boolean scale = preferences.getBoolean("chk_Scale", false);
    boolean rel = preferences.getBoolean("chk_Relative", false);

    if (scale && !rel) return new FingerboardAbsoluteState();

    if (!scale && rel) return new FingerboardRelativeState();

    // Reached only when both flags are set.
    if (scale) throw new RuntimeException("指板の表示状態の指定が不正");

    return new FingerViewState();
  }

  static FingerboardViewMode loadViewMode(SharedPreferences preferences) {
    return fromPreferences(preferences).getViewMode();
  }

  static String getDisplayName(Resources res, SharedPreferences preferences) {
    FingerboardViewState state = fromPreferences(preferences);
    return state.getName(res);
  }

  static void applyTo(TextView view, String notes, String degrees, SharedPreferences preferences) {
    FingerboardViewState state = fromPreferences(preferences);
    state.applyToView(view, notes, degrees);
  }

  static void saveViewMode(SharedPreferences preferences) {

    SharedPreferences.Editor editor = preferences.edit();

    // The state is read before anything is written, so the step taken depends on the mode stored
    // now, and the subclass decides which flags to write.
    FingerboardViewState state = fromPreferences(preferences);
    state.saveTo(editor);
  }

  // Advances the stored state at most twice until it matches the requested mode
  static void ensureViewMode(FingerboardViewMode fvm, SharedPreferences preferences) {
    // Each saveViewMode call moves the stored mode one step; the result is re-read from the
    // preferences before the second step.
    if (fromPreferences(preferences).viewMode != fvm) {
      saveViewMode(preferences);
      if (fromPreferences(preferences).viewMode != fvm) {
        saveViewMode(preferences);
      }
    }
  }

  protected abstract String getName(Resources res);

  protected FingerboardViewMode getViewMode() {
    return viewMode;
  }

  protected abstract void applyToView(TextView view, String notes, String degrees);

  protected abstract FingerboardViewState saveTo(SharedPreferences.Editor editor);
}
