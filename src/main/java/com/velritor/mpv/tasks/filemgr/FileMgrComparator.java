/*
 * Orders File entries for the listing, placing directories before regular files and then comparing
 * entries of the same kind by name or by last-modified time. The activity uses last-modified,
 * descending.
 */
package com.velritor.mpv.tasks.filemgr;

import java.io.File;
import java.util.Comparator;

public class FileMgrComparator implements Comparator<File> {
    public static final int SORT_FILES_NAME = 1;
    public static final int SORT_FILES_LAST_MODIFIED = 2;
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;
    /**
     * The no-argument constructor leaves these defaults: name, ascending.
     */
    private int mSortOption = SORT_FILES_NAME;
    private int mSortDirection = SORT_ASCENDING;

    public FileMgrComparator()
    {
        mSortOption = SORT_FILES_NAME;
    }
    public FileMgrComparator(int sortOption, int sortDirection)
    {
        mSortOption = sortOption;
        mSortDirection = sortDirection;
    }

    @Override
    public int compare(File lhs, File rhs) {
        int result = 0;

        // Identity check only; two distinct File objects for the same path still go through the
        // comparisons below.
        if (lhs == rhs)
        {
            return result;
        }
        if (lhs.isDirectory() && rhs.isFile()) {
            result = -1; // sort directories first
        } else if (lhs.isFile() && rhs.isDirectory()) {
            result = 1; // sort files last
        } else {

            // Both are Files or both are directories
            switch (mSortOption)
            {

                // Name order ignores mSortDirection and is always case-insensitive A to Z.
                case SORT_FILES_NAME:
                    result = (lhs.getName().compareToIgnoreCase(rhs.getName()));
                    break;

                case SORT_FILES_LAST_MODIFIED:
                    // Example, descending: lhs modified at 100 and rhs at 200 gives
                    // Long(200).compareTo(100) > 0, so the newer rhs sorts first.
                    if (mSortDirection == SORT_ASCENDING) {
                        result = Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                    } else
                    {
                        result = Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                    }
                    break;

                // An unknown option yields 0, so the stable Collections.sort keeps the listing
                // order within each kind.
                default:
                    break;
            }
        }

        return result;
    }
}
