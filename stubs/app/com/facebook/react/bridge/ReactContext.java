// Stand-in for the React Native runtime: the context that native modules live in. It holds the
// module registry built from the packages, the current activity, the activity listeners, and the
// JavaScript modules that native code calls (events go to the host's sink).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  /** Where events sent to JavaScript go; the host (the start, the tests) sets it. */
  public static volatile BiConsumer<String, Object> jsEventSink = (name, data) -> {};

  private final CopyOnWriteArrayList<ActivityEventListener> activityEventListeners =
      new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private volatile Activity currentActivity;
  private volatile boolean active = true;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasCurrentActivity() {
    return currentActivity != null;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.remove(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = activity;
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onNewIntent(intent);
    }
  }

  void registerModule(NativeModule module) {
    modules.put(module.getName(), module);
  }

  public Map<String, NativeModule> getNativeModules() {
    return modules;
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> type) {
    for (NativeModule module : modules.values()) {
      if (type.isInstance(module)) return type.cast(module);
    }
    return null;
  }

  /** Ends the instance: every module is invalidated, as on a reload. */
  public void destroy() {
    active = false;
    for (NativeModule module : modules.values()) module.invalidate();
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    return (T) Proxy.newProxyInstance(
        type.getClassLoader(),
        new Class<?>[] {type},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          if (args != null && args.length == 2 && args[0] instanceof String) {
            jsEventSink.accept((String) args[0], args[1]);
          }
          return null;
        });
  }
}
