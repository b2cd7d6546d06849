/*
 * Test host part: Robolectric's package parser cannot read APK signatures (the platform verifier
 * needs native zip and hidden JDK classes), so this shadow parses the archive with signatures off
 * and collects its v1 (JAR) signer with the JDK's verifying JarFile, refusing unsigned or
 * tampered archives as Android does.
 */
package ru.bradarex.tv;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSignatures extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] signer = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading the entry checks its digest; the signer is known only afterwards.
                jar.getInputStream(entry).readAllBytes();
                Certificate[] found = entry.getCertificates();
                if (found == null || (signer != null && !Arrays.equals(signer, found))) return null;
                signer = found;
            }
            if (signer == null) return null;
            info.signatures = new Signature[] {new Signature(signer[0].getEncoded())};
            return info;
        } catch (Exception error) {
            return null;
        }
    }
}
