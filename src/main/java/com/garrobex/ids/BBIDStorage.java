/*
 * Keeps the client id, app guid, last boot time, request-token data, RP tokens and user properties
 * in one private SharedPreferences file. Every string except the client id and app guid is
 * encrypted with AES/CBC under a fresh random IV and stored as Base64 of the IV followed by the
 * ciphertext. The key is derived anew on each call from hwGuid, the stored app guid and the stored
 * client id. Because the key comes from values held in the same preferences, the client id and app
 * guid must be set before anything is encrypted, and changing either makes earlier values
 * undecryptable, which readers then see as null.
 */
package com.garrobex.ids;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages RP token and user properties storage.
 */
class BBIDStorage {

  private static final String REQ_TOKEN = "req_token";

  /**
   * These are the only property names clearUserProperties removes; properties stored under any
   * other name stay in place after it runs.
   */
  private static final String[] defPropName = {"urn:bbid:username",
                                               "urn:bbid:email",
                                               "urn:bbid:screenname",
                                               "urn:bbid:firstname",
                                               "urn:bbid:lastname",
                                               "urn:bbid:uid",
                                               "urn:bbid:swguid",
                                               "urn:bbid:dob",
                                               "urn:bbid:cc"};

  private static final String CLIENT_ID = "client_id";
  private static final String APP_GUID = "app_guid";
  private static final String SERVER_ENTROPY = "server_entropy";
  private static final String NONCE = "nonce";

  private final SharedPreferences _sharedPreferences;

  public BBIDStorage(final Context context) {
    _sharedPreferences = context.getSharedPreferences(
        "com.garrobex.ids.PREFERENCES",
        Context.MODE_PRIVATE
    );
  }

  /**
   * Stored unencrypted because it is an input to the encryption key; commit writes synchronously
   * before returning.
   */
  public void setClientId(final String clientId) {
    _sharedPreferences.edit().putString(CLIENT_ID, clientId).commit();
  }

  public String getClientId() {
    return _sharedPreferences.getString(CLIENT_ID, null);
  }

  public void setAppGuid(final String appGuid) {
    _sharedPreferences.edit().putString(APP_GUID, appGuid).commit();
  }

  public String getAppGuid() {
    return _sharedPreferences.getString(APP_GUID, null);
  }

  /**
   * Writes three entries keyed by tokName, tokName_SECRET and tokName_LOCAL_EXPIRY in one commit,
   * so they are saved together; a null argument stays null through encrypt, and putting null
   * removes that key in SharedPreferences.
   */
  public void setRpTokenInfo(final String tokName,
                             final String rpTok,
                             final String tokSecret,
                             final String localExpiry) {

    final String secretStr = tokName.concat("_SECRET");
    final String expiryStr = tokName.concat("_LOCAL_EXPIRY");

    Ln.d("BBIDStorage - setRpTokenInfo - Storing RPtoken info for %s",tokName);

    _sharedPreferences.edit()
        .putString(tokName, encrypt(rpTok))
        .putString(secretStr, encrypt(tokSecret))
        .putString(expiryStr, encrypt(localExpiry))
        .commit();

  }

  /**
   * Returns null both when no entry exists and when decryption fails, so callers cannot tell those
   * two cases apart.
   */
  public String getRpToken(final String tokName) {
    return decrypt(_sharedPreferences.getString(tokName, null));
  }

  public String getRpTokenSecret(final String tokName) {
    return decrypt(_sharedPreferences.getString(tokName.concat("_SECRET"), null));
  }

  public String getRpTokenLocalExpiry(final String tokName) {
    return decrypt(_sharedPreferences.getString(tokName.concat("_LOCAL_EXPIRY"), null));
  }

  public void clearRpToken(final String tokName) {
    setRpTokenInfo(tokName, null, null, null);
  }

  /**
   * Returns 0 when no boot time has been stored yet.
   */
  public long getLastBootTime() {
    return _sharedPreferences.getLong("LAST_BOOT_TIME", 0);
  }

  public void setLastBootTime(final long bootTime) {
    _sharedPreferences.edit().putLong("LAST_BOOT_TIME", bootTime).commit();
  }

  /**
   * All three values go in one commit; clearToken passes three nulls, which removes all three
   * keys.
   */
  public void setNonceAndServerEntropyAndReqToken(final String nonce,
                                                  final String serverEntropy,
                                                  final String reqToken) {
    _sharedPreferences.edit()
        .putString(NONCE, encrypt(nonce))
        .putString(SERVER_ENTROPY, encrypt(serverEntropy))
        .putString(REQ_TOKEN, encrypt(reqToken))
        .commit();
  }

  public String getNonce() {
    return decrypt(_sharedPreferences.getString(NONCE, null));
  }

  public String getServerEntropy() {
    return decrypt(_sharedPreferences.getString(SERVER_ENTROPY, null));
  }
  public String getReqToken(){
   return decrypt(_sharedPreferences.getString(REQ_TOKEN, null));
  }

  public void clearToken() {
    setNonceAndServerEntropyAndReqToken(null, null, null);
  }

