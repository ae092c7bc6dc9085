/*
 * Base activity for web screens that traces each lifecycle step with the subclass name passed to
 * its constructor and the current requestId. CookieTracker records the CookieManager's
 * accept-cookie setting when it is created, and setAcceptCookies turns acceptance on. onDestroy
 * removes all cookies and then puts the recorded setting back. onDestroy dereferences
 * cookieTracker, so a subclass has to assign it before the activity is destroyed.
 */
package com.garrobex.ids;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.Set;

abstract class WebActivity extends Activity {

    protected static class CookieTracker {

        private final Set<String> urls = new HashSet<String>();
        private final CookieManager cookieManager = CookieManager.getInstance();
        /**
         * The accept-cookie value in force when this tracker was built, put back by
         * restoreAceptCookies.
         */
        private final boolean savedAcceptCookie;

        public CookieTracker() {

            savedAcceptCookie = cookieManager.acceptCookie();
        }

        public void setAcceptCookies() {

            cookieManager.setAcceptCookie(true);
        }

        public void restoreAceptCookies() {

            cookieManager.setAcceptCookie(savedAcceptCookie);
        }

        public void trackUrl(final String url) {

            // Track only scheme, authority and path of the URL
            Uri start = Uri.parse(url);
            Uri simple = new Uri.Builder().
                scheme(start.getScheme()).
                authority(start.getAuthority()).
                path(start.getPath()).build();

            urls.add(simple.toString());
        }

        /**
         * removeAllCookie clears every cookie in the CookieManager, not just those for tracked
         * URLs.
         */
        public void clearCookies() {

            cookieManager.removeAllCookie();
        }
    }

    /**
     * Only read here for the lifecycle trace; it prints as null until a subclass assigns it.
     */
    protected RequestId requestId;
    protected CookieTracker cookieTracker;
    private final String _derivedClassName;

    protected WebActivity(final String derivedClassName) {

        _derivedClassName = derivedClassName;
    }

    @Override
    protected void onStart() {

        Ln.t("WebActivity - %s request_id=%s onStart", _derivedClassName, requestId);
        super.onStart();
    }

    @Override
    protected void onRestart() {

        Ln.t("WebActivity - %s request_id=%s onRestart", _derivedClassName, requestId);
        super.onRestart();
    }

    @Override
    protected void onResume() {

        Ln.t("WebActivity - %s request_id=%s onResume", _derivedClassName, requestId);
        super.onResume();
    }

    @Override
    public void onPause() {

        Ln.t("WebActivity - %s request_id=%s onPause", _derivedClassName, requestId);
        super.onPause();
    }

    @Override
    protected void onStop() {

        Ln.t("WebActivity - %s request_id=%s onStop", _derivedClassName, requestId);
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        Ln.t("WebActivity - %s request_id=%s onDestroy", _derivedClassName, requestId);
        super.onDestroy();

        // Clear cookies after super.onDestroy and restore the previous cookie policy
        cookieTracker.clearCookies();
        cookieTracker.restoreAceptCookies();
    }
}
