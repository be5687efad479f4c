package c4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import com.facebook.react.ReactApplication;
import com.facebook.react.devsupport.BridgeDevSupportManager;
import com.facebook.react.devsupport.ChangeBundleLocationDialog;
import com.facebook.react.devsupport.DefaultDevSupportManagerFactory;
import com.facebook.react.devsupport.DevInternalSettings;
import com.facebook.react.devsupport.PerftestDevSupportManager;
import com.facebook.react.devsupport.ReactInstanceDevHelper;
import com.facebook.react.devsupport.ReleaseDevSupportManager;
import com.facebook.react.modules.systeminfo.AndroidInfoHelpers;
import contract.RequestMultiplePermissions;
import contract.StartActivityContract;
import host.JsHost;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kotlin.time.DurationUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CarriedClassesTest {
  @Test public void durationPacking() {
    assertEquals(11, Durations.a(5));
    assertEquals(14, Durations.c(7));
    assertEquals(6_000_000, Durations.b(3));
    assertEquals(Long.MAX_VALUE, Durations.b(Long.MAX_VALUE));
    assertEquals(2 * 5_000_000_000_000L + 1, Durations.d(5_000_000_000_000_000_000L));
    assertEquals(4_000_000_000L, Durations.intToDuration(2, DurationUnit.SECONDS));
    assertEquals(120_000_000_000L, Durations.intToDuration(1, DurationUnit.MINUTES));
    assertEquals(2 * 8_640_000_000_000_000L + 1, Durations.longToDuration(100_000_000L, DurationUnit.DAYS));
    assertEquals(1000, DurationUnits.convert(1, DurationUnit.SECONDS, DurationUnit.MILLISECONDS));
  }

  @Test public void activityResultContracts() {
    ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
    ComponentActivity activity = controller.get();
    String[] names = {Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};
    RequestMultiplePermissions permissions = new RequestMultiplePermissions();
    Intent request = permissions.createIntent(activity, names);
    assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
    assertEquals(List.of(names), List.of(request.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")));
    assertEquals(Map.of(), permissions.getSynchronousResult(activity, new String[0]).getValue());
    shadowOf(activity.getApplication()).grantPermissions(names[0]);
    assertNull(permissions.getSynchronousResult(activity, names));
    shadowOf(activity.getApplication()).grantPermissions(names);
    assertEquals(Map.of(names[0], true, names[1], true), permissions.getSynchronousResult(activity, names).getValue());
    Intent answer = new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", names)
        .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {0, -1});
    assertEquals(Map.of(names[0], true, names[1], false), permissions.parseResult(Activity.RESULT_OK, answer));
    assertEquals(Map.of(), permissions.parseResult(Activity.RESULT_CANCELED, answer));
    assertEquals(Map.of(), permissions.parseResult(Activity.RESULT_OK, new Intent()));

    ActivityResult[] got = new ActivityResult[1];
    ActivityResultLauncher<Intent> launcher = activity.registerForActivityResult(new StartActivityContract(), r -> got[0] = r);
    controller.start().resume();
    launcher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("valvino://presence")));
    ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Uri.parse("valvino://presence"), sent.intent.getData());
    shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
    assertEquals(Activity.RESULT_OK, got[0].getResultCode());
    assertEquals("v", got[0].getData().getStringExtra("k"));
  }

  @Test public void devSupportManagersAndBundleLocationDialog() throws Exception {
    JsHost host = JsHost.start(null);
    assertTrue(((ReactApplication) host.app).getReactHost().getDevSupportManager() instanceof ReleaseDevSupportManager);
    ReactInstanceDevHelper helper = (ReactInstanceDevHelper) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ReactInstanceDevHelper.class}, (p, m, a) -> null);
    Object bridge = new DefaultDevSupportManagerFactory().create(host.app, helper, "main.bundle", false, null, null, 1, null, null, null, null, true);
    assertEquals("main.bundle", ((BridgeDevSupportManager) bridge).getJSAppBundleName());

    DevInternalSettings settings = new DevInternalSettings(host.app, () -> {});
    settings.getPackagerConnectionSettings().setDebugServerHost("localhost:8088");
    List<String> typed = new ArrayList<>();
    for (int button : new int[] {4, 5}) {
      ChangeBundleLocationDialog.INSTANCE.show(host.activity.get(), settings, typed::add);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(host.app.getString(com.facebook.react.R.string.catalyst_change_bundle_location), shadowOf(dialog).getTitle());
      LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
      EditText input = (EditText) layout.getChildAt(1);
      assertEquals("localhost:8088", input.getText().toString());
      input.setText("elsewhere:1");
      ((LinearLayout) layout.getChildAt(2)).getChildAt(0).performClick();
      assertEquals("localhost:8088", input.getText().toString());
      ((LinearLayout) layout.getChildAt(2)).getChildAt(1).performClick();
      assertEquals(AndroidInfoHelpers.getServerHost(host.app), input.getText().toString());
      input.setText("localhost:9090");
      layout.getChildAt(button).performClick();
      assertFalse(dialog.isShowing());
    }
    assertEquals(List.of("localhost:9090"), typed);
  }

  @Test public void perftestInspectorOpensAndClosesItsConnection() throws Exception {
    JsHost host = JsHost.start(null);
    List<String> seen = Collections.synchronizedList(new ArrayList<>());
    MockWebServer packager = new MockWebServer();
    packager.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket socket, Response response) {
        seen.add("open");
      }

      @Override public void onClosing(WebSocket socket, int code, String reason) {
        seen.add("closing");
        socket.close(code, null);
      }
    }));
    packager.start();
    PerftestDevSupportManager perftest = new PerftestDevSupportManager(host.app);
    perftest.getDevSettings().getPackagerConnectionSettings().setDebugServerHost("localhost:" + packager.getPort());
    perftest.startInspector();
    assertTrue(host.await(() -> seen.contains("open"), 10_000));
    assertTrue(packager.takeRequest().getPath().startsWith("/inspector/device"));
    perftest.stopInspector();
    assertTrue(host.await(() -> seen.contains("closing"), 10_000));
    packager.shutdown();
  }
}
