/*
 * Gathers the app's diagnostic logs into a single private zip file. captureLogs first writes
 * device, version and account details into the log, then dumps the filtered logcat output into the
 * logs folder, then zips every regular file in that folder into a fixed-name file in the app's
 * private storage. When the crash reporting library is unavailable, that zip is encrypted with the
 * user's PIN and the encrypted file is zipped again under the same name, replacing the first zip.
 * A failure at any of these steps makes captureLogs return null instead of a file.
 */
package com.torrotia.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.torrotia.Alaska;
import com.torrotia.CrittercismWrapper;
import com.torrotia.IAlaska;
import com.torrotia.Ln;
import com.torrotia.SbCrypto;
import com.torrotia.core.ServiceLayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class does the legwork of capturing the contents of the application log
 * files
 */
public class LogCapture {

    /**
     * Capture the application logs into a zip file. When the crash reporting library is not
     * available, the zip is encrypted and wrapped in another zip.
     * @param activity the activity requesting the capture
     * @return the zip file with the captured logs
     */
    public static File captureLogs(Activity activity) {
        try {
            // This runs first so that the device and account details are written to the log files
            // before they are zipped.
            logInfoForCapture(activity);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e);
            return null;
        }

        // The dump goes into the logs folder so that findLogFiles picks it up with the other logs;
        // IO errors are swallowed here, so the zip may not contain it.
        captureLogcat(activity.getFilesDir().getAbsolutePath() + "/logs/logcat.txt");

        File zippedLogs = null;
        try {
            ArrayList<File> logFiles = findLogFiles(activity);
            // openFileOutput in MODE_PRIVATE replaces any earlier zip of the same name.
            createZipFile(activity, "bbm.android.logs.zip", logFiles);
            zippedLogs = activity.getFileStreamPath("bbm.android.logs.zip");
        } catch (IOException e) {
            Ln.e(e);
            return null;
        }

        // Encryption happens only when the crash reporting library is unavailable; otherwise the
        // plain zip is returned.
        boolean shouldEncrypt = !CrittercismWrapper.getInstance().isLibraryAvailable();
        if(null != zippedLogs && shouldEncrypt) {
        	String currentPIN = Alaska.getBbmdsModel().getMyPin();
        	// An empty PIN falls back to a fixed placeholder so that encryption can still go
        	// ahead.
        	if (TextUtils.isEmpty(currentPIN)) {
        		// Was not able to fetch PIN so lets just use some dummy to encrypt it
        		currentPIN = "00000000";
        	}
			String filePath = SbCrypto.encryptFile(zippedLogs.getAbsolutePath(), currentPIN);
			
			// An empty path from encryptFile means encryption failed, so no file is returned.
			if (TextUtils.isEmpty(filePath)) {
				Ln.e("Could not encrypt the zip");
				return null;
			}

            ArrayList<File> logFiles = new ArrayList<File>();
            logFiles.add(new File(filePath));
        	try {
                // The encrypted file is zipped on its own under the same name, which overwrites
                // the plain zip written above.
                createZipFile(activity, "bbm.android.logs.zip", logFiles);
            } catch (IOException e) {
                Ln.e(e);
                return null;
            }
            zippedLogs = activity.getFileStreamPath("bbm.android.logs.zip");
        }
        return zippedLogs;
    }

    private static void logInfoForCapture(Activity context) throws PackageManager.NameNotFoundException {
        // A NameNotFoundException from this lookup reaches captureLogs, which then returns null.
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        ServiceLayer.BbidCredentials bbid = ((IAlaska) context.getApplication()).getBbidCredentials();

        Ln.w("Capturing logs");
        Ln.w("Device MANUFACTURER=%s MODEL=%s VERSION=%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
        Ln.w("BBM version: %s (alaska-a git hash=%s)", pInfo.versionName, getGitHash(context));
        Ln.w("BBID=%s PIN=%s", bbid.bbid, bbid.pin);
    }

    /**
     * Capture the current logcat contents and dump them into a file
     */
    private static void captureLogcat(String pathName) {
        try {
            // The -d flag dumps the current buffer and exits, threadtime adds thread and time
            // columns, and *:S silences every tag except the one set to verbose.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime com.garrobex.ids:V *:S");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            FileOutputStream fos = new FileOutputStream(pathName);

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));

            String line = null;
            // Reads until the process closes its output, so this call blocks until logcat has
            // finished dumping.
            while ((line = reader.readLine()) != null) {
                out.write(line);
                out.write("\n");
            }
            out.close();
        } catch (IOException e) {
            // ignore
        }

    }	

    private static ArrayList<File> findLogFiles(Context context) {
        ArrayList<File> logFiles = new ArrayList<File>();
        File logDir = new File(context.getFilesDir(), "logs");

        File[] logFileArray = logDir.listFiles();
        for (File file : logFileArray) {
            if (file.isFile()) {
                logFiles.add(file);
            }
        }

        return logFiles;
    }

    private static void createZipFile(Context context, String zipFileName,
            ArrayList<File> files) throws IOException {
        ZipOutputStream zipper = newZipper(context, zipFileName);
        for (File file : files) {
            FileInputStream fis = new FileInputStream(file);
            addToZip(zipper, fis, file.getName());
            fis.close();
        }
        // Closing the zip stream finishes the archive and closes the underlying file stream.
        zipper.close();
    }

    private static ZipOutputStream newZipper(Context context, String zipFileName)
            throws FileNotFoundException {
        FileOutputStream dest = context.openFileOutput(zipFileName,
                Context.MODE_PRIVATE);
        return new ZipOutputStream(new BufferedOutputStream(dest));
    }

    private static void addToZip(ZipOutputStream out, InputStream in,
            String fileName) throws IOException {
        byte data[] = new byte[4096];
        BufferedInputStream input = new BufferedInputStream(in, 4096);
        ZipEntry entry = new ZipEntry(fileName);
        out.putNextEntry(entry);

        // Copies the data in 4096-byte chunks until read returns -1. The entry is left open; the
        // next putNextEntry or close ends it.
        for (int count = input.read(data, 0, 4096); count != -1; count = input
                .read(data, 0, 4096)) {
            out.write(data, 0, count);
        }
    }

    private static String getGitHash(Context context) {
        String ret = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("alaska_a_githash")));
            ret = br.readLine();
            br.close();
        } catch (IOException e) { /* ignore any error */  }

        // A missing asset or an empty file gives "??". A longer hash is cut to its first 10
        // characters, so a 40-character hash becomes its 10-character prefix.
        if (ret == null) {
            ret = "??";
        } else if (ret.length() > 10) {
            ret = ret.substring(0,10);
        }

        return ret;
    }

}
