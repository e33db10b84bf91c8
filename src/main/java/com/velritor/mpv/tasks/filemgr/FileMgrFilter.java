/*
 * Decides which entries a directory listing shows. The entry type is checked first, then the
 * lowercased name is tested against each configured extension in turn.
 */
package com.velritor.mpv.tasks.filemgr;

import java.io.File;
import java.io.FileFilter;

/**
 * Folders always pass; files only with one of the extensions, ignoring case.
 */
public class FileMgrFilter implements FileFilter {

    /**
     * The extensions must not be null, since accept loops over them for every file.
     */
    private String[] mExtensions;

    public FileMgrFilter(String[] extensions) {
        mExtensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory())
            return true;
        String name = file.getName().toLowerCase();
        for (String extension : mExtensions) {
            // The dot is added so that "txt" matches "notes.TXT" (lowercased to "notes.txt") but
            // not a name that merely ends in "txt".
            if (name.endsWith("." + extension.toLowerCase()))
                return true;
        }
        return false;
    }
}
