/*
 * Writes log lines, each with a timestamp, a priority label and a tag, to a rotating set of text
 * files under a base directory. The public helpers (e, w, i, d, v and the tagged ones) all pass
 * through log(), which builds the message text. log() then calls the synchronized logToFile(),
 * which owns the one shared writer and the running size count. ensureFile() opens the current file
 * on demand and calls rotateFiles() once the count passes maxFileSize. Nothing is written until
 * setLogFileBasePath() has been called, so earlier calls are dropped; filterJSON() separately
 * reduces a JSON message to a short summary string.
 */
package com.torrotia;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom logging class. Supply a path to the log file where the logs should
 * be written and log messages will be written to that file.
 * 
 */
public class Ln {

    /**
     * Directory that holds the log files; while it is null, logToFile() writes nothing.
     */
    private static String logFileBasePath = null;
    /**
     * The pattern ends in a space so the priority label follows the timestamp directly.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ", Locale.getDefault());
    /**
     * Writer for the current file, shared by all callers; it is null until ensureFile() opens it,
     * and null again after rotateFiles() closes it.
     */
    static BufferedWriter mOutputFile;
    /**
     * Characters written to the current file so far, seeded from the file's length when the file
     * is opened, and compared against maxFileSize.
     */
    static long fileSize = 0;
    /**
     * The limit is checked before each write, so one file can exceed this size by at most the
     * length of one line before the next write rotates.
     */
    public static long maxFileSize = 500000;
    /**
     * Total number of files kept, counting the current one; with 3 they are the primary file plus
     * the .2 and .3 copies.
     */
    public static int maxNumFiles = 3;

    /**
     * Set the path of the file to be used for logging. Can be called multiple
     * times.
     * 
     * @param path
     *            the path to the file to be written.
     */
    public static void setLogFileBasePath(String path) {
        // Creates the directory and any missing parents; the mkdirs result is ignored, so an
        // existing directory is accepted.
        logFileBasePath = path;
        new File(logFileBasePath).mkdirs();
    }

    /**
     * Writes under the default tag.
     */
    protected static void log(int priority, Throwable t, Object str, Object[] args) {
        log(priority, t, str, args, "com.rim.bbm.ui");
    }

    /**
     * Same as log() but under a separate JSON tag, so message traffic can be told apart in the
     * file.
     */
    protected static void logJson(int priority, Throwable t, Object str, Object[] args) {
        log(priority, t, str, args, "com.rim.bbm.ui.json");
    }

    protected static void log(int priority, Throwable t, Object str, Object[] args, String tag) {
        // Log.VERBOSE is the lowest standard Android priority, so every standard level passes this
        // check.
        if (priority >= Log.VERBOSE) {
            StringBuilder msg = new StringBuilder();
            if (str != null) {
                // String.format runs only when arguments are given, so a message without arguments
                // keeps its % characters literally; e.g. e("100% done") is written as is.
                if (args != null && args.length > 0) {
                    msg.append(String.format((String) str, args));
                } else {
                    msg.append(toString(str));
                }
            }
            // A throwable adds its full stack trace, placed on a new line when there is already
            // message text.
            if (t != null) {
                if (msg.length() > 0) {
                    msg.append("\n");
                }
                msg.append(Log.getStackTraceString(t));
            }

            // Messages go only to the file, not to the Android log.
            logToFile(priority, tag, msg.toString());
        }
    }

    /**
     * Synchronized because the writer, fileSize and rotation are shared static state, so each line
     * is written whole before another thread starts one.
     */
    protected static synchronized void logToFile(int priority, String tag, String message) {
        try {
            if (logFileBasePath != null) {
                ensureFile();
                String dateStr = dateFormat.format(new Date());
                String prioStr = priorityString(priority);
                mOutputFile.write(dateStr);
                mOutputFile.write(prioStr);
                mOutputFile.write(tag);
                mOutputFile.write(" ");
                mOutputFile.write(message);
                mOutputFile.newLine();
                // Flushes after each line so entries reach the file even if the process dies
                // before the next write.
                mOutputFile.flush();
                // Counts characters, plus 2 for the space and the line break; e.g. a 24-character
                // timestamp, "INFO  " (6), a 10-character tag and a 20-character message add
                // 24+6+10+20+2=62.
                fileSize += dateStr.length() + prioStr.length() + tag.length() + message.length() + 2;
            }
        } catch (IOException e) {
            // There's not much we can do if our logging fails (except log),
            // so we just return here.
        }
    }

