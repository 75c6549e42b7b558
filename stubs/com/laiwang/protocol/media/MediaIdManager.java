// Stand-in for the long-connection library's media id helper (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.media;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaIdManager {

    private static final List<String> TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp",
            "amr", "mp3", "m4a", "aac", "wav", "mp4");

    /** True for files (by extension) the server gives a media id. */
    public static boolean isTypeSupported(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot >= 0 && TYPES.contains(path.substring(dot + 1).toLowerCase(Locale.US));
    }
}
