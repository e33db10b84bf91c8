/*
 * Static helpers for device identity and for text. They give the Android device id and the first
 * email-shaped account name, each falling back to "" rather than null. They also capitalize a
 * first letter and read a raw resource whole as text.
 */
package com.velritor.mpv.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Utilities {

    /**
     * The device's ANDROID_ID, or "" when it has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings gives null when no id is set; mapping that to "" lets callers use the result
        // without a null check.
        return id == null ? "" : id;
    }

    /**
     * The email of the first device account that has one, or "" when there is none.
     */
    public static String getDeviceRegistrationEmail(Context context) {
        try {
            // Accounts are checked in the order AccountManager returns them. The first name
            // matching the email pattern wins, and other names, such as a phone number, are
            // skipped.
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                    return account.name;
            }
        } catch (Exception ex) {
            // Any failure of the account lookup is only logged, so the method still ends by
            // returning "".
            logger.warn(Utilities.class, ex, "Exception: %s", ex.getCause());
        }
        return "";
    }

    public static String capitalizeFirstLetter(String text) {
        // null and "" come back unchanged; otherwise only the first character changes, so "vault"
        // gives "Vault".
        if (text == null || text.isEmpty())
            return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * The whole raw resource as UTF-8 text.
     */
    public static String getStringFromFileResource(Context context, int resourceId) throws Exception {
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream; each pass copies only the count of bytes
            // actually read.
            while ((count = in.read(buffer)) > -1)
                out.write(buffer, 0, count);
            // Decoding once, after all bytes are collected, keeps intact a multi-byte UTF-8
            // character that is split across two 4096-byte reads.
            return out.toString("UTF-8");
        } finally {
            // Closed in finally so the stream is released even when reading or decoding throws.
            in.close();
        }
    }
}
