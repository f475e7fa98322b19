// Stand-in for the outside library com.leto.game.base, which no registry serves: only what this library calls.
package com.leto.game.base.bean;

/**
 * Holds one game's listing fields in GameListModel; only id, packageurl, version and classify have
 * setters, so the other getters return 0 or null.
 */
public class MinigameResultBean {
    public static class GameListModel {
        private int id;
        private String packageurl;
        private String version;
        private int classify;
        private int is_big_game;
        private String apkurl;
        private String apkpackagename;
        private String name;
        private int is_cps;
        private String splash_pic;
        private int is_kp_ad;
        private int is_more;
        private String icon;
        private String share_url;
        private String share_msg;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getPackageurl() { return packageurl; }
        public void setPackageurl(String packageurl) { this.packageurl = packageurl; }
        public String getVersion() { return version; }
        public void setVersion(String version) { this.version = version; }
        public int getClassify() { return classify; }
        public void setClassify(int classify) { this.classify = classify; }
        public int getIs_big_game() { return is_big_game; }
        public String getApkurl() { return apkurl; }
        public String getApkpackagename() { return apkpackagename; }
        public String getName() { return name; }
        public int getIs_cps() { return is_cps; }
        public String getSplash_pic() { return splash_pic; }
        public int getIs_kp_ad() { return is_kp_ad; }
        public int getIs_more() { return is_more; }
        public String getIcon() { return icon; }
        public String getShare_url() { return share_url; }
        public String getShare_msg() { return share_msg; }
    }
}
