package jp.ne.norverio.android.gchorda;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import jp.ne.norverio.android.gchord4.R;

/** Starts MainActivity as a device would and runs the main thread until the app is idle. */
class AppRun {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ChordApp app;

    AppRun() {
        this(() -> { });
    }

    /** store runs before the start: a test's own calls to the billing stand-in. */
    AppRun(Runnable store) {
        freshApp();
        store.run();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (ChordApp) activity.getApplication();
        settle();
    }

    /** This test's application, with its own components and the billing stand-in as new. */
    static ChordApp freshApp() {
        BillingClient.reset();
        // A device starts the components once per process; this JVM runs many tests, each with
        // a new application and a new database, so the static components are made again for it.
        LazyAppComponents components = (LazyAppComponents) AppComponents.instance;
        components.renderer = null;
        components.settings = null;
        components.store = null;
        ChordApp app = (ChordApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    /**
     * Runs what is posted to the main thread until the chord data is loaded and no load or import
     * thread shows the progress indicator, then what falls due in the next 300 ms (delayed
     * rebuilds), as a device's clock would.
     */
    void settle() {
        long end = System.currentTimeMillis() + 10000;
        View progress = activity.findViewById(R.id.progress);
        do {
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        } while ((!app.getChordData().ready || progress.getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    void select(int itemId) {
        activity.bottomNav.setSelectedItemId(itemId);
        settle();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Clicks the view found by id or tag in the shown fragment, then settles. */
    View click(Object idOrTag) {
        View root = shown().getView();
        View view = idOrTag instanceof Integer ? root.findViewById((Integer) idOrTag) : root.findViewWithTag(idOrTag);
        view.performClick();
        settle();
        return view;
    }

    /** The fragment the navigator shows now. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T shown() {
        FragmentManager fm = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager();
        return (T) fm.getPrimaryNavigationFragment();
    }
}
