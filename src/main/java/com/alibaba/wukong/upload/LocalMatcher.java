/*
 * Looks up the media id of earlier uploaded content and the breakpoints of interrupted uploads,
 * keyed by an MD5 fingerprint of the file's bytes. getFileFingerprint computes that key. The save,
 * get and remove methods keep one preference per fingerprint under the "up_media_" or "up_break_"
 * prefix in the SDK's PrefsTools store, so entries outlive the process.
 */
package com.alibaba.wukong.upload;

import android.util.Log;

import com.alibaba.wukong.utils.PrefsTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Remembers, on the device, the media id of each uploaded content (by its MD5 fingerprint) and
 * the breakpoints of interrupted uploads.
 */
public class LocalMatcher {

    private static final LocalMatcher sInstance = new LocalMatcher();

    public static LocalMatcher instance() {
        return sInstance;
    }

    /** The MD5 of the file's content as hex; "" when it can not be read. */
    public String getFileFingerprint(File file, String requestID) {
        // Reads the file in 8 KB chunks into the digest, so a large file never has to fit in
        // memory.
        try {
            InputStream in = new FileInputStream(file);
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md5.update(buf, 0, n);
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : md5.digest()) {
                    // Each digest byte becomes two lowercase hex digits, such as 0x0a to "0a" and
                    // -1 to "ff", so the 16-byte MD5 gives 32 characters.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or a read error, is logged with the request id
            // and yields "" rather than an exception.
            Log.w("LocalMatcher", "fingerprint failed for " + requestID, e);
            return "";
        }
    }

    public String localMatchByFingerprint(String fingerprint) {
        // Null when no media id was saved for this fingerprint.
        return PrefsTools.getInstance().getString("up_media_" + fingerprint, null);
    }

    public void saveLocalMatchInfo(String fingerprint, String mediaId) {
        PrefsTools.getInstance().setString("up_media_" + fingerprint, mediaId);
    }

    public String getBreakpoint(String fingerprint) {
        return PrefsTools.getInstance().getString("up_break_" + fingerprint, null);
    }

    public void saveBreakpoint(String fingerprint, String status) {
        PrefsTools.getInstance().setString("up_break_" + fingerprint, status);
    }

    public void removeBreakpoint(String fingerprint) {
        // Putting null into SharedPreferences removes the key, so a later getBreakpoint returns
        // null.
        PrefsTools.getInstance().setString("up_break_" + fingerprint, null);
    }
}
