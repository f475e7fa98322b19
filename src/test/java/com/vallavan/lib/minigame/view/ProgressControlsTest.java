/*
 * Drives ProgressButton and ProgessView end to end against a local HttpServer that serves a
 * generated zip at /game.zip. setUp starts the server on a free port and derives the two paths the
 * controls use for game 7: the saved zip at filesDir/MD5(url), which the listener must receive as
 * path, and the unpack folder. Each test clicks a control, lets await pump the main looper until
 * enough jumps are recorded, then checks the jump record, the unpacked files, the version file and
 * the server's download count. The body and chunked fields let a test change the response between
 * clicks.
 */
package com.vallavan.lib.minigame.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.leto.game.base.bean.MinigameResultBean;
import com.leto.game.base.util.MD5;
import com.sun.net.httpserver.HttpServer;
import com.vallavan.lib.leto.utils.StorageUtil;
import com.vallavan.lib.minigame.IGameSwitchListener;
import com.vallavan.lib.minigame.config.FileConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProgressControlsTest {
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; swapping
     * it makes the next download return different bytes.
     */
    private volatile byte[] body;
    /**
     * When true the handler passes length 0, which HttpServer sends chunked with no
     * Content-Length, so the controls must download without knowing the total size.
     */
    private volatile boolean chunked;
    /**
     * Counts requests, which is how tests prove a click reused files on disk instead of
     * downloading.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /**
     * Each entry is the overload's argument count, the game id and the path, joined by colons; the
     * list is thread-safe because await polls it while jumps arrive.
     */
    private final List<String> jumps = new CopyOnWriteArrayList<>();
    private final IGameSwitchListener listener = new IGameSwitchListener() {
        @Override
        public void onJump(String gameId, String path, int is_big_game, String apkurl, String apkpackagename, String name, int is_cps, String splash_pic, int is_kp_ad,
                           int is_more, String icon, String share_url, String share_msg, String packageurl, int classify) {
            jumps.add("15:" + gameId + ":" + path);
        }

        @Override
        public void onJump(String gameId, String path, int is_big_game, String apkurl, String apkpackagename, String name, int is_cps, String splash_pic) {
            jumps.add("8:" + gameId + ":" + path);
        }
    };
    private Activity activity;
    private String url;
    private String zipPath;
    private File gameDir;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.zip", exchange -> {
            downloads.incrementAndGet();
            // Reads body once per request, so a swap during a response cannot mix old and new
            // bytes.
            byte[] zip = body;
            exchange.sendResponseHeaders(200, chunked ? 0 : zip.length);
            exchange.getResponseBody().write(zip);
            exchange.close();
        });
        // Set before start, so no request can see a null body.
        body = gameZip();
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.zip";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must match where the controls save the download, since every jump with a path is
        // compared against it.
        zipPath = FileConfig.getDefaultSaveFilePath(activity, MD5.md5(url));
        // "7" matches the id that game() sets.
        gameDir = StorageUtil.getMiniAppSourceDir(activity, "7");
    }

    @After
    public void tearDown() {
        // Stops without delay, so each test frees its port.
        server.stop(0);
    }

    /**
     * A valid game zip with two entries, game.json and a zero-filled 10000-byte js/game.js; the
     * tests check that both appear under gameDir.
     */
    private static byte[] gameZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(0); // 大于一次读取，下载进度才会更新
            zip.putNextEntry(new ZipEntry("game.json"));
            zip.write("{\"deviceOrientation\":\"portrait\"}".getBytes());
            zip.putNextEntry(new ZipEntry("js/game.js"));
            zip.write(new byte[10000]);
        }
        return bytes.toByteArray();
    }

    /**
     * Every test uses game 7 at version "9", the value version() must read after the first unpack;
     * tests raise the version on the same object to force a new download.
     */
    private MinigameResultBean.GameListModel game(String packageurl, int classify) {
        MinigameResultBean.GameListModel game = new MinigameResultBean.GameListModel();
        game.setId(7);
        game.setPackageurl(packageurl);
        game.setVersion("9");
        game.setClassify(classify);
        return game;
    }

    private ProgressButton button(MinigameResultBean.GameListModel game) {
        ProgressButton button = new ProgressButton(activity);
        button.setGameBean(game);
        button.setGameSwitchListener(listener);
        return button;
    }

    private ProgessView view(MinigameResultBean.GameListModel game) {
        ProgessView view = new ProgessView(activity);
        view.setGameBean(game);
        view.setGameSwitchListener(listener);
        return view;
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 seconds; idle() runs main-looper tasks such as UI
     * callbacks, and the sleep gives the download time to progress. It returns quietly on timeout
     * and leaves the failure to the caller's assertion.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits for at least count jumps, then asserts exactly count, so a duplicate jump fails the
     * test.
     */
    private void awaitJumps(int count) throws InterruptedException {
        await(() -> jumps.size() >= count);
        assertEquals(count, jumps.size());
    }

    /** 先挂上窗口，取下，再挂上，如列表里复用的 item */
    private void reattach(View control) {
        activity.setContentView(control);
        activity.setContentView(new View(activity));
        activity.setContentView(control);
    }

    /**
     * Reads the version file written beside the unpacked game; throws if it was never written.
     */
    private String version() throws IOException {
        return new String(Files.readAllBytes(new File(gameDir, "version").toPath()));
    }

    @Test
    public void progressButtonDownloadsJumpsAndUpdates() throws Exception {
        ProgressButton button = button(game(url, 0));
        reattach(button);
        // First click with nothing on disk: the button downloads and unpacks, then calls the
        // 8-argument onJump with the zip path.
        button.performClick();
        awaitJumps(1);
        assertEquals("8:7:" + zipPath, jumps.get(0));
        assertTrue(new File(gameDir, "game.json").exists());
        assertTrue(new File(gameDir, "js/game.js").exists());
        assertEquals("9", version());

        // Same version already unpacked: the jump is asserted right after the click with no
        // waiting, so it comes synchronously through the 15-argument onJump, and no second
        // download occurs.
        button.performClick();
        assertEquals("15:7:" + zipPath, jumps.get(1));
        assertEquals(1, downloads.get());

        // Raising the version on the model the button holds makes the next click download again
        // and rewrite the version file.
        button.getGameBean().setVersion("10");
        button.performClick();
        awaitJumps(3);
        assertEquals("8:7:" + zipPath, jumps.get(2));
        assertEquals(2, downloads.get());
        assertEquals("10", version());

        // 新版本解压失败：仍记旧版本，下次点击再下载
        body = "not a zip".getBytes();
        button.getGameBean().setVersion("11");
        button.performClick();
        // The dialog closing marks the end of the failed attempt; no jump follows, so awaitJumps
        // cannot be used here.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("10", version());
        // A good zip again; since the version file still says "10", the click with version "11"
        // downloads once more.
        body = gameZip();
        button.performClick();
        awaitJumps(4);
        assertEquals("8:7:" + zipPath, jumps.get(3));
        assertEquals("11", version());
    }

    @Test
    public void progressButtonDownloadsWithoutContentLength() throws Exception {
        // Response without Content-Length: the download must still finish and lead to a jump.
        chunked = true;
        button(game(url, 0)).performClick();
        awaitJumps(1);
        assertEquals("8:7:" + zipPath, jumps.get(0));
    }

    @Test
    public void zipOnDeviceIsUnpackedAndBrokenZipFetchedAgain() throws Exception {
        // A broken zip already sits at the save path; the button fails on it and fetches exactly
        // once from the server before jumping.
        Files.write(new File(zipPath).toPath(), "not a zip".getBytes());
        ProgressButton button = button(game(url, 0));
        button.performClick();
        awaitJumps(1);
        assertEquals(1, downloads.get());

        // With the zip on disk and game.json removed, the next click jumps at once and game.json
        // comes back without a download, so the saved zip is unpacked again.
        assertTrue(new File(gameDir, "game.json").delete());
        button.performClick();
        assertEquals("15:7:" + zipPath, jumps.get(1));
        assertTrue(new File(gameDir, "game.json").exists());
        assertEquals(1, downloads.get());
    }

    @Test
    public void progessViewShowsWhileDownloadingThenJumps() throws Exception {
        ProgessView view = view(game(url, 0));
        // Hidden until clicked; it shows while downloading and hides again after the jump.
        assertEquals(View.GONE, view.getVisibility());

        reattach(view);
        view.performClick();
        assertEquals(View.VISIBLE, view.getVisibility());
        awaitJumps(1);
        assertEquals(View.GONE, view.getVisibility());
        // ProgessView uses the 15-argument onJump even right after a fresh download, unlike the
        // button.
        assertEquals("15:7:" + zipPath, jumps.get(0));
        assertTrue(new File(gameDir, "game.json").exists());

        // 新版本，旧 zip 已不在
        assertTrue(new File(zipPath).delete());
        // Version "10" against "9" on disk, and with the zip deleted the view must download again.
        view.getGameBean().setVersion("10");
        view.performClick();
        awaitJumps(2);
        assertEquals(2, downloads.get());
        assertEquals("10", version());
    }

    @Test
    public void progessViewClassify10JumpsWithEmptyPath() {
        // Classify 10 jumps at once with an empty path and never downloads.
        ProgessView view = view(game(url, 10));
        view.performClick();
        assertEquals(List.of("15:7:"), jumps);
        assertEquals(0, downloads.get());
    }

    @Test
    public void gameWithoutPackageUrlIsNotOnline() {
        // No package URL: a toast appears instead of a download or a jump.
        button(game(null, 0)).performClick();
        assertEquals("该游戏暂未上线", ShadowToast.getTextOfLatestToast());

        // An empty URL blocks even classify 10, which otherwise jumps without downloading; this
        // second toast brings the count to 2.
        ProgessView view = view(game("", 10));
        view.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(jumps.isEmpty());
        assertEquals(0, downloads.get());
    }
}
