/*
 * Shows a CameraX back-camera preview inside a React Native view and decodes QR codes from
 * analysed frames. Attach and size changes drive the start: once the view has a nonzero size,
 * startCamera checks permission and the activity, then bindCamera asynchronously binds preview and
 * analysis use cases to the activity lifecycle. Frames are analysed on a single-thread executor
 * through QrDecoder. Found codes are posted to the UI queue thread and dispatched as topCode
 * events, while failures send at most one topUnavailable event with a reason. The volatile
 * scanning flag is shared across these threads and cleared by stopCamera on detach, which unbinds
 * the use cases and shuts down the executor.
 */
package com.valvino.messenger.scan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.Intrinsics;

/**
 * Native view driving CameraX directly: live preview plus QR code decoding on analysed frames.
 * Emits `topCode` / `topUnavailable` through the event dispatcher.
 */
public final class CameraPreviewView extends FrameLayout {

   private final ThemedReactContext reactContext;

   private final PreviewView previewView;

   private Preview preview;

   private ImageAnalysis imageAnalysis;

   private Camera camera;

   private ProcessCameraProvider cameraProvider;

   private ExecutorService analysisExecutor;

   /**
    * Set at the very start of startCamera, before the permission check, and cleared only by
    * stopCamera. It blocks a second start, so after a denial later size changes do not retry until
    * the view is detached.
    */
   private volatile boolean scanning;

   /**
    * Together with lastScanTime, suppresses repeats of the same code within 1.5 seconds. It is
    * cleared when no surface exists yet, so that code can be emitted again.
    */
   private volatile String lastCode;

   private long lastScanTime;

   /**
    * Never reset, so each view instance reports unavailability at most once.
    */
   private boolean unavailableSent;

   public CameraPreviewView(ThemedReactContext reactContext) {
      super(reactContext);
      Intrinsics.checkNotNullParameter(reactContext, "reactContext");
      this.reactContext = reactContext;
      this.previewView = new PreviewView(this.getContext());
      this.setBackgroundColor(-15658735);
      this.previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
      this.previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
      // -1 is MATCH_PARENT, so the preview fills this view in both dimensions.
      this.addView(this.previewView, new LayoutParams(-1, -1));
      this.previewView.setOnTouchListener((view, event) -> {
         // Focus happens when the finger lifts (action 1 is ACTION_UP), and returning true
         // consumes every touch event on the preview.
         if (event.getAction() == 1) {
            this.focusAt(event.getX(), event.getY());
         }

         return true;
      });
   }

   /**
    * Runs on the analysis executor. The frame is closed in finally on every path, including early
    * returns and decode errors, because CameraX delivers no further frames until it is closed.
    */
   private final void analyzeImage(ImageProxy image) {
      try {
         if (!this.scanning) {
            return;
         }

         String code = QrDecoder.decode(image);
         if (code == null) {
            return;
         }

         long now = SystemClock.elapsedRealtime();
         // Example: the same code seen at 1000 ms and again at 2000 ms is dropped because 1000 <
         // 1500, while at 2600 ms it is emitted again. A different code is never held back.
         if (code.equals(this.lastCode) && now - this.lastScanTime < 1500L) {
            return;
         }

         this.lastCode = code;
         this.lastScanTime = now;
         this.reactContext.runOnUiQueueThread(() -> notifyCodeFound(this, code));
      } catch (Exception ignored) {
         // a frame that fails to decode is skipped
      } finally {
         image.close();
      }
   }

   private static final void notifyCodeFound(CameraPreviewView view, String code) {
      view.emitCode(code);
   }

   private final void sendEvent(String eventName, WritableMap payload) {
      // When no dispatcher exists for this view's tag, the event is dropped without notice.
      EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag(this.reactContext, this.getId());
      if (dispatcher == null) {
         return;
      }

      dispatcher.dispatchEvent(new ScanEvent(UIManagerHelper.getSurfaceId(this), this.getId(), eventName, payload));
   }

