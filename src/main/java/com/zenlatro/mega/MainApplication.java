/*
 * Sets up the application process: it supplies the React Native host and, at startup, configures
 * comScore analytics and Connect SDK device discovery. The host's anonymous subclass decides which
 * native packages the JavaScript side can reach. onCreate then runs the analytics setup and starts
 * discovery. onCreate holds the only ordering rule, which is that discovery is initialized before
 * its singleton is fetched.
 */
package com.zenlatro.mega;

import android.app.Application;

import com.brentvatne.react.ReactVideoPackage;
import com.comscore.analytics.comScore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.corbt.keepawake.KCKeepAwakePackage;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.imagepicker.ImagePickerPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.magus.fblogin.FacebookLoginPackage;
import com.rnfs.RNFSPackage;
import com.zmxv.RNSound.RNSoundPackage;

import io.underscope.react.fbak.RNAccountKitPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private ReactNativePushNotificationPackage mReactNativePushNotificationPackage;
  /**
   * Kept for the life of the application so the running discovery manager stays referenced after
   * onCreate returns.
   */
  private DiscoveryManager mDiscoveryManager;


    private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected boolean getUseDeveloperSupport() {
          // With developer support off, React Native loads the bundled JavaScript rather than
          // contacting a development server.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // A new push notification package is created on each call, and the field holds a
          // reference to the latest one.
          mReactNativePushNotificationPackage = new ReactNativePushNotificationPackage();
          // The host calls this when it builds its instance manager; each listed package
          // contributes its native modules and view managers to the bridge.
          return Arrays.<ReactPackage>asList(
              new FacebookLoginPackage(),
              new MainReactPackage(),
              new KCKeepAwakePackage(),
              new RNAccountKitPackage(),
              new MediaPlayerPackage(),
              new RNDeviceInfo(),
              new ReactVideoPackage(),
              new RNFSPackage(),
               new OrientationPackage(),
              new RNSoundPackage(),
              new ImagePickerPackage(),
              mReactNativePushNotificationPackage
          );
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context is used so the analytics library does not hold a reference to any
    // single activity.
    comScore.setAppContext(this.getApplicationContext());
    comScore.setCustomerC2("YOUR_COMSCORE_C2");
    comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");
    comScore.enableAutoUpdate(300, false);


    // init must run before getInstance, which returns the manager that init created.
    DiscoveryManager.init(this.getApplicationContext());
    mDiscoveryManager = DiscoveryManager.getInstance();
    // Cast devices are registered before start so the first scan already looks for them.
    mDiscoveryManager.registerDeviceService(CastService.class, CastDiscoveryProvider.class);
    mDiscoveryManager.start();
  }
}
