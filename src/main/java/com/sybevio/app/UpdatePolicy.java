/*
 * Checks an update manifest against the installed app and a base URI, and turns it into a Release
 * only when it offers a newer version this device can run. parse validates its own arguments
 * first, then reads each manifest field through the string and integer helpers, which throw a
 * JSONException naming the bad field. A well-formed manifest that is not newer, or that needs a
 * higher SDK, yields null rather than an exception.
 */
package com.sybevio.app;

import java.math.BigInteger;
import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdatePolicy {
    /**
     * Upper bound for the manifest's bytes field: 32 × 1024 × 1024 = 33,554,432.
     */
    public static final int MAX_APK_BYTES = 32 * 1024 * 1024;

    /**
     * Immutable result of parse, which alone can build one through the private constructor; sha256
     * is stored lower-cased.
     */
    public static final class Release {

        public final URI apkUri;
        public final int versionCode;
        public final String versionName;
        public final int bytes;
        public final String sha256, notes;
        private Release(URI apkUri, int versionCode, String versionName, int bytes, String sha256, String notes) {
            this.apkUri = apkUri;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.notes = notes;
        }
    }
    private UpdatePolicy() {
    }
    public static Release parse(JSONObject manifest, URI trustedBase, int installedVersionCode, int deviceSdk,
                         String installedPackage) throws JSONException {
        if (manifest == null) {
            throw invalid("manifest");
        }
        // The base must be https on this one fixed port, with a host and no user info, query or
        // fragment, because the APK URI is resolved against it.
        if (trustedBase == null || !"https".equalsIgnoreCase(trustedBase.getScheme())
                || trustedBase.getHost() == null || trustedBase.getPort() != 2255
                || trustedBase.getRawUserInfo() != null || trustedBase.getRawQuery() != null
                || trustedBase.getRawFragment() != null) {
            throw invalid("trustedBase");
        }
        if (installedVersionCode < 0 || deviceSdk < 1 || installedPackage == null
                || installedPackage.isEmpty()) {
            throw invalid("installed application");
        }
        // Only schema 1 passes; the value is discarded once checked.
        integer(manifest, "schema", 1, 1);
        if (!installedPackage.equals(string(manifest, "packageName", 1, 255))) {
            throw invalid("packageName");
        }
        int versionCode = integer(manifest, "versionCode", 1, Integer.MAX_VALUE);
        String versionName = string(manifest, "versionName", 1, 40);
        int minimumSdk = integer(manifest, "minSdk", 1, 10_000);
        int bytes = integer(manifest, "bytes", 1, MAX_APK_BYTES);
        String sha256 = string(manifest, "sha256", 64, 64);
        if (!sha256.matches("[0-9a-fA-F]{64}")) {
            throw invalid("sha256");
        }
        String notes = string(manifest, "notes", 0, 1000);

        String path = string(manifest, "apkPath", 1, 255);
        // The path must match this pattern, e.g. /updates/Sybevio-2.1.0.apk; being absolute, it
        // replaces the base's path on resolve while scheme, host and port are kept.
        if (!path.matches("/updates/Sybevio-[0-9.]+\\.apk")) {
            throw invalid("apkPath");
        }
        URI release = trustedBase.resolve(path);
        // Every field is checked before this, so a malformed manifest throws even when no update
        // applies; an equal version, e.g. 42 against installed 42, returns null.
        if (Integer.compare(versionCode, installedVersionCode) <= 0 || minimumSdk > deviceSdk) {
            return null;
        }
        return new Release(release, versionCode, versionName, bytes, sha256.toLowerCase(Locale.ROOT), notes);
    }
    private static String string(JSONObject value, String name, int minimum, int maximum)
            throws JSONException {
        // JSONObject.get throws JSONException when the key is absent, so a missing field fails
        // here too.
        Object item = value.get(name);
        if (!(item instanceof String)) {
            throw invalid(name);
        }
        String text = (String) item;
        if (text.length() < minimum || text.length() > maximum) {
            throw invalid(name);
        }
        return text;
    }
    private static int integer(JSONObject value, String name, int minimum, int maximum)
            throws JSONException {
        Object item = value.get(name);
        // Only integral boxed types pass, so a Double such as 1.5 or a numeric string such as "7"
        // is rejected.
        if (!(item instanceof Byte) && !(item instanceof Short) && !(item instanceof Integer)
                && !(item instanceof Long) && !(item instanceof BigInteger)) {
            throw invalid(name);
        }
        // Going through the text form lets Long and BigInteger values be range-checked without
        // overflow; intValue is then exact because both bounds are ints.
        BigInteger number = new BigInteger(item.toString());
        if (number.compareTo(BigInteger.valueOf(minimum)) < 0
                || number.compareTo(BigInteger.valueOf(maximum)) > 0) {
            throw invalid(name);
        }
        return number.intValue();
    }
    private static JSONException invalid(String field) {
        return new JSONException("Invalid update metadata: " + field);
    }
}
