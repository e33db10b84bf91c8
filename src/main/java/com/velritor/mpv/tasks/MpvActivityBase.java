/*
 * Base Activity for the app's screens. At creation it reads the help-button and auto-save
 * preferences. On resume it closes screens that need a logon when none is active, and it tells the
 * application the logon is paused whenever the screen pauses or stops. It drives one
 * status-message TextView and handles the Up, help and save menu items. It also offers helpers for
 * the clipboard, currency text, text sizing, password masking and hiding the keyboard. Subclasses
 * report edits through setFormDirty and extend SaveMaintenance; setDialogMessageText does nothing
 * until a status view has been found.
 */
package com.velritor.mpv.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velritor.mpv.R;
import com.velritor.mpv.application.MpvApplication;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.help.HelpUtilities;
import com.velritor.mpv.tasks.login.LoginActivity;
import com.velritor.mpv.tasks.registration.RegistrationActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;
import com.velritor.mpv.utility.logger;

import java.util.Map;

import org.json.JSONObject;

public class MpvActivityBase extends Activity {

	/**
	 * Target of the status-message helpers. It stays null when the layout lacks the id, and then
	 * those helpers do nothing.
	 */
	private TextView mDialogMessageView = null;

	/**
	 * The pending message id and level that mUpdate reads when it runs. setDialogMessageText sets
	 * both together.
	 */
	private int mStatusMsgId = 0;
	private int mStatusLevel = Constants.StatusMessageInfo;
	/**
	 * onCreate replaces both defaults with the stored preferences, and each preference reads as
	 * false when it is unset.
	 */
	protected boolean mShowHelpButtons = true;
	protected boolean mAutoSaveDirtyForm = false;
	/**
	 * Set through setFormDirty; it decides whether Up saves or cancels.
	 */
	protected boolean mFormDirty = false;

	/**
	 * Sizes in sp used by setEntrySize. The value is raised to at least mTextSizeMin, and the
	 * prompt gets mTextSizeFactor more. For example, current 12, min 14 and factor 2 give a value
	 * size of 14 and a prompt size of 16.
	 */
	int mTextSizeCurrent;  
	int mTextSizeMin;  
	int mTextSizeFactor; 

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String keyString = getResources().getString(R.string.preference_HelpButton_Key);    	
		mShowHelpButtons = getApp().getSettings().getBoolean(keyString, false);
		
		keyString = getResources().getString(R.string.preference_AutoSave_Key);    	
		mAutoSaveDirtyForm = getApp().getSettings().getBoolean(keyString, false);

