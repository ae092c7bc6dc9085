package com.torrotia.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Util {
    private static Boolean throwExceptionOnCheckState = null;

    /**
     * Open a raw file and return a String of its content.
     * <p>
     * Raw file must still be handled as a String so it can be formatted before use.
     * i.e to inject some Java argument inside. Be aware of content size!
     * 
     * @param context Must contain the correct resources and Assets
     * @param fileID ID of the raw file you want to open
     * @return String with the raw content
     * @throws IOException When the file is not found and Android cannot open it
     */
    public static String openRawResourceToString(Context context, int fileID) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        InputStream inputStream = context.getResources().openRawResource(fileID);
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            sb.write(buffer, 0, count);
        }
        inputStream.close();

        return sb.toString();
    }

    /**
     * Closes the stream if there is one, logging rather than throwing a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Ln.e(e);
            }
        }
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static int compareLong(long difference) {
        if (difference < 0) {
            return -1;
        } else if (difference > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public static void showDefaultToast(Context context, String text) {
        final ViewGroup root = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

        Toast toast = new Toast(context);
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.default_toast_view, root, false);
        TextView txt = (TextView) toastRoot.findViewById(R.id.default_toast_view);
        txt.setText(text);

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();
    }

    public static void showCustomToast(Context context, String text, int gravity, int xOffset, int yOffset, int lenght) {
        final ViewGroup root = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

        Toast toast = new Toast(context);
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.default_toast_view, root, false);
        TextView txt = (TextView) toastRoot.findViewById(R.id.default_toast_view);
        txt.setText(text);

        toast.setDuration(lenght);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.setView(toastRoot);
        toast.show();
    }

    public static void showKeyboard(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, false);
    }

    public static void hideKeyboard(Activity activity, boolean removeFocus) {
        if (activity != null && !activity.isFinishing()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (removeFocus) {
                    view.clearFocus();
                }
            }
        }
    }

    /**
     * Checks a condition and finishes the activity if the state check fails, for example,
     * if an expected callback or Intent field or expected to be there was not.
     *
     * If the application version is "1.0" or does not start with "1", a failed check
     * throws an exception; otherwise the error is logged and the activity is finished.
     *
     * @param expression returns true if state is fine, if false, execution is stopped in a clean way
     * @param errorMessage informations about the error
     * @return true if the check failed (the activity is finishing), false if state is fine
     * @throws IllegalStateException when the check fails and the version requires throwing
     */
    public static boolean checkStateOrFinish(Activity activity, boolean expression, Object errorMessage) {
        if (!expression) {
            // Lazy init of throw condition.
            if (null == throwExceptionOnCheckState) {
                String versionName = "??";
                try {
                    versionName = Alaska.getInstance().getVersionName();
                } catch (PackageManager.NameNotFoundException e) {
                }
                throwExceptionOnCheckState = (versionName.equals("1.0") || !versionName.startsWith("1"));
            }
            if (throwExceptionOnCheckState) {
                throw new IllegalStateException(String.valueOf( errorMessage ));
            } else {
                Ln.e(errorMessage);
                activity.finish();
            }
        }

        return !expression;
    }
}
