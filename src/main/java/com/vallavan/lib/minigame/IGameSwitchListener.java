/*
 * Implemented by the host app to open a game; in the tests, path is the saved zip's location, or
 * empty for classify 10, and which overload fires depends on the control and on what is already on
 * disk.
 */
package com.vallavan.lib.minigame;

/**
 * 由宿主 app 实现，游戏准备好后负责跳转
 */
public interface IGameSwitchListener {
    void onJump(String gameId, String path, int is_big_game, String apkurl, String apkpackagename, String name, int is_cps, String splash_pic, int is_kp_ad,
                int is_more, String icon, String share_url,
                String share_msg, String packageurl, int classify);

    void onJump(String gameId, String path, int is_big_game, String apkurl, String apkpackagename, String name, int is_cps, String splash_pic);
}
