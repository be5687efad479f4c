package host;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.runtime.internal.bolts.Task;
import com.facebook.react.runtime.internal.bolts.TaskCompletionSource;
import com.facebook.soloader.SoLoader;
import java.security.Security;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stand-in for React Native's native engine (Hermes, JSI, Fabric: Android-only libraries) under
 * Robolectric: JNI loads and initHybrid calls are no-ops, the React instance never finishes loading
 * (there is no JS bundle), and Arguments hands out Java-only maps. Robolectric calls the hook before
 * the Application is created; it also installs the device stand-ins that Android would provide.
 */
public final class RnEngine implements TestEnvironmentLifecyclePlugin {
  @Override public void onSetupApplicationState() {
    SoLoader.setInTestMode();
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    if (Security.getProvider(AndroidKeyStoreStub.NAME) == null) Security.addProvider(new AndroidKeyStoreStub());
  }

  @Implements(className = "com.facebook.react.soloader.OpenSourceMergedSoMapping")
  public static class SoMapping { @Implementation public void invokeJniOnload(String libraryName) {} }

  @Implements(className = "com.facebook.react.runtime.hermes.HermesInstance")
  public static class Hermes { @Implementation protected static HybridData initHybrid(boolean oldGen) { return new HybridData(); } }

  @Implements(className = "com.facebook.react.fabric.ComponentFactory")
  public static class Components { @Implementation protected static HybridData initHybrid() { return new HybridData(); } }

  @Implements(className = "com.facebook.react.runtime.ReactHostImpl")
  public static class Host {
    @Implementation protected Task<Object> getOrCreateReactInstanceTask() { return new TaskCompletionSource<Object>().getTask(); }
  }

  @Implements(className = "com.facebook.jni.HybridData")
  public static class Hybrid { @Implementation protected static void __staticInitializer__() {} }

  @Implements(className = "com.facebook.jni.HybridData$Destructor")
  public static class HybridDestructor { @Implementation protected static void deleteNative(long pointer) {} }

  @Implements(com.facebook.react.bridge.Arguments.class)
  public static class Arguments {
    @Implementation public static WritableMap createMap() { return new JavaOnlyMap(); }
    @Implementation public static WritableArray createArray() { return new JavaOnlyArray(); }
  }
}
