/*
 * Builds the settings screen from R.xml.preference, hides several entries, and shows the app's
 * version name. It keeps the finger-view list and the paid-version entry in step with shared
 * preferences and RemoveAdProduct. A change in the finger-view list is written through
 * FingerboardViewState, and onResume reads the mode back so the list matches it.
 * updatePaidVersionPref removes the paid-version entry, gives it a pending note, or gives it a
 * price summary. It runs on create, on resume and from RemoveAdProduct's update listener.
 */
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

public class PrefFragment extends PreferenceFragmentCompat implements FragmentRefreshable {
    @Override
    public void refreshContent() {
        onResume();
    }

    private ListPreference tuningPref;
    private ListPreference fingerViewPref;

    @Override
    public void onResume() {
        super.onResume();

        // The list's value is the mode's ordinal as a string, e.g. "2" for the third mode;
        // applyFingerView parses it back the same way.
        fingerViewPref.setValue(String.valueOf(FingerboardViewState.loadViewMode(PreferenceManager.getDefaultSharedPreferences(getContext())).ordinal()));

        updatePaidVersionPref();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);

        PreferenceCategory category = findPreference("Settings");
        Context context = getContext();

        // If the package lookup fails, the version entry keeps the summary from the XML.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            findPreference("prf_version").setSummary(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        tuningPref = findPreference("list_Tuning");
        category.removePreference(tuningPref);

        fingerViewPref = findPreference("list_FingerView");
        // update finger view on change
        fingerViewPref.setOnPreferenceChangeListener((preference, newValue) -> {
            applyFingerView((String) newValue);
            // Returning true lets the list store the new value as well.
            return true;
        });

        category.removePreference(findPreference("chk_Scale"));
        category.removePreference(findPreference("chk_Relative"));
        category.removePreference(findPreference("chk_removed_ad"));

        updatePaidVersionPref();
        // Registered here so a purchase update from RemoveAdProduct refreshes the paid-version
        // entry while this fragment exists.
        RemoveAdProduct.getRemoveAdInstance().setUpdateListener(this::updatePaidVersionPref);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Each handled key runs its action and then still falls through to the default handling
        // below.
        switch (preference.getKey()) {
            case "prf_buyPaidVersion":
                RemoveAdProduct.getRemoveAdInstance().consumeRemoveAd();
                break;
            case "prf_contactSupport":
                new SupportEmailComposer(getContext()).sendSupportEmail();
                break;
            case "prf_shareToSns":
                ShareIntentBuilder sIntent = new ShareIntentBuilder(getContext());
                sIntent.setSubject(getContext().getString(R.string.str_sharetitle));
                sIntent.setText(getContext().getString(R.string.str_shareInfo));
                sIntent.setImage(R.drawable.share);
                sIntent.share();
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    private void applyFingerView(String value) {
        // The value must parse as an integer from 0 to one less than the number of view modes, or
        // parseInt or the array index throws.
        int ordinal = Integer.parseInt(value);
        FingerboardViewState.ensureViewMode(FingerboardViewState.FingerboardViewMode.values()[ordinal], PreferenceManager.getDefaultSharedPreferences(getContext()));
    }

    /**
     * Checks run in a fixed order: a test device leaves the entry untouched; a stored removal
     * drops it; a pending purchase shows the pending note; no price drops it. Otherwise it shows
     * the price. Once the entry is removed, findPreference returns null, so later calls change
     * nothing.
     */
    private void updatePaidVersionPref() {
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("test_device", false)) {
            return;
        }

        Preference adsPref = findPreference("prf_buyPaidVersion");
        if (adsPref != null) {
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("remove_ad", false)) {
                PreferenceCategory category = findPreference("Settings");
                category.removePreference(adsPref);
                return;
            }

            if (RemoveAdProduct.getRemoveAdInstance().isRemoveAdPending()) {
                adsPref.setSummary(getResources().getString(R.string.str_settingsBuyPaidVersionPendingSummary));
                return;
            }

            String price = RemoveAdProduct.getRemoveAdInstance().getRemoveAdPrice();
            if (price == null) {
                // no price available - remove the option
                PreferenceCategory category = findPreference("Settings");
                category.removePreference(adsPref);
            } else {
                if (RemoveAdProduct.getRemoveAdInstance().isRemoveAdPurchased()) {
                    // A past purchase adds the extra note after the price, giving "<buy summary>
                    // <price> <additional summary>".
                    price += " " + getResources().getString(R.string.str_settingsBuyPaidVersionAdditionalSummary);
                }
                String summary = getResources().getString(R.string.str_settingsBuyPaidVersionSummary) + " " + price;
                adsPref.setSummary(summary);
            }
        }
    }
}
