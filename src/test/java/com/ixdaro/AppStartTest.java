/*
 * Checks what starting the app sets up once Robolectric has launched MainApplication from the
 * manifest. It covers the stored device id, the current activity, the default channel and the
 * order manager's app id. It also checks texts chosen by locale and a channel read from the APK's
 * zip comment.
 */
package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.LocalizedStrings;
import com.torsavo.pass.common.MYPacker;
import com.torsavo.pass.common.PassHelper;
import com.torsavo.pass.order.MYOrderActivity;
import com.torsavo.pass.order.MYOrderInfo;
import com.torsavo.pass.order.PayOrderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class AppStartTest extends GameTestBase {

    // Robolectric starts MainApplication from the manifest; MYPass.initPass has run for real
    @Test
    public void appStartInitialisesPass() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // A non-empty device id in the MYPass_Data preferences shows that initPass has stored one.
        assertFalse(app.getSharedPreferences("MYPass_Data", 0).getString("MY_Account_DeviceID", "").isEmpty());
        assertSame(game, PassHelper.getCurrentActivity());
        // The test APK has no zip comment, so the channel is the default "000000".
        assertEquals("000000", AccountManager.getInstance().getChannel());

        // PayOrderManager has the app id: an order opens the cashier instead of failing
        List<MYOrderInfo.MYOrderResultType> results = new ArrayList<>();
        // The callback is never called. Instead, the cashier activity is started and opened below.
        PayOrderManager.getInstance().startOrder(new MYOrderInfo(), (result, dialog, info) -> results.add(result));
        assertTrue(results.isEmpty());
        assertTrue(openStarted(MYOrderActivity.class) != null);
    }

    // the app starts in the device's language; simplified, traditional Chinese or English by the locale
    @Test
    @Config(qualifiers = "zh-rTW")
    public void textsFollowTheLocale() {
        // The zh-rTW qualifier starts the app with traditional Chinese texts.
        assertEquals("重試", LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY));
        Locale device = Locale.getDefault();
        try {
            // initLocale must be called again after the default locale changes, because getText
            // reads the table that initLocale chose. zh-Hans-SG gives simplified Chinese, zh-HK
            // traditional Chinese, and French falls back to English.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            LocalizedStrings.initLocale();
            assertEquals("重试", LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY));
            Locale.setDefault(Locale.forLanguageTag("zh-Hans-SG"));
            LocalizedStrings.initLocale();
            assertEquals("重试", LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY));
            Locale.setDefault(new Locale("zh", "HK"));
            LocalizedStrings.initLocale();
            assertEquals("重試", LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY));
            Locale.setDefault(Locale.FRANCE);
            LocalizedStrings.initLocale();
            assertEquals("Retry", LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY));
        } finally {
            // Restores the device locale and its table, so later code sees the language the app
            // started with.
            Locale.setDefault(device);
            LocalizedStrings.initLocale();
        }
    }

    // the channel written in the installed APK's zip comment; none written: the default
    @Test
    public void channelComesFromTheApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("channel", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The zip comment holds the channel name that init reads.
            zip.setComment("gp_0012");
        }
        // Pointing sourceDir at the temporary file makes init read this file as the installed APK.
        app.getApplicationInfo().sourceDir = apk.getPath();
        AccountManager.getInstance().init(app, "YOUR_MYPASS_APP_ID");
        assertEquals("gp_0012", AccountManager.getInstance().getChannel());

        // The file is rewritten with no comment, so getChannel has no channel to read and returns
        // the default it was given.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        assertEquals("000000", MYPacker.getChannel(app, "000000"));
    }
}
