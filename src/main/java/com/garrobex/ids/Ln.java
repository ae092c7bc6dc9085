/*
 * Writes formatted log lines to files in a chosen directory and rotates them by size. The level
 * helpers e, w, i, d, v and t all pass to log, which drops priorities below INFO and builds the
 * text from the message, its format arguments and any stack trace. It passes that text on only
 * after setLogFileBasePath has been called. logToFile is synchronized and shares the static writer
 * and running size with ensureFile and rotateFiles. ensureFile opens ids.txt lazily in append
 * mode, and rotateFiles shifts older files up one number.
 */
package com.garrobex.ids;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging class that writes messages to rotating log files.
 */
public class Ln
{
	public static final boolean LOGS_ENABLED = true;
	/**
	 * Anything below this priority returns early in log, so the d and v helpers write nothing,
	 * while t logs at INFO and passes.
	 */
	public static final int minPriority = Log.INFO;
	public static final boolean logToLogcat = false;
	/**
	 * Compared against the running character count in fileSize, and rotation only happens on the
	 * next write after the limit is passed, so a file can end somewhat over this size.
	 */
	public static final long maxFileSize = 500000L;
	/**
	 * With 3 the kept files are ids.txt, ids.2.txt and ids.3.txt; the oldest is deleted when
	 * rotating.
	 */
	public static final int maxNumFiles = 3;

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized logToFile.
	 */
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ");
	static BufferedWriter mOutputFile;
	/**
	 * Running size of the open file, grown by the length of each written line and reset from the
	 * file's real length whenever ensureFile opens it.
	 */
	static long fileSize = 0;
	static private String logFileBasePath;

	
	/**
	 * Sets a path to save a log file to. By default, there is no log file and nothing is
	 * written. This path should be a directory and a log file will be created inside
	 * of it.
	 * 
	 * @param path
	 */
	
	public static void setLogFileBasePath(String path)
	{
		// Setting a path is what turns file logging on; the mkdirs result is ignored, so a
		// directory that cannot be made only shows up as an IOException when the file is opened,
		// which logToFile swallows.
		logFileBasePath = path;
		File logBaseDir = new File(logFileBasePath);
		logBaseDir.mkdirs();
	}

	protected static void log(int priority, Throwable t, Object msg, Object[] args)
	{
		log(priority, t, msg, args, "com.garrobex.ids");
	}

	protected static void log(int priority, Throwable t, Object msg, Object[] args, String logTag)
	{
		if (priority < minPriority)
			return;

		StringBuilder builder = new StringBuilder();
		if (msg != null)
		{
			// With arguments, msg must be a String pattern for String.format; without them it goes
			// through toString, so e("100%") writes "100%" literally while e("x=%d", 5) writes
			// "x=5".
			if (args == null || args.length <= 0)
			{
				builder.append(toString(msg));
			} else
			{
				builder.append(String.format((String) msg, args));
			}
		}
		if (t != null)
		{
			// The newline is only added when message text comes before the stack trace, so a
			// throwable-only call starts directly with the trace.
			if (builder.length() > 0)
				builder.append("\n");
			builder.append(Log.getStackTraceString(t));
		}
		String msg2 = builder.toString();

		// Checked here so nothing takes the lock while file logging is off; logToFile checks again
		// under the lock.
		if (logFileBasePath != null)
		{
			logToFile(priority, logTag, msg2);
		}
	}

	protected static synchronized void logToFile(int priority, String logTag, String msg2)
	{
		// Any IOException from opening, rotating or writing is caught below and the line is
		// dropped, so logging never throws to the caller.
		try
		{
			if (logFileBasePath != null)
			{
				ensureFile();
				String datestr = dateFormat.format(new Date());
				String priorityStr = priorityString(priority);
				String threadStr = " [" + Thread.currentThread().getId() + " " + Thread.currentThread().getName() + "] ";
				mOutputFile.write(datestr);
				mOutputFile.write(priorityStr);
				mOutputFile.write(logTag);
				mOutputFile.write(threadStr);
				mOutputFile.write(msg2);
				mOutputFile.newLine();
				// Flushed after every line so each entry reaches the file even if the process dies
				// right after.
				mOutputFile.flush();

				fileSize += datestr.length();
				fileSize += priorityStr.length();
				fileSize += logTag.length();
				fileSize += threadStr.length();
				fileSize += msg2.length();
				// The extra one counts the line break written by newLine.
				fileSize += 1;
			}
		} catch (IOException e)
		{
		}
	}

