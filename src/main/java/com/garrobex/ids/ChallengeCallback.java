/*
 * Bridges a challenge request to native code: call(request_id, level) wraps a native call, using
 * the callback and data pointers given to the constructor, in a Runnable handed to the inherited
 * call(int, Runnable), logging entry and exit.
 */
package com.garrobex.ids;

class ChallengeCallback extends JniCallback implements IChallengeCallback {
  public ChallengeCallback(final long callback_pointer, final long data_pointer) {
    super(callback_pointer, data_pointer);
  }

  @Override
  public void call(final int request_id, final int level) {
    call(request_id, new Runnable() {
      @Override
      public void run() {
        Ln.t("enter ChallengeCallback request_id=%d level=%d", request_id, level);
        try {
          call(callback_pointer, data_pointer, request_id, level);
        } finally {
          Ln.t("exit ChallengeCallback request_id=%d", request_id);
        }
      }
    });
  }

  private native void call(long callbackPointer, long dataPointer, int requestId, int level);
}
