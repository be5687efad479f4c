/*
 * Declares callbacks that dev support managers use to reach the running React instance: the
 * current activity, root view creation and removal, a notice that a bundle was loaded from the
 * server, the executor factory, and reload.
 */
package com.facebook.react.devsupport;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.JavaScriptExecutorFactory;

public interface ReactInstanceDevHelper {
  Activity getCurrentActivity();

  View createRootView(String appKey);

  void destroyRootView(View rootView);

  void onJSBundleLoadedFromServer();

  JavaScriptExecutorFactory getJavaScriptExecutorFactory();

  void reload(String reason);
}