   /**
    * Scanning is checked again because the view may have stopped between posting and running. With
    * no surface id yet (negative), the code is forgotten so a later frame can emit it instead of
    * being deduplicated.
    */
   private final void emitCode(String code) {
      if (!this.scanning) {
         return;
      } else if (UIManagerHelper.getSurfaceId(this) < 0) {
         this.lastCode = null;
         return;
      } else {
         WritableMap payload = Arguments.createMap();
         payload.putString("value", code);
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
      view.sendEvent("topUnavailable", payload);
   }

   /**
    * Forces an exact measure and layout at the current size while PreviewView's first child still
    * has no size, so the preview surface gets real dimensions.
    */
   private final void layoutPreview() {
      if (this.getWidth() > 0 && this.getHeight() > 0) {
         View child = this.previewView.getChildAt(0);
         if (child != null && (child.getWidth() <= 0 || child.getHeight() <= 0)) {
            int width = MeasureSpec.makeMeasureSpec(this.getWidth(), 1073741824);
            int height = MeasureSpec.makeMeasureSpec(this.getHeight(), 1073741824);
            this.measure(width, height);
            this.layout(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
         }
      }
   }

   /**
    * Called from both attach and size change, so whichever arrives last with a nonzero size starts
    * the camera.
    */
   private final void startIfReady() {
      if (this.getWidth() > 0 && this.getHeight() > 0) {
         this.startCamera();
      }
   }

   private final void focusAt(float x, float y) {
      Camera cam = this.camera;
      // Ignored before a camera is bound or while the preview has no size, since the metering
      // factory maps view coordinates.
      if (cam != null && this.previewView.getWidth() > 0 && this.previewView.getHeight() > 0) {
         MeteringPoint point = this.previewView.getMeteringPointFactory().createPoint(x, y);
         // Autofocus only, cancelled automatically after 3 seconds.
         FocusMeteringAction action = (new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF))
            .setAutoCancelDuration(3L, TimeUnit.SECONDS)
            .build();
         cam.getCameraControl().startFocusAndMetering(action);
      }
   }

   private final void startCamera() {
      if (this.scanning) {
         return;
      }

      this.scanning = true;
      if (ContextCompat.checkSelfPermission(this.getContext(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
         this.reportUnavailable("denied");
         return;
      }

      Activity activity = this.reactContext.getCurrentActivity();
      if (!(activity instanceof LifecycleOwner)) {
         this.reportUnavailable("unavailable");
         return;
      }

      // A fresh executor for each start. Its identity is captured so bindCamera can tell whether
      // this start is still the current one.
      ExecutorService executor = this.analysisExecutor = Executors.newSingleThreadExecutor();
      Context host = this.getContext();
      ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(host);
      // The provider callback runs on the main executor; bindCamera checks scanning again because
      // the view may have stopped, or restarted with a new executor, meanwhile.
      future.addListener(() -> bindCamera(this, future, executor, activity), ContextCompat.getMainExecutor(this.getContext()));
   }

   private static final void bindCamera(CameraPreviewView view, ListenableFuture<ProcessCameraProvider> future, ExecutorService executor, Activity lifecycleOwner) {
      if (!view.scanning || executor != view.analysisExecutor) {
         return;
      }

      // Any failure getting the provider or binding is reported as "unavailable". The analyzer is
      // set before binding so analysis can reach analyzeImage from the first frame.
      try {
         ProcessCameraProvider provider = view.cameraProvider = future.get();
         Preview preview = (new Preview.Builder()).build();
         preview.setSurfaceProvider(view.previewView.getSurfaceProvider());
         // Requests 1280x720 analysis frames, preferring the closest larger size and otherwise the
         // closest smaller one.
         ResolutionSelector resolutionSelector = (
            new ResolutionSelector.Builder())
            .setResolutionStrategy(new ResolutionStrategy(new Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build();
         // Keep-only-latest drops frames that arrive while one is still being decoded, so slow
         // decoding never builds a queue.
         ImageAnalysis analysis = (
            new ImageAnalysis.Builder())
            .setResolutionSelector(resolutionSelector)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
         analysis.setAnalyzer(executor, image -> analyzeFrame(view, image));
         view.preview = preview;
         view.imageAnalysis = analysis;
         LifecycleOwner owner = (LifecycleOwner) lifecycleOwner;
         view.camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
      } catch (Exception e) {
         view.reportUnavailable("unavailable");
      }
   }

   private static final void analyzeFrame(CameraPreviewView view, ImageProxy image) {
      view.analyzeImage(image);
   }

   private final void stopCamera() {
      // Cleared first so in-flight analysis and pending emits stop. Nulling analysisExecutor also
      // makes a pending bindCamera from this start see a mismatch and return.
      this.scanning = false;
      this.camera = null;
      ProcessCameraProvider provider = this.cameraProvider;
      Preview preview = this.preview;
      ImageAnalysis analysis = this.imageAnalysis;
      if (provider != null && preview != null && analysis != null) {
         // Unbinds only this view's two use cases, not everything bound to the provider.
         provider.unbind(preview, analysis);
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
      // Each layout request also posts a layoutPreview pass, which runs after the current layout
      // completes.
      this.post(() -> requestRelayout(this));
   }

   private static final void requestRelayout(CameraPreviewView view) {
      view.layoutPreview();
   }
}
