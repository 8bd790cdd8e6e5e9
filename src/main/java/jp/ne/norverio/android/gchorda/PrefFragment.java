package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.ne.norverio.android.gchord4.R;

/**
 * Settings screen. It shows the app version and finger view mode, and keeps the paid version entry
 * in step with the purchase state.
 */
public class PrefFragment extends PreferenceFragmentCompat implements FragmentRefreshable {
    @Override
    public void refreshContent() {
        C0();
    }

    private ListPreference tuningPref;
    private ListPreference fingerViewPref;

    @Override
    public void C0() {
        super.C0();

        // The list values are enum ordinals written as strings, so the list_FingerView entry
        // values must follow the FingerboardViewMode order.
        fingerViewPref.d1(String.valueOf(TuningHelper.loadViewMode(PreferenceManager.getDefaultSharedPreferences(u())).ordinal()));

        updatePaidVersionPref();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);

        PreferenceCategory category = (PreferenceCategory) findPreference("Settings");
        Context context = u();

        // The app queries its own package. If the lookup fails, the version entry keeps its
        // summary from the XML.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            findPreference("prf_version").I0(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        tuningPref = (ListPreference) findPreference("list_Tuning");
        category.a1(tuningPref);

        fingerViewPref = (ListPreference) findPreference("list_FingerView");
        // update finger view on change
        fingerViewPref.F0((preference1, newValue) -> {
            applyFingerView((String) newValue);
            return true;
        });

        category.a1(findPreference("chk_Scale"));
        category.a1(findPreference("chk_Relative"));
        category.a1(findPreference("chk_removed_ad"));

        updatePaidVersionPref();
        // RemoveAdProduct keeps this fragment's updatePaidVersionPref as its update listener, so
        // purchase changes refresh the entry.
        RemoveAdProduct.getInstance2().setUpdateListener(this::updatePaidVersionPref);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Only these three keys get extra handling, and every click still reaches the base class.
        switch (preference.y()) {
            case "prf_buyPaidVersion":
                RemoveAdProduct.getInstance2().consumeRemoveAd();
                break;
            case "prf_contactSupport":
                new SupportEmailComposer(u()).compose();
                break;
            case "prf_shareToSns":
                ShareIntentBuilder sIntent = new ShareIntentBuilder(u());
                sIntent.setSubject(u().getString(R.string.str_sharetitle));
                sIntent.setText(u().getString(R.string.str_shareInfo));
                sIntent.setImage(R.drawable.share);
                sIntent.share();
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * A value that is not numeric throws NumberFormatException, and an ordinal past the enum's end
     * throws ArrayIndexOutOfBoundsException.
     */
    private void applyFingerView(String value) {
        int ordinal = Integer.parseInt(value);
        TuningHelper.ensureViewMode(TuningHelper.FingerboardViewMode.values()[ordinal], PreferenceManager.getDefaultSharedPreferences(u()));
    }

    /**
     * Checked in this order: test devices leave the entry untouched, then a stored "remove_ad",
     * then a pending purchase, then the price. A purchased product gets an extra note after the
     * price.
     */
    private void updatePaidVersionPref() {
        if (PreferenceManager.getDefaultSharedPreferences(u()).getBoolean("test_device", false)) {
            return;
        }

        Preference adsPref = findPreference("prf_buyPaidVersion");
        if (adsPref != null) {
            if (PreferenceManager.getDefaultSharedPreferences(u()).getBoolean("remove_ad", false)) {
                PreferenceCategory category = (PreferenceCategory) findPreference("Settings");
                category.a1(adsPref);
                return;
            }

            if (RemoveAdProduct.getInstance2().isRemoveAdPending()) {
                adsPref.I0(getResources().getString(R.string.str_settingsBuyPaidVersionPendingSummary));
                return;
            }

            String price = RemoveAdProduct.getInstance2().getRemoveAdPrice();
            if (price == null) {
                // no price available - remove the option
                PreferenceCategory category = (PreferenceCategory) findPreference("Settings");
                category.a1(adsPref);
            } else {
                if (RemoveAdProduct.getInstance2().isRemoveAdPurchased()) {
                    price += " " + getResources().getString(R.string.str_settingsBuyPaidVersionAdditionalSummary);
                }
                String summary = getResources().getString(R.string.str_settingsBuyPaidVersionSummary) + " " + price;
                adsPref.I0(summary);
            }
        }
    }
}