  /**
   * All-or-nothing: returns null as soon as any requested name has no stored or decryptable value,
   * otherwise an array in the same order as propNames. Keys are the Base64 of each name's bytes,
   * matching what setUserProperties writes.
   */
  public Property[] getUserProperties(final String[] propNames) {


    final Property[] propCopy = new Property[propNames.length];

    for( int i = 0; i < propNames.length; ++i) {
      final String decrptValue = decrypt(_sharedPreferences.getString(StringUtils.toBase64(propNames[i].getBytes()), null));

      if (decrptValue == null) {
        Ln.i("BBIDStorage - One of the requested user properties not found in storage");
        Ln.d("BBIDStorage - Missing %s property in Storage", propNames[i]);
        return null;
      } else {
        propCopy[i] = new Property(propNames[i], decrptValue);
      }
    }

    return propCopy;

  }

  public void setUserProperties( final Property[] properties ) {

    // Commits once per property, so if encrypt throws partway through, the properties before it
    // remain stored.
    for( int i = 0; i < properties.length; ++i ) {
      _sharedPreferences.edit()
          .putString(StringUtils.toBase64(properties[i].name.getBytes()), encrypt(properties[i].value))
          .commit();
    }

    Ln.i("BBIDStorage - Stored user properties [%d] !",properties.length);
  }

  public void clearUserProperties()
  {

    Ln.i("BBIDStorage - Clearing user properties !");

    // Removes only the keys derived from defPropName, using the same Base64 key scheme as
    // setUserProperties.
    for( int i = 0; i < (defPropName.length); ++i )
      _sharedPreferences.edit().remove(StringUtils.toBase64(defPropName[i].getBytes())).commit();
  }

  /**
   * Null passes through as null so callers can clear keys; a CryptoException is rethrown unchecked
   * here, whereas decrypt logs it and returns null.
   */
  private String encrypt(final String data) {
    try {
      return data == null ?
          null : new Encrypter(getClientId(), getAppGuid()).encrypt(data);
    } catch (final CryptoException ex) {
      throw new RuntimeException("Unexpected CryptoException in encrypt", ex);
    }
  }

  private String decrypt(final String data) {
    String s = null;
    if (data != null) {
      try {
        s = new Encrypter(getClientId(), getAppGuid()).decrypt(data);
      } catch (final CryptoException ex) {
        Ln.e(ex, "Unexpected CryptoException in decrypt, returning null");
      }
    }
    return s;
  }

  /**
   * Holds the three key inputs. A new instance is made per call, so it always uses the client id
   * and app guid currently stored.
   */
  private static class Encrypter {
    private static final int IV_LENGTH = 16;
    private static final SecureRandom _secureRandom = new SecureRandom();

    private final String hwGuid;
    private final String clientId;
    private final String appGuid;

    public Encrypter(final String clientId, final String appGuid) {
      this.clientId = clientId;
      this.appGuid = appGuid;
      this.hwGuid = Settings.Secure.ANDROID_ID;
    }

    public String encrypt(final String data)
        throws CryptoException {
      final byte[] dataBytes = StringUtils.toBytes(data);

      final Key key = generateKey();

      // A fresh 16-byte random IV on each call makes equal plaintexts give different stored
      // strings.
      final byte[] iv = new byte[IV_LENGTH];
      _secureRandom.nextBytes(iv);

      final byte[] result;

      try {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        result = cipher.doFinal(dataBytes);
      } catch (final GeneralSecurityException ex) {
        throw new CryptoException(ex);
      }

      // Output layout: IV followed by the ciphertext
      final byte[] out = new byte[iv.length + result.length];
      // Example: a 5-byte value pads under PKCS7 to one 16-byte block, so out is 16 + 16 = 32
      // bytes and the Base64 string is 44 characters.
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(result, 0, out, iv.length, result.length);

      return StringUtils.toBase64(out);
    }

    public String decrypt(final String data)
        throws CryptoException {
      final byte[] dataBytes;

      try {
        dataBytes = StringUtils.fromBase64(data);
      } catch (final IllegalArgumentException ex) {
        throw new CryptoException("base64 failed to decode.", ex);
      }

      // Anything shorter than 16 bytes cannot hold the IV that encrypt puts in front, so it is
      // rejected before key derivation.
      if (dataBytes.length < IV_LENGTH) {
        throw new CryptoException("Value to decrypt is too short.");
      }

      final Key key = generateKey();

      try {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // Reads the IV from the first 16 bytes and decrypts only the bytes after them, mirroring
        // the layout encrypt writes.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(dataBytes, 0, IV_LENGTH));
        final byte[] result =
            cipher.doFinal(dataBytes, IV_LENGTH, dataBytes.length - IV_LENGTH);
        return StringUtils.toString(result);
      } catch (final GeneralSecurityException ex) {
        throw new CryptoException(ex);
      }
    }

    /**
     * Asks CryptoUtils.P_SHA256 for 16 bytes, giving an AES-128 key. The secret is hwGuid followed
     * by appGuid and the seed is clientId, so a change to any of them changes the key.
     */
    private Key generateKey()
        throws CryptoException {
      final byte[] secret = StringUtils.toBytes(hwGuid + appGuid);
      final byte[] random = StringUtils.toBytes(clientId);
      final byte[] key = CryptoUtils.P_SHA256(secret, random, 16);
      return new SecretKeySpec(key, "AES");
    }
  }
}
