/*
 * Runs the app's launch activity under Robolectric and plays React Native's JavaScript side in
 * Java: modules come from the packages MainApplication built, calls go through reflection, and
 * whatever a module sends to JS is printed and kept in events instead.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.defaults.DefaultReactHostDelegate;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherProvider;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the app's JavaScript side and React Native's module registry, which need the
 * native engine: it starts the app as Android does, takes the native modules and view managers from
 * the package list that MainApplication built, calls @ReactMethods as JS would, prints what comes
 * back and the events sent to JS, and binds services as Android would.
 */
public final class JsHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<? extends Activity> activity;
  public final HostContext context = new HostContext(app);
  public final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private final List<ReactPackage> packages;
  private final Map<String, ReactPackage> owners = new LinkedHashMap<>();
  private final Map<String, NativeModule> modules = new HashMap<>();
  private int nextTag = 10;
  private final ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), e -> {
    throw new RuntimeException(e);
  });

  /** Starts the activity that [intent] resolves to in the manifest (the launcher's when null). */
  public static JsHost start(Intent intent) throws Exception {
    return new JsHost(intent);
  }

  private JsHost(Intent intent) throws Exception {
    Intent launch = intent != null ? intent.setPackage(app.getPackageName())
        : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ResolveInfo target = app.getPackageManager().resolveActivity(launch, 0);
    if (target == null) throw new IllegalArgumentException("no activity of the app handles " + launch);
    launch.setClassName(app, target.activityInfo.name);
    activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), launch).setup();
    context.initializeMessageQueueThreads(queues);
    context.onHostResume(activity.get());
    Object reactHost = ((ReactApplication) app).getReactHost();
    Field delegate = reactHost.getClass().getDeclaredField("reactHostDelegate");
    delegate.setAccessible(true);
    packages = ((DefaultReactHostDelegate) delegate.get(reactHost)).getReactPackages();
    for (ReactPackage p : packages) {
      if (p instanceof BaseReactPackage) {
        for (String name : ((BaseReactPackage) p).getReactModuleInfoProvider().getReactModuleInfos().keySet()) owners.put(name, p);
      } else {
        for (NativeModule m : p.createNativeModules(context)) modules.put(m.getName(), m);
      }
    }
  }

  /** What the React host registered: each package's native modules and view managers. */
  public List<String> report() {
    List<String> lines = new ArrayList<>();
    for (ReactPackage p : packages) {
      List<String> mods = new ArrayList<>(), views = new ArrayList<>();
      owners.forEach((name, owner) -> { if (owner == p) mods.add(name); });
      if (p instanceof ViewManagerOnDemandReactPackage) views.addAll(((ViewManagerOnDemandReactPackage) p).getViewManagerNames(context));
      else for (ViewManager v : p.createViewManagers(context)) views.add(v.getName());
      lines.add(p.getClass().getName() + ": modules " + mods + ", view managers " + views);
    }
    return lines;
  }

  public NativeModule module(String name) {
    return modules.computeIfAbsent(name, n -> {
      ReactPackage owner = owners.get(n);
      NativeModule m = owner == null ? null : ((BaseReactPackage) owner).getModule(n, context);
      if (m != null) m.initialize();
      return m;
    });
  }

  public ViewManager viewManager(String name) {
    for (ReactPackage p : packages) {
      if (p instanceof ViewManagerOnDemandReactPackage) continue;
      for (ViewManager v : p.createViewManagers(context)) if (v.getName().equals(name)) return v;
    }
    return null;
  }

  public ThemedReactContext themedContext() {
    ThemedReactContext themed = new ThemedReactContext(context, activity.get(), "ValviNoMessenger", 1);
    themed.initializeMessageQueueThreads(queues);
    return themed;
  }

  /** Renders a ConnectionScanCamera view on the activity's screen at 640x480, as React Native does when JS renders one. */
  public android.view.View showScanView() {
    android.view.View view = viewManager("ConnectionScanCamera").createView(nextTag += 2, themedContext(), null, null, null);
    ((android.view.ViewGroup) activity.get().findViewById(android.R.id.content)).addView(view, new android.view.ViewGroup.LayoutParams(640, 480));
    ShadowLooper.idleMainLooper();
    return view;
  }

  /**
   * Calls `Module.method(args…)` (arguments as JSON literals) as JS would and answers what it
   * gave: the value, "rejected CODE: message", "threw …", or why it could not be called.
   */
  public String call(String call) throws Exception {
    int dot = call.indexOf('.'), open = call.indexOf('(');
    if (dot < 0 || open < dot || !call.endsWith(")")) return "not a call: " + call;
    String moduleName = call.substring(0, dot), methodName = call.substring(dot + 1, open);
    JSONArray args = new JSONArray("[" + call.substring(open + 1, call.length() - 1) + "]");
    NativeModule module = module(moduleName);
    if (module == null) return "unknown module " + moduleName;
    Method method = null;
    for (Method m : module.getClass().getMethods()) {
      int arity = m.getParameterCount();
      boolean promised = arity > 0 && m.getParameterTypes()[arity - 1] == Promise.class;
      if (m.getName().equals(methodName) && arity - (promised ? 1 : 0) == args.length()) method = m;
    }
    if (method == null) return "unknown method " + moduleName + "." + methodName + " with " + args.length() + " arguments";
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    for (int i = 0; i < args.length(); i++) {
      Object v = args.get(i);
      values[i] = v == JSONObject.NULL ? null : types[i] == double.class ? ((Number) v).doubleValue() : v;
    }
    String[] outcome = new String[1];
    if (types.length > args.length()) {
      values[args.length()] = Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (p, m, a) -> {
        if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : "Promise";
        synchronized (outcome) {
          if (outcome[0] == null) outcome[0] = m.getName().equals("resolve") ? String.valueOf(a[0]) : rejection(a);
        }
        return null;
      });
    }
    try {
      Object result = method.invoke(module, values);
      if (types.length == args.length()) outcome[0] = String.valueOf(result);
    } catch (InvocationTargetException e) {
      outcome[0] = "threw " + e.getCause();
    }
    await(() -> outcome[0] != null, 60_000);
    return outcome[0] == null ? "no answer" : outcome[0];
  }

  private static String rejection(Object[] a) {
    String code = a.length > 1 && a[0] instanceof String ? (String) a[0] : "E_UNSPECIFIED";
    String message = null;
    for (int i = a.length > 1 ? 1 : 0; i < a.length && message == null; i++) {
      if (a[i] instanceof String) message = (String) a[i];
      else if (a[i] instanceof Throwable) message = String.valueOf(((Throwable) a[i]).getMessage());
    }
    return "rejected " + code + ": " + message;
  }

  /** Runs the main looper until [done] holds or [millis] pass; answers whether it holds. */
  public boolean await(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      ShadowLooper.idleMainLooper();
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  private void emit(String line) {
    events.add(line);
    System.out.println("  event " + line);
  }

  /** The React context that modules and views get: JS modules and the event dispatcher print. */
  public final class HostContext extends BridgeReactContext implements EventDispatcherProvider {
    public final Map<ServiceConnection, ServiceController<? extends Service>> bound = new HashMap<>();

    HostContext(Application app) {
      super(app);
    }

    @SuppressWarnings("unchecked")
    @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
      // Unlike React Native, which queues the call for JavaScript, every call on a JS module here
      // only prints its first two arguments as an event.
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
        if (m.getDeclaringClass() != Object.class) emit(a[0] + " " + (a.length > 1 ? a[1] : null));
        return null;
      });
    }

    /**
     * Fixed at true, so modules act as though JavaScript were running.
     */
    @Override public boolean hasActiveReactInstance() {
      return true;
    }

    @Override public boolean isBridgeless() {
      return true;
    }

    @Override public EventDispatcher getEventDispatcher() {
      // Each call builds a new dispatcher that prints an event's name and data instead of
      // delivering it; every other dispatcher method does nothing.
      return (EventDispatcher) Proxy.newProxyInstance(EventDispatcher.class.getClassLoader(), new Class<?>[] {EventDispatcher.class}, (p, m, a) -> {
        if (m.getName().equals("dispatchEvent")) {
          Method data = Event.class.getDeclaredMethod("getEventData");
          data.setAccessible(true);
          emit(((Event<?>) a[0]).getEventName() + " " + data.invoke(a[0]));
        }
        return null;
      });
    }

    /** Binding creates the service and hands its binder over, as Android does for BIND_AUTO_CREATE. */
    @Override public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
      try {
        // Unlike Android, which runs one instance of a bound service for all of its bindings, each
        // call here creates a fresh service, and the flags are ignored.
        ServiceController<? extends Service> service =
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
        IBinder binder = service.get().onBind(intent);
        bound.put(connection, service);
        ComponentName name = intent.getComponent();
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        return true;
      } catch (ClassNotFoundException e) {
        return false;
      }
    }

    /** The last binding gone, a service that was only bound is destroyed. */
    @Override public void unbindService(ServiceConnection connection) {
      // Destroys at once the service made for this connection; an unknown connection is ignored,
      // where Android throws IllegalArgumentException.
      ServiceController<? extends Service> service = bound.remove(connection);
      if (service != null) service.destroy();
    }
  }

  /** Taps the posted notification: its content intent reaches the app as Android delivers it. */
  public void tapNotification() {
    android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
    if (manager.getActiveNotifications().length == 0) throw new IllegalStateException("no notification to tap");
    // Only the first active notification is tapped, and its saved intent goes to an activity even
    // when the PendingIntent targets something else.
    android.service.notification.StatusBarNotification posted = manager.getActiveNotifications()[0];
    if ((posted.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted.getTag(), posted.getId());
    Intent sent = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
    if (activity.get().isFinishing() || activity.get().isDestroyed()) Robolectric.buildActivity(activity.get().getClass(), sent).setup();
    else activity.newIntent(sent);
    ShadowLooper.idleMainLooper();
  }
}
