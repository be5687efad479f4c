package com.valvino.messenger;

import android.app.Application;
import android.content.Context;

import com.valvino.messenger.presence.PresenceNotifyPackage;
import com.valvino.messenger.scan.ScanPackage;
import com.valvino.messenger.stego.StegoCorePackage;
import com.valvino.messenger.tor.TorPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.defaults.DefaultReactHost;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class MainApplication extends Application implements ReactApplication {

    private final Lazy reactHostLazy;

    public MainApplication() {
        MainApplication application = this;

        // The React host is built lazily on first access to getReactHost(), after the application context
        // exists.
        this.reactHostLazy = LazyKt.lazy(() -> createReactHost(application));
    }

    private static final ReactHost createReactHost(MainApplication application) {
        Context context = application.getApplicationContext();
        // Packages are appended after the list built by PackageList, so these native packages are
        // registered alongside it.
        ArrayList<ReactPackage> packages = (new PackageList(application)).getPackages();

        packages.add(new StegoCorePackage());
        packages.add(new TorPackage());
        packages.add(new PresenceNotifyPackage());
        packages.add(new ScanPackage());
        // Java passes every argument: each after the packages is DefaultReactHost's default (its
        // exception handler rethrows; here wrapped, as Java lambdas throw no checked exceptions).
        return DefaultReactHost.getDefaultReactHost(context, packages, "index", "index.android.bundle", null, null,
                ReactBuildConfig.DEBUG, CollectionsKt.emptyList(), e -> {
                    throw new RuntimeException(e);
                }, null);
    }

    @Override
    public ReactHost getReactHost() {
        return (ReactHost) this.reactHostLazy.getValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReactNativeApplicationEntryPoint.loadReactNative(this);
    }
}
