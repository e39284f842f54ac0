/*
 * Decides from build properties whether the app runs on an emulator, then ranks that result
 * against the signature, source and debugger checks to name the first one that failed. Every
 * property is lowercased, and null becomes an empty string. So comparisons ignore case, and a
 * missing property never matches any marker.
 */
package ru.jalsalio.app;

import java.util.Locale;

abstract class EmulatorDetector {
    private static String lowerOrEmpty(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    static boolean isEmulator(String fingerprint, String model, String product,
                              String hardware, String manufacturer, String device,
                              String board) {
        String f = lowerOrEmpty(fingerprint);
        String m = lowerOrEmpty(model);
        String p = lowerOrEmpty(product);
        String h = lowerOrEmpty(hardware);
        String man = lowerOrEmpty(manufacturer);
        String d = lowerOrEmpty(device);
        String b = lowerOrEmpty(board);

        // A single hardware, manufacturer, product or model marker is enough. A generic or
        // emulator fingerprint counts only together with a generic device or board or an sdk
        // model. For example, fingerprint "generic/x" with device "phone", board "msm", model
        // "pixel" and no other marker gives false.
        return h.equals("goldfish") || h.equals("ranchu") || h.startsWith("vbox") ||
            man.contains("genymotion") ||
            p.startsWith("sdk_gphone") || p.startsWith("sdk_google") || p.equals("sdk") ||
            p.startsWith("vbox") || p.startsWith("nox") ||
            p.contains("bluestacks") || p.contains("droid4x") ||
            m.contains("android sdk built for") || m.equals("google_sdk") || m.equals("android sdk") ||
            ((f.startsWith("generic/") || f.startsWith("generic_x86/") || f.contains("/emulator/")) &&
                (d.startsWith("generic") || b.startsWith("generic") || m.contains("sdk")));
    }

    /** Returns the first failed check in order integrity, debugger, emulator; null when all pass. */
    static String classifyThreat(boolean signatureOk, boolean sourceOk, boolean debuggerConnected,
                                 boolean debuggerWaiting, boolean emulator) {
        // Integrity outranks the debugger, which outranks the emulator. For example, a debugger
        // attached on an emulator yields "debugger".
        if (!signatureOk || !sourceOk) return "integrity";
        if (debuggerConnected || debuggerWaiting) return "debugger";
        return emulator ? "emulator" : null;
    }
}
