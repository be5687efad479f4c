/*
 * Abstract base declaring every method the "StegoCore" native module exposes to JavaScript, with
 * StegoCoreModule supplying the bodies. Methods marked isBlockingSynchronousMethod return their
 * value directly and block the JavaScript thread until they finish. The rest return void and
 * deliver a result or an error through their Promise argument. Binary data travels as Base64 text
 * in String parameters, and numeric arguments arrive as double.
 */
package com.valvino.messenger.stego;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** TurboModule spec for the StegoCore native module. */
public abstract class NativeStegoCoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * StegoCorePackage repeats this string literally in getModule and in its module info map, so all
   * three must stay equal or module lookup returns null.
   */
  public static final String NAME = "StegoCore";

  public NativeStegoCoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * As a synchronous method it returns a double, the bridge's number type, and the JavaScript
   * caller waits for it.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getVersionCode();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getFilesDir();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCacheDir();

  /**
   * The file and asset operations are asynchronous, so failures should surface as Promise
   * rejections rather than thrown exceptions.
   */
  @ReactMethod
  public abstract void readFileBase64(String path, Promise promise);

  @ReactMethod
  public abstract void copyAsset(String assetName, String destPath, Promise promise);

  @ReactMethod
  public abstract void deleteFile(String path, Promise promise);

  @ReactMethod
  public abstract void listCacheFileNames(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double pqcSelfTest();

  @ReactMethod
  public abstract void cryptoSelfTest(Promise promise);

  /**
   * The key operations are synchronous and return their output as a single String, so slow work
   * here stalls the JavaScript thread.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String kemKeypair();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String kemEncaps(String pkB64);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String kemDecaps(String skB64, String ctB64);

  /**
   * outLen arrives as a double, so an implementation must convert it to an integer length and
   * decide how to handle fractional or negative values.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String kdf(String ss, String info, double outLen);

  /**
   * Unlike the synchronous key helpers, wrapping and unwrapping are asynchronous and answer
   * through the Promise.
   */
  @ReactMethod
  public abstract void wrapSecret(String secretB64, Promise promise);

  @ReactMethod
  public abstract void unwrapSecret(String blobB64, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sha3_256(String dataB64);

  /**
   * These declare checked java.security and javax.crypto exceptions, so an implementation may let
   * them propagate instead of catching them. Being synchronous, they have no Promise to reject.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String aesGcmSeal(String keyB64, String nonceB64, String aadB64, String ptB64)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
             BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String aesGcmOpen(String keyB64, String nonceB64, String aadB64, String ctB64)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
             BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

  /**
   * n arrives as a double and must be converted to a byte count by the implementation.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String randomBytes(double n);

  /**
   * In the identity group, installation, creation, unlocking, signing and wiping are asynchronous,
   * while status queries such as identityHasV2 and identityIsUnlocked answer synchronously with a
   * boolean.
   */
  @ReactMethod
  public abstract void identityInstall(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean identityHasV2();

  @ReactMethod
  public abstract void identityCreateV2(String displayName, String passphrase, Promise promise);

  @ReactMethod
  public abstract void identityUnlock(String passphrase, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean identityLock();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean identityIsUnlocked();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean identityBioUnlockEnabled();

  @ReactMethod
  public abstract void identityUnlockWithBiometric(Promise promise);

  /**
   * Takes both the new setting and the passphrase in one asynchronous call.
   */
  @ReactMethod
  public abstract void identitySetBioUnlockEnabled(boolean enable, String passphrase, Promise promise);

  @ReactMethod
  public abstract void identityPublicV2(Promise promise);

  @ReactMethod
  public abstract void identitySignV2(String msgB64, Promise promise);

  @ReactMethod
  public abstract void identitySign(String msgB64, Promise promise);

  @ReactMethod
  public abstract void sigVerify(String pubB64, String msgB64, String sigB64, Promise promise);

  @ReactMethod
  public abstract void identityChangePassphraseV2(String oldPassphrase, String newPassphrase, Promise promise);

  @ReactMethod
  public abstract void identityWipeV2(Promise promise);

  @ReactMethod
  public abstract void identityWipe(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String oqsVersion();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double pqcKatSelfTest();

  /**
   * All inputs and the result are passed as Base64Url strings.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String cpaceStart(String passphrase, String verifierB64Url, String clientSlotB64Url, String serverSlotB64Url);

  /**
   * role is passed as a double, like every other JavaScript number, and the remaining inputs are
   * Base64Url strings.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String cpaceFinish(double role, String passphrase, String verifierB64Url, String clientSlotB64Url, String serverSlotB64Url, String stateB64Url, String peerMessageB64Url);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String onionKeygen();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String biometricCanAuthenticate();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean biometricIsEmulator();

  /**
   * This is asynchronous, unlike the two synchronous biometric queries above it.
   */
  @ReactMethod
  public abstract void biometricAuthenticate(String _prompt, Promise promise);
}
