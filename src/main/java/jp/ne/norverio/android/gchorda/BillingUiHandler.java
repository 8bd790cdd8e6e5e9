/*
 * Hooks for billing UI: one-time setup, enabling controls, and handling a ChordRepository result.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.content.res.Resources;

interface BillingUiHandler {
  void init(Context context, Resources res);
  void setEnabled(boolean enabled);
  void onResult(ChordRepository chordDb);
}
