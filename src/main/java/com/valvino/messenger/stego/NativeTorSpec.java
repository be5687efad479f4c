/*
 * Abstract base for the native module exposed to JavaScript as "Tor". Every method except
 * getStatus is asynchronous and answers through a Promise, while getStatus is synchronous and
 * returns a String directly.
 */
package com.valvino.messenger.stego;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** TurboModule spec for the Tor native module. */
public abstract class NativeTorSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Tor";

  public NativeTorSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void startTor(Promise promise);

  /**
   * localPort arrives as a double, so an implementation must convert it to an integer port number.
   */
  @ReactMethod
  public abstract void addOnion(double localPort, Promise promise);

  /**
   * The private key is passed as Base64 text, since the bridge carries strings rather than byte
   * arrays.
   */
  @ReactMethod
  public abstract void addOnionWithKey(double localPort, String ed25519PrivKeyB64, Promise promise);

  @ReactMethod
  public abstract void removeOnion(String serviceId, Promise promise);

  /**
   * Because this is a blocking synchronous method, the status string is returned directly and the
   * JavaScript thread waits for it.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getStatus();

  @ReactMethod
  public abstract void getSocksPort(Promise promise);

  @ReactMethod
  public abstract void forgetOnionLookups(Promise promise);

  @ReactMethod
  public abstract void stopTor(Promise promise);
}
