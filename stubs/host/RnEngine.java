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
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for React Native's native engine (Hermes, JSI, Fabric: Android-only libraries) under
 * Robolectric: JNI loads and initHybrid calls are no-ops, the React instance never finishes loading
 * (there is no JS bundle), Arguments hands out Java-only maps, and the inspector connection's C++
 * half is played in Java. Robolectric calls the hook before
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

  /** The C++ half of the inspector's packager connection: its WebSocket opens and closes through the Java delegate. */
  @Implements(className = "com.facebook.react.devsupport.CxxInspectorPackagerConnection")
  public static class Inspector {
    private String url;
    private java.io.Closeable socket;

    @Implementation protected void __constructor__(String url, String deviceName, String packageName) {
      this.url = url;
    }

    @Implementation public void connect() throws Exception {
      Class<?> delegate = Class.forName("com.facebook.react.devsupport.CxxInspectorPackagerConnection$DelegateImpl");
      Class<?> events = Class.forName("com.facebook.react.devsupport.CxxInspectorPackagerConnection$WebSocketDelegate");
      java.lang.reflect.Method open = delegate.getMethod("connectWebSocket", String.class, events);
      open.setAccessible(true);
      socket = (java.io.Closeable) open.invoke(ReflectionHelpers.callConstructor(delegate), url,
          ReflectionHelpers.callConstructor(events, ReflectionHelpers.ClassParameter.from(HybridData.class, new HybridData())));
    }

    @Implementation public void closeQuietly() throws java.io.IOException {
      if (socket != null) socket.close();
    }
  }

  @Implements(com.facebook.react.bridge.Arguments.class)
  public static class Arguments {
    @Implementation public static WritableMap createMap() { return new JavaOnlyMap(); }
    @Implementation public static WritableArray createArray() { return new JavaOnlyArray(); }
  }
}
