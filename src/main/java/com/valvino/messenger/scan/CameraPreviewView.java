package com.valvino.messenger.scan;

import F3.v_2;

import L.c_2;
import L.d_2;

import N.m_2;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.f_2;
import androidx.camera.core.n;
import androidx.camera.lifecycle.e_2;
import androidx.core.content.a_2;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.A0_2;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.w0_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import w.W_2;
import w.b0_2;
import w.p_2;
import w.z_2;

/**
 * Native view driving CameraX directly: live preview plus QR code decoding on analysed frames.
 * Emits `topCode` / `topUnavailable` through the event dispatcher.
 */
public final class CameraPreviewView extends FrameLayout {

   /**
    * Decoding runs on the single analysis executor while events are emitted on the UI queue
    * thread, so the state below is touched from both.
    */
   private final w0_2 reactContext;

   private final m_2 previewView;

   private b0_2 preview;

   private f_2 imageAnalysis;

   private w.i_2 camera;

   private e_2 cameraProvider;

   private ExecutorService analysisExecutor;

   /**
    * Set before the permission and activity checks, so a failed start is not retried until
    * stopCamera clears it.
    */
   private boolean scanning;

   private String lastCode;

   private long lastScanTime;

   /**
    * Never reset, so a view reports unavailability at most once in its lifetime.
    */
   private boolean unavailableSent;

   public CameraPreviewView(w0_2 reactContext) {
      super(reactContext);
      U3.l_2.f(reactContext, "reactContext");
      this.reactContext = reactContext;
      this.previewView = new m_2(this.getContext());
      this.setBackgroundColor(-15658735);
      this.previewView.setImplementationMode(m_2.c_2.COMPATIBLE);
      this.previewView.setScaleType(m_2.d_2.FILL_CENTER);
      this.addView(this.previewView, new LayoutParams(-1, -1));
      // Action 1 is ACTION_UP: focus on lift, and consume the event so the gesture stays with this
      // view.
      this.previewView.setOnTouchListener((view, event) -> {
         if (event.getAction() == 1) {
            this.focusAt(event.getX(), event.getY());
         }

         return true;
      });
   }

   private final void analyzeImage(n image) {
      try {
         if (!this.scanning) {
            return;
         }

         String code = QrDecoder.decode(image);
         if (code == null) {
            return;
         }

         long now = SystemClock.elapsedRealtime();
         // The same code is ignored for 1500 ms; a different code, or the same one after that gap,
         // is reported.
         if (U3.l_2.b(code, this.lastCode) && now - this.lastScanTime < 1500L) {
            return;
         }

         this.lastCode = code;
         this.lastScanTime = now;
         this.reactContext.runOnUiQueueThread(() -> notifyCodeFound(this, code));
      } catch (Exception ignored) {
         // a frame that fails to decode is skipped
      } finally {
         // The frame must always be closed, or CameraX stops delivering new frames to the
         // analyzer.
         image.close();
      }
   }

   private static final void notifyCodeFound(CameraPreviewView view, String code) {
      view.emitCode(code);
   }

   private final void sendEvent(String eventName, WritableMap payload) {
      EventDispatcher dispatcher = A0_2.b(this.reactContext);
      if (dispatcher == null) {
         return;
      }

      dispatcher.a(new ScanEvent(A0_2.f(this), this.getId(), eventName, payload));
   }

   private final void emitCode(String code) {
      if (!this.scanning) {
         return;
      } else if (A0_2.f(this) < 0) {
         this.lastCode = null;
         return;
      } else {
         WritableMap payload = Arguments.createMap();
         payload.putString("value", code);
         v_2 unit = v_2.a;
         this.sendEvent("topCode", payload);
      }
   }

   private final void reportUnavailable(String reason) {
      if (this.unavailableSent) {
         return;
      } else {
         this.unavailableSent = true;
         this.reactContext.runOnUiQueueThread(() -> emitUnavailable(this, reason));
      }
   }

   private static final void emitUnavailable(CameraPreviewView view, String reason) {
      WritableMap payload = Arguments.createMap();
      payload.putString("reason", reason);
      v_2 unit = v_2.a;
      view.sendEvent("topUnavailable", payload);
   }

