/*
 * Supplies an expandable list with vault categories as groups and their vault items as children,
 * read through the application's DAO using the current filter text. loadListData reads the list on
 * a background thread and passes it to a Handler, which replaces the list, refreshes the view and
 * dismisses the progress display. refreshVaultItem and DeleteSelectedVaultItems re-read the list
 * on the calling thread. The user's selection is kept in one list of items, which the row toggle,
 * the row colouring and the bulk delete all share.
 */
package com.velritor.mpv.tasks.vault;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritor.mpv.R;
import com.velritor.mpv.application.MpvApplication;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.utility.logger;

import java.util.ArrayList;
import java.util.Iterator;

public class CategoryListAdapter extends BaseExpandableListAdapter {    
    private MpvApplication mApp;
    private Activity          mActivity;
    /**
     * Each DAO read replaces this list as a whole; refreshVaultItem is the only method that
     * changes one element in place.
     */
    private ArrayList<VaultCategory> mCategories = new ArrayList<VaultCategory>();
    private int mVaultItemTextSize     = Constants.CategoryListVaultItemTextSize;
    private int mCategoryTextSize = Constants.CategoryListCategoryTextSize;
    /**
     * Passed to every re-read, so refreshes and deletes keep the list filtered the way
     * loadListData last set it.
     */
    private String mFilter = "";
    /**
     * Membership is tested with contains, so whether an item counts as selected depends on
     * VaultItem equality.
     */
    private ArrayList<VaultItem> mSelection = new ArrayList<VaultItem>();

    public CategoryListAdapter(Activity context) {
      mActivity = context;
      mApp = (MpvApplication)context.getApplication();
    }