    /**
     * Get the label written to the log file for a priority.
     * 
     * @param priority the priority of the log call
     * @return the priority as a string
     */
    static String priorityString(int priority) {
        String s;
        // Each label ends with a space so the tag follows it; any value outside the six Android
        // levels gives BADPRI.
        switch (priority) {
        case Log.VERBOSE:
            s = "VERBOSE ";
            break;
        case Log.DEBUG:
            s = "DEBUG ";
            break;
        case Log.INFO:
            s = "INFO  ";
            break;
        case Log.WARN:
            s = "WARN  ";
            break;
        case Log.ERROR:
            s = "ERROR ";
            break;
        case Log.ASSERT:
            s = "ASSERT ";
            break;
        default:
            s = "BADPRI ";
            break;
        }
        return s;
    }

    /**
     * Make sure there is a log file open and ready for writing.
     * @throws IOException from the underlying file system.
     */
    static void ensureFile() throws IOException {
        // Rotation happens before opening, so after it the writer starts on a primary file that
        // has just been renamed away and is therefore new and empty.
        if (fileSize > maxFileSize) {
            rotateFiles();
        }
        // Opens a writer only when none exists; because rotateFiles() nulls the writer, this
        // branch reopens file 1 after a rotation.
        if (mOutputFile == null && logFileBasePath != null) {
            String path = makeLogFilePath(1);
            // Opens in append mode, so a restart adds to an existing primary file instead of
            // truncating it.
            mOutputFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true)));
            File f = new File(path);
            // Reads the length after opening so that a file kept from an earlier run keeps
            // counting toward the limit.
            fileSize = f.length();
        }
    }

    /**
     * Shifts every file up one number: with maxNumFiles 3 it deletes .3, renames .2 to .3, then
     * renames the primary file to .2, leaving the primary name free. The writer is closed first so
     * the primary file is complete before it is renamed; missing files are skipped because the
     * delete and rename results are ignored.
     */
    static void rotateFiles() throws IOException {
        if (mOutputFile != null) {
            mOutputFile.close();
            mOutputFile = null;
        }

        new File(makeLogFilePath(maxNumFiles)).delete();
        // Runs from the highest number down so that each rename targets a name already freed;
        // going upward would overwrite .2 before .2 had moved.
        for (int i = maxNumFiles - 1; i >= 1; i--) {
            new File(makeLogFilePath(i)).renameTo(new File(makeLogFilePath(i + 1)));
        }
    }

    static String makeLogFilePath(int i) {
        String number = "";
        // File 1 gets no suffix; any other number, e.g. 2, inserts ".2" before ".txt".
        if (i != 1) {
            number = "." + i;
        }
        return logFileBasePath + "/bbmui" + number + ".txt";
    }

    protected static String toString(Object obj) {
        // A null object is written as the text "(null);".
        return obj == null ? "(null);" : obj.toString();
    }

    /**
     * Passes null arguments so the JSON text never goes through String.format and its % characters
     * stay literal.
     */
    public static void json(boolean isIncoming, String json) {
        if (isIncoming) {
            logJson(Log.INFO, null, "Incoming: " + json, null);
        } else {
            logJson(Log.INFO, null, "Outgoing: " + json, null);
        }
    }

    public static void e(Throwable e) {
        log(Log.ERROR, e, null, null);
    }

    public static void e(Object fmt, Object... params) {
        log(Log.ERROR, null, fmt, params);
    }

    public static void e(Throwable e, Object fmt, Object... params) {
        log(Log.ERROR, e, fmt, params);
    }

    public static void w(Throwable e) {
        log(Log.WARN, e, null, null);
    }

    public static void w(Object fmt, Object... params) {
        log(Log.WARN, null, fmt, params);
    }

    public static void i(Throwable e) {
        log(Log.INFO, e, null, null);
    }

    public static void i(Object fmt, Object... params) {
        log(Log.INFO, null, fmt, params);
    }

    public static void d(Object fmt, Object... params) {
        log(Log.DEBUG, null, fmt, params);
    }

    public static void v(Throwable e) {
        log(Log.VERBOSE, e, null, null);
    }

    public static void v(Object fmt, Object... params) {
        log(Log.VERBOSE, null, fmt, params);
    }
    
    public static void pm(String tag, String activity) {
        // Logs the tag, the activity and the current epoch milliseconds at VERBOSE under a
        // performance tag, so timings can be compared between lines.
        Object[] params = new Object[] { tag, activity, new Long(System.currentTimeMillis()) };
        log(Log.VERBOSE, null, "%s tag: %s timestamp: %d", params, "com.torrotia.performance");
    }

    /**
     * Writes "<gesture> in <class name>" at DEBUG under a gesture tag; activity must not be null
     * because its name is read.
     */
    public static void gesture(String gestureType, Class activity) {
        Object[] params = null;
        params = new Object[] { gestureType, activity.getName() };
        log(Log.DEBUG, null, "%s in %s", params, "com.rim.bbm.ui.gesture");
    }
    
    /**
     * Writes "<method> in <class name>" at DEBUG under a lifecycle tag; activity must not be null.
     */
    public static void lc(String lifecycleMethod, Class activity) {
        Object[] params = null;
        params = new Object[] { lifecycleMethod, activity.getName() };
        log(Log.DEBUG, null, "%s in %s", params, "com.rim.bbm.ui.lifecycle");
    }
    
    /**
     * Builds a one-line summary of a message whose first key names its type. For list types it
     * appends id, type and cookie from the payload, or the payload's key count if none of them is
     * present. E.g. {"listAdd":{"id":"5","x":1}} gives "listAdd, id=5", and
     * {"listAll":{"a":1,"b":2}} gives "listAll, 2 element(s)". Stream types get id and last, and
     * any other type returns just its name.
     */
    public static String filterJSON(JSONObject json) {
        String logStatement = "";
        try {
            
            logStatement = json.names().getString(0);
            
            if (logListMessage(logStatement)) {
                
                JSONObject listMessagePayload = json.getJSONObject(logStatement);
                int elementsFound = 0;
                
                // Walks the payload's key names so that fields appear in the order names() returns
                // them; the match ignores case, but the value is then looked up by the lowercase
                // key.
                for (int i = 0; i < listMessagePayload.length(); i++)
                {
                    String name = listMessagePayload.names().getString(i);
                    if (name.equalsIgnoreCase("id")) {
                        final String value = listMessagePayload.optString("id", "id");
                        logStatement = logStatement + ", id=" + value;
                        elementsFound++;
                    } else if (name.equalsIgnoreCase("type")) {
                        final String value = listMessagePayload.optString("type", "type");
                        logStatement = logStatement + ", type=" + value;
                        elementsFound++;
                    } else if (name.equalsIgnoreCase("cookie")) {
                        final String value = listMessagePayload.optString("cookie", "cookie");;
                        logStatement = logStatement + ", cookie=" + value;
                        elementsFound++;
                    }
                }
                
                if (elementsFound == 0) {
                    logStatement = logStatement + ", " + listMessagePayload.length() + " element(s)";
                }
            } else if (logStreamMessage(logStatement)) {
                JSONObject streamMessagePayload = json.getJSONObject(logStatement);
                for (int i = 0; i < streamMessagePayload.length(); i++)
                {
                    String name = streamMessagePayload.names().getString(i);
                    if (name.equalsIgnoreCase("id")) {
                        final String value = streamMessagePayload.optString("id", "id");
                        logStatement = logStatement + ", id=" + value;
                    } else if (name.equalsIgnoreCase("last")) {
                        final boolean value = streamMessagePayload.optBoolean("last", false);
                        logStatement = logStatement + ", last=" + (value ? "true" : "false");
                    }
                }
            }
        }
        catch (JSONException e) {
            // On a malformed message, e.g. a payload that is not an object, the stack trace is
            // logged and the caller gets an empty string.
            e(e);
            logStatement = "";
        }
        return logStatement;
    }
    
    /**
     * Type names whose payload gets the id/type/cookie summary; the comparison ignores case.
     */
    private static boolean logListMessage(String logStatement) {
       return (logStatement.equalsIgnoreCase("listAdd") || 
                logStatement.equalsIgnoreCase("listAll") ||
                logStatement.equalsIgnoreCase("listChange") ||
                logStatement.equalsIgnoreCase("listChunk") || 
                logStatement.equalsIgnoreCase("listElements") || 
                logStatement.equalsIgnoreCase("listRemove") || 
                logStatement.equalsIgnoreCase("listChunk"));
               
    }

    /**
     * Type names whose payload gets the id/last summary; the comparison ignores case.
     */
    private static boolean logStreamMessage(String logStatement) {
        return (logStatement.equalsIgnoreCase("stream") || 
                 logStatement.equalsIgnoreCase("stream"));
                
     }
}
