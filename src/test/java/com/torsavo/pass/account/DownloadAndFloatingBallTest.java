/*
 * Robolectric tests for downloads started from the account page or from an update offered at
 * login, and for the floating ball shown after login. Before each test a loopback HttpServer is
 * built, serving an APK of APK_SIZE zero bytes and a PNG for the ball; it is stopped afterwards.
 * MYDownloadService is built by Robolectric and bound by hand. Each download is run by handing the
 * service the intent the code started and letting its result post back to the main looper.
 * Outcomes are checked through toasts, dialog buttons, the intents started for settings and
 * installation, the file in the download directory, and the ball's views, position and alpha.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.torsavo.pass.common.FloatingIcon;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.PassHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class DownloadAndFloatingBallTest extends AccountTestBase {

    /**
     * 3 * 1024 * 1024 + 17 = 3145745 bytes, and the downloaded file's length must equal it
     * exactly.
     */
    private static final int APK_SIZE = 3 * 1024 * 1024 + 17;

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    // files served on loopback; any other path answers 404
    @Before
    public void serveFiles() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // the ball's image (float_img): a solid blue disc, so the ball shows; the badge dot is red
        BufferedImage ball = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = ball.createGraphics();
        graphics.setColor(new Color(0x0894ec));
        graphics.fillOval(0, 0, 64, 64);
        graphics.dispose();
        ImageIO.write(ball, "png", png);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/game.apk", new byte[APK_SIZE]);
        serve("/ball.png", png.toByteArray());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // Passing the body length sends a fixed Content-Length, so the client knows how many
            // bytes to expect.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
    }

    @After
    public void stopServing() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    // Robolectric binds the service that the test built, as Android binds the one it starts
    private ServiceController<MYDownloadService> downloadService() {
        ServiceController<MYDownloadService> service = Robolectric.buildService(MYDownloadService.class).create();
        // Registers this service's binder for MYDownloadService. A bindService from the code then
        // connects to the same instance that later receives startCommand.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MYDownloadService.class), service.get().onBind(null));
        return service;
    }

    // the intents of bindService and startService, the last one
    private Intent nextStartedService() {
        Intent last = null;
        // Drains the queue of started services and keeps the last intent. It returns null when
        // nothing was started, which is how a second, refused start is detected.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            last = intent;
        }
        return last;
    }

    private Intent runStartedDownload(ServiceController<MYDownloadService> service) {
        // Idling the main looper runs the posted work, so the bind and start intents have been
        // queued before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStartedService();
        // Delivers the captured intent to the service with flags 0 and start id 1, which runs the
        // download.
        service.withIntent(started).startCommand(0, 1);
        return started;
    }

    private MYAccountActivity loggedInAccountPage() {
        login(loginInfo(""));
        AccountManager.getInstance().openAccountPage();
        return openStarted(MYAccountActivity.class);
    }

    private String download(String url) {
        return "xiaoxi://download?data={\"name\":\"Game\",\"desc\":\"A game\",\"url\":\"" + url
                + "\",\"package\":\"com.other.game\",\"version\":\"2\"}";
    }

    private Intent nextStartedActivity(String action) {
        // Skips and consumes intents with other actions, returning the first match or null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    // the page's download lands in the download dir and installs through the FileProvider
    @Test
    public void pageDownloadInstallsThroughFileProvider() {
        MYAccountActivity page = loggedInAccountPage();
        ServiceController<MYDownloadService> service = downloadService();
        assertTrue(navigate(page, download(base + "/game.apk")));
        // The toast is the download's name followed by " Downloading...".
        assertEquals("Game Downloading...", latestToast());
        runStartedDownload(service);

        // no install permission yet: Setting opens the system page, Retry installs
        await("install permission prompt", () -> dialogButton("Setting") != null);
        assertEquals("change_btn_text('Play')", shadowOf(webOf(page)).getLastEvaluatedJavascript());
        dialogButton("Setting").performClick();
        // The settings intent points at this app's own package, com.ixdaro, where install
        // permission is granted.
        assertEquals("package:com.ixdaro", nextStartedActivity(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
        dialogButton("Retry").performClick();

        Intent install = nextStartedActivity(Intent.ACTION_VIEW);
        // The FileProvider URI uses authority com.ixdaro.fileProvider and path mypass_file, with
        // the file named package_version.apk, here com.other.game_2.apk.
        assertEquals("content://com.ixdaro.fileProvider/mypass_file/com.other.game_2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file in the download dir holds the whole body, all APK_SIZE bytes.
        assertEquals(APK_SIZE, new File(PassHelper.getDownloadDir(), "com.other.game_2.apk").length());
    }

    // a failed download is told and frees its name; a running one is not started twice
    @Test
    public void failedDownloadFreesItsName() {
        MYAccountActivity page = loggedInAccountPage();
        ServiceController<MYDownloadService> service = downloadService();
        // /missing.apk has no context, so the server answers 404 and the download fails.
        navigate(page, download(base + "/missing.apk"));
        runStartedDownload(service);
        await("failure toast", () -> "GameDownload failed".equals(latestToast()));
        // A failed download starts no install activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // After the failure the same name may start again; the second request, made while the
        // first was never run, starts nothing.
        navigate(page, download(base + "/game.apk"));
        assertNotNull(nextStartedService());
        navigate(page, download(base + "/game.apk"));
        assertNull(nextStartedService());
    }

    // a download whose server stops sending is told as failed once the read times out
    @Test
    public void stalledDownloadFails() throws Exception {
        CountDownLatch stalled = new CountDownLatch(1);
        server.createContext("/stalled.apk", exchange -> {
            // The server declares all APK_SIZE bytes but sends only 8192 of them, then holds the
            // exchange open for up to 30 seconds or until the latch is released.
            exchange.sendResponseHeaders(200, APK_SIZE);
            exchange.getResponseBody().write(new byte[8192]);
            exchange.getResponseBody().flush();
            try {
                stalled.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // The finally releases the latch, so the handler thread ends even if an assertion fails.
        try {
            MYAccountActivity page = loggedInAccountPage();
            ServiceController<MYDownloadService> service = downloadService();
            navigate(page, download(base + "/stalled.apk"));
            runStartedDownload(service);
            // Polls up to 200 times at 100 ms, about 20 seconds, idling the main looper each time
            // so the toast posted from the download thread can appear. The client's read timeout
            // must fall within that window.
            for (int i = 0; i < 200 && !"GameDownload failed".equals(latestToast()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals("GameDownload failed", latestToast());
        } finally {
            stalled.countDown();
        }
    }

    // login info with an update: the dialog, the download, the install prompt, then "later"
    @Test
    public void updateOnLoginDownloadsAndPromptsInstall() {
        ServiceController<MYDownloadService> service = downloadService();
        // With install permission already granted, no Setting dialog appears and the install
        // prompt follows the download directly.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MYAccountActivity page = openLoginPage();
        // The update object is nested in the login info, with version 2.0 and forced false.
        navigate(page, "xiaoxi://login?data=" + loginInfo(",\"update\":{\"version\":\"2.0\",\"url\":\""
                + base + "/game.apk\",\"desc\":\"Faster\",\"forced\":false}"));
        backToGame();
        await("update dialog", () -> dialogButton("New Version (2.0)") != null);
        // The login callback is held back while the update dialog is showing.
        assertTrue(logins.isEmpty());

        dialogButton("Update").performClick();
        Intent started = runStartedDownload(service);
        // The download intent carries the update URL under PassHelper.URL_KEY.
        assertEquals(base + "/game.apk", started.getStringExtra(PassHelper.URL_KEY));
        await("install prompt", () -> dialogButton("Install") != null);
        // The update APK is named after the game's own package and the update version:
        // com.ixdaro_2.0.apk.
        assertEquals("content://com.ixdaro.fileProvider/mypass_file/com.ixdaro_2.0.apk",
                nextStartedActivity(Intent.ACTION_VIEW).getDataString());

        // Cancelling the install prompt leaves the update dialog's Later button, and only after
        // Later is SUCCESS reported to the held login callback.
        dialogButton("Cancel").performClick();
        dialogButton("Later").performClick();
        assertEquals("MY_LOGIN_RESULT_SUCCESS u1", logins.get(0));
    }

    // the ball after login with show_float: badge dot, a drag snaps it to the edge, a tap opens the
    // user centre, the page's badge hides the dot, logout takes the ball away
    @Test
    public void floatingBallFollowsTheAccount() throws Exception {
        // show_float turns the ball on, float_img points at the served PNG, and badge 1 shows the
        // dot.
        login(loginInfo(",\"show_float\":true,\"float_img\":\"" + base + "/ball.png\",\"badge\":1"));
        FrameLayout content = game.findViewById(android.R.id.content);
        await("ball attached", () -> find(content, FloatingIcon.class) != null);
        FloatingIcon icon = find(content, FloatingIcon.class);
        // Child 1 of the FloatingIcon is the badge dot. The icon's parent is the view that takes
        // the touches and moves.
        View dot = icon.getChildAt(1);
        View ball = (View) icon.getParent();
        assertEquals(View.VISIBLE, dot.getVisibility());

        // Down at x 10, a 200 ms pause, then a move of 240 pixels and up: the later check that
        // nothing started shows this was taken as a drag, not a tap.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        Thread.sleep(200);
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 250, 100, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 100, 0));
        int rightEdge = PassHelper.getScreenWidth(game) - ball.getWidth();
        // it snaps to the nearer edge, then fades and tucks half behind it
        await("snapped and faded", () -> ball.getAlpha() == 0.5f);
        // The ball sits half past the right edge. For example, a 100-pixel ball on a 1080-pixel
        // screen gives rightEdge 980 and x 1030.
        assertEquals(rightEdge + ball.getWidth() / 2, ball.getX(), 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Down and up at the same point is a tap, which opens the user centre.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
        await("user centre", () -> shadowOf(app).peekNextStartedActivity() != null);
        MYAccountActivity page = openStarted(MYAccountActivity.class);
        assertTrue(shadowOf(webOf(page)).getLastLoadedUrl().startsWith("https://h5.moyegame.com/uc?data="));

        // A badge of "0" from the page hides the dot with GONE.
        navigate(page, "xiaoxi://badge?data={\"badge\":\"0\"}");
        assertEquals(View.GONE, dot.getVisibility());
        AccountManager.getInstance().setLogoutCallback((result, dialog) -> { });
        navigate(page, "xiaoxi://logout");
        // After the page's logout, the ball is detached from its parent.
        assertNull(ball.getParent());
    }
}
