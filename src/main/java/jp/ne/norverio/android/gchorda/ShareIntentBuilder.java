/*
 * Builds an ACTION_SEND intent that accepts any MIME type. Text, a subject and a shareable URI for
 * a resource from ShareFileProvider can be added before share starts it.
 */
package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class ShareIntentBuilder {

  private Context context;
  private Intent intent = new Intent();

  ShareIntentBuilder(Context context) {
    this.context = context;

    intent.setAction(Intent.ACTION_SEND);
    intent.setType("*/*");
  }

  void setText(String text) {
    intent.putExtra(Intent.EXTRA_TEXT, text);
  }

  void setImage(int rid) {
    Uri uri = ShareFileProvider.getShareUri(context, rid, "image");
    intent.putExtra(Intent.EXTRA_STREAM, uri);
  }

  void setSubject(String subject) {
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
  }

  void share() {
    // The intent starts only when some activity can handle it; otherwise share does nothing.
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(intent);
    }
  }
}
