/*
 * Imports vault items from a file into the database through the application's DAO.
 * ProcessImportFile reads the whole file and picks a parser. Text that contains the quoted device
 * id key of an ExportFile envelope is decrypted with the key phrase and deserialized; anything
 * else is parsed as CSV with a header row. processImportVaultItems then saves each item after
 * merging it with the stored item of the same name according to the detail merge option. When
 * replace-all is set, it marks existing entries as garbage before saving and deletes the garbage
 * entries afterwards. Both options are read during processing, so their setters must be called
 * before it.
 */
package com.velritor.mpv.tasks.vaultimport;

import com.google.gson.Gson;
import com.velritor.mpv.application.MpvApplication;
import com.velritor.mpv.constants.Constants;
import com.velritor.mpv.tasks.vault.VaultItem;
import com.velritor.mpv.tasks.vault.VaultItemData;
import com.velritor.mpv.tasks.vaultExport.ExportFile;
import com.velritor.mpv.utility.MCrypt;
import com.velritor.mpv.utility.logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DBImport {

	/**
	 * ReplaceAllDetail swaps a stored item's detail for the imported detail. KeepCurrent and
	 * KeepImport decide, for each prompt matched case-insensitively, which value wins, and both
	 * add imported prompts that the stored item lacks.
	 */
	public static final int DetailOption_ReplaceAllDetail = 1;
	public static final int DetailOption_KeepCurrent = 2;
	public static final int DetailOption_KeepImport = 3;
	
	boolean mReplaceAllVaultItems = false;
	int mDetailMergeOption = DetailOption_KeepCurrent;
	MpvApplication myApp;
    /**
     * Set by ProcessImportFile and read by parseAppExport, so the phrase is in place before an app
     * export is decrypted.
     */
    String mKeyPhrase = "";

	public DBImport(MpvApplication app) {
		logger.debugFlow(this.getClass(), "starting");
		this.myApp = app;
	}
	
	public void setOptionReplaceAll(boolean replaceVault) {
		mReplaceAllVaultItems = replaceVault;
	}

	public void setOptionDetailMerge(int detailMergeOption) {
		mDetailMergeOption = detailMergeOption;
	}

    /**
     * Returns true only when the items are processed; a file that cannot be read, or no usable
     * items, gives false.
     */
    public boolean ProcessImportFile(String fileUrl, String keyPhrase) {
        boolean result = false;

        try {
            logger.debugFlow(this.getClass(), "starting");

            mKeyPhrase = keyPhrase;
            ArrayList<VaultItem> importItems;

            File file = new File(fileUrl);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder fileContent = new StringBuilder("");

            int charsIn;
            char[] buffer = new char[1024];

            // read returns -1 at the end of the stream, and each pass appends up to 1024
            // characters.
            while ((charsIn = br.read(buffer)) > -1)
                fileContent.append(buffer, 0, charsIn);
            br.close();

            //test to see if this is an export file for MPV, or a custom file here
            StringBuilder testString = new StringBuilder();
            testString.append("\"");
            testString.append(Constants.Export_Field_Device_Id);
            testString.append("\":");
            testString.append("\"");

            // Any text that contains this key string, whatever its source, goes to the app export
            // parser rather than the CSV parser.
            if (fileContent.toString().contains(testString))
                importItems = parseAppExport(fileContent.toString());
            else
                //this should be the default params dealing with other sources
                importItems = parseCSV(fileContent.toString(),
                        "title",
                        "category");

            result = processImportVaultItems(importItems);
        } catch (Exception ex) {
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

    public boolean processImportVaultItems(ArrayList<VaultItem> importVaultItems) {
        boolean result = false;
        try {
            logger.debugFlow(this.getClass(), "starting");

            // An empty list returns false before replace-all touches anything, so a wrong phrase
            // or unparsable file leaves the stored vault as it was.
            if (importVaultItems.isEmpty()) return result;

            logger.debugFlow(this.getClass(), "processing Vault Items");

            if (mReplaceAllVaultItems) {
                myApp.getDAO().markVaultGarbageEntries(mReplaceAllVaultItems);
            }

            for (VaultItem importItem : importVaultItems) {
                // processImportItem returns invalid items unchanged, and the isValid check below
                // skips them.
                VaultItem itemToSave = processImportItem(importItem);
                if (itemToSave.isValid()) {
                    logger.debug1(this.getClass(), "Saving Vault Item %s.", itemToSave.getVaultItemName());
                    myApp.getDAO().saveVaultEntry(itemToSave);
                }
            }

            // If an exception stops the loop early, this delete is skipped and the entries marked
            // above stay marked.
            if (mReplaceAllVaultItems)
                myApp.getDAO().deleteVaultGarbageEntries();

            result = true;

        } catch (Exception ex) {
            logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return result;
    }

	/**
	 * Returns the item to save. That is the import item itself when it is invalid or when no
	 * stored item has its name, with the row id set to -1 so it is saved as new. Otherwise it is
	 * the stored item with the imported detail merged in. Example with KeepCurrent: stored prompts
	 * User and Pin plus imported user and Url give User with its stored value, Pin, and a new Url.
	 */
	private VaultItem processImportItem(VaultItem importItem) {
		VaultItem currentItem = new VaultItem();

		try {
			logger.debugFlow(this.getClass(), "starting");
			
			if (!importItem.isValid()) return importItem;
			
			logger.debugFlow(this.getClass(), "processing Vault Item");
			
			currentItem = myApp.getDAO().readVaultItemEntry(importItem.getVaultItemName());
			
			// A row id below 1 means the DAO found no stored item with that name.
			if (currentItem.getDbRowId() < 1) {
				logger.debug1(this.getClass(), "Import Vault Item is new.");
				importItem.setDbRowId(-1);
				return importItem;
			}
			
			logger.debug1(this.getClass(), "Import Vault Item exists process Vault data.");
			
			if (mDetailMergeOption == DetailOption_ReplaceAllDetail) {
				logger.debug1(this.getClass(), "Import Option: Replace All Detail Data.");
				
				currentItem.dataReplace(importItem.getDataItems());
				return currentItem;
			}
			
			boolean dataExists;				
			for (VaultItemData importData : importItem.getDataItems()) {

				dataExists = false;
				for (VaultItemData currentData : currentItem.getDataItems()) {
					if (!currentData.getPrompt().equalsIgnoreCase(importData.getPrompt()))
						continue;
					
					dataExists = true;
					
					// With KeepImport the prompt is overwritten as well, so its letter case
					// follows the import.
					if (mDetailMergeOption == DetailOption_KeepImport) {
						logger.debug1(this.getClass(), "Import Option: Keep Import for %s.", currentData.getPrompt());
						currentData.setPrompt(importData.getPrompt());
						currentData.setValue(importData.getValue());								
					}
					else
						logger.debug1(this.getClass(), "Import Option: Keep Current for %s.", currentData.getPrompt());

					// Only the first stored entry whose prompt matches is considered.
					break;
				}
				
				if (!dataExists) {
					logger.debug1(this.getClass(), "Import Detail Data is New for %s", importData.getPrompt());
					currentItem.dataItemAdd(importData.getPrompt(), importData.getValue());
				}
			}

		} catch (Exception ex) {
	    	logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
		}
		// On an exception this returns the stored item as far as it was merged, or an empty
		// VaultItem if the DAO read itself threw.
		return currentItem;
	}

	/**
	 * Returns an empty list when the payload field is missing or when decryption, JSON or Gson
	 * parsing throws, as a wrong key phrase can cause; otherwise it returns only the valid items.
	 */
	private ArrayList<VaultItem> parseAppExport(String fileContent) {
		ArrayList<VaultItem> result = new ArrayList<VaultItem>();
        String payloadRaw, payload;
		
		try {
			logger.debugFlow(this.getClass(), "starting");
			JSONObject json = new JSONObject(fileContent);
			if ( json.has(Constants.Export_Field_Payload)) {
                payloadRaw = json.getString(Constants.Export_Field_Payload);

                MCrypt mcrypt = new MCrypt(mKeyPhrase);
                // new String(byte[]) decodes with the platform default charset.
                payload = new String(mcrypt.decrypt(payloadRaw));
                Gson gs = new Gson();

                ExportFile exp = gs.fromJson(payload, ExportFile.class);
                for (VaultItem importItem: exp.getVaultItems()) {
                    if (importItem.isValid())
                        result.add(importItem);
                }
            }
		} catch (Exception ex) {
			logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
		}
		return result;
	}
	
	
	/**
	 * Header cells name the fields. The column matching nameField gives the item name and the one
	 * matching categoryField gives the category, both compared case-insensitively; every other
	 * non-empty cell becomes a detail with its header text as the prompt. A row with more cells
	 * than the header, or any exception, empties the whole result.
	 */
	private ArrayList<VaultItem> parseCSV(String fileContent, String nameField, String categoryField) {
		ArrayList<VaultItem> result = new ArrayList<VaultItem>();
		
		try {
			logger.debugFlow(this.getClass(), "starting");
			ImportCSV importData = parseCSVLines(fileContent);
			
			ArrayList<String> header = importData.getHeaderRow().getFields();
			if (header.size() < 1) {
				logger.warn(this.getClass(), "Header row Missing");
				result.clear();
				return result;
			}
			
			int idx=0;
			for (ImportCSVRow row : importData.getDataRows())
			{
				idx++;
				// Rows shorter than the header are accepted; only the cells present are read.
				if (header.size() < row.getFields().size()) {
					logger.warn(this.getClass(), "Header Row missing columns: Header # Columns(%d) Fields: %s",
							header.size(),
							header);
					result.clear();
					return result;
				}

				VaultItem importItem = new VaultItem();
				
				for (int i=0; i < row.getFields().size(); i++)
				{
					String prompt = header.get(i).trim();
				  	// All double quotes are removed from the cell text, not only the ones around
				  	// it.
				  	String data = row.getFields().get(i).trim().replace("\"", "");
				  	
				  	if (prompt.equalsIgnoreCase(nameField)) {
				  		importItem.setVaultItemName(data);
				  		continue;
				  	}
				  	
				  	if (prompt.equalsIgnoreCase(categoryField)) {
				  		importItem.setCategory(data);
				  		continue;
				  	}
				  	
				  	if (!data.isEmpty()) {
				  		importItem.dataItemAdd(prompt, data);
				  	}
				}
				
				if (importItem.getVaultItemName().isEmpty())
					importItem.setVaultItemName("CSV Line " + idx);
				if (importItem.getCategory().isEmpty())
					importItem.setCategory("uncategorized");
				if (importItem.isValid())
					result.add(importItem);
				
			}
			
		} catch (Exception ex) {
			logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
			result.clear();
		}
		
		return result;
	}

	/**
	 * Each regex match is one field, either unquoted (group 2) or the contents of quotes (group
	 * 3). In an unquoted field containing a newline, the text before the newline ends the current
	 * row and the text after starts the next; the first row closed becomes the header. A row is
	 * kept only once a later newline closes it, so the final row needs a trailing newline.
	 */
	private ImportCSV parseCSVLines(String fileContent) {
		ImportCSV result = new ImportCSV();
		
		try {
			logger.debugFlow(this.getClass(), "starting");
			String data = null;
			boolean bIsQuoted;
			
			// A match is either text that does not start with a quote, running to the next comma,
			// or text between a pair of quotes; a trailing comma is consumed. Since [^,]* also
			// spans newlines, "title,user\nBank,joe\n" matches "title", "user\nBank" and "joe\n",
			// which gives the header [title, user] and the data row [Bank, joe].
			Pattern pattern = Pattern.compile("(([^\"][^,]*)|\"([^\"]*)\"),?");
			Matcher matcher = pattern.matcher( fileContent );
			boolean firstLine = true;

			ImportCSVRow dataRow = new ImportCSVRow();
			while( matcher.find() )
            {
				bIsQuoted = true;
				data = null;
				if (matcher.group(2) != null) {
					data = matcher.group(2);
					bIsQuoted = false;
				}
				else if (matcher.group(3) != null) {
					data = matcher.group(3);
					bIsQuoted = true;
				}

				if(data != null){
                    // unquoted string with a "\n" indicates a new line
                    if(!bIsQuoted && data.contains("\n")){
                        String lastField = data.substring(0, data.indexOf("\n"));
                        // Text before the newline that is blank after trimming, such as a lone
                        // carriage return, is not added as a field.
                        if (!lastField.trim().isEmpty())
                            dataRow.getFields().add(lastField);
                        if (firstLine) {
                            result.setHeaderRow(dataRow);
                            firstLine = false;
                        } else
                            result.getDataRows().add(dataRow);

                        dataRow = new ImportCSVRow();
                        // When one unquoted match spans several newlines, only the text after the
                        // last one starts the new row, and the lines in between are dropped.
                        data = data.substring(data.lastIndexOf("\n") + 1);
                        dataRow.getFields().add(data);
                    }else{
                        dataRow.getFields().add(data);
                    }
                }
            }

		} catch (Exception ex) {
			// On an exception the header and the rows closed so far are still returned.
			logger.warn(this.getClass(), ex, "Exception: %s", ex.getCause());
		}
		
		return result;
	}	
}
