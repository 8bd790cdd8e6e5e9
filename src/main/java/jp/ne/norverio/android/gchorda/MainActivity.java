/*
 * Hosts the bottom-navigation screens, a progress bar, and a banner ad slot whose fallback button
 * is shown or hidden by ad-removal state. onCreate sets the layout and portrait orientation, then
 * passes this activity to RemoveAdProduct.initialize. The enable and disable callbacks call
 * setupAds, which decides whether ads load, sizes the top frame, and only then wires navigation. A
 * stack of destination ids, pushed on each navigation change, lets the back key return to the
 * previous screen. The "remove_ad" and "test_device" preferences carry purchase state to the
 * settings screen.
 */
package jp.ne.norverio.android.gchorda;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import jp.ne.norverio.android.gchord4.R;

public class MainActivity extends AppCompatActivity implements PurchaseStateListener {
    /**
     * Static so showProgress and hideProgress work without an activity instance; it is set in
     * onCreate, and the weak reference does not keep the view alive.
     */
    static WeakReference<ProgressBar> progressBar;

    ConstraintLayout rootLayout;
    TextView initAlertText;

    BottomNavigationView bottomNav;

    AdView adView;
    Button adButton;

    /*
     *  A stack is kept for the view navigation history
     */
    private Stack<Integer> backStack = new Stack<>();


    /**
     * Pixel size of the default display, used by setupAds to choose the top frame's ratio and
     * height.
     */
    private Size getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    static void hideProgress() {
        progressBar.get().setVisibility(View.GONE);
    }

    private void hideAds() {
        adButton.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);
    }

    /**
     * Stores the flag under "remove_ad", which disable and PrefFragment read back; apply writes it
     * asynchronously.
     */
    private void setAdsRemoved(boolean removed) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        sp.putBoolean("remove_ad", removed);
        sp.apply();
    }

    static void showProgress() {
        progressBar.get().setVisibility(View.VISIBLE);
    }

    protected void setupNavigation() {
        bottomNav = findViewById(R.id.nav_view);

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // Every destination change pushes its id, including the ones caused by
        // bottomNav.setSelectedItemId in onKeyDown, so the top of the stack is always the current
        // screen.
        navController.addOnDestinationChangedListener((controller, destination, bundle) -> backStack.push(destination.getId()));

        NavigationUI.setupWithNavController(bottomNav, navController);
    }

    /**
     * With adsRemoved false, asks RemoveAdProduct and stores the answer under "remove_ad"; with
     * true, it skips that check and keeps the stored flag. It then loads a banner or hides both ad
     * views, and constrains the top frame. setupNavigation is called last, so the bottom
     * navigation is wired only once this has run.
     */
    public void setupAds(boolean adsRemoved) {
        /* If ads not removed, check if the full version has been purchased */
        if (!adsRemoved) {
            adsRemoved = RemoveAdProduct.getRemoveAdInstance().isRemoveAdReady();
            if (adsRemoved) {
                setAdsRemoved(true);
            } else {
                setAdsRemoved(false);
            }
        }
        /* Setup Ads */
        adView = findViewById(R.id.adView);
        adButton = findViewById(R.id.btn_ads);

        if (!adsRemoved) {
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(new ArrayList<>(Arrays.asList(new String[]{"YOUR_TEST_DEVICE_ID"}))).build());
            AdRequest adRequest = new AdRequest.Builder().build();
            // The listener swaps the two heights so the slot shows either the loaded ad or the
            // full-height fallback button, never both.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    adButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            });

            // On a test device the product is unlocked and "test_device" is set, which makes
            // PrefFragment.updatePaidVersionPref leave the paid-version entry as it is.
            if (adRequest.isTestDevice(getApplicationContext())) {
                RemoveAdProduct inst = RemoveAdProduct.getRemoveAdInstance();
                inst.setUnlocked();

                SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                sp.putBoolean("test_device", true);
                sp.apply();
            }

            adView.loadAd(adRequest);
        } else {
            hideAds();
        }

        /*  Calculate the layout */
        Size screenSize = getScreenSize();
        FrameLayout topRatioFrame = findViewById(R.id.topRatioFrame);
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(rootLayout);

        /*  Screens narrower than 3:5 use their own ratio for the top frame, others use 3:5;
         *  the frame's height constraint is 65% of the screen height */
        String ratioStr = ((float) screenSize.getWidth() / (float) screenSize.getHeight()) < 0.6 ? "W," + screenSize.getWidth() + ":" + screenSize.getHeight() : "W,3:5";
        constraints.setDimensionRatio(R.id.topRatioFrame, ratioStr);
        // Multiplying before dividing keeps integer precision. For example, a 1080x2400 screen
        // gives 1080/2400 = 0.45 < 0.6, so the ratio is "W,1080:2400" and the height is
        // 2400*65/100 = 1560. A 1200x1920 screen gives 0.625, so the ratio is "W,3:5".
        constraints.constrainHeight(R.id.topRatioFrame, screenSize.getHeight() * 65 / 100);
        constraints.applyTo(rootLayout);

        topRatioFrame.requestLayout();


        setupNavigation();
    }

    @Override
    public void clearContent() {
        if (RemoveAdProduct.getRemoveAdInstance().isRemoveAdReady()) {
            setAdsRemoved(true);
            if (adView != null) {
                adView.pause();
                hideAds();
            }
        } else {
            setAdsRemoved(false);
        }
    }

    @Override
    public void enable() {
        // Passes false so setupAds checks the purchase again rather than trusting the stored flag.
        setupAds(false);
    }

    @Override
    public void disable() {
        // Reuses the stored flag, so a removal recorded earlier still hides the ads.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean adsRemoved = sp.getBoolean("remove_ad", false);
        setupAds(adsRemoved);
    }

    /**
     * Hands the ad button's tap to RemoveAdProduct.consumeRemoveAd, as the paid-version preference
     * does.
     */
    public void onBtn_ads(View view) {
        RemoveAdProduct inst = RemoveAdProduct.getRemoveAdInstance();

        inst.consumeRemoveAd();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.main);

        // TODO - globalize activity reference better
        ((ChordApp) getApplication()).setCurrentActivity(new WeakReference<>(this));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        rootLayout = findViewById(R.id.topConstraintLayout);
        rootLayout.setBackgroundColor(0xFF1A1A1A);

        initAlertText = findViewById(R.id.alert_initializingsounds);
        initAlertText.setAlpha(0.0f);

        progressBar = new WeakReference<>(findViewById(R.id.progress));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs after rootLayout and the progress bar are set, which setupAds and the progress
        // helpers rely on.
        RemoveAdProduct.initialize(this, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // go back to previous fragment rather than exit the application
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // With at most one entry, only the current screen is recorded, so the activity
            // finishes. Otherwise the current id and the previous id are both popped, and
            // selecting the previous id pushes it again through the destination listener. For
            // example, [A, B, C] becomes [A] after the pops, then [A, B] after B is selected.
            if (backStack.size() <= 1) {
                finish();
            } else {
                backStack.pop();
                Integer prevFragmentID = backStack.pop();
                bottomNav.setSelectedItemId(prevFragmentID);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are re-queried on every resume so changes made outside the app are picked up.
        RemoveAdProduct.getRemoveAdInstance().refreshPurchases();
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops all chord playback whenever the user leaves the activity, for example by going
        // home.
        super.onUserLeaveHint();
        ((ChordApp) getApplication()).chordPlayer.stopAll();
    }
}
