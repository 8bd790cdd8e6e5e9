/*
 * A BillingUiHandler whose init, onResult and setEnabled all do nothing, for use where no handler
 * behaviour is wanted.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.content.res.Resources;

class NoOpSettings implements BillingUiHandler {
    @Override
    public void init(Context context, Resources resources) {
        // do nothing
    }

    @Override
    public void onResult(ChordRepository store) {
        // do nothing
    }

    @Override
    public void setEnabled(boolean enabled) {
        // do nothing
    }
}
