package com.valvino.messenger;

import F3.e_2;

import M0.h_2;

import U3.l_2;

import Z1.g_2;
import Z1.t_2;
import Z1.v_2;
import Z1.x_2;

import android.app.Application;
import android.content.Context;

import com.valvino.messenger.scan.ScanPackage;
import com.valvino.messenger.stego.StegoPackage;
import com.facebook.react.defaults.d_2;

import java.util.ArrayList;

import kotlin.Lazy;

public final class MainApplication extends Application implements t_2 {

    private final Lazy reactHostLazy;

    public MainApplication() {
        MainApplication application = this;

        // The React host is built lazily on first access to b(), after the application context
        // exists.
        this.reactHostLazy = e_2.b(() -> createReactHost(application));
    }

    private static final v_2 createReactHost(MainApplication application) {
        Context context = application.getApplicationContext();

        l_2.e(context, "getApplicationContext(...)");
        // Packages are appended after the list built by g_2, so these native packages are
        // registered alongside it.
        ArrayList packages = (new g_2(application)).a();

        packages.add(new StegoPackage());
        packages.add(new N0.g_2());
        packages.add(new h_2());
        packages.add(new ScanPackage());
        l_2.e(packages, "apply(...)");
        // The int 1020 marks which of the defaulted arguments take their defaults; the null and
        // false slots are ignored for those.
        return d_2.c(context, packages, null, null, null, null, false, null, null, null, 1020, null);
    }

    @Override
    public v_2 b() {
        return (v_2) this.reactHostLazy.getValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x_2.a(this);
    }
}
