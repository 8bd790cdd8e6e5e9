package jp.ne.norverio.android.gchorda;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a resource into the cache folder that the manifest's FileProvider shares, and returns
 * the content Uri another app reads it through. Returns null when the copy fails.
 */
class ShareFileProvider {
    static Uri getShareUri(Context context, int resId, String name) {
        File dir = new File(context.getCacheDir(), "share");
        File file = new File(dir, name + ".png");
        dir.mkdirs();
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
