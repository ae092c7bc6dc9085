package com.garrobex.ids;

/**
 * Error codes used in AZService API
 */
class AZServiceError {

  /**
   * This error code refers to the requested operation receiving an invalid parameter or the operation was not correctly called.
   */
  static final public int BAD_REQUEST = 70021;

  /**
   * This error code refers to an invalid or expired session.
   */
  static final public int SESSION_TIMEOUT = 70020;

  /**
   * This indicates the user is blacklisted.
   */
  static final public int BLACKLISTED = 70012;

  /**
   * This error code refers to the requested operation failing because authentication failed.
   */
  static final public int AUTHENTICATION_FAILED = 70022;

  /**
   * This error code refers to the requested operation failing because the user has cancelled the authentication.
   */
  static final public int AUTHENTICATION_CANCELLED = 70023;


  /**
   * This error code refers to a mismatch with a known user id.
   */
  static final public int KNOWN_UID_MISMATCH = 70024;

  /**
   * This error code indicates that the account has been deactivated.
   */
  static final public int ACCOUNT_DEACTIVATED = 70025;


  /**
   * The OAuth error codes take values 70030 to 70040, apart from the session and authentication
   * codes in the 7002x range. These numbers are part of the API, so renumbering any of them
   * changes what callers receive.
   */
  static final public int OAUTH_UNAUTHORIZED_CLIENT = 70031;
  static final public int OAUTH_ACCESS_DENIED = 70032;
  static final public int OAUTH_UNSUPPORTED_RESPONSE_TYPE = 70033;
  static final public int OAUTH_INVALID_SCOPE = 70034;
  static final public int OAUTH_SERVER_ERROR = 70035;
  static final public int OAUTH_TEMPORARILY_UNAVAILABLE = 70036;

  /**
   * This error code corresponds to OAuth2 "invalid_request" error code.
   */
  static final public int OAUTH_INVALID_REQUEST = 70030;

  /**
   * This error code corresponds to OAuth2 "invalid_client" error code.
   */
  static final public int OAUTH_INVALID_CLIENT = 70037;

  /**
   * This error code corresponds to OAuth2 "expired_grant" error code.
   */
  static final public int OAUTH_EXPIRED_GRANT = 70038;

  /**
   * This error code corresponds to OAuth2 "invalid_grant" error code.
   */
  static final public int OAUTH_INVALID_GRANT = 70039;

  /**
   * Last code in the OAuth range. The manage-account codes that follow start at 70050.
   */
  static final public int OAUTH_UNSUPPORTED_GRANT_TYPE = 70040;


  /**
   * The requested operation was cancelled by the user.
   */
  static final public int MANAGEACCOUNT_CANCELLED = 70051;

  /**
   * There was a failure in performing the requested operation.
   */
  static final public int MANAGEACCOUNT_FAILED = 70050;


  /**
   * Holds constants only, so the constructor is private to prevent instances.
   */
  private AZServiceError() {
  }
}
