/*
 * Composes a support email. The body holds the package name, version, device model, locale and an
 * optional purchase status line, and it goes into an ACTION_SEND intent addressed to the support
 * address from resources.
 */
package jp.ne.norverio.android.gchorda;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import jp.ne.norverio.android.gchord4.R;

class SupportEmailComposer {

  private Context context;

  SupportEmailComposer(Context context) {
    this.context = context;
  }

  private String buildSupportMessage() {
    StringBuilder message = new StringBuilder();
    // The package lookup comes before any append, so if it fails the body stays empty.
    try {
      Resources res = context.getResources();
      Locale locale = Locale.getDefault();

      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

      message.append("Product: ").append(pi.packageName);
      message.append("\nP-Version: ").append(pi.versionName);
      message.append("\nDevice-Model: ").append(Build.MODEL);
      message.append("\nL-Info: ").append(locale.getLanguage()).append("-").append(locale.getCountry());

      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

      boolean remove_ad_mode = preferences.getBoolean("remove_ad", false);
      boolean ready = RemoveAdProduct.getRemoveAdInstance().isRemoveAdReady();

      // The status line appears only when a flag is set. For example, a stored remove_ad of true
      // with the product not ready gives "P-Status: L", and both true gives "P-Status: LR".
      if (remove_ad_mode || ready) {
        message.append("\nP-Status: ");

        if (remove_ad_mode) message.append("L");

        if (ready) message.append("R");
      }

      message.append("\n").append("-----------------------------------------").append("\n");
      message.append(res.getString(R.string.str_contactMailNote));

    } catch (PackageManager.NameNotFoundException ignored) {}

    return message.toString();
  }

  void sendSupportEmail() {
    Resources res = context.getResources();

    Intent data = new Intent();
    data.setAction(Intent.ACTION_SEND);
    // The MIME type marks the content as an email message.
    data.setType("message/rfc822");

    String[] toAddr = {res.getString(R.string.email_support)};
    data.putExtra(Intent.EXTRA_EMAIL, toAddr);
    data.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_outer_name));
    data.putExtra(Intent.EXTRA_TEXT, buildSupportMessage());
    try {
      // With no app to handle the intent, the exception is caught and nothing happens.
      context.startActivity(data);
    } catch (ActivityNotFoundException ignored) {
    }
  }
}
