/*
 * Declares one creation method returning a DevSupportManager, so the choice of implementation can
 * be swapped by supplying a different factory. DefaultDevSupportManagerFactory is one such
 * implementation, which picks between perf-test, bridge and release managers.
 */
package com.facebook.react.devsupport;

import android.content.Context;

import com.facebook.react.common.SurfaceDelegateFactory;
import com.facebook.react.devsupport.interfaces.DevBundleDownloadListener;
import com.facebook.react.devsupport.interfaces.DevLoadingViewManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.devsupport.interfaces.PausedInDebuggerOverlayManager;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;

import java.util.Map;

/** Factory interface for DevSupportManager. */
public interface DevSupportManagerFactory {
    /**
     * The Map parameter is a raw type, so the key and value types of the custom packager command
     * handlers are not checked at compile time. In the default implementation, useDevSupport
     * decides between the bridge manager and the release manager.
     */
    DevSupportManager create(
            Context applicationContext,
            ReactInstanceDevHelper reactInstanceManagerHelper,
            String packagerPathForJSBundleName,
            boolean enableOnCreate,
            RedBoxHandler redBoxHandler,
            DevBundleDownloadListener devBundleDownloadListener,
            int minNumShakes,
            Map customPackagerCommandHandlers,
            SurfaceDelegateFactory surfaceDelegateFactory,
            DevLoadingViewManager devLoadingViewManager,
            PausedInDebuggerOverlayManager pausedInDebuggerOverlayManager,
            boolean useDevSupport);
}
