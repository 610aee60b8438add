// Stand-in for androidx's FileProvider (androidx is not served here): maps a file under a root named in
// the provider's paths file to a content URI, as the app's installer launch needs.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider for " + authority);
        }
        try (XmlResourceParser paths = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            String path = file.getCanonicalPath();
            for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                // Only cache-path roots are read here; androidx also maps files-path,
                // external-path and its other root tags.
                if (type != XmlPullParser.START_TAG || !"cache-path".equals(paths.getName())) {
                    continue;
                }
                String name = paths.getAttributeValue(null, "name");
                String root = new File(context.getCacheDir(), paths.getAttributeValue(null, "path")).getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    // The path goes in unencoded here; androidx passes it through Uri.encode,
                    // keeping slashes.
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(name).appendEncodedPath(path.substring(root.length() + 1)).build();
                }
            }
        } catch (IOException | XmlPullParserException | NullPointerException e) {
            throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }
}
