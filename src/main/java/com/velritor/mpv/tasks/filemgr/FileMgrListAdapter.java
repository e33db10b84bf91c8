/*
 * Backs a file manager list. Each row shows an entry's name, with "/" after folders, and a check
 * box whose state comes from a list of checked files. toggleCheckBox and clearBoxes edit that
 * list, and getFiles exposes it. getView only reads the list, and nothing here redraws rows after
 * a toggle.
 */
package com.velritor.mpv.tasks.filemgr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velritor.mpv.R;

import java.io.File;
import java.util.ArrayList;

/**
 * A row per file or folder with its name and a check box. In single mode at most one is checked.
 */
public class FileMgrListAdapter extends ArrayAdapter<File> {

    private boolean mSingleMode;
    /**
     * Files are matched with File.equals, so a different File object for the same path counts as
     * checked.
     */
    private ArrayList<File> mChecked = new ArrayList<File>();

    public FileMgrListAdapter(Activity activity, ArrayList<File> files, boolean singleMode, FileMgrPickOptions pickType) {
        super(activity, R.layout.filemgr_row, files);
        mSingleMode = singleMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.filemgr_row, parent, false);

        File file = getItem(position);
        ((TextView) row.findViewById(R.id.fileMgrRowName)).setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        ((CheckBox) row.findViewById(R.id.fileMgrRowCheck)).setChecked(mChecked.contains(file));
        return row;
    }

    public void toggleCheckBox(File file) {
        // A file that is already checked becomes unchecked, and nothing else changes.
        if (mChecked.remove(file))
            return;
        // Clearing first keeps at most one file checked: checking B while A is checked leaves only
        // B.
        if (mSingleMode)
            mChecked.clear();
        mChecked.add(file);
    }

    public ArrayList<File> getFiles() {
        // This is the list itself, not a copy, so later toggles and clearBoxes show through to the
        // caller.
        return mChecked;
    }

    public void clearBoxes() {
        mChecked.clear();
    }
}
