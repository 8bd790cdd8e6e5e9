/*
 * Tests the settings screen: the version summary, the list_FingerView preference that sets the
 * finder's view mode, and the support-mail and share actions. The two actions are checked through
 * the intents the activity starts.
 */
package jp.ne.norverio.android.gchorda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

import jp.ne.norverio.android.gchord4.R;

@RunWith(RobolectricTestRunner.class)
public class PrefFragmentTest {
    private final AppRun run = new AppRun();

    private Preference pref(String key) {
        return ((PrefFragment) run.shown()).findPreference(key);
    }

    @Test
    public void showsVersionAndTheViewModeListSetsTheDiagrams() {
        run.select(R.id.navigation_settings);
        assertEquals("1.0", pref("prf_version").getSummary().toString());
        ListPreference viewMode = (ListPreference) pref("list_FingerView");
        assertEquals("0", viewMode.getValue());
        // The listener accepts "2". The finder then shows Degrees with the "1,3,5" line, and
        // getValue still returns "2" on return to settings.
        assertTrue(viewMode.callChangeListener("2"));
        run.select(R.id.navigation_forward);
        TextView kousei = run.shown().getView().findViewById(R.id.txt_kousei);
        assertEquals(View.VISIBLE, kousei.getVisibility());
        assertEquals("1,3,5", kousei.getText().toString());
        assertEquals("Degrees", ((TextView) run.shown().getView().findViewById(R.id.btn_SwitchFingerView)).getText().toString());
        run.select(R.id.navigation_settings);
        assertEquals("2", ((ListPreference) pref("list_FingerView")).getValue());
    }

    @Test
    public void contactSupportWritesProductVersionDeviceAndStatus() {
        run.select(R.id.navigation_settings);
        // The support mail is sent as message/rfc822 to the address set in the app.
        pref("prf_contactSupport").performClick();
        Intent mail = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body starts with the product, version and device lines.
        assertTrue(text, text.startsWith("Product: jp.ne.norverio.android.gchord4\nP-Version: 1.0\nDevice-Model: "));
        assertFalse(text, text.contains("P-Status"));
        // P-Status appears only with remove_ad set, and then reads L.
        run.prefs().edit().putBoolean("remove_ad", true).commit();
        pref("prf_contactSupport").performClick();
        assertTrue(shadowOf(run.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("\nP-Status: L\n"));
        // With no mail app, the click starts nothing and the app goes on.
        shadowOf(run.app).checkActivities(true);
        pref("prf_contactSupport").performClick();
        assertEquals(null, shadowOf(run.activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsTextAndTheShareImage() throws IOException {
        // A target that answers ACTION_SEND for any type, so the share has an app to go to.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.share";
        target.activityInfo.name = "org.example.share.ShareActivity";
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), target);
        run.select(R.id.navigation_settings);
        pref("prf_shareToSns").performClick();
        Intent share = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Find, play and note down guitar chords.", share.getStringExtra(Intent.EXTRA_TEXT));
        // The image arrives as a content Uri. Read through the content resolver, it must give the
        // same pixels as the share drawable.
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        Bitmap shared;
        try (InputStream in = run.app.getContentResolver().openInputStream(image)) {
            shared = BitmapFactory.decodeStream(in);
        }
        assertTrue(shared.sameAs(BitmapFactory.decodeResource(run.app.getResources(), R.drawable.share)));
    }
}