	/**
	 * INFO and WARN get two trailing spaces so they line up with DEBUG and ERROR; any priority not
	 * listed gives "BADPRI ".
	 */
	static String priorityString(int priority)
	{
		String priorityStr = null;
		switch (priority)
		{
			case Log.VERBOSE :
			{
				priorityStr = "VERBOSE ";
				break;
			}
			case Log.DEBUG :
			{
				priorityStr = "DEBUG ";
				break;
			}
			case Log.INFO :
			{
				priorityStr = "INFO  ";
				break;
			}
			case Log.WARN :
			{
				priorityStr = "WARN  ";
				break;
			}
			case Log.ERROR :
			{
				priorityStr = "ERROR ";
				break;
			}
			case Log.ASSERT :
			{
				priorityStr = "ASSERT ";
				break;
			}
			default :
			{
				priorityStr = "BADPRI ";
				break;
			}
		}
		return priorityStr;
	}

	static void ensureFile() throws IOException
	{
		// Rotation runs before the open check because rotateFiles closes and nulls the writer, so
		// the block below then opens a fresh ids.txt.
		if (fileSize > maxFileSize)
		{
			rotateFiles();
		}

		if (mOutputFile == null && logFileBasePath != null)
		{
			String filePath = makeLogFilePath(1);
			mOutputFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true)));
			File file = new File(filePath);
			// Taking the length of the appended file carries the size limit across restarts of the
			// process.
			fileSize = file.length();
		}
	}

	static void rotateFiles() throws IOException
	{
		if (mOutputFile != null)
		{
			mOutputFile.close();
			mOutputFile = null;
		}
		// The oldest file is deleted first so each rename has a free target: with 3 files,
		// ids.3.txt is deleted, then ids.2.txt becomes ids.3.txt and ids.txt becomes ids.2.txt;
		// failed deletes or renames of missing files are ignored.
		File file = new File(makeLogFilePath(maxNumFiles));
		file.delete();
		for (int i = maxNumFiles - 1; i >= 1; --i)
		{
			file = new File(makeLogFilePath(i));
			file.renameTo(new File(makeLogFilePath(i + 1)));
		}
	}

	static String makeLogFilePath(int num)
	{
		String str = "";
		// File 1 has no number, so makeLogFilePath(1) gives base/ids.txt and makeLogFilePath(2)
		// gives base/ids.2.txt.
		if (num != 1)
		{
			str = "." + Integer.toString(num);
		}
		return logFileBasePath + "/ids" + str + ".txt";
	}

	protected static String toString(Object object)
	{
		// A null message object is written as the text "(null);".
		return object == null ? "(null);" : object.toString();
	}

	protected static String getFileAndLineFromStacktrace(int stacktraceIndex)
	{
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		// The caller picks which frame to read; an index past the end of the stack throws
		// ArrayIndexOutOfBoundsException.
		StackTraceElement ste = stes[stacktraceIndex];
		return ste.getFileName() + ":" + ste.getLineNumber();
	}

	public static void e(Throwable t)
	{
		log(Log.ERROR, t, null, null);
	}

	public static void e(Object msg, Object... args)
	{
		log(Log.ERROR, null, msg, args);
	}

	public static void e(Throwable t, Object msg, Object... args)
	{
		log(Log.ERROR, t, msg, args);
	}

	public static void w(Throwable t)
	{
		log(Log.WARN, t, null, null);
	}

	public static void w(Object msg, Object... args)
	{
		log(Log.WARN, null, msg, args);
	}

	public static void w(Throwable t, Object msg, Object... args)
	{
		log(Log.WARN, t, msg, args);
	}

	public static void i(Throwable t)
	{
		log(Log.INFO, t, null, null);
	}

	public static void i(Object msg, Object... args)
	{
		log(Log.INFO, null, msg, args);
	}

	public static void i(Throwable t, Object msg, Object... args)
	{
		log(Log.INFO, t, msg, args);
	}

	public static void d(Throwable t)
	{
		log(Log.DEBUG, t, null, null);
	}

	public static void d(Object msg, Object... args)
	{
		log(Log.DEBUG, null, msg, args);
	}

	public static void d(Throwable t, Object msg, Object... args)
	{
		log(Log.DEBUG, t, msg, args);
	}

	public static void v(Throwable t)
	{
		log(Log.VERBOSE, t, null, null);
	}

	public static void v(Object msg, Object... args)
	{
		log(Log.VERBOSE, null, msg, args);
	}

	public static void v(Throwable t, Object msg, Object... args)
	{
		log(Log.VERBOSE, t, msg, args);
	}

	/** Trace log. */
	public static void t(Object msg, Object... args)
	{
		// Trace messages use INFO so they pass the minPriority filter that drops DEBUG and
		// VERBOSE.
		log(Log.INFO, null, msg, args);
	}

}
