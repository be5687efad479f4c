package host;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's biometric sensor: the system prompt answers at once as the setting
 * says, "match" (a strong biometric matched) or "error" (the user cancelled).
 */
@Implements(BiometricPrompt.class)
public class Biometrics {
  public static volatile String answer = "match";

  @Implementation
  protected void authenticate(CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
    authenticate(null, cancel, executor, callback);
  }

  @Implementation
  protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
    if ("match".equals(answer)) {
      executor.execute(() -> callback.onAuthenticationSucceeded(new AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    } else {
      executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication cancelled"));
    }
  }
}
