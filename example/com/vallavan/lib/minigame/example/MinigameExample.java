/*
 * Plays a host app under Robolectric: one activity holds both a ProgressButton and a ProgessView.
 * A game model is filled from system properties, and only the control picked by game.control gets
 * that model plus a listener that counts jumps. After each of two clicks the main looper is pumped
 * until a jump or a new toast appears, or about 10 seconds pass. It then prints the files unpacked
 * under filesDir/minigame/<id>, the version file and the last toast, and asserts nothing, so a
 * timeout still ends normally.
 */
package com.vallavan.lib.minigame.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.leto.game.base.bean.MinigameResultBean;
import com.vallavan.lib.leto.utils.StorageUtil;
import com.vallavan.lib.minigame.IGameSwitchListener;
import com.vallavan.lib.minigame.view.ProgessView;
import com.vallavan.lib.minigame.view.ProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * 示例：在 Robolectric 下扮演宿主 app，把一个游戏交给 ProgressButton 或 ProgessView，点击两次。
 * mvn -q test -Dtest=MinigameExample -Dgame.url=http://127.0.0.1:8000/game.zip -Dgame.id=7 -Dgame.version=1.0
 * 可选：-Dgame.classify=10，-Dgame.control=view（默认 button）
 */
@RunWith(RobolectricTestRunner.class)
public class MinigameExample {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the controls added below
        // are attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressButton button = new ProgressButton(activity);
        ProgessView view = new ProgessView(activity);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(button);
        screen.addView(view);
        activity.setContentView(screen);

        MinigameResultBean.GameListModel game = new MinigameResultBean.GameListModel();
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number, so with no properties the model is id 1, empty URL and version, classify 0.
        game.setId(Integer.getInteger("game.id", 1));
        game.setPackageurl(System.getProperty("game.url", ""));
        game.setVersion(System.getProperty("game.version", ""));
        game.setClassify(Integer.getInteger("game.classify", 0));

        // Both overloads bump the same counter, so the wait loop only needs to see that some jump
        // happened, not which form.
        AtomicInteger jumps = new AtomicInteger();
        IGameSwitchListener listener = new IGameSwitchListener() {
            @Override
            public void onJump(String gameId, String path, int is_big_game, String apkurl, String apkpackagename, String name, int is_cps, String splash_pic, int is_kp_ad,
                               int is_more, String icon, String share_url, String share_msg, String packageurl, int classify) {
                System.out.println("jump (15 args): game " + gameId + " path " + path + " classify " + classify);
                jumps.incrementAndGet();
            }

            @Override
            public void onJump(String gameId, String path, int is_big_game, String apkurl, String apkpackagename, String name, int is_cps, String splash_pic) {
                System.out.println("jump (8 args): game " + gameId + " path " + path);
                jumps.incrementAndGet();
            }
        };
        View control;
        // Anything other than exactly "view", including an unset property, drives the button.
        if ("view".equals(System.getProperty("game.control"))) {
            view.setGameBean(game);
            view.setGameSwitchListener(listener);
            control = view;
        } else {
            button.setGameBean(game);
            button.setGameSwitchListener(listener);
            control = button;
        }

        for (int click = 1; click <= 2; click++) {
            System.out.println("click " + click + " on " + control.getClass().getSimpleName());
            // Counts are taken before each click, so the wait below reacts only to what this click
            // caused; when the game is already unpacked, the second click can jump at once and end
            // the wait immediately.
            int before = jumps.get();
            int toasts = ShadowToast.shownToastCount();
            control.performClick();
            // At most 500 rounds of 20 ms, about 10 seconds: idle() runs tasks posted to the main
            // looper, and the sleep gives the download time to move. The loop stops on the first
            // new jump or toast, and on timeout it simply goes on to the next click.
            for (int i = 0; i < 500 && jumps.get() == before && ShadowToast.shownToastCount() == toasts; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        // The same folder the controls unpack into; it is printed even when it does not exist.
        File dir = StorageUtil.getMiniAppSourceDir(activity, String.valueOf(game.getId()));
        System.out.println("game folder " + dir);
        if (dir.isDirectory()) {
            // Files.walk keeps directories open, so try-with-resources closes the stream; only
            // regular files are listed, relative to the game folder, e.g. "js/game.js".
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + dir.toPath().relativize(f)));
            }
        }
        File version = new File(dir, "version");
        // Holds the version string recorded for the unpacked game, read here with the platform
        // charset.
        System.out.println("version file: " + (version.exists() ? new String(Files.readAllBytes(version.toPath())) : "none"));
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
