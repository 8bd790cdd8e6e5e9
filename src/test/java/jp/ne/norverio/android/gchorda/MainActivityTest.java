package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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

        run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.settle();
        assertTrue(run.shown() instanceof MemoFragment);
        assertEquals(R.id.navigation_memo, run.activity.bottomNav.getSelectedItemId());
        for (int i = 0; i < 3; i++) {
            run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            run.settle();
        }
        assertTrue(run.shown() instanceof ForwardFragment);
        assertTrue(run.activity.isFinishing());
    }
}
