package com.fenrevia.storypad.objects;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * licence state of the program. No licence key exists, so the level is always 1 (DEMO):
 * pdf files are decoded, images extracted, and checkFile only lets existing, readable files through.
 */
public class License {

    /**
     * level of the licence: 1 DEMO, 2 PERSONAL, 3 and above full. Nothing raises it.
     */
    private static final int level = 1;

    /**
     * licence allows pdf decoding above DEMO level (DEMO decodes without it)
     */
    public static final boolean decode_pdf = false;

    /**
     * version text shown for each level
     */
    public final String[] version_text = {"", "DEMO", "PERSONAL", "FULL"};

    public License() {
    }

    /**
     * level of licence (1 = DEMO)
     */
    public static final int getLevel() {
        return level;
    }

    /**
     * images may be extracted
     */
    public static final boolean canAccessImages() {
        return true;
    }

    /**
     * value held by the licence: licensee or serial ("" for anything else)
     */
    public final String getLicenseValue(String key) {

        String value = "";
        if ("licensee".equals(key))
            value = "Unlicensed";
        else if ("serial".equals(key))
            value = "DEMO";
        return value;
    }

    /**
     * file name if it names an existing, readable file (local, or an http:/file: address which
     * can be opened), otherwise null
     */
    public final String checkFile(String file) {

        if (file == null || file.trim().length() == 0)
            return null;

        String allowed = null;
        try {
            String lower = file.toLowerCase();
            if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:")) {
                InputStream in = new URL(file).openStream();
                in.close();
                allowed = file;
            } else {
                File test = new File(file);
                if (test.isFile() && test.canRead())
                    allowed = file;
            }
        } catch (Exception e) {
            allowed = null;
        }
        return allowed;
    }
}