   private final void layoutPreview() {
      // The camera preview child can stay at zero size after React layout; it is forced to measure
      // and lay out at this view's exact size.
      if (this.getWidth() > 0 && this.getHeight() > 0) {
         View child = this.previewView.getChildAt(0);
         if (child != null && (child.getWidth() <= 0 || child.getHeight() <= 0)) {
            // 1073741824 is MeasureSpec.EXACTLY.
            int width = MeasureSpec.makeMeasureSpec(this.getWidth(), 1073741824);
            int height = MeasureSpec.makeMeasureSpec(this.getHeight(), 1073741824);
            this.measure(width, height);
            this.layout(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
         }
      }
   }

   private final void startIfReady() {
      // The camera starts only once the view has a non-zero size, which can arrive from attach or
      // from a size change.
      if (this.getWidth() > 0 && this.getHeight() > 0) {
         this.startCamera();
      }
   }

   private final void focusAt(float x, float y) {
      w.i_2 cam = this.camera;
      if (cam != null && this.previewView.getWidth() > 0 && this.previewView.getHeight() > 0) {
         W_2 point = this.previewView.getMeteringPointFactory().b(x, y);
         U3.l_2.e(point, "createPoint(...)");
         // Mode 1 meters autofocus only; the action cancels itself after 3 seconds.
         z_2 action = (new z_2.a_2(point, 1))
            .d(3L, TimeUnit.SECONDS)
            .b();
         U3.l_2.e(action, "build(...)");
         cam.a().b(action);
      }
   }

   private final void startCamera() {
      if (this.scanning) {
         return;
      }

      this.scanning = true;
      if (a_2.a(this.getContext(), "android.permission.CAMERA") != 0) {
         this.reportUnavailable("denied");
         return;
      }

      Activity activity = this.reactContext.getCurrentActivity();
      if (!(activity instanceof androidx.lifecycle.l_2)) {
         this.reportUnavailable("unavailable");
         return;
      }

      ExecutorService executor = this.analysisExecutor = Executors.newSingleThreadExecutor();
      e_2.a_2 providerFactory = e_2.i;
      Context host = this.getContext();
      U3.l_2.e(host, "getContext(...)");
      f3.a_2 future = providerFactory.b(host);
      // The provider callback runs on the main executor; bindCamera checks scanning again because
      // the view may have stopped meanwhile.
      future.a(() -> bindCamera(this, future, executor, activity), a_2.e(this.getContext()));
   }

   private static final void bindCamera(CameraPreviewView view, f3.a_2 future, ExecutorService executor, Activity lifecycleOwner) {
      if (!view.scanning) {
         return;
      }

      try {
         e_2 provider = view.cameraProvider = (e_2) future.get();
         b0_2 preview = (new b0_2.a_2()).c();
         preview.h0(view.previewView.getSurfaceProvider());
         U3.l_2.e(preview, "also(...)");
         c_2 resolutionSelector = (
            new c_2.a_2())
            .f(new d_2(new Size(1280, 720), 1))
            .a();
         U3.l_2.e(resolutionSelector, "build(...)");
         f_2 analysis = (
            new f_2.c_2())
            .j(resolutionSelector)
            .f(0)
            .c();
         U3.l_2.e(analysis, "build(...)");
         analysis.k0(executor, image -> analyzeFrame(view, image));
         view.preview = preview;
         view.imageAnalysis = analysis;
         androidx.lifecycle.l_2 owner = (androidx.lifecycle.l_2) lifecycleOwner;
         p_2 selector = p_2.d;
         U3.l_2.e(selector, "DEFAULT_BACK_CAMERA");
         view.camera = provider.n(owner, selector, preview, analysis);
      } catch (Exception e) {
         view.reportUnavailable("unavailable");
      }
   }

   private static final void analyzeFrame(CameraPreviewView view, n image) {
      U3.l_2.f(image, "image");
      view.analyzeImage(image);
   }

   private final void stopCamera() {
      this.scanning = false;
      this.camera = null;
      e_2 provider = this.cameraProvider;
      b0_2 preview = this.preview;
      f_2 analysis = this.imageAnalysis;
      if (provider != null && preview != null && analysis != null) {
         // Only this view's use cases are unbound; others bound to the same provider are left
         // alone.
         provider.y(preview, analysis);
      }

      this.preview = null;
      this.imageAnalysis = null;
      ExecutorService executor = this.analysisExecutor;
      if (executor != null) {
         executor.shutdown();
      }

      this.analysisExecutor = null;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.startIfReady();
   }

   @Override
   protected void onDetachedFromWindow() {
      this.stopCamera();
      super.onDetachedFromWindow();
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      this.startIfReady();
   }

   @Override
   public void requestLayout() {
      super.requestLayout();
      // Layout is rerun after the current pass, since requests made outside a pass would otherwise
      // leave the native preview unlaid.
      this.post(() -> requestRelayout(this));
   }

   private static final void requestRelayout(CameraPreviewView view) {
      view.layoutPreview();
   }
}
