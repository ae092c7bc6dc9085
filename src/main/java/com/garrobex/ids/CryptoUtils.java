/*
 * Derives a signing key and signs strings with HMAC-SHA256. createTokenSecret uses the
 * Base64-decoded server entropy as the HMAC key and the nonce bytes as the seed for P_SHA256,
 * producing 32 bytes. computeSignature keys HMAC-SHA256 with such bytes over a string and returns
 * the MAC Base64-encoded. Algorithm and key errors surface as CryptoException.
 */
package com.garrobex.ids;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * A null or empty tokenSecret makes SecretKeySpec throw IllegalArgumentException, which is not
     * caught here.
     */
    public static String computeSignature(final String content, final byte[] tokenSecret) throws CryptoException {
        try {
            final Mac mac = Mac.getInstance("HMACSHA256");
            mac.init(new SecretKeySpec(tokenSecret, "HMACSHA256"));
            String signature = StringUtils.toBase64(mac.doFinal(StringUtils.toBytes(content)));
            return signature;
        } catch (GeneralSecurityException ex) {
            String errMessage = "Error in computeSignature: " + ex.getLocalizedMessage();
            throw new CryptoException(errMessage, ex);
        }
    }

    public static byte[] createTokenSecret(String originalServerEntropy, String originalNonce) throws CryptoException {
        return P_SHA256(StringUtils.fromBase64(originalServerEntropy), StringUtils.toBytes(originalNonce), 32);
    }

    /**
     * Expands secret and seed to required bytes: A starts as seed, and each round sets A to
     * HMAC(secret, A) and then appends HMAC(secret, A followed by seed). Each SHA-256 block is 32
     * bytes, so required 32 takes one round, required 40 takes two with only the first 8 bytes of
     * the second block used, and required 0 returns an empty array.
     */
    public static byte[] P_SHA256(final byte[] secret, final byte[] seed, int required) throws CryptoException {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            byte[] out = new byte[required];
            int offset = 0;
            byte[] hmacA = seed;
            while (required > 0) {
                final SecretKeySpec key = new SecretKeySpec(secret, "HMACSHA256");

                mac.init(key);
                mac.update(hmacA);
                hmacA = mac.doFinal();

                mac.reset();
                mac.init(key);
                mac.update(hmacA);
                mac.update(seed);

                final byte[] tmp = mac.doFinal();

                final int tocpy = min(required, tmp.length);
                System.arraycopy(tmp, 0, out, offset, tocpy);
                offset += tocpy;
                required -= tocpy;
            }

            return out;
        } catch (final NoSuchAlgorithmException e) {
            String errMessage = "Error in createTokenSecret: " + e.getLocalizedMessage();
            throw new CryptoException(errMessage, e);
        } catch (final InvalidKeyException e) {
            String errMessage = "Error in P_SHA256: " + e.getLocalizedMessage();
            throw new CryptoException(errMessage, e);
        }
    }

    private static int min(final int a, final int b) {
        return a <= b ? a : b;
    }

}
