/*
 * Unit tests of the static rules behind the PIN lock, threat verdicts and updates. They pass plain
 * values, so no Android runtime is involved. Most checks fix a limit with inputs on either side of
 * it.
 */
package ru.jalsalio.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import support.LockPolicy;

/** The rules the jobs rest on, without Android state. */
public class RulesTest {
  @Test
  public void lockPolicyPinFormatAndLockout() {
    // Exactly six ASCII digits pass, leading zero included. Five or seven characters, a last digit
    // from another script, and null all fail.
    assertTrue(LockPolicy.isSixDigits("012345"));
    assertFalse(LockPolicy.isSixDigits("12345"));
    assertFalse(LockPolicy.isSixDigits("1234567"));
    assertFalse(LockPolicy.isSixDigits("12345٦"));
    assertFalse(LockPolicy.isSixDigits(null));
    // Five failures cost no wait, the sixth starts a lockout and the seventh lengthens it. By the
    // 29th the wait has stopped growing.
    assertEquals(0, LockPolicy.lockoutMs(5));
    assertTrue(LockPolicy.lockoutMs(6) > 0);
    assertTrue(LockPolicy.lockoutMs(7) > LockPolicy.lockoutMs(6));
    assertEquals(LockPolicy.lockoutMs(29), LockPolicy.lockoutMs(30));
    // The HMAC input is the given bytes followed by the PIN's characters: {9, 8} with "42" gives
    // {9, 8, '4', '2'}.
    assertArrayEquals(new byte[] {9, 8, '4', '2'}, LockPolicy.hmacInput("42", new byte[] {9, 8}));
  }

  @Test
  public void lockPolicyRelock() {
    long grace = LockPolicy.RELOCK_GRACE_MS;
    assertFalse(LockPolicy.shouldRelock(false, false, -1, 0, false));
    assertTrue(LockPolicy.shouldRelock(true, false, -1, 0, true));
    assertFalse(LockPolicy.shouldRelock(true, true, 0, grace * 10, true));
    assertFalse(LockPolicy.shouldRelock(true, true, -1, grace * 10, false));
    // The grace limit is inclusive: from 1000, one millisecond short of 1000 plus the grace does
    // not relock, and exactly that sum does.
    assertFalse(LockPolicy.shouldRelock(true, true, 1000, 1000 + grace - 1, false));
    assertTrue(LockPolicy.shouldRelock(true, true, 1000, 1000 + grace, false));
  }

  @Test
  public void guardVerdictOrderAndEmulatorMarkers() {
    // Integrity outranks debugger, which outranks emulator, and with the emulator flag false and
    // nothing else raised the verdict is null.
    assertEquals("integrity", EmulatorDetector.classifyThreat(true, false, true, false, true));
    assertEquals("debugger", EmulatorDetector.classifyThreat(true, true, false, true, true));
    assertEquals("emulator", EmulatorDetector.classifyThreat(true, true, false, false, true));
    assertNull(EmulatorDetector.classifyThreat(true, true, false, false, false));
    // One marker is enough: ranchu in the fourth place flags an emulator. A generic fingerprint in
    // the first place does not, unless the sixth value is generic_x86.
    assertTrue(EmulatorDetector.isEmulator(null, null, null, "ranchu", null, null, null));
    assertFalse(EmulatorDetector.isEmulator("generic/x", "pixel", null, null, null, "phone", "msm"));
    assertTrue(EmulatorDetector.isEmulator("generic/x", "pixel", null, null, null, "generic_x86", "msm"));
  }

  @Test
  public void updateSpecRejectsForeignOrMalformedReleases() throws Exception {
    String sha = "a".repeat(64);
    String url = "https://updates.example/android/releases/app-2.apk";
    // This spec passes: a lowercase 64-hex hash, https on the expected host with no port, user
    // info or query, a path under /android/releases/, size 10, and version 2 over installed
    // version 1.
    UpdateVerifier.validateUpdateSpec("updates.example", url, sha, 10, 2, 1);
    String[] bad = {"http://updates.example/android/releases/app-2.apk",
        "https://updates.example:8443/android/releases/app-2.apk",
        "https://user@updates.example/android/releases/app-2.apk",
        "https://updates.example/android/releases/app-2.apk?x=1",
        "https://updates.example/android/other/app-2.apk",
        "https://evil.example/android/releases/app-2.apk"};
    // Each URL breaks one of those rules in turn: scheme, port, user info, query, path, host.
    for (String raw : bad) {
      assertThrows(raw, SecurityException.class, () -> UpdateVerifier.validateUpdateSpec("updates.example", raw, sha, 10, 2, 1));
    }
    // Uppercase hex is refused, so the hash must be lowercase.
    assertThrows(SecurityException.class, () -> UpdateVerifier.validateUpdateSpec("updates.example", url, "A".repeat(64), 10, 2, 1));
    // A version equal to the installed one is refused.
    assertThrows(SecurityException.class, () -> UpdateVerifier.validateUpdateSpec("updates.example", url, sha, 10, 1, 1));
    // A size of 67_108_865 bytes, one past 64 MiB, is refused.
    assertThrows(SecurityException.class, () -> UpdateVerifier.validateUpdateSpec("updates.example", url, sha, 67_108_865, 2, 1));
    assertTrue(UpdateVerifier.allowsDownload(false, false));
    assertFalse(UpdateVerifier.allowsDownload(true, false));
    assertFalse(UpdateVerifier.canAutoUpdate(true, true, false, 100, 150));
    assertTrue(UpdateVerifier.canAutoUpdate(true, true, true, 100, 150));
    assertFalse(UpdateVerifier.canAutoUpdate(false, true, true, 100, 0));
  }

  @Test
  public void downloadedFileMustMatchSizeAndHash() throws Exception {
    File file = File.createTempFile("update", ".apk");
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    String sha = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81";
    UpdateVerifier.verifyFileChecksum(file, 3, sha);
    assertThrows(SecurityException.class, () -> UpdateVerifier.verifyFileChecksum(file, 4, sha));
    assertThrows(SecurityException.class, () -> UpdateVerifier.verifyFileChecksum(file, 3, "0".repeat(64)));
    file.delete();
  }
}
