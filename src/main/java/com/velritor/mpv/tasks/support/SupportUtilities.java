/*
 * Static helpers that run logcat shell commands and read their output. getLogcatDataAsArray dumps
 * the current log with timestamps, restricted by an optional tag filter, and collects each output
 * line. getLogcatDataAsString joins those lines with the platform line separator. clearLogcatData
 * empties the log buffer. Each helper logs exceptions and returns whatever it gathered, so callers
 * get an empty or partial result, never an exception. getDeviceName builds a label from the
 * build's manufacturer and model.
 */
package com.velritor.mpv.tasks.support;

import android.content.Context;
import android.os.Build;

import com.velritor.mpv.utility.Utilities;
import com.velritor.mpv.utility.logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SupportUtilities
{
    /**
     * get log data for filter and return a string
     *
     * @param context
     * @param filter
     * @return
     */
    static public String getLogcatDataAsString(Context context, String filter)
    {
        StringBuilder logString = new StringBuilder();
        try
        {
            ArrayList<String> data = SupportUtilities.getLogcatDataAsArray(context, filter);
            for (String line : data)
            {
                // Each line is followed by a separator, so non-empty output ends with one; an
                // empty list gives "".
                logString.append(line + System.getProperty("line.separator"));
            }
        }
        catch (Exception ex)
        {
            logger.error(context.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return logString.toString();
    }

    /**
     * get log data for filter and return an array
     *
     * @param context
     * @param filter
     * @return
     */

    static public ArrayList<String> getLogcatDataAsArray(Context context, String filter)
    {
        ArrayList<String> results = new ArrayList<>();
        try
        {
            StringBuilder opt = new StringBuilder();
            // -d dumps the buffer and exits, which lets the read loop reach end of stream; -v time
            // prefixes each line with a timestamp.
            opt.append("logcat -d -v time");

            // A null filter throws here; the exception is caught below and an empty list is
            // returned.
            if (!filter.isEmpty())
            {
                // With the filter MPV, the command becomes "logcat -d -v time -s MPV".
                // Runtime.exec(String) splits on whitespace, so a filter with spaces becomes
                // several arguments.
                opt.append(" -s " + filter);
            }

            Process process = Runtime.getRuntime().exec(opt.toString());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            while ((line = bufferedReader.readLine()) != null)
            {
                results.add(line);
            }
            bufferedReader.close();
            // The process is destroyed only after its output has been read to the end.
            process.destroy();
        }
        catch (Exception ex)
        {
            logger.error(context.getClass(), ex, "Exception: %s", ex.getCause());
        }
        return results;
    }

    static public void clearLogcatData(Context context)
    {
        try
        {
            StringBuilder opt = new StringBuilder();
            opt.append("logcat -c");
            StringBuilder logString = new StringBuilder();

            Process process = Runtime.getRuntime().exec(opt.toString());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            // Any output from the clear command is read and then discarded.
            while ((line = bufferedReader.readLine()) != null)
            {
                logString.append(line);
            }
            bufferedReader.close();
            process.destroy();
        }
        catch (Exception ex)
        {
            logger.error(context.getClass(), ex, "Exception: %s", ex.getCause());
        }
    }


    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. With manufacturer Acme and model "Acme X1", only the model
        // is used; with model "X1", the result is the manufacturer, a space and X1.
        if (model.startsWith(manufacturer))
        {
            return Utilities.capitalizeFirstLetter(model);
        }
        else
        {
            return Utilities.capitalizeFirstLetter(manufacturer) + " " + model;
        }
    }


}
