/*
 * Maps each screen class to a help page number and the string resource that holds its help text.
 * HelpUtilities finds the running screen's entry through lookupPage using the class name, then
 * reads the help text through getHelpResourceId. isHelpPage compares two entries by their page
 * numbers.
 */
package com.velritor.mpv.help;

import com.velritor.mpv.R;
import com.velritor.mpv.tasks.login.LoginActivity;
import com.velritor.mpv.tasks.registration.RegistrationActivity;
import com.velritor.mpv.tasks.support.LogViewerActivity;
import com.velritor.mpv.tasks.support.SupportActivity;
import com.velritor.mpv.tasks.vault.VaultActivity;
import com.velritor.mpv.tasks.vault.VaultMaintenanceActivity;
import com.velritor.mpv.tasks.vault.VaultMaintenanceAddFieldActivity;
import com.velritor.mpv.tasks.vaultExport.ExportActivity;
import com.velritor.mpv.tasks.vaultimport.ImportActivity;
import com.velritor.mpv.tasks.vaultreport.ReportActivity;

public enum HelpPages {

	/**
	 * Each entry stores the fully qualified name from Class.getName(), so a lookup must pass that
	 * form and not a simple or local class name.
	 */
	Registration    (1,RegistrationActivity.class.getName(),R.string.PageHelp_Registration), 
		Login           (2,LoginActivity.class.getName(),R.string.PageHelp_Login), 
		VaultList       (3,VaultActivity.class.getName(),R.string.PageHelp_Vault_List), 
		VaultMaintenance(4,VaultMaintenanceActivity.class.getName(),R.string.PageHelp_Vault_Item_Maintenance), 
		VaultAdd        (5,VaultMaintenanceAddFieldActivity.class.getName(),R.string.PageHelp_Vault_Add_Field), 
		Export          (6,ExportActivity.class.getName(),R.string.PageHelp_Export), 
		Import          (7,ImportActivity.class.getName(),R.string.PageHelp_Import), 
		Share           (8,ReportActivity.class.getName(),R.string.PageHelp_Share), 
		LogViewer       (9,LogViewerActivity.class.getName(),R.string.PageHelp_LogViewer),
		Support        (10,SupportActivity.class.getName(),R.string.PageHelp_Support);

	private int page; 
	private String className; 
	private int helpResourceId; 

	HelpPages(int page, String className, int helpResourceId) {
		this.page= page; 
		this.className = className; 
		this.helpResourceId = helpResourceId; 
	}

	public int getPage() { return page; } 
	public String getClassName() { return className; } 
	public int getHelpResourceId() { return helpResourceId; } 
	
	/**
	 * Compares page numbers rather than identity; every entry here has a distinct number, so only
	 * the same constant matches.
	 */
	public boolean isHelpPage(HelpPages pageType) { 
		return (pageType.getPage() == getPage()); 
	}
	
	/**
	 * Scans the ten entries in order and ignores case. It returns null when nothing matches, and
	 * also when className is null, because equalsIgnoreCase returns false for a null argument.
	 */
	public static HelpPages lookupPage ( String className) { 
		
		for (HelpPages p: HelpPages.values()) { 
			if ( p.getClassName().equalsIgnoreCase(className)) 
				return p; 
		} 
		return null; 
	}


}
