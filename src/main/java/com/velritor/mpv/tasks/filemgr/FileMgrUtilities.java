/*
 * Static file-system helpers. They create a named subdirectory under a parent, report whether
 * external storage is mounted, and find or create the app's folder under the public Downloads
 * directory.
 */
package com.velritor.mpv.tasks.filemgr;

import android.content.Context;
import android.os.Environment;

import com.velritor.mpv.R;
import com.velritor.mpv.utility.logger;

import java.io.File;

public class FileMgrUtilities {

    public static boolean addDirectory(String path, String newDirectory) {

        return addDirectory(new File(path), newDirectory);
    }

    public static boolean addDirectory(File path, String newDirectory) {
        boolean result = false;
        try {

            // The parent must exist and the name must be non-empty; a null name throws inside the
            // try and gives false.
            if (path != null && path.exists() && !newDirectory.isEmpty()) {
                // Because mkdirs is used, a name with slashes such as "a/b" creates both levels.
                File f = new File(path.getAbsolutePath() + "/" + newDirectory);
                // True only when the directory did not exist and was newly created; an existing
                // name gives false.
                if (!f.exists() && f.mkdirs()) {
                    result = true;
                }
            }

        } catch (Exception ex) {

        }
        // Any exception is swallowed and reported as false.
        return result;
    }


    public static boolean isExternalMediaAvailable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so a read-only mount reports false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when storage is not mounted; otherwise returns Downloads joined with the folder
     * name from resources.
     */
    public static File getMpvFolder(Context context) {
        File mpvFilesFolder = null;
        try {
            if (isExternalMediaAvailable() == false) {
                return null;
            }

            File externalFolder = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String mpvFolderName = context.getResources().getString(
                    R.string.mpv_default_folder);

            mpvFilesFolder = new File(externalFolder.getAbsolutePath() + "/"
                    + mpvFolderName);
            if (!mpvFilesFolder.exists()) {
                // The mkdirs result is not checked, so the File is returned whether or not
                // creation succeeded.
                mpvFilesFolder.mkdirs();
            }
            return mpvFilesFolder;
        } catch (Exception ex) {
            logger.error(context.getClass(), ex, "getMpvFolder:: Exception: %s", ex.getCause());
        }
        // Reached only after an exception; the value is null if the exception came before the
        // folder was built.
        return mpvFilesFolder;
    }

}
