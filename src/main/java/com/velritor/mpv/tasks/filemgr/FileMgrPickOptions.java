/*
 * Which kinds of entry a pick may return: files, directories or both.
 */
package com.velritor.mpv.tasks.filemgr;

public enum FileMgrPickOptions {
    PickType_Directories_And_Files,
    PickType_Files_Only,
    pickType_Directories_only
}
