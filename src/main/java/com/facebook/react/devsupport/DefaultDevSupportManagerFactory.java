/*
 * Chooses which DevSupportManager implementation to build, checking in a fixed priority order:
 * first the perf-test manager when the build flag is set, then the full bridge manager when dev
 * support is requested, and otherwise the release manager. Only the bridge branch uses the many
 * configuration parameters; the other two branches ignore them.
 */
package com.facebook.react.devsupport;

import android.content.Context;

import com.facebook.react.common.SurfaceDelegateFactory;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.devsupport.interfaces.DevBundleDownloadListener;
import com.facebook.react.devsupport.interfaces.DevLoadingViewManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.devsupport.interfaces.PausedInDebuggerOverlayManager;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;

import java.util.Map;

/**
 * Default factory for creating instances of <code>DevSupportManager</code>.
 */
public final class DefaultDevSupportManagerFactory implements DevSupportManagerFactory {

        @Override
        public DevSupportManager create(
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
                        boolean useDevSupport) {
                // This flag is checked before useDevSupport, so it wins even when useDevSupport is
                // false. The resulting PerftestDevSupportManager needs only the application
                // context.
                if (ReactBuildConfig.UNSTABLE_ENABLE_FUSEBOX_RELEASE) {
                        return new PerftestDevSupportManager(applicationContext);
                }
                // Every parameter except useDevSupport is forwarded, in declaration order, to the
                // bridge manager's constructor. Reordering parameters here would silently mismatch
                // any that share a type.
                if (useDevSupport) {
                        return new BridgeDevSupportManager(
                                        applicationContext,
                                        reactInstanceManagerHelper,
                                        packagerPathForJSBundleName,
                                        enableOnCreate,
                                        redBoxHandler,
                                        devBundleDownloadListener,
                                        minNumShakes,
                                        customPackagerCommandHandlers,
                                        surfaceDelegateFactory,
                                        devLoadingViewManager,
                                        pausedInDebuggerOverlayManager);
                }
                // This fallback is reached when the build flag is off and dev support is not
                // requested.
                return new ReleaseDevSupportManager();
        }
}
