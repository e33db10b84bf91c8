/*
 * A static, level-filtered front end to Android's Log. Each public log method compares one shared
 * level against its own threshold, then builds a message in constructMsg. constructMsg finds the
 * caller's stack frame for the given class to prefix the class, method and line. The tag comes
 * from the class's package name. Timing helpers wrap TimingLogger, but only split recording is
 * gated by the level.
 */
package com.velritor.mpv.utility;

import android.util.Log;
import android.util.TimingLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class logger {
    /**
     * Starts at SUPPRESS (99), above every threshold, so nothing is logged until a level is set.
     */
    private static int mLogLevel = logger.SUPPRESS;
    /**
     * Lower values let more through: a method logs when mLogLevel <= its constant. At DEBUG_FLOW
     * (4), debugFlow, timing splits, info, warn and error output; debug1 (3) and debug2 (2) do
     * not.
     */
    public static final int VERBOSE = 1;
    public static final int DEBUG_DETAIL2 = 2;
    public static final int DEBUG_DETAIL1 = 3;
    public static final int DEBUG_FLOW = 4;
    public static final int TIMING = 5;
    public static final int INFO = 6;
    public static final int WARN = 7;
    public static final int ERROR = 8;
    public static final int SUPPRESS = 99;

    public static void setLogLevel(int level) {
        mLogLevel = level;
    }

    /**
     * Any int is accepted, e.g. "1" enables everything. A null or non-numeric string makes
     * parseInt throw, which leaves the current level in place.
     */
    public static void setLogLevel(String levelString) {
        int level = mLogLevel;
        try {
            level = Integer.parseInt(levelString);
        } catch (Exception e) {
            // level unchanged
        }
        mLogLevel = level;
    }

    public static int getLogLevel() {
        return mLogLevel;
    }

    /**
     * Output looks like "[I]com.velritor.mpv.X::run(42)->text". With no args, msgFormat is appended
     * verbatim, so a '%' in it is not treated as a format.
     */
    public static void info(Class c, String msgFormat, Object... args) {
        if (mLogLevel <= INFO) {
            Log.i(getLogTag(c), constructMsg("I", c, msgFormat, args));
        }
    }

    public static void info(Class c, Throwable t, String msgFormat, Object... args) {
        if (mLogLevel <= INFO) {
            Log.i(getLogTag(c), constructMsg("I", c, msgFormat, args), t);
        }
    }

    public static void warn(Class c, String msgFormat, Object... args) {
        if (mLogLevel <= WARN) {
           Log.w(getLogTag(c), constructMsg("W", c, msgFormat, args));
        }
    }

    public static void warn(Class c, Throwable t, String msgFormat, Object... args) {
        if (mLogLevel <= WARN) {
            Log.w(getLogTag(c), constructMsg("W", c, msgFormat, args), t);
        }
    }

    public static void error(Class c, String msgFormat, Object... args) {
        if (mLogLevel <= ERROR) {
            Log.e(getLogTag(c), constructMsg("E", c, msgFormat, args));
        }
    }

    public static void error(Class c, Throwable t, String msgFormat, Object... args) {
        if (mLogLevel <= ERROR) {
            Log.e(getLogTag(c), constructMsg("E", c, msgFormat, args), t);
        }
    }

    public static void debugFlow(Class c, String msgFormat, Object... args) {
        if (mLogLevel <= DEBUG_FLOW) {
            Log.d(getLogTag(c), constructMsg("F", c, msgFormat, args));
        }
    }

    public static void debugFlow(Class c, Throwable t, String msgFormat, Object... args) {
        if (mLogLevel <= DEBUG_FLOW) {
            Log.d(getLogTag(c), constructMsg("F", c, msgFormat, args), t);
        }
    }

    public static void debug1(Class c, String msgFormat, Object... args) {
        if (mLogLevel <= DEBUG_DETAIL1) {
            Log.d(getLogTag(c), constructMsg("D", c, msgFormat, args));
        }
    }

    public static void debug1(Class c, Throwable t, String msgFormat, Object... args) {
        if (mLogLevel <= DEBUG_DETAIL1) {
            Log.d(getLogTag(c), constructMsg("D", c, msgFormat, args), t);
        }
    }

    public static void debug2(Class c, String msgFormat, Object... args) {
        // Uses the debug priority although its prefix letter is "V".
        if (mLogLevel <= DEBUG_DETAIL2) {
            Log.d(getLogTag(c), constructMsg("V", c, msgFormat, args));
        }
    }

    public static void debug2(Class c, Throwable t, String msgFormat, Object... args) {
        if (mLogLevel <= DEBUG_DETAIL2) {
            Log.d(getLogTag(c), constructMsg("V", c, msgFormat, args), t);
        }
    }

    /**
     * Always creates a TimingLogger, whatever mLogLevel is. The location has no line number, e.g.
     * "com.velritor.mpv.X::run".
     */
    public static TimingLogger timingStart(Class c) {
        String tag = getLogTag(c);
        StackTraceElement s = getStackElement(c);
        String location = getLocation(c, s, false);
        return new TimingLogger(tag, location);
    }

    public static void timingAddSplit(TimingLogger timingLogger, String msgFormat, Object... args) {
        if (mLogLevel <= TIMING && timingLogger != null) {
            // Unlike constructMsg, this always runs String.format, so a '%' in msgFormat is
            // treated as a format even with no args.
            timingLogger.addSplit(String.format(msgFormat, args));
        }
    }

    public static void timingDumpToLog(TimingLogger timingLogger) {
        if (timingLogger != null) {
            timingLogger.dumpToLog();
        }
    }

    // supporting methods

    public static String getLogTag(Class c) {
        String tag = "unknown_tag";
        try {
            // the third package segment is used, e.g. "mpv" in com.velritor.mpv
            String[] names = c.getPackage().getName().split("\\.");
            // Any package with fewer than three segments, or no package at all, throws here and
            // falls back to "unknown_tag". For example, "com.velritor.mpv.utility" gives
            // "mpv_tag".
            tag = names[2] + "_tag";
        } catch (Exception ignore) {
        } catch (Throwable t) {
            // pass it on
            throw t;
        }
        return tag;
    }


    // return the stackTrace item that matches the class type passed in.

    private static StackTraceElement getStackElement(Class c) {
        StackTraceElement sReturn = null;
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Scans from the top of the stack, past getStackTrace and this class's own frames, and
            // takes the first frame whose class name equals c's name, ignoring case. A frame from
            // an inner class such as "X$1" does not match X, so a deeper X frame or null results.
            for (StackTraceElement s : stack) {
                if (s.getClassName().compareToIgnoreCase(c.getName()) == 0) {
                    sReturn = s;
                    break;
                }
            }
        } catch (Exception ex) {
            sReturn = null;
            if (mLogLevel != SUPPRESS) {
                Log.e(getLogTag(c), ex.getLocalizedMessage());
            }
        }
        return sReturn;
    }

    private static String getLocation(Class c, StackTraceElement s) {
        return getLocation(c, s, true);
    }

    private static String getLocation(Class c, StackTraceElement stackEntry, boolean includeLineNo) {
        StringBuilder location = new StringBuilder("");
        if (stackEntry != null) {
            location.append(stackEntry.getClassName());
            location.append("::");
            location.append(stackEntry.getMethodName());
            if (includeLineNo) {
                String lineNumber = Integer.toString(stackEntry.getLineNumber());
                location.append("(");
                location.append(lineNumber);
                location.append(")");
            }
        } else {
            // No frame found: "com.velritor.mpv.X::unknown".
            location.append(c.getName());
            location.append("::");
            location.append("unknown");
        }
        return location.toString();
    }

    /**
     * logMethod is the one-letter prefix placed in brackets.
     */
    private static String constructMsg(String logMethod, Class c, String msgFormat,
                                       Object... args) {
        StringBuilder msg = new StringBuilder("[");
        try {
            StackTraceElement s = getStackElement(c);
            msg = new StringBuilder("[");
            msg.append(logMethod);
            msg.append("]");
            String location = getLocation(c, s);
            msg.append(location);
            msg.append("->");
            // Appending verbatim when there are no args keeps a stray '%' from throwing.
            if (args.length == 0) {
                msg.append(msgFormat);
            } else {
                msg.append(String.format(msgFormat, args));
            }
        } catch (Exception e) {
            // A bad format throws after the prefix is built, giving e.g. "[I]X::run(42)->
            // Exception: ..." instead of losing the log line.
            msg.append(" Exception: " + e.toString());
        }
        return msg.toString();
    }


    /**
     * An instance method, unlike the rest, so a logger object is needed. It clears the log buffer,
     * waits for that command to finish, then starts logcat in long format for all tags. The output
     * is read and dropped until the stream ends, and any failure is swallowed.
     */
    public void getLogRecords() {
        String command = "logcat -c";
        try {
            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
            p = Runtime.getRuntime().exec("logcat -v long *:*");
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      // read and discard the log output until the stream ends
      while (reader.readLine() != null) {
        }
      reader.close();
      p.destroy();
        } catch (Exception e) {
          }
    }

}
