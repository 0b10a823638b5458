/*
 * Passes process lifecycle events to AppOpenManager. Only a specific ON_START reaches
 * target.onStart, and calls flagged onAny are ignored. When a MethodCallsLogger is given, it must
 * approve the call first.
 */
package com.ixtavik.cutpasteerasebgchanger;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
  final AppOpenManager target;

  AppOpenManager_LifecycleAdapter(AppOpenManager target) {
    this.target = target;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        target.onStart();
      }
      return;
    }
  }
}
