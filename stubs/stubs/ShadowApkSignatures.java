/*
 * Stand-in for the platform's APK signature reading behind
 * PackageManager.getPackageArchiveInfo(path, GET_SIGNATURES), which fails in the host
 * (Robolectric): the package and version come from the platform's own parse, the signing
 * certificates from the JDK's verification of the APK's JAR signature (every entry read with
 * verification on). An unsigned, partly signed or broken file gives null. The host's parse keeps
 * archives by path, so it reads a copy at a path used once, to see the file's present bytes.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkSignatures extends ShadowApplicationPackageManager {
    @Override
    @Implementation
    @SuppressWarnings("deprecation")
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info;
        File copy = null;
        try {
            copy = File.createTempFile("archive", ".apk");
            Files.copy(Paths.get(path), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            info = super.getPackageArchiveInfo(copy.getPath(), flags & ~PackageManager.GET_SIGNATURES);
        } catch (IOException e) {
            return null;
        } finally {
            if (copy != null) copy.delete();
        }
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        info.signatures = signatures(path);
        return info.signatures == null ? null : info;
    }

    /** The signer certificates that every entry outside META-INF/ carries, or null. */
    private static Signature[] signatures(String path) {
        CodeSigner[] signers = null;
        byte[] buffer = new byte[8192];
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading the whole entry checks its digest; a changed byte throws here.
                try (InputStream input = jar.getInputStream(entry)) {
                    while (input.read(buffer) != -1) { }
                }
                CodeSigner[] entrySigners = entry.getCodeSigners();
                if (entrySigners == null || signers != null && !Arrays.equals(signers, entrySigners)) return null;
                signers = entrySigners;
            }
            if (signers == null) return null;
            Signature[] result = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                result[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
