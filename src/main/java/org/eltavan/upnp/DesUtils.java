package org.eltavan.upnp;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DesUtils {
    private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIO_EXTS = Arrays.asList("mp3", "wav", "wma", "aac", "m4a", "ogg", "flac", "ape");
    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "mkv", "avi", "mov", "wmv", "flv", "3gp", "mpg", "mpeg", "ts", "m2ts", "rmvb", "webm");

    /**
     * Returns "image/*", "audio/*" or "video/*" by the file's extension, or "unknown" for any
     * other file.
     */
    public static String CheckMediaType(String file) {
        int dot = file.lastIndexOf('.');
        // An extension counts only if the last dot comes after the last slash: "Song.MP3" gives
        // "mp3", but "/a.b/file" and "clip." both give "", so both are "unknown".
        String ext = dot > file.lastIndexOf('/') ? file.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (IMAGE_EXTS.contains(ext))
            return "image/*";
        if (AUDIO_EXTS.contains(ext))
            return "audio/*";
        if (VIDEO_EXTS.contains(ext))
            return "video/*";
        return "unknown";
    }
}
