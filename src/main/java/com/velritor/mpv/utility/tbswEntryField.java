package com.velritor.mpv.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velritor.mpv.R;

/**
 * EditText with a prompt icon on the left and an action icon on the right. The action icon appears
 * only while there is text; tapping it clears the field and notifies the listener. Input is capped
 * at MAX_LENGTH characters.
 */
public class tbswEntryField extends EditText implements TextView.OnEditorActionListener,
                                        View.OnTouchListener,
                                        TextWatcher {

    private static final int MAX_LENGTH = 10;
    private EntryFieldActionListener mListener;
    private Drawable mActionIcon;
    private Drawable mPromptIcon;
    private String mInitialValue;

    public tbswEntryField(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInitialValue = "";
        // Failures during setup are logged, not thrown, so the field may end up without icons or
        // listeners.
        try {
            getAttributes(context, attrs);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                setBackgroundResource(android.R.drawable.edit_text);
            }
            setOnEditorActionListener(this);
            setOnTouchListener(this);
            addTextChangedListener(this);
            setIcons();
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }

    private void getAttributes(Context context, AttributeSet attrs) {
        final TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.tbsw_entryfield, 0, 0);

        try {
            // load the icon drawables
            mPromptIcon = styledAttrs.getDrawable(R.styleable.tbsw_entryfield_promptIcon);
            mActionIcon = styledAttrs.getDrawable(R.styleable.tbsw_entryfield_actionIcon);
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        } finally {
            // Recycled in finally so the TypedArray is released even if loading a drawable fails.
            styledAttrs.recycle();
        }
    }

    public void setActionListener(EntryFieldActionListener actionListener) {
        mListener = actionListener;
    }

    private boolean actionPressed(View v, MotionEvent event) {
        try {
            // clear the field, then notify the listener
            setText("");
            setIcons();
            // The text was just cleared, so the listener always receives "".
            callListenerActionMethod(v, getText().toString());
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        // Returning false lets EditText still handle the touch, e.g. placing the cursor.
        return false;
    }

    // listen for enter pressed or the keyboard's Done

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // An Enter key-down or Done hands the field's text to the listener; only the key-down is
        // marked handled.
        boolean enterDown = v != null &&
               event != null &&
               event.getAction() == KeyEvent.ACTION_DOWN &&
               event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (enterDown || actionId == EditorInfo.IME_ACTION_DONE) {
            callListenerActionMethod(v, getText().toString());
        }
        return enterDown;
    }

    // listen for a press on the action icon

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean bMatch = false;

        try {
            if (event.getAction() == MotionEvent.ACTION_UP &&
                mActionIcon != null) {
                Drawable[] compoundDrawables = getCompoundDrawables();
                // Matched by identity: setIconSize returns the same instance it was given. On an
                // empty field the action icon is not set, so no touch matches.
                for (int i = 0; i < compoundDrawables.length; i++) {
                    Drawable dr = compoundDrawables[i];
                    if (dr != null &&
                        dr == mActionIcon) {
                        // we only care about the right compound drawable.
                        int destPosition = getWidth() - (getPaddingRight() + dr.getIntrinsicWidth());
                        if (event.getX() >= destPosition) {
                            return actionPressed(v, event);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return bMatch;
    }

    //  listen for characters entered into the field

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setIcons();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        // this method intentionally left blank

    }

    @Override
    public void afterTextChanged(Editable s) {
        // checking the max number of characters that
        // can be entered into the field
        if (s != null && s.length() > MAX_LENGTH) {
            // setText re-enters this watcher, but the second pass has exactly MAX_LENGTH
            // characters, so it stops. A 12-character paste keeps the first 10, with the cursor at
            // the end.
            setText(s.subSequence(0, MAX_LENGTH));
            setSelection(MAX_LENGTH);
        }
    }

    /*
     * set up the icons for the field based upon if there is data in the field
     * Must be called every time the edit field content changes
     */

    private void setIcons() {
        // always get the height of the edit field - needed for when the content is null
        int myHeight = getHeight();
        Drawable promptIcon = setIconSize(mPromptIcon);
        Drawable actionIcon = setIconSize(mActionIcon);
        // if there is no text in the field on a restart,
        // the onTextChanged is not necessarily called with an empty
        // string. Must manually check for empty string in that case.
        if (getText().toString().isEmpty()) {
            actionIcon = null;
        }
        if (promptIcon != null) {
            myHeight = promptIcon.getBounds().height();
        } else if (actionIcon != null) {
            myHeight = actionIcon.getBounds().height();
        }
        // The field's height is forced to the icon height whenever an icon is present.
        // Before layout, with no icon, there is no height to keep yet.
        if (myHeight > 0)
            setHeight(myHeight);
        setCompoundDrawables(promptIcon,
                             null,
                             actionIcon,
                             null);
    }

    /**
     * Gives both icons the action icon's intrinsic size, or the prompt icon's when there is no
     * action icon, so the two always match.
     */
    private Drawable setIconSize(Drawable d) {
        // this call forces the icon to proper size.

        Drawable dr = null;
        if (d != null) {
            dr = d;
            int height = 18;
            int width = height;
            if (mActionIcon != null) {
                height = mActionIcon.getIntrinsicHeight();
                width = mActionIcon.getIntrinsicWidth();
            } else if (mPromptIcon != null) {
                height = mPromptIcon.getIntrinsicHeight();
                width = mPromptIcon.getIntrinsicWidth();
            }
            dr.setBounds(0,0, width, height);
        }
        return dr;
    }

    private void callListenerActionMethod(View v, String s) {
        // Listener exceptions are logged at info level and never reach the touch handler.
        try {
            if (mListener != null) {
                mListener.OnEntryFieldAction(v, s);
            }
        } catch (Exception ex) {
            logger.info(this.getClass(), ex, "Action Method failed: Exception: %s", ex.getCause());
        }

    }

    public interface EntryFieldActionListener {
        void OnEntryFieldAction(View v, String s);
    }
}