		// getActionBar is used without a null check, so the theme must supply an action bar.
		// Enabling home makes Up arrive as android.R.id.home in onOptionsItemSelected.
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);        
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every screen except the vault list, login and registration needs a logged-on session.
		// Other screens close with ActivityReturn_Cancel, the same code cancelActivity uses.
		boolean checkLoggedIn = true;

		if ( this instanceof VaultActivity ) 
			checkLoggedIn = false;

		if ( this instanceof LoginActivity ) 
			checkLoggedIn = false;

		if ( this instanceof RegistrationActivity ) 
			checkLoggedIn = false;

		if ( checkLoggedIn) {
			if ( !getApp().isLoggedOn()) { 
				setResult(Constants.ActivityReturn_Cancel); 
				// finish does not end this method, so the status view lookup below still runs.
				finish();
			} 
		} 

		// Runs on every resume and hides the view again, so a message shown earlier is gone when
		// the screen returns.
		setDialogMessageViewId(R.id.pageMessage);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on both pause and stop, so the application is told twice when a screen goes fully
		// into the background.
		getApp().setLogonPaused(); 
	}

	@Override
	protected void onStop() {
		super.onStop();
		getApp().setLogonPaused(); 
	}

	public void setFormDirty(boolean value) { 
		mFormDirty = value; 
	}

	protected void cancelActivity() { 
		try {
			Intent dataIntent = new Intent();
			// An empty Intent goes with the result, so a caller that reads the returned data gets
			// a non-null Intent.
			setResult(Constants.ActivityReturn_Cancel, dataIntent );
			finish();
		} catch (Exception e) {
			logger.error(getClass(), e, "Exception: %s", e.getCause());
		}
	}

	protected void SetContextHelpButton(int Id) {
		try {
			// The button is hidden only when help buttons are turned off. INVISIBLE keeps the
			// button's space in the layout, unlike GONE.
			if ( !mShowHelpButtons ) {
				ImageButton info = (ImageButton)findViewById(Id); 
				if (info != null )
					info.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			logger.error(getClass(), e, "Exception: %s", e.getCause());
		}
	}

	protected void setDialogMessageViewId(int textViewId) {
		// Pointing to a new id also hides that view until a message is set.
		mDialogMessageView = (TextView) findViewById(textViewId);
		if ( mDialogMessageView != null) 
			mDialogMessageView.setVisibility(View.GONE);
	}

	/**
	 * statusLevel is one of the StatusMessage levels in Constants; any other value keeps the current
	 * colour. msgId is a string resource id.
	 */
	protected void setDialogMessageText(int statusLevel, int msgId) { 
		try {
			if ( mDialogMessageView != null ) 
			{
				mStatusMsgId = msgId;
				mStatusLevel = statusLevel;  

				// The view becomes visible on first use after setDialogMessageViewId or
				// clearDialogMessageText has hidden it.
				if ( mDialogMessageView.getVisibility() == View.GONE) 
					mDialogMessageView.setVisibility(View.VISIBLE);

				// The update is posted to the view's thread. mUpdate reads the fields only when it
				// runs, so if several calls come before it runs, only the last message and level
				// are shown.
				mDialogMessageView.post(mUpdate); 
			} 
		} catch (Exception e)
		{
			logger.error(getClass(), e, "Exception: %s", e.getCause());
		}
	}

	// Applies the pending status message and colours it by level (info, warning, error)
	private Runnable mUpdate = new Runnable() { 

		@Override
		public void run() {
				try {
					mDialogMessageView.setText(mStatusMsgId);
	
					switch (mStatusLevel)
					{
					case Constants.StatusMessageInfo:
						mDialogMessageView.setTextColor(getResources().getColor(R.color.MessageInfo));
						break;
					case Constants.StatusMessageWarn:
						mDialogMessageView.setTextColor(getResources().getColor(R.color.MessageWarning));
						break;
					case Constants.StatusMessageError:
						mDialogMessageView.setTextColor(getResources().getColor(R.color.MessageError));
						break;
					} 
					mDialogMessageView.invalidate(); 
				} catch ( Exception e) { 
					logger.error(getClass(), e, "Exception: %s", e.getCause());
				}
			} 
		};       


		protected void clearDialogMessageText() {
			if ( mDialogMessageView != null ) 
			{ 
				// Stores a neutral message first so that any posted update shows it rather than an
				// old one. The view is then hidden at once, while the text change runs later.
				setDialogMessageText(Constants.StatusMessageInfo, R.string.msg_Registration_Clear);
				mDialogMessageView.setVisibility(View.GONE);
			} 
		} 

		@SuppressLint("NewApi") 
		@SuppressWarnings("deprecation") 
		protected void CopyToClipboard (String text) {

			// Before Honeycomb only the text-package ClipboardManager exists. Later versions store
			// a ClipData item instead.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {				
				android.text.ClipboardManager clipboard = 
						(android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = 
						(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("text label", text);
				clipboard.setPrimaryClip(clip);
			}

		}	


		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Adds no items. onPrepareOptionsMenu hides the help item when a subclass menu
			// contains it and help buttons are off.
			super.onCreateOptionsMenu(menu);

			return true;
		}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			super.onPrepareOptionsMenu(menu);
			try {
				if ( !mShowHelpButtons )
				{
					MenuItem item =  menu.findItem(R.id.menu_page_help); 
					if ( item != null ) 
						item.setVisible(false);
				} 
			} catch ( Exception e ){ 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
			return true;
		}


		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			try {
				logger.debugFlow(getClass(), "ActivityBase method called"); 

				switch ( item.getItemId() )
				{
				case android.R.id.home:
					logger.debugFlow(getClass(), "Home clicked");  
					// Up saves only when the form is dirty and auto-save is on. Any other case
					// closes with the cancel result, and unsaved edits are dropped.
					if (mFormDirty)
					{
						if ( mAutoSaveDirtyForm ) 
							SaveMaintenance(); 
						else 
							cancelActivity();
					}
					else 
						cancelActivity();

					break;

        		case R.id.menu_page_help: {
        				logger.debugFlow(getClass(), "Page Help called for %s", this.getLocalClassName());
        				HelpUtilities.displayHelpPage(this);
        			}
        			break;
        			
        		case R.id.menu_maintenance_save: { 
        				logger.debugFlow(getClass(), "Maintenance Save called for %s", this.getLocalClassName());  
        				SaveMaintenance();       				
        			}
        			break;
				}
			} catch ( Exception e ){ 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
			// The superclass is called even for the items handled above, and its result is the one
			// returned.
			return super.onOptionsItemSelected(item);
		}

		protected MpvApplication getApp( ) { 
			return (MpvApplication) getApplication();
		}
		
		/**
		 * The base version only hides the keyboard and sends a focus-lost event to the focused
		 * view. A field that commits its value on blur therefore does so before an override that
		 * calls this first reads the form.
		 */
		protected void SaveMaintenance() {
			try {
				logger.error(getClass(), "Save Called."); 
				
				View	focusedView = getCurrentFocus();
				if ( focusedView != null )
				{
					IBinder token = focusedView.getWindowToken(); 
					if ( token != null ) { 
						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
						if ( inputMethodManager != null )
						{ 
							inputMethodManager.hideSoftInputFromWindow(token, 0);
							
							View.OnFocusChangeListener focusListener = focusedView.getOnFocusChangeListener();
							if (focusListener != null ) { 
								focusListener.onFocusChange(focusedView, false);
							} 
						} 
					}   
				} 
			} catch ( Exception e ){ 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
		}


		public void ReceiveNoMoPayload (Map<Integer, JSONObject> result) {
			// does nothing here, it just provides an entry point for derived classes
		}


		/**
		 * Formats with the currency of the device's default locale; for example, 12.5 becomes
		 * $12.50 in a US locale. It returns an empty string if formatting fails.
		 */
		protected String formatCurrency(double amount) { 
			java.text.NumberFormat formatter;
			String formattedAmount = "";
			try {
				formatter = java.text.NumberFormat.getCurrencyInstance();
				formattedAmount = formatter.format(amount);
			} catch ( Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
			return formattedAmount; 
		} 

		protected void saveTextSizeSetting(String key, int size) { 
			try {
				SharedPreferences.Editor editor = getApp().getSettings().edit();

				editor.putInt(key, size );
				// commit writes the change synchronously and reports the result.
				editor.commit();
			} catch ( Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}

		}

		protected int getTextSizeSetting(String key, int defaultSize) {
			// Returns a size stored by saveTextSizeSetting, or defaultSize when the key is absent.
			return getApp().getSettings().getInt(key, defaultSize);
		}

		protected void setEntrySize(int promptId, int valueId ) {
			try {
				TextView promptVW = (TextView) findViewById(promptId);
				EditText valueVW = (EditText) findViewById(valueId);

				// If a view is not found, the inner overload catches the resulting exception and
				// logs it.
				setEntrySize(promptVW, valueVW);
			} catch ( Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
		}

		protected void setEntrySize(TextView promptVW, EditText valueVW ) {
			try {
				int size = mTextSizeCurrent; 
				if ( size < mTextSizeMin ) 
					size = mTextSizeMin; 

				int promptSize = size + mTextSizeFactor;
				promptVW.setTextSize(TypedValue.COMPLEX_UNIT_SP, promptSize);
				valueVW.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

				promptVW.setTextSize(TypedValue.COMPLEX_UNIT_SP, promptSize);
				valueVW.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			} catch ( Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
		}
		
		protected void setEntrySizeAndValue(int promptId, int valueId , String value) {
			try {
				TextView promptVW = (TextView) findViewById(promptId);
				EditText	valueVW = (EditText) findViewById(valueId);
				setEntrySize(promptVW, valueVW);
				// A null or empty value leaves the field's current text unchanged.
				if ( value != null && !value.isEmpty() ) 
					valueVW.setText(value);
			} catch ( Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
		}
		 
		
		/**
		 * Works out the current state by comparing the displayed text with the real text. If they
		 * are equal, the field is unmasked and masking is applied; otherwise masking is removed.
		 * An empty field always ends up masked. The selection is saved first and restored
		 * afterwards so the cursor stays where it was.
		 */
		protected void togglePasswordVisible(EditText fieldVw){
			try {

				int start = fieldVw.getSelectionStart();
				int end = fieldVw.getSelectionEnd();
				
				CharSequence realText = fieldVw.getText(); 

				CharSequence textShown = realText;  
				TransformationMethod method = fieldVw.getTransformationMethod(); 

				if ( method != null)
					textShown = method.getTransformation(realText, fieldVw);

				if ( textShown.toString().equalsIgnoreCase(realText.toString())) 
				{ 
					fieldVw.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else 	{ 
					fieldVw.setTransformationMethod(null);
				}
				fieldVw.setSelection(start, end); 
			} catch ( Exception e)
			{
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
		} 
		
		public void setTextViewPromptSize(int Id, int size, String valueText) {

			// Ids of zero or below are skipped. A null valueText only changes the size.
			if ( Id > 0)
			{
				TextView textVw = (TextView)findViewById(Id); 

				if ( textVw != null )
				{ 
					textVw.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);    			
					if ( valueText != null ) 
						textVw.setText(valueText);
				}
			}
		}
		
		public void loadTextVwWithString(int valueVwId, int stringResourceId) { 
			// A textSize of 0 keeps the view's current size.
			loadTextVwWithString(valueVwId, stringResourceId,0);
		}
		
		public void loadTextVwWithString(int valueVwId, int stringResourceId, int textSize) {
			try {
				String value = getResources().getString(stringResourceId); 
				loadTextVwWithString(valueVwId, value, textSize); 
			} catch (Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			} 
		}
		
		public void loadTextVwWithString(int valueVwId, String value) { 
			loadTextVwWithString(valueVwId, value,0);
		}
		
		public void loadTextVwWithString(int valueVwId, String value, int textSize) {
			try {
				TextView vw = (TextView) findViewById(valueVwId);
				if ( vw != null ) { 
					vw.setText(value);
					if ( textSize != 0) 
						vw.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				}

			} catch (Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			} 
		}
		
		/**
		 * Unlike loadTextVwWithString, this always applies textSize. It returns the view, or null
		 * when the view is not found or an error occurs.
		 */
		public TextView loadTextVwWithAmount(int valueVwId, int textSize, double amtDbl, String Currency) {
			TextView  vw = null; 
			try {
				vw = (TextView) findViewById(valueVwId);
				if ( vw != null ) {    	     	  
					String fmt = formatCurrency(amtDbl); 
					vw.setText(fmt);
					vw.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				} 
			} catch (Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
				vw = null;
			} 
			return vw; 
		} 
		
		public void hideSoftKeyboard(int editTextViewId) {
			try {
				EditText myEditText = (EditText) findViewById(editTextViewId);
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly.
				imm.hideSoftInputFromWindow(myEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				
			} catch (Exception e) { 
				logger.error(getClass(), e, "Exception: %s", e.getCause());
			}
		}
}