    @Override
    public VaultItem getChild(int groupPosition, int childPosition) {
      // Positions are not checked here, so an out-of-range group or child throws
      // IndexOutOfBoundsException.
      VaultCategory category = mCategories.get(groupPosition);
      VaultItem vaultItem = category.getVaultItems().get(childPosition);
      return vaultItem;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // The id is just the child's index within its group.
      return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      VaultItem vaultItem = getChild(groupPosition, childPosition);
      // For a null item nothing is bound, and the incoming convertView is returned as it is, which
      // may be null.
      if (vaultItem != null) {
        String vaultItemName = vaultItem.getVaultItemName();
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // A recycled row view is reused, and only a missing one is inflated.
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.categorylist_child, null);
        }
        TextView vaultItemIdView = (TextView)convertView.findViewById(R.id.categorylist_VaultItem_name);
        vaultItemIdView.setText(vaultItemName);
        vaultItemIdView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mVaultItemTextSize);
        // Both the name view and the row carry the item as a tag, so a click on either can find
        // the item it shows.
        vaultItemIdView.setTag(vaultItem);
        // The colour is set on every bind because a recycled view still has the colour of the row
        // it showed before.
        setVaultItemRowBackGround(vaultItemIdView, vaultItem);
        convertView.setTag(vaultItem); 
      }

      return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      VaultCategory category  = mCategories.get(groupPosition);
      return category.getVaultItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return mCategories.get(groupPosition).getCategoryName();
    }

    @Override
    public int getGroupCount() {
      return mCategories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      String categoryName = (String) getGroup(groupPosition);

      if (convertView == null) {
        LayoutInflater inf =
          (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inf.inflate(R.layout.categorylist_group, null);
      }
      TextView category = (TextView) convertView.findViewById(R.id.categorylistcategory);
      category.setTypeface(null, Typeface.BOLD);
      category.setText(categoryName);
      category.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCategoryTextSize);
      return convertView;
    }

    public int getGroupPosition(String category) {
      try {
        // Names are matched ignoring case. An unknown name, like a caught exception, falls through
        // to 0, which is also the first group's position.
        for ( int i=0; i<mCategories.size(); i++ )
          if ( mCategories.get(i).getCategoryName().equalsIgnoreCase(category) )
            return i;
      } catch (Exception ex) {
        logger.error(getClass(), ex, "Exception: %s", ex.getCause());
      }
      return 0;
    }
    
    /**
     * A negative group position, or a missing row id, yields -1.
     */
    public int getChildPosition(int groupPosition, long dbRowId) {
      try {
        if ( groupPosition < 0 ) 
          return -1;
        // A positive group position past the end throws here, and the catch turns it into -1.
        VaultCategory category = mCategories.get(groupPosition);
        for ( int i=0; i<category.getVaultItems().size(); i++ ) {
          VaultItem item = category.getVaultItems().get(i);
          if ( item.getDbRowId() == dbRowId )
            return i;
        }
      } catch (Exception ex) {
        logger.error(getClass(), ex, "Exception: %s", ex.getCause());
      }
      return -1;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }

    public void refreshVaultItem(long vaultItemRowId) {
      logger.debugFlow(getClass(), "Starting");
      // The whole list is re-read first. A row id below zero means a new item, and then only a
      // notify is needed.
      mCategories = mApp.getDAO().readCategoriesList(mFilter);                      
      if (vaultItemRowId >= 0) {
          VaultItem vaultItem = null;
          int itemPos = -1;
          int catPos = -1;
          // Find existing vaultItem from mCategories
          Iterator<VaultCategory> catIt = mCategories.iterator();
          // The break only leaves the inner loop, so the outer loop goes on through the remaining
          // categories. A later match with the same id would overwrite the found positions.
          while (catIt.hasNext()) {
            VaultCategory category = catIt.next();
            Iterator<VaultItem> itemIt = category.getVaultItems().iterator();
            while(itemIt.hasNext()) {
              VaultItem temp = itemIt.next();
              if (temp.getDbRowId() == vaultItemRowId) {
                vaultItem = temp;
                catPos = mCategories.indexOf(category);
                itemPos = category.getVaultItems().indexOf(temp);
                break;
              }
            }
          }
          if (vaultItem != null) {
              // The single entry is read again. If its category or name differs from the copy in
              // the list, ignoring case, the list just read is shown as it is. Example: a rename
              // from "bank" to "Bank" still compares equal, so the entry read here is put in place
              // of the list's copy.
              VaultItem vaultEntry = mApp.getDAO().readVaultEntry(vaultItemRowId);
              if (!vaultEntry.getCategory().equalsIgnoreCase(vaultItem.getCategory())) {
                  notifyDataSetChanged();
                  return;
              }
              if (!vaultEntry.getVaultItemName().equalsIgnoreCase(vaultItem.getVaultItemName())) {
                  notifyDataSetChanged();
                  return;
              }
                  
              // These checks keep set from being called with a position outside the list; each
              // failing case is logged and skipped.
              if (catPos < mCategories.size()) {
                if ((catPos >=0) && (itemPos >= 0))
                  if (itemPos < mCategories.get(catPos).getVaultItems().size()) {
                    mCategories.get(catPos).getVaultItems().set(itemPos, vaultEntry);
                } else
                    logger.debug1(getClass(),"Item Index Out of bounds. %d(%d) ", mCategories.get(catPos).getVaultItems().size(),itemPos);
              } else 
                logger.debug1(getClass(),"Category Index Out of bounds. %d(%d) ", mCategories.size(), catPos);
          }
          notifyDataSetChanged(); 
      } else { 
          logger.debug1(getClass(), "New Vault Item notify list to update.");
          notifyDataSetChanged();
      }
    }
    
    public void DeleteSelectedVaultItems() {
       // After the delete the list is read again and the selection emptied, so no deleted item
       // stays selected.
       mApp.getDAO().deleteVaultEntries(mSelection);
       mCategories= mApp.getDAO().readCategoriesList(mFilter);
       mSelection.clear();
       notifyDataSetChanged();
    }

    public void toggleVaultItemRowState(View v, VaultItem vaultItem) {
      if (isVaultItemSelected(vaultItem))
        mSelection.remove(vaultItem);
      else
        mSelection.add(vaultItem);
      // The tapped row is recoloured at once, and the notify makes the other visible rows rebind
      // and pick up their colours.
      setVaultItemRowBackGround(v, vaultItem);
      notifyDataSetChanged();
    }
    
    private void setVaultItemRowBackGround(View view, VaultItem vaultItem) {
      View rowView;
      View nameView;
      // The view passed in may be either the name text or the row that holds it. For the name
      // text, its parent is cast to LinearLayout, and any other view is left alone.
      if (view.getId() == R.id.categorylist_VaultItem_name) {
        rowView = (LinearLayout) view.getParent();
        nameView = view;
      } else if (view.getId() == R.id.categorylistRow) {
        rowView = view;
        nameView = rowView.findViewById(R.id.categorylist_VaultItem_name);
      } else return; 
      if (isVaultItemSelected(vaultItem)) {
        rowView.setBackgroundColor(mActivity.getResources().getColor(R.color.ListSelectedRow));
        nameView.setBackgroundColor(mActivity.getResources().getColor(R.color.ListSelectedRow));
      } else {
        rowView.setBackgroundColor(mActivity.getResources().getColor(R.color.ListRowBackground));
        nameView.setBackgroundColor(mActivity.getResources().getColor(R.color.ListRowBackground));
      }          
    }

    public void clearSelection() {
       mSelection.clear();
       notifyDataSetChanged();
    }

    public boolean isVaultItemSelected(VaultItem vaultItem) {
      return mSelection.contains(vaultItem);      
    }
    
    public ArrayList<VaultItem> getSelectionList() {
       // Returns the adapter's own list, so changes made by a caller alter the selection.
       return mSelection;
    }

    
    public void loadListData(String filter) {
        mFilter = filter;
        // now define the handler end progress bar ending    
        final Handler finishedVaultFetch = new Handler() {
           @SuppressWarnings("unchecked")
           public void handleMessage(Message msg) {
            mCategories = (ArrayList<VaultCategory>) msg.obj;
            notifyDataSetChanged();
            mApp.progressDismiss();
           }
       };
       // now call thread execution 
       mApp.progressShow(mActivity);
       final Thread searchThread = new Thread(new Runnable() {
           public void run() {
            // The list is read on the background thread; the handler swaps it in on the UI
            // thread and tells the adapter in the same step.
            // This tells the handler to run
            finishedVaultFetch.obtainMessage(0, mApp.getDAO().readCategoriesList(mFilter)).sendToTarget();
           }     
       });
       // The caller returns at once, and the old list stays in the adapter until the handler
       // receives the result.
       searchThread.start(); 
    }
    
}
