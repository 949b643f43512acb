/*
 * Declares the JavaScript-facing contract of a React Native native module, which a concrete
 * subclass implements. Methods flagged as blocking synchronous hand their value straight back to
 * the JavaScript caller. The other methods return nothing and run asynchronously, so JavaScript
 * cannot read a result from them through this interface. Settings come in setter/getter pairs
 * (target hospital, maximum distance, service flag, target groups), and each permission or
 * settings check pairs with a request or open method. Pending courses and target groups are passed
 * as strings whose format the subclass decides.
 */
package com.syrevan;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAutoReplyModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up by this name through getName, so renaming it breaks every
   * lookup on the JavaScript side.
   */
  public static final String NAME = "NativeAutoReplyModule";

  public NativeAutoReplyModuleSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setTargetHospital(String name);

  /**
   * Synchronous getters block the JavaScript thread until they return, unlike the asynchronous
   * setters around them.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getTargetHospital();

  @ReactMethod
  public abstract void setMaxDistance(double km);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getMaxDistance();

  @ReactMethod
  public abstract void setServiceEnabled(boolean enabled);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isServiceEnabled();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean hasSmsPermission();

  @ReactMethod
  public abstract void requestSmsPermission();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean areNotificationsEnabled();

  @ReactMethod
  public abstract void requestNotificationPermission();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getPendingCourses();

  /**
   * The bridge maps JavaScript numbers to double, so an identifier such as 42 arrives as 42.0 and
   * an implementation converts it to an integer type itself.
   */
  @ReactMethod
  public abstract void acceptCourse(double courseId);

  @ReactMethod
  public abstract void clearPendingCourses();

  @ReactMethod
  public abstract void setTargetGroup(String name);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getTargetGroup();

  @ReactMethod
  public abstract void addTargetGroup(String name);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getTargetGroups();

  /**
   * The index also arrives as a double, for the same reason as the course identifier.
   */
  @ReactMethod
  public abstract void removeTargetGroup(double index);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isNotificationAccessGranted();

  @ReactMethod
  public abstract void openNotificationAccessSettings();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isAccessibilityServiceEnabled();

  @ReactMethod
  public abstract void openAccessibilitySettings();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean hasLocationPermission();

  @ReactMethod
  public abstract void requestLocationPermission();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isIgnoringBatteryOptimizations();

  @ReactMethod
  public abstract void openBatteryOptimizationSettings();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean hasSmsReceivePermission();

  @ReactMethod
  public abstract void requestSmsReceivePermission();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean hasContactsPermission();

  @ReactMethod
  public abstract void requestContactsPermission();
}
