/*
 * Checks MainActivity's bottom navigation. The app opens on the finder with the progress indicator
 * gone and the fallback ad button in the ad frame. Each tab can be selected. The back key then
 * walks back through the visited tabs, and on the first tab it finishes the activity.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A press of the back key, down and up, as a device sends it. */
    private static void back(AppRun run) {
        // Sent as raw key events, so the path a hardware key takes is what runs.
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run.settle();
    }

    @Test
    public void startsOnTheFinderReachesEveryTabGoesBackAndFinishesOnTheFirst() {
        AppRun run = new AppRun();
        assertTrue(run.shown() instanceof ForwardFragment);
        assertEquals(View.GONE, run.activity.findViewById(R.id.progress).getVisibility());
        // The ad stand-in loads no ad, so the fallback button takes the ad frame.
        assertTrue(run.activity.findViewById(R.id.btn_ads).getLayoutParams().height != 0);
        assertEquals(0, run.activity.findViewById(R.id.adView).getLayoutParams().height);

        run.select(R.id.navigation_reverse);
        assertTrue(run.shown() instanceof ReverseFragment);
        run.select(R.id.navigation_memo);
        assertTrue(run.shown() instanceof MemoFragment);
        run.select(R.id.navigation_settings);
        assertTrue(run.shown() instanceof PrefFragment);

        // The key switches the tab alone: the default back handling does not run as well.
        int[] defaultBacks = {0};
        // Registered after setup; it counts any back press that reaches the dispatcher's default
        // handling.
        run.activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                defaultBacks[0]++;
            }
        });
        // From settings, back returns to memo and the bottom bar's selection follows.
        back(run);
        assertEquals(0, defaultBacks[0]);
        assertTrue(run.shown() instanceof MemoFragment);
        assertEquals(R.id.navigation_memo, run.activity.bottomNav.getSelectedItemId());
        back(run);
        assertTrue(run.shown() instanceof ReverseFragment);
        assertFalse(run.activity.isFinishing());
        // Two more presses: reverse to finder, then, already on the finder, the activity finishes.
        back(run);
        back(run);
        assertTrue(run.shown() instanceof ForwardFragment);
        assertTrue(run.activity.isFinishing());
    }
}
