/*
 * Holds one row's fields as strings, in order; getFields returns the live list, which callers fill
 * and read.
 */
package com.velritor.mpv.tasks.vaultimport;

import java.util.ArrayList;

public class ImportCSVRow {

    ArrayList<String> mFields = new ArrayList<String>();

    public ArrayList<String> getFields() {
        return mFields;
    }
}
