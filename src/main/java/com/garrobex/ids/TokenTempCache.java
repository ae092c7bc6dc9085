/*
 * Keeps an in-memory copy of up to five relying-party tokens, each with its secret and a local
 * deadline in seconds on the SystemClock.elapsedRealtime clock, keyed by a fixed appliesTo URN.
 * The five TokenInfo entries are static, so every TokenTempCache instance shares them, and each
 * entry loads its stored copy from IDS.getBbidStorage() once, when the class is initialized.
 * saveToken shortens the server's lifetime and stores the result both in memory and in storage.
 * isTokenValid, retrieveRpToken and retrieveTokenParams read the entry, and clearRPToken wipes
 * both copies. Every public method goes through getTokenInfo, which maps an appliesTo string to
 * its entry or to null.
 */
package com.garrobex.ids;

import android.os.SystemClock;

public class TokenTempCache {

    /**
     * Storage keys for the five token slots; getTokenTypeStr returns one of these for log text.
     */
    public static final String SIP_TOKEN_NAME = "SIP_TOKEN";
    public static final String BBM_TOKEN_NAME = "BBM_TOKEN";
    public static final String CHANNEL_TOK_NAME = "CHANNELS_TOKEN";
    public static final String DREAMS_ADS_TOK_NAME = "DREAMS_ADS_TOKEN";
    public static final String DREAMS_TAG_TOK_NAME = "DREAMS_TAG_TOKEN";

    /**
     * One token slot; an empty rpToken and tokenSecret together with localExpiry 0 mark it as
     * holding no token.
     */
    private static class TokenInfo {
        final String tokName;
        String rpToken;
        String tokenSecret;
        long localExpiry;

        /**
         * Loads the slot from storage only when token, secret and a parseable nonzero expiry are
         * all present; otherwise the slot starts empty.
         */
        public TokenInfo(String name) {
            String token;
            String tokSecret;
            long expiry = 0;
            tokName = name;
            token = IDS.getBbidStorage().getRpToken(tokName);
            if(null!=token) {
                tokSecret = IDS.getBbidStorage().getRpTokenSecret(tokName);
                if(null!=tokSecret) {
                    String expiryStr = IDS.getBbidStorage().getRpTokenLocalExpiry(tokName);
                    try {
                        // A null expiry string also lands in the catch, since Long.parseLong
                        // throws NumberFormatException for null; the stored entry is then cleared
                        // so the bad record is not loaded again.
                        expiry = Long.parseLong(expiryStr);
                    } catch (NumberFormatException nfe) {
                        Ln.t("TokenTempCache - TokenInfo [%s]- Invalid time stamp in Storage", tokName);
                        expiry = 0;
                        IDS.getBbidStorage().clearRpToken(tokName);
                    }
                } else tokSecret = null;
            } else tokSecret = null;

            if ( ( null!=token ) && ( null!=tokSecret ) && (0 != expiry) ) {
                Ln.t("TokenTempCache - TokenInfo [%s] Found in Storage -- Loading up", tokName);
                rpToken = token;
                tokenSecret = tokSecret;
                localExpiry = expiry;
            } else {
                Ln.t("TokenTempCache - TokenInfo [%s] NOT Found in Storage", tokName);
                rpToken = "";
                tokenSecret = "";
                localExpiry = 0;
            }
        }
    }
    /**
     * Built during class initialization, so the first use of TokenTempCache triggers five storage
     * reads.
     */
    private static final TokenInfo __sipToken = new TokenInfo(SIP_TOKEN_NAME);
    private static final TokenInfo __bbmToken = new TokenInfo(BBM_TOKEN_NAME);
    private static final TokenInfo __channelsToken = new TokenInfo(CHANNEL_TOK_NAME);
    private static final TokenInfo __dreamsAdsToken = new TokenInfo(DREAMS_ADS_TOK_NAME);
    private static final TokenInfo __dreamsTagToken = new TokenInfo(DREAMS_TAG_TOK_NAME);


    /**
     * Returns true only while localExpiry is still ahead of the elapsedRealtime clock in seconds:
     * localExpiry 52700 at a clock of 52000 s gives a delta of 700 and true. An unknown appliesTo
     * or an empty slot returns false.
     */
    public boolean isTokenValid(String appliesTo) {

        TokenInfo tokInfo = getTokenInfo(appliesTo);

        if(null==tokInfo) {
            Ln.w("TokenTempCache - isTokenValid - No token reference found for - %s", appliesTo);
            return false;
        }

        if(tokInfo.rpToken.isEmpty() || tokInfo.tokenSecret.isEmpty()) {
            Ln.d("TokenTempCache - isTokenValid - %s not found", tokInfo.tokName);
            return false;
        }

        long localTime = SystemClock.elapsedRealtime()/1000;

        long expiryDelta = tokInfo.localExpiry - localTime;

        if(expiryDelta > 0) {
            Ln.d("TokenTempCache - isTokenValid - TOK : %s is Valid for %d", appliesTo, expiryDelta);
            return true;
        } else {
            Ln.t("TokenTempCache - isTokenValid - %s expired!",tokInfo.tokName);
            // An expired slot is emptied in memory only; its stored record is left as it is.
            tokInfo.rpToken = "";
            tokInfo.tokenSecret = "";
            tokInfo.localExpiry = 0;
            return false;
        }
    }

