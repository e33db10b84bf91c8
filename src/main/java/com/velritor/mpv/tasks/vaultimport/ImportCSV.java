/*
 * Holds a parsed CSV as one header row plus a list of data rows. Both fields start empty, and the
 * setters store the given references as they are.
 */
package com.velritor.mpv.tasks.vaultimport;

import java.util.ArrayList;

public class ImportCSV {

    ImportCSVRow mHeaderRow = new ImportCSVRow();
    ArrayList<ImportCSVRow> mDataRows = new ArrayList<ImportCSVRow>();

    public ImportCSV() {
    }

    public ImportCSVRow getHeaderRow() {
        return mHeaderRow;
    }

    public void setHeaderRow(ImportCSVRow headerRow) {
        this.mHeaderRow = headerRow;
    }

    public ArrayList<ImportCSVRow> getDataRows() {
        return mDataRows;
    }

    public void setDataRows(ArrayList<ImportCSVRow> dataRows) {
        this.mDataRows = dataRows;
    }
}
