package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixdaro.AdViewSDK.AdConfig;
import com.ixdaro.AdViewSDK.AdManager;
import com.ixdaro.AdViewSDK.Adapter.AdMobAdapter;
import com.ixdaro.AdViewSDK.Adapter.FacebookAdapter;
import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.PassHelper;
import com.torsavo.pass.order.PayOrderManager;
import com.torsavo.server.MYPassServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game as it runs the Java side: Robolectric starts MainApplication from the manifest, the
 * game's activity is UnityPlayer.currentActivity, and the MYPass server stand-in answers https.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected Activity game;
    private ActivityController<Activity> gameController;

    // before the app starts, so even its device report reaches the stand-in
    @BeforeClass
    public static void installServer() {
        MYPassServer.install();
    }

    @Before
    public void startGame() {
        // setup runs the activity through create, start and resume, so it is in front.
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        // Code that looks up the current activity finds this test's activity.
        UnityPlayer.currentActivity = game;
    }

    /** A page has closed: the game's activity is in front again. */
    protected void backToGame() {
        // Pause then resume, as when an activity on top finishes.
        gameController.pause().resume();
    }

    // the singletons (and FileProvider's cache of paths) outlive a test in Robolectric's sandbox:
    // the next app start makes them anew
    @After
    public void resetSingletons() throws Exception {
        // The banner leaves the game's layout before its manager is dropped.
        if (AdManager.ins() != null) {
            AdManager.ins().hideBanner();
        }
        clear(AccountManager.class, "instance");
        clear(PayOrderManager.class, "instance");
        clear(AdManager.class, "_ins");
        clear(AdConfig.class, "ins");
        clear(AdMobAdapter.class, "_ins");
        clear(FacebookAdapter.class, "_ins");
        clear(PassHelper.class, "loadingDialog");
        clear(PassHelper.class, "confirmDialog");
        clear(PassHelper.class, "toast");
        // FileProvider caches path settings in a static map, which would otherwise carry into the
        // next test.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) {
        // Up to 300 rounds: 15 s of main-looper time in total. Each round also sleeps 10 ms of
        // real time so background threads can progress.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    protected static <T extends View> T find(View root, Class<T> type, Predicate<T> wanted) {
        // Depth first with the root checked first: the first match in child order is returned.
        if (type.isInstance(root) && wanted.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the page that the code just started, as Android would. */
    protected static <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the same intent and brought up to resumed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static WebView webOf(Activity page) {
        return find(page.getWindow().getDecorView(), WebView.class);
    }

    /** The page goes to a URL: its WebViewClient decides, as it would in the WebView. */
    protected static boolean navigate(Activity page, String url) {
        WebView webView = webOf(page);
        // Calls the client directly. The shadow WebView loads nothing by itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The page, or only one of its resources (an image, a script), fails to load, as the WebView reports it. */
    protected static void failToLoad(Activity page, boolean mainFrame) {
        WebView webView = webOf(page);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() {
                // The failed URL is the one last loaded.
                return Uri.parse(shadowOf(webView).getLastLoadedUrl());
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                // A host lookup failure, as the WebView reports it when offline.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    protected static TextView findText(View root, String text) {
        return find(root, TextView.class, view -> text.equals(view.getText().toString()));
    }

    /** A button or text of the dialog on screen, or null. */
    protected static TextView dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one is no longer showing.
        return dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView(), text);
    }

    protected static String latestToast() {
        // The text of the first TextView in the latest toast's view.
        return find(ShadowToast.getLatestToast().getView(), TextView.class).getText().toString();
    }
}
