/*
 * Lists a directory and lets the user pick files or directories, with behaviour set by intent
 * extras read in onCreate. refreshFilesList rebuilds the shared mFiles list that the adapter
 * shows. It filters by extension, hidden flag and pick type, then sorts, and it runs on every
 * resume and every change of directory. Tapping a directory opens it. Tapping or long-pressing an
 * eligible entry toggles its check in the adapter, and in single mode returns at once through
 * returnResults. Otherwise Submit returns the checked entries. Back and the up-level button move
 * to the parent, and Back closes the activity only at the filesystem root.
 */
package com.velritor.mpv.tasks.filemgr;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velritor.mpv.R;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.utility.logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists a directory for picking files or directories. On success the result code is
 * RESULT_FIRST_USER and EXTRA_FILE_PATH holds an ArrayList<File>; Cancel returns
 * ActivityReturn_Cancel with no data.
 */
public class FileMgrActivity extends ListActivity {
    /**
     * Start directory when the intent carries no EXTRA_FILE_PATH.
     */
    private static final String DEFAULT_INITIAL_DIRECTORY = "/";
    /**
     * Absolute path of the public Downloads directory; refreshFilesList hides the back hint only
     * when the current directory matches it, ignoring case.
     */
    private String mRoot;

    public static final String EXTRA_TITLE = "file_mgr_title";
    public static final String EXTRA_SUBTITLE = "file_mgr_subtitle";
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
    public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
    public static final String EXTRA_SELECT_MULTIPLE = "select_multiple";
    public static final String EXTRA_SELECT_FILES_ONLY = "only_files";
    public static final String EXTRA_SELECT_DIRECTORIES_ONLY = "only_directories";
    public static final String EXTRA_ALLOW_ADD_FOLDER = "allow_add_folder";

