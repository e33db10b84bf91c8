/*
 * Shows the help text for the current screen in a dialog without a title. displayHelpPage turns
 * the context's class into a HelpPages entry, loads that entry's string resource and passes it to
 * showHelpDialog. showHelpDialog renders the text in a WebView and adds an Okay button that
 * dismisses the dialog. Both methods log failures instead of throwing.
 */
package com.velritor.mpv.help;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.velritor.mpv.R;
import com.velritor.mpv.utility.logger;

public class HelpUtilities {
	
	/**
	 * The context's runtime class name is the lookup key, so the Activity itself must be passed.
	 * An application context, or a class with no entry, only logs an error.
	 */
	public static void displayHelpPage(Context context) {
		try
		{
			String currentClass = context.getClass().getName();
			HelpPages p = HelpPages.lookupPage(currentClass); 
			if ( p == null )
				logger.error(context.getClass(), "Help Page Missing for class %s", currentClass);
			else 
			{
				String message = context.getText(p.getHelpResourceId()).toString();
				showHelpDialog(context, message);
			}
		} 
		catch (Exception e)
		{
			logger.error(context.getClass(), e, "Exception: %s", e.getCause());
		}

	}

	public static void showHelpDialog(Context context, String message) {

		try
		{

			// An empty message opens no dialog. A null message throws here, and the catch below
			// logs it.
			if ( message.isEmpty() ) 
				logger.error(context.getClass(), "Message Text Missing!!");
			else 
			{ 
				final Dialog helpDialog = new Dialog(context);
		        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        helpDialog.setContentView(R.layout.help_dialog);
				
		        WebView mainMessage = (WebView)helpDialog.findViewById(R.id.helpDialog_Message);
		        // The resource string is rendered as HTML, so markup in the help text takes
		        // effect.
		        mainMessage.loadData(message, "text/html; charset=UTF-8", null);
		        
		        Button dialogButton  = (Button)helpDialog.findViewById(R.id.helpDialog_OkayButton);
		        
		        dialogButton.setOnClickListener(new View.OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        				helpDialog.dismiss();
		        		}
		        });			
				
				helpDialog.show();
			} 
		} 
		catch (Exception e)
		{
			logger.error(context.getClass(), e, "Exception: %s", e.getCause());
		}
		
	}
	

}
