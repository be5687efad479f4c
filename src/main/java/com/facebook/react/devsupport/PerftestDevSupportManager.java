/*
 * Extends the release manager with inspector support only. The constructor builds developer
 * settings and a server helper from the application context, and startInspector and stopInspector
 * open and close the inspector connection through that helper.
 */
package com.facebook.react.devsupport;

import android.content.Context;

import com.facebook.react.modules.debug.interfaces.DeveloperSettings;

public final class PerftestDevSupportManager extends ReleaseDevSupportManager {
  private final DeveloperSettings devSettings;
  private final DevServerHelper devServerHelper;

  public PerftestDevSupportManager(Context applicationContext) {
    super();
    // The listener is an empty lambda, so changes to these settings trigger nothing in this
    // manager.
    devSettings = new DevInternalSettings(applicationContext, () -> {});
    // getDevSettings reads the field assigned on the line above, so that assignment must stay
    // first.
    devServerHelper =
        new DevServerHelper(getDevSettings(), applicationContext, getDevSettings().getPackagerConnectionSettings());
  }

  public DeveloperSettings getDevSettings() {
    return devSettings;
  }

  @Override
  public void startInspector() {
    devServerHelper.openInspectorConnection();
  }

  @Override
  public void stopInspector() {
    devServerHelper.closeInspectorConnection();
  }
}
