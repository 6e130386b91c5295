/*
 * Application subclass that installs MultiDex before other code loads and, at startup, hands this
 * context to the ad and pass libraries.
 */
package com.ixdaro;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.ads.AudienceNetworkAds;
import com.torsavo.pass.MYPass;

public class MainApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
      AudienceNetworkAds.isInAdsProcess(this);
      MYPass.initPass(this,"YOUR_MYPASS_APP_ID");
  }

  @Override
  protected void attachBaseContext(Context paramContext) {
    super.attachBaseContext(paramContext);
    // Done in attachBaseContext, so secondary dex files are available before onCreate.
    MultiDex.install(this);
  }
}
