package jp.ne.norverio.android.gchorda;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.ne.norverio.android.gchord4.R;

/** Starts MainActivity as a device would and runs the main thread until the app is idle. */
class AppRun {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ChordApp app;

    AppRun() {
        BillingClient.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (ChordApp) activity.getApplication();
        settle();
    }

    /** Waits for the chord data thread, then runs everything posted to the main thread. */
    void settle() {
        for (int i = 0; i < 3; i++) {
            while (!app.getChordData().ready) {
                Thread.yield();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void select(int itemId) {
        activity.bottomNav.setSelectedItemId(itemId);
        settle();
    }

    /** The fragment the navigator shows now. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T shown() {
        FragmentManager fm = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager();
        return (T) fm.getPrimaryNavigationFragment();
    }
}
