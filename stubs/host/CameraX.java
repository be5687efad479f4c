/*
 * Imitates CameraX without hardware: binding an ImageAnalysis starts a thread that, while it stays
 * bound, feeds its analyzer a luma frame of the picture every 100 ms.
 */
package host;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Function;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera, a device that Robolectric lacks: CameraX's ProcessCameraProvider binds
 * and unbinds use cases with no hardware (or fails, as the setting says), and a bound ImageAnalysis's
 * analyzer is fed a frame every 100 ms: the Y plane of the picture that the setting names (rows
 * padded to a wider stride), at the rotation given.
 */
public final class CameraX {
  public static volatile File picture;
  public static volatile int rotation;
  public static volatile boolean fails;
  public static final List<UseCase> bound = new CopyOnWriteArrayList<>();

  @Implements(ProcessCameraProvider.class)
  public static class Provider {
    @Implementation protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
      return fails ? Futures.immediateFailedFuture(new IllegalStateException("no camera"))
          : Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
    }

    @Implementation protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
      bound.addAll(Arrays.asList(useCases));
      for (UseCase useCase : useCases) if (useCase instanceof ImageAnalysis) new Thread(() -> feed((ImageAnalysis) useCase), "camera").start();
      // Answers null, where CameraX returns the bound Camera.
      return null;
    }

    @Implementation protected void unbind(UseCase... useCases) {
      bound.removeAll(Arrays.asList(useCases));
    }
  }

  @Implements(ImageAnalysis.class)
  public static class Analysis {
    Executor executor;
    ImageAnalysis.Analyzer analyzer;

    @Implementation protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
      this.executor = executor;
      this.analyzer = analyzer;
    }
  }

  private static void feed(ImageAnalysis analysis) {
    Analysis shadow = org.robolectric.shadow.api.Shadow.extract(analysis);
    try {
      while (bound.contains(analysis)) {
        BufferedImage image = ImageIO.read(picture);
        int width = image.getWidth(), height = image.getHeight(), stride = width + 16, degrees = rotation;
        byte[] y = new byte[stride * height];
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            int rgb = image.getRGB(col, row);
            y[row * stride + col] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
          }
        }
        ImageProxy.PlaneProxy plane = proxy(ImageProxy.PlaneProxy.class,
            m -> m.equals("getBuffer") ? ByteBuffer.wrap(y) : m.equals("getRowStride") ? stride : m.equals("getPixelStride") ? 1 : null);
        ImageInfo info = proxy(ImageInfo.class, m -> m.equals("getRotationDegrees") ? degrees : null);
        // Unlike CameraX's frames, this one has a single plane and close() does nothing, while
        // methods such as getFormat throw, because their null answer cannot become an int.
        ImageProxy frame = proxy(ImageProxy.class, m -> m.equals("getPlanes") ? new ImageProxy.PlaneProxy[] {plane}
            : m.equals("getWidth") ? width : m.equals("getHeight") ? height : m.equals("getImageInfo") ? info : null);
        shadow.executor.execute(() -> shadow.analyzer.analyze(frame));
        Thread.sleep(100);
      }
    } catch (Exception stopped) {
      // the analysis executor was shut down, or the picture could not be read
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(m.getName()));
  }
}
