/*
 * Stand-in for androidx.core's FileProvider, which only Google's repository serves. It maps a file
 * under a root named in the provider's android.support.FILE_PROVIDER_PATHS XML (cache-path,
 * files-path) to content://AUTHORITY/NAME/PATH. Only getUriForFile is called; the provider's own
 * methods serve nothing.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        try (XmlResourceParser xml =
                     info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            String path = file.getCanonicalPath();
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                File dir = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                        : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                // Only cache-path and files-path roots are mapped; the real FileProvider also maps
                // external-path and other roots.
                if (dir == null) continue;
                String root = new File(dir, xml.getAttributeValue(null, "path")).getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(xml.getAttributeValue(null, "name"))
                            .appendEncodedPath(Uri.encode(path.substring(root.length() + 1), "/"))
                            .build();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("No paths for " + authority, e);
        }
        throw new IllegalArgumentException("No root holds " + file);
    }

    @Override public boolean onCreate() { return true; }
    /**
     * query and getType give null here, while the real provider answers a file's name, size and
     * MIME type.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    /**
     * insert, update and delete do nothing here; the real provider throws on insert and update,
     * and deletes the file.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