    /**
     * expiry is the token lifetime in seconds as a decimal string; an unparseable or zero value
     * empties the in-memory slot and leaves storage alone.
     */
    public void saveToken(String appliesTo, String rpToken, String tokenSecret, String expiry) {
        TokenInfo tokInfo = getTokenInfo(appliesTo);

        if(null==tokInfo) {
            Ln.w("TokenTempCache - saveToken - %s : No reference found !", getTokenTypeStr(appliesTo));
            return;
        }

        // Convert expiry seconds to time delta from now
        long expiryTime = 0;
        try {
            expiryTime = Long.parseLong(expiry);
        }
        catch (NumberFormatException nfe) {
            Ln.w("TokenTempCache - saveToken - %s : exception during int conversion for expiry - %s", tokInfo.tokName, expiry);
        }

        if(0 == expiryTime) {
            Ln.w("TokenTempCache - saveToken - %s : Expiry time is still 0, weird", tokInfo.tokName);
            tokInfo.rpToken = "";
            tokInfo.tokenSecret = "";
            tokInfo.localExpiry = 0;
            return;
        }

        // Set the token valid for an expiry period - 1/4 the time it actually is!
        // Unless its an expiry period > 100000 secs, then just deduct 25000 secs!
        if(expiryTime > 100000) {
            // Worked example: expiry "200000" becomes 175000 here, while "3600" takes the else
            // branch and becomes 3600 - 900 = 2700.
            expiryTime -= 25000;
        } else {
            expiryTime -= expiryTime/4;
        }

        // Turns the lifetime into an absolute deadline on the same seconds clock that isTokenValid
        // compares against: with the clock at 50000 s and 2700 s left, localExpiry becomes 52700.
        long localTime = SystemClock.elapsedRealtime()/1000;

        localTime += expiryTime;

        tokInfo.localExpiry = localTime;
        tokInfo.rpToken = rpToken;
        tokInfo.tokenSecret = tokenSecret;

        // The deadline is stored as its decimal string, which is the form the TokenInfo
        // constructor parses back.
        IDS.getBbidStorage().setRpTokenInfo(tokInfo.tokName, rpToken, tokenSecret, Long.toString(localTime));
    }

    /**
     * Returns "" for a known slot that holds no token and null only for an unknown appliesTo;
     * expiry is not checked here.
     */
    public String retrieveRpToken(String appliesTo) {
        TokenInfo tokInfo = getTokenInfo(appliesTo);

        if(null==tokInfo) {
            return null;
        }

        return tokInfo.rpToken;

    }

    /**
     * Returns TOKEN_SECRET and EXPIRES_IN (seconds left, as a string) while the deadline is ahead,
     * else null; unlike isTokenValid it leaves an expired slot untouched.
     */
    public TokenParam [] retrieveTokenParams(String appliesTo) {
        TokenInfo tokInfo = getTokenInfo(appliesTo);

        if(null==tokInfo) {
            return null;
        }

        long secondsRemaining = tokInfo.localExpiry - SystemClock.elapsedRealtime()/1000;

        if( secondsRemaining > 0 ) {
            TokenParam [] params = new TokenParam[2];
            params[0] = new TokenParam("TOKEN_SECRET", tokInfo.tokenSecret);
            params[1] = new TokenParam("EXPIRES_IN", Long.toString(secondsRemaining) );
            return params;
        }
        return null;
    }

    /**
     * Empties the slot in memory and in storage; an unknown appliesTo does nothing.
     */
    public void clearRPToken(String appliesTo) {
        TokenInfo tokInfo = getTokenInfo(appliesTo);

        if (null==tokInfo) return;

        tokInfo.localExpiry = 0;
        tokInfo.rpToken = "";
        tokInfo.tokenSecret = "";

        IDS.getBbidStorage().clearRpToken(tokInfo.tokName);

        Ln.t("TokenTempCache - clearRPToken - %s CLEARED!", tokInfo.tokName);
    }

    public static final String getTokenTypeStr(String appliesTo) {
        TokenInfo tokInfo = getTokenInfo(appliesTo);

        if(null==tokInfo) {
            return "Unknown_TOKEN";
        }

        return tokInfo.tokName;

    }

    /**
     * appliesTo must be non-null, since equals is called on it; any string other than the five
     * URNs gives null, which each caller treats as an unknown token.
     */
    private static final TokenInfo getTokenInfo(String appliesTo) {
        TokenInfo rc = null;

        if ( appliesTo.equals("urn:bbid:v1:sipalaska") ) {
            rc = __sipToken;
        } else if ( appliesTo.equals("urn:bbid:v1:bbmalaska") ) {
            rc = __bbmToken;
        } else if ( appliesTo.equals("urn:bbid:v1:bbmchannels-alaska") ) {
            rc = __channelsToken;
        } else if ( appliesTo.equals("urn:bbid:v1:dreams-ads-alaska") ) {
            rc = __dreamsAdsToken;
        } else if ( appliesTo.equals("urn:bbid:v1:dreams-tag-alaska") ) {
            rc = __dreamsTagToken;
        } else {
            Ln.w("TokenTempCache - getTokenInfo - Could not get reference! - Unknown AppliesTo");
        }

        return rc;
    }
}
