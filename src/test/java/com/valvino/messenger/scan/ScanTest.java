package com.valvino.messenger.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import host.CameraX;
import host.JsHost;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  private static File picture(String text) throws Exception {
    BitMatrix bits = text == null ? new BitMatrix(240, 160) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 160);
    BufferedImage image = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < bits.getWidth(); x++) for (int y = 0; y < bits.getHeight(); y++) image.setRGB(x, y, bits.get(x, y) ? 0 : 0xffffff);
    File file = File.createTempFile("scan", ".png");
    ImageIO.write(image, "png", file);
    return file;
  }

  private static JsHost host(String permission, boolean granted) throws Exception {
    JsHost host = JsHost.start(null);
    if (granted) shadowOf(host.app).grantPermissions(permission);
    else shadowOf(host.app).denyPermissions(permission);
    return host;
  }

  @After public void reset() {
    CameraX.fails = false;
    CameraX.rotation = 0;
  }

  @Test public void reportsEachCodeOnceAtEveryRotation() throws Exception {
    JsHost host = host(Manifest.permission.CAMERA, true);
    CameraX.picture = picture("valvino:pair:one");
    for (int rotation : new int[] {0, 90, 180, 270}) {
      CameraX.rotation = rotation;
      View view = host.showScanView();
      assertTrue(host.await(() -> !host.events.isEmpty(), 5000));
      host.await(() -> false, 500);
      assertEquals("rotation " + rotation, List.of("topCode {value=valvino:pair:one}"), host.events);
      ((ViewGroup) view.getParent()).removeView(view);
      host.events.clear();
    }
    host.showScanView();
    assertTrue(host.await(() -> host.events.size() == 1, 5000));
    CameraX.picture = picture("valvino:pair:two");
    assertTrue(host.await(() -> host.events.size() == 2, 5000));
    assertEquals("topCode {value=valvino:pair:two}", host.events.get(1));
  }

  @Test public void noCodeNoEvent() throws Exception {
    JsHost host = host(Manifest.permission.CAMERA, true);
    CameraX.picture = picture(null);
    host.showScanView();
    host.await(() -> false, 1000);
    assertEquals(List.of(), host.events);
  }

  @Test public void deniedCameraIsReportedOncePerView() throws Exception {
    JsHost host = host(Manifest.permission.CAMERA, false);
    View view = host.showScanView();
    ViewGroup parent = (ViewGroup) view.getParent();
    parent.removeView(view);
    parent.addView(view, new ViewGroup.LayoutParams(640, 480));
    host.await(() -> false, 300);
    assertEquals(List.of("topUnavailable {reason=denied}"), host.events);
  }

  @Test public void failingProviderIsUnavailable() throws Exception {
    CameraX.fails = true;
    JsHost host = host(Manifest.permission.CAMERA, true);
    host.showScanView();
    assertTrue(host.await(() -> host.events.equals(List.of("topUnavailable {reason=unavailable}")), 2000));
  }

  @Test public void detachingStopsTheCamera() throws Exception {
    JsHost host = host(Manifest.permission.CAMERA, true);
    CameraX.picture = picture(null);
    View view = host.showScanView();
    assertEquals(2, CameraX.bound.size());
    ((ViewGroup) view.getParent()).removeView(view);
    assertEquals(List.of(), CameraX.bound);
  }
}