    protected String mTitle = "";
    protected String mSubTitle = "";
    protected FileMgrListAdapter mAdapter;
    protected File mDirectory;
    /**
     * refreshFilesList clears and refills this list in place rather than replacing it, then
     * notifies the adapter to redraw.
     */
    protected ArrayList<File> mFiles = new ArrayList<>();
    /**
     * True unless EXTRA_SELECT_MULTIPLE is set; in single mode a qualifying tap or long-press ends
     * the activity straight away.
     */
    protected boolean singleMode = true;
    protected FileMgrPickOptions pickType = FileMgrPickOptions.PickType_Directories_And_Files;
    protected boolean mShowHiddenFiles = false;
    /**
     * An empty array means no extension filter; refreshFilesList then lists every entry.
     */
    protected String[] acceptedFileExtensions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filemgr_page);

        if (getIntent().hasExtra(EXTRA_TITLE))
            mTitle = getIntent().getStringExtra(EXTRA_TITLE);

        if (getIntent().hasExtra(EXTRA_SUBTITLE)) {
            mSubTitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
        }
        mRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // The add-folder button stays only when the caller passes EXTRA_ALLOW_ADD_FOLDER as true.
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_ADD_FOLDER, false) == false) {
            ((ImageButton) findViewById(R.id.fileMgrAddButton)).setVisibility(View.GONE);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The empty view is added to the list's parent first so it sits in the layout;
        // setEmptyView only switches its visibility when the list has no items.
        View view = inflater.inflate(R.layout.filemgr_empty, null);
        ((ViewGroup)getListView().getParent()).addView(view);
        getListView().setEmptyView(view);
        mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
        mFiles = new ArrayList<File>();
        mAdapter = new FileMgrListAdapter(this, mFiles, singleMode, pickType);

        setListAdapter(mAdapter);
        acceptedFileExtensions = new String[]{};
        if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
            mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
        }
        mShowHiddenFiles = getIntent().getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);
        if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {
            // Copies the extension list into the array that refreshFilesList hands to
            // FileMgrFilter.
            ArrayList<String> collection = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
            String[] fileExtensions = new String[collection.size()];
            fileExtensions = collection.toArray(fileExtensions);
            acceptedFileExtensions = fileExtensions;
        }
        singleMode = !getIntent().getBooleanExtra(EXTRA_SELECT_MULTIPLE, false);
        if (getIntent().getBooleanExtra(EXTRA_SELECT_FILES_ONLY, false)) {
            pickType = FileMgrPickOptions.PickType_Files_Only;
        }
        // Checked after the files-only flag, so if both flags are set, directories-only wins.
        if (getIntent().getBooleanExtra(EXTRA_SELECT_DIRECTORIES_ONLY, false)) {
            pickType = FileMgrPickOptions.pickType_Directories_only;
        }

        // In single mode a tap on a file already returns, so Submit is hidden and Cancel is
        // re-weighted. Directories-only keeps Submit because tapping a directory opens it, and
        // Submit is how the current directory gets chosen.
        if (singleMode && pickType != FileMgrPickOptions.pickType_Directories_only)
        {
            ((LinearLayout)this.findViewById(R.id.fileMgrActionSection)).setWeightSum(1);
            ((Button)this.findViewById(R.id.fileMgrSubmitButton)).setVisibility(View.GONE);
            Button cancelButton = (Button)this.findViewById(R.id.fileMgrCancelButton);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            p.weight = 0.75f;
            cancelButton.setLayoutParams(p);

        }
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                File chosen = (File) parent.getItemAtPosition(position);
                // An entry is eligible when the mode accepts both kinds or its kind matches the
                // mode.
                if (pickType == FileMgrPickOptions.PickType_Directories_And_Files ||
                        (pickType == FileMgrPickOptions.PickType_Files_Only && chosen.isFile()) ||
                        (pickType == FileMgrPickOptions.pickType_Directories_only && chosen.isDirectory())) {

                    mAdapter.toggleCheckBox(chosen);
                    // Single mode returns at once; multiple mode only redraws so the new check
                    // state shows.
                    if (singleMode == true)
                    {
                        returnResults();
                    }
                    else {
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (pickType == FileMgrPickOptions.PickType_Files_Only && chosen.isDirectory()) {
                    // In files-only mode a long-press on a directory opens it, just as a tap does.
                    mDirectory = chosen;
                    refreshFilesList();
                }
                return true;
            }
        });
        actionBarSetup();

    }


    /**
     * Sets the title and subtitle from the extras only when they are non-empty, on API 11 and
     * later; any exception is logged and the default title stays.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void actionBarSetup() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar actionBar = this.getActionBar();
                if (actionBar != null) {
                    if (mTitle.isEmpty() == false) {
                        actionBar.setTitle(mTitle);
                    }
                    if (mSubTitle.isEmpty() == false) {
                        actionBar.setSubtitle(mSubTitle);
                    }
                }
            }
        }
        catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    /**
     * Directories-only returns the long-pressed (checked) directory, else the current directory,
     * as a one-element list. Other modes return the checked items. With nothing checked they
     * return without finishing.
     */
    private void returnResults()
    {
        Intent intent = new Intent();

        switch (pickType)
        {
            case pickType_Directories_only:
                ArrayList<File> directoryList = new ArrayList<File>();
                // A long-pressed directory is checked in the adapter, so its first checked entry
                // wins; with nothing checked, the directory being browsed is returned.
                directoryList.add(mAdapter.getFiles().isEmpty() ? mDirectory : mAdapter.getFiles().get(0));
                intent.putExtra(EXTRA_FILE_PATH, directoryList);
                break;
            case PickType_Files_Only:
            case PickType_Directories_And_Files:
                if (mAdapter.getFiles().size() < 1)
                {
                    logger.debugFlow(this.getClass(), "Nothing Chosen.");
                    // The activity stays open and no result is set.
                    return; // nothing chosen
                }
                intent.putExtra(EXTRA_FILE_PATH, mAdapter.getFiles());
                break;
        }
        // RESULT_FIRST_USER marks a successful pick for the caller.
        this.setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    @Override
    protected void onResume() {

        // Runs on every resume, which also does the first load after onCreate and picks up changes
        // made on disk while away.
        refreshFilesList();
        super.onResume();
    }


    protected void refreshFilesList() {
        TextView currentDirectory = (TextView) findViewById(R.id.filemgrCurrentDirectory);
        currentDirectory.setText(mDirectory.getAbsolutePath());

        // Clear the files and Show Only the Files matching file extension
        mFiles.clear();
        // Clearing the checks here means changing directory drops any selection made in the
        // previous one.
        mAdapter.clearBoxes();
        File[] files;
        if (acceptedFileExtensions != null &&
                acceptedFileExtensions.length > 0)
        {
            FileMgrFilter filter = new FileMgrFilter(acceptedFileExtensions);

            // FileMgrFilter decides which entries to keep from the accepted extensions.
            files = mDirectory.listFiles(filter);
        }
        else
        {
            files = mDirectory.listFiles();
        }

        // listFiles returns null when the path is not a readable directory; mFiles then stays
        // empty and the empty view shows.
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (mShowHiddenFiles || !f.isHidden())
                {
                    // In directories-only mode regular files are left out, so only directories
                    // appear; every other mode keeps both kinds.
                    if (f.isFile() && pickType == FileMgrPickOptions.pickType_Directories_only)
                    {
                    }
                    else {
                        // Add the file the ArrayAdapter
                        mFiles.add(f);
                    }
                }
            }

            // Directories come first, then the most recently modified entries within each group.
            FileMgrComparator comparator = new
                    FileMgrComparator(FileMgrComparator.SORT_FILES_LAST_MODIFIED, FileMgrComparator.SORT_DESCENDING);
            Collections.sort(mFiles, comparator);
        }
        // Show the back hint unless at the root folder
        LinearLayout backHint = (LinearLayout)findViewById(R.id.filemgr_backHint);
        if (!mRoot.equalsIgnoreCase(mDirectory.getAbsolutePath()))
        {
            backHint.setVisibility(View.VISIBLE);
        }
        else
        {
            backHint.setVisibility(View.GONE);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {

        // Back climbs one level per press; for example, from /storage/emulated it goes to
        // /storage, then to /, and the next press finishes because "/" has no parent.
        if (directoryGoBack() == true)
        {
            finish(); // close activity
        }

    }

    /**
     *
     * Goes up a directory level return true if no directory left
     *
     */
    private boolean directoryGoBack()
    {
        // getParentFile is null at "/" and for a relative path with a single name.
        if (mDirectory.getParentFile() == null) {
            return true; // no more directories
        }
        mDirectory = mDirectory.getParentFile();
        refreshFilesList();

        return false;
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        File chosen = (File) l.getItemAtPosition(position);

        if (chosen.isFile()) {
            // In directories-only mode only directories are listed, so taps there always take the
            // else branch and open the directory.
            if (pickType == FileMgrPickOptions.PickType_Directories_And_Files ||
                    pickType == FileMgrPickOptions.PickType_Files_Only)
            {
                // if single file selection return

                mAdapter.toggleCheckBox(chosen);
                // In multiple mode the toggle waits until Submit.
                if (singleMode == true)
                {
                    returnResults();

                }
            }
        } else {
            // Directory taps always navigate, even in directories-only mode; choosing a directory
            // happens by long-press or Submit.
            mDirectory = chosen;
            refreshFilesList();
        }
        super.onListItemClick(l, v, position, id);
    }

    public void fileMgrCancel_OnClick(View view) {
        logger.debugFlow(this.getClass(), "Cancel clicked");
        // ActivityReturn_Cancel is one above RESULT_FIRST_USER, so callers can tell Cancel from a
        // successful pick.
        this.setResult(Constants.ActivityReturn_Cancel);
        finish();
    }

    public void fileMgrSubmit_OnClick(View view) {
        logger.debugFlow(this.getClass(), "Submit clicked");
         // With nothing checked in the files or both modes this does nothing and the activity
         // stays.
         returnResults();
     }

    public void fileMgrUpLevel_OnClick(View view)
    {
        // The returned flag is ignored, so this button never closes the activity, even at "/".
        directoryGoBack();
    }

    public void fileMgrAddDirectory_OnClick(View view)
    {
        try
        {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.filemgr_add_directory);

            // set up dialog size to match screen
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Starts from the dialog's current window attributes, then widens it to the screen
            // width and keeps its height to the content.
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            Button saveButton = (Button)dialog.findViewById(R.id.fileMgr_Save_Directory_Button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText dir = (EditText)dialog.findViewById(R.id.fileMgr_New_Directory);
                    // The boolean from addDirectory is ignored; the list refreshes either way, so
                    // a failed creation just shows no new entry.
                    FileMgrUtilities.addDirectory(mDirectory, dir.getText().toString());
                    refreshFilesList();
                    dialog.dismiss();
                }
            });
            Button cancelButton = (Button)dialog.findViewById(R.id.fileMgr_Cancel_Directory_Button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception ex)
        {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

}
