/*
 * Holds the checks UpdateChecker relies on, all without Android state. validateUpdateSpec screens
 * manifest fields, verifyFileChecksum checks the bytes on disk, and two boolean helpers decide
 * whether downloading or auto-updating may proceed. Rejections throw the unchecked
 * SecurityException.
 */
package ru.jalsalio.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class UpdateVerifier {
    /**
     * The URL must be plain https to the given host on the default port, with no user info, query
     * or fragment, and a path under /android/releases/ ending in .apk. The checksum must be 64
     * lowercase hex digits.
     */
    static void validateUpdateSpec(String host, String raw, String checksum, long size, long versionCode,
                                   long installed) throws URISyntaxException {
        URI uri = new URI(raw);
        // Because && binds tighter than ||, the port clause rejects only an explicit port other
        // than 443.
        if (!"https".equals(uri.getScheme()) || !host.equals(uri.getHost()) || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443 || uri.getQuery() != null || uri.getFragment() != null
                || !uri.getPath().matches("/android/releases/[a-zA-Z0-9._-]+\\.apk")
                || !checksum.matches("[0-9a-f]{64}") || size < 1 || size > 67_108_864
                || versionCode <= installed) {
            throw new SecurityException("Некорректное обновление");
        }
    }

    static boolean allowsDownload(boolean automatic, boolean backgroundAllowed) {
        // Manual checks are always allowed. Example: allowsDownload(false, false) = true, but
        // allowsDownload(true, false) = false.
        return !automatic || backgroundAllowed;
    }

    static void verifyFileChecksum(File file, long expectedSize, String expectedSha256)
            throws IOException, NoSuchAlgorithmException {
        // The length is compared first, so a wrong-sized file is rejected without hashing.
        if (file.length() != expectedSize) {
            throw new SecurityException("Неверный размер APK");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            // Two lowercase hex digits per byte, matching the lowercase form validateUpdateSpec
            // requires.
            actual.append(String.format("%02x", value & 0xff));
        }
        if (!expectedSha256.equals(actual.toString())) {
            throw new SecurityException("Неверная контрольная сумма APK");
        }
    }

    static boolean canAutoUpdate(boolean enabled, boolean ready, boolean force, long now,
                                 long nextAllowedAt) {
        // Example: with enabled and ready true, force false, and nextAllowedAt 150, now 100 gives
        // false and now 150 gives true.
        return enabled && ready && (force || now >= nextAllowedAt);
    }
}
