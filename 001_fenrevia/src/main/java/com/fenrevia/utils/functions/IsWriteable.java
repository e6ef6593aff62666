/*
 * Decides whether a path is a local, writable location: paths containing "http:" or "file:" count
 * as non-local, local ones are checked with File.canWrite, and pathIsWritable ends the program
 * through ExitDecoder when a local path fails.
 */
package com.fenrevia.utils.functions;

import com.fenrevia.storypad.utils.ExitDecoder;

import java.io.File;

public class IsWriteable {
    public static final boolean isWriteable(String path) {
        boolean is_writeable = false;
        if ((writeable(path)) && (new File(path).canWrite()))
            is_writeable = true;

        return is_writeable;
    }

    public static final boolean writeable(String path) {
        boolean writeable = false;

        if (((path.indexOf("http:") == -1) & (path.indexOf("file:") == -1)))
            writeable = true;

        return writeable;
    }

    public static final void pathIsWritable(String location) {
        // URL-style paths pass without any check; only local paths are tested.
        if ((writeable(location)) && (!new File(location).canWrite()))
            ExitDecoder.exitWithMessage("Path " + location + " is read only or does not exist");

    }
}
