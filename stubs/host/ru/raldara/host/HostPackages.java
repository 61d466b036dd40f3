/*
 * Host stand-in for the device's package parser (named in robolectric.properties): Robolectric
 * knows no archive it was not told of, while a phone reads an APK's manifest and the certificates
 * it is signed with. This one reads both: the manifest through an AssetManager and the
 * certificates from the APK's JAR signature; an unreadable or tampered archive gives null.
 */
package ru.raldara.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            PackageInfo info = new PackageInfo();
            AssetManager assets = new AssetManager();
            int cookie = assets.addAssetPath(path);
            if (cookie == 0) return null;
            try (XmlResourceParser manifest = assets.openXmlResourceParser(cookie, "AndroidManifest.xml")) {
                while (manifest.next() != XmlResourceParser.END_DOCUMENT) {
                    if (manifest.getEventType() != XmlResourceParser.START_TAG || !"manifest".equals(manifest.getName())) continue;
                    info.packageName = manifest.getAttributeValue(null, "package");
                    info.versionCode = manifest.getAttributeIntValue(ANDROID, "versionCode", 0);
                    info.versionName = manifest.getAttributeValue(ANDROID, "versionName");
                    break;
                }
            } finally {
                assets.close();
            }
            if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signatures(path);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Every entry must carry the same JAR signature; reading an entry checks its digest. */
    private static Signature[] signatures(String path) throws Exception {
        Certificate[] found = null;
        byte[] buffer = new byte[8192];
        try (JarFile apk = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = apk.getInputStream(entry)) {
                    while (input.read(buffer) != -1) {
                        // Read through so that the entry's digest is checked.
                    }
                }
                if (entry.getCertificates() == null) return null;
                found = entry.getCertificates();
            }
        }
        if (found == null) return null;
        Signature[] result = new Signature[found.length];
        for (int i = 0; i < found.length; i++) result[i] = new Signature(found[i].getEncoded());
        return result;
    }
}
