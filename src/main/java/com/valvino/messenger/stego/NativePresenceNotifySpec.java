/*
 * Abstract base declaring the JavaScript-facing methods of a native module registered as
 * "PresenceNotify", with a subclass supplying their bodies. All three methods are asynchronous and
 * return their results through a Promise rather than a return value.
 */
package com.valvino.messenger.stego;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** TurboModule spec for the PresenceNotify native module. */
public abstract class NativePresenceNotifySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PresenceNotify";

  public NativePresenceNotifySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The count arrives as a double because JavaScript numbers cross the bridge as doubles, so an
   * implementation must convert it before using it as an integer.
   */
  @ReactMethod
  public abstract void updateAggregateCount(double count, Promise promise);

  @ReactMethod
  public abstract void cancelAggregate(Promise promise);

  @ReactMethod
  public abstract void consumePendingDeepLink(Promise promise);
}
