/*
 * Downloads, unpacks and launches a mini game when the button is tapped, reusing local files when
 * they are current. onClick inspects the game's source folder for game.json and a version file. It
 * then chooses between an immediate jump through IGameSwitchListener, unpacking a cached zip, or
 * fetching the zip with OkHttp. The response is copied on a worker thread that feeds percentages
 * to progressListener, which posts onto the static main-looper HANDLER to fill the ProgressBar
 * and, at 100, unpack and launch. setGameBean must precede the first tap.
 */
package com.vallavan.lib.minigame.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vallavan.lib.leto.utils.StorageUtil;
import com.vallavan.lib.leto.utils.VersionUtil;
import com.vallavan.lib.minigame.IGameSwitchListener;
import com.vallavan.lib.minigame.config.FileConfig;
import com.leto.game.base.bean.MinigameResultBean;
import com.leto.game.base.listener.IProgressListener;
import com.leto.game.base.util.DialogUtil;
import com.leto.game.base.util.FileUtil;
import com.leto.game.base.util.IOUtil;
import com.leto.game.base.util.MD5;
import com.leto.game.base.util.MResource;
import com.leto.game.base.util.OkHttpUtil;
import com.leto.game.base.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ProgressButton extends FrameLayout implements View.OnClickListener, IGameListener {
    private static final String TAG = ProgressButton.class.getSimpleName();

    /**
     * Game this button launches. Its id picks the source folder, and the MD5 of its package URL
     * picks the zip file name.
     */
    private MinigameResultBean.GameListModel gameBean;
    ProgressBar progressBar;

    int backgroundResId;
    int whiteColor;
    IGameSwitchListener gameSwitchListener;
    /**
     * Shared by all instances and bound to the main looper, so download callbacks run their view
     * updates on the UI thread.
     */
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public ProgressButton(Context context) {
        super(context);
        // Must be set before initView, which looks up layout and drawable ids through it.
        this.context = context;

        initView();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initView();
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        initView();
    }

    private Context context;

    private void initView() {
        // Inflating with attachToRoot true returns this view, so the click listener below makes
        // the whole button tappable.
        View itemView = LayoutInflater.from(getContext()).inflate(MResource.getIdByName(context, "R.layout.leto_minigame_more_include_progress_button_layout"), this, true);

        progressBar = itemView.findViewById(MResource.getIdByName(context, "R.id.progressBar"));

        backgroundResId = MResource.getIdByName(context, "R.drawable.leto_minigame_more_btn_bg");
        whiteColor = Color.parseColor("#ffffff");

        // Nothing here hides the button; it keeps the visibility given by its layout.
        itemView.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "EventBus register");
        // Progress is only delivered while the button is attached; this restores the listener on
        // reattach.
        progressListener = gameProgressListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach the download keeps writing the zip, but the bar, the unpack and the launch
        // no longer happen.
        progressListener = null;
    }

    @Override
    public void setGameBean(MinigameResultBean.GameListModel bean) {
        gameBean = bean;
    }

    @Override
    public MinigameResultBean.GameListModel getGameBean() {
        return gameBean;
    }

    public void setGameSwitchListener(IGameSwitchListener listener) {
        this.gameSwitchListener = listener;
    }


    @Override
    public void onClick(View v) {
        // gameBean must already be set; a tap before setGameBean throws here.
        Log.d(TAG, "click game=" + gameBean.getId());

        // Without a package URL there is nothing to fetch, so the toast says the game is not
        // online yet.
        if (TextUtils.isEmpty(gameBean.getPackageurl())) {
            Toast.makeText(getContext().getApplicationContext(), "该游戏暂未上线", Toast.LENGTH_SHORT).show();
            return;
        }

        File sourceFolder = StorageUtil.getMiniAppSourceDir(context, String.valueOf(gameBean.getId()));
        //判断game.json 是否存在，是的话判断版本号
        File gameJson = new File(sourceFolder.getPath(), "game.json");
        // Cache path for the zip, recomputed identically in the completion handler; the two must
        // stay in step.
        String saveFilePath = FileConfig.getDefaultSaveFilePath(context, MD5.md5(gameBean.getPackageurl()));
        if (gameJson.exists()) {
            Log.d(TAG, "game exist");
            if (!TextUtils.isEmpty(gameBean.getVersion())) {
                File versionFile = new File(sourceFolder, "version");
                if (versionFile.exists()) {
                    String localVersion = FileUtil.readContent(versionFile);
                    // compareVersion below zero means the installed copy is older, e.g. local
                    // "2.0" against remote "2.1". Anything else launches the installed copy.
                    if (VersionUtil.compareVersion(localVersion, gameBean.getVersion()) < 0) {
                        Log.d(TAG, "game update......");
                        // Downloading proceeds only if the stale zip was deleted or never existed.
                        // An undeletable zip leaves the tap with no effect.
                        if (new File(saveFilePath).delete() || !new File(saveFilePath).exists()) {
                            setVisibility(VISIBLE);
                            downloadGame(gameBean.getPackageurl(), saveFilePath);
                        }
                    } else {
                        jumpToGame(saveFilePath);
                    }
                } else {
                    // An unpacked game with no version file cannot be compared, so it is fetched
                    // again.
                    Log.d(TAG, "game update......");
                    setVisibility(VISIBLE);
                    downloadGame(gameBean.getPackageurl(), saveFilePath);
                }
            } else {
                // With no remote version, whatever is installed is launched.
                jumpToGame(saveFilePath);
            }
        } else {
            File gameFile = new File(saveFilePath);
            // Not yet unpacked, so a zip left from an earlier download is tried before going to
            // the network.
            if (gameFile.exists()) {
                Log.d(TAG, "game zip exist");
                //判断游戏zip文件是否存在
                //是的话，尝试解包
                if (extractGame(saveFilePath, String.valueOf(gameBean.getId()))) {
                    jumpToGame(saveFilePath);
                } else {
                    //解包失败就删除zip文件重新下载
                    Log.d(TAG, "delete exception zip");
                    if (gameFile.delete()) {
                        Log.d(TAG, "game need download");
                        // Unlike the update branches, this one does not make the button visible
                        // before downloading, so progress shows only if the button already is
                        // visible.
                        downloadGame(gameBean.getPackageurl(), saveFilePath);
                    }
                }
            } else {
                Log.d(TAG, "game need download");
                downloadGame(gameBean.getPackageurl(), saveFilePath);
            }
        }
    }

    /**
     * Passes the full set of game fields to the listener; does nothing if no listener is
     * registered.
     */
    private void jumpToGame(String saveFilePath) {
        if (gameSwitchListener != null) {
            gameSwitchListener.onJump(String.valueOf(gameBean.getId()), saveFilePath, gameBean.getIs_big_game(), gameBean.getApkurl(), gameBean.getApkpackagename(), gameBean.getName(), gameBean.getIs_cps(), gameBean.getSplash_pic(), gameBean.getIs_kp_ad(),
                    gameBean.getIs_more(), gameBean.getIcon(), gameBean.getShare_url(),
                    gameBean.getShare_msg(), gameBean.getPackageurl(), gameBean.getClassify());
        }
    }

    /**
     * 解压游戏
     */
    private boolean extractGame(String zipFilePath, String gameId) {
        // The target is the same per-game source folder whose game.json onClick checks.
        File gameFolder = StorageUtil.getMiniAppSourceDir(context, gameId);
        String gameAbsolutePath = gameFolder.getAbsolutePath();

        // 写入 game.json 等其他文件
        boolean flag = false;
        if (!TextUtils.isEmpty(zipFilePath)) {
            flag = ZipUtil.unzipFile(zipFilePath, gameAbsolutePath);
        }
        if (!flag) {
            try {
                // If the given zip is absent or fails, a zip shipped in assets as "<gameId>.zip"
                // is tried. A missing asset is logged and leaves flag false.
                flag = ZipUtil.unzipFile(context.getAssets().open(gameId + ".zip"), gameAbsolutePath);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (flag) {
            // Writing the version only after success keeps the version file matched to the
            // unpacked files.
            writeVersionFile(gameAbsolutePath);
        }
        return flag;
    }

    /**
     * Overwrites the version file with the remote version that onClick compares on the next tap.
     * extractGame does not check the returned result.
     */
    private boolean writeVersionFile(String dirString) {
        File versionFile = new File(dirString, "version");
        if (versionFile.exists()) {
            versionFile.delete();
        }
        return FileUtil.write(versionFile, gameBean.getVersion(), "utf-8");
    }

    /**
     * Invoked from the download thread; each branch posts a Runnable so views and files are
     * handled on the main thread.
     */
    private final IProgressListener gameProgressListener = new IProgressListener() {
        @Override
        public void onProgressUpdate(long progress, long downloadLen, long totalLen) {
            // 100 is reached on the last chunk when the length is known, or from the single call
            // after the loop when it is not.
            if (progress >= 100) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        String saveFilePath = FileConfig.getDefaultSaveFilePath(context, MD5.md5(gameBean.getPackageurl()));
                        boolean flag = extractGame(saveFilePath, String.valueOf(gameBean.getId()));
                        // If unpacking fails, the button does nothing further. The zip stays on
                        // disk for the next tap, which retries it and, on another failure, deletes
                        // and refetches it.
                        if (!flag) {
                            Log.e(TAG, "解压文件失败：" + gameBean.getPackageurl());
                            return;
                        }

                        if (gameSwitchListener != null) {
                            // This path calls the shorter onJump form with eight arguments, so
                            // listeners receive fewer game fields than from jumpToGame.
                            gameSwitchListener.onJump(String.valueOf(gameBean.getId()), saveFilePath, gameBean.getIs_big_game(), gameBean.getApkurl(), gameBean.getApkpackagename(), gameBean.getName(), gameBean.getIs_cps(), gameBean.getSplash_pic());
                        }
                    }
                });
            } else {
                // Intermediate updates only; with no Content-Length every chunk reports 0.
                Log.d(TAG, String.format("download: %d", progress));
                HANDLER.post(new  Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setProgress((int) progress);
                            int downloadId = MResource.getIdByName(context, "R.drawable.leto_minigame_more_button_progressbar_style");
                            // The progress drawable is fetched by name and re-applied on each
                            // update.
                            progressBar.setProgressDrawable(getResources().getDrawable(downloadId));
                        }
                    }
                });
            }
        }

        @Override
        public void abort() {
        }
    };
    /**
     * Read by the download loop; set to gameProgressListener on attach and to null on detach.
     */
    IProgressListener progressListener = gameProgressListener;

    private void downloadGame(String downloadUrl, String saveFilePath) {
        // The dialog is shown with the application context. It is dismissed in onFailure, after
        // onResponse finishes, or if building or queuing the request throws, for example on a
        // malformed URL.
        DialogUtil.showDialog(getContext().getApplicationContext(), "正在加载...");
        try {
            OkHttpUtil.downLoadFile(new Request.Builder().url(downloadUrl).build(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    DialogUtil.dismissDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    FileOutputStream fileOutputStream = null;
                    InputStream inputStream = null;

                    try {
                        File gameFile = new File(saveFilePath);

                        // Runs on an OkHttp worker thread.
                        inputStream = response.body().byteStream();
                        fileOutputStream = new FileOutputStream(gameFile);
                        long totalLen = response.body().contentLength();
                        long downloadLen = 0;
                        byte[] buf = new byte[4096];
                        int len = 0;
                        while ((len = inputStream.read(buf)) >= 0) {
                            fileOutputStream.write(buf, 0, len);
                            downloadLen += len;
                            // Integer percent from float math: 3000 of 12000 bytes yields 3000 /
                            // 12000 * 100 = 25.
                            int progress = totalLen < 0 ? 0 : (int) (downloadLen * 1.0f / totalLen * 100f);
                            if (progressListener != null) {
                                progressListener.onProgressUpdate(progress, downloadLen, totalLen);
                            }
                        }

                        fileOutputStream.flush();
                        //没有 Content-Length 时，下载完才算 100
                        if (totalLen < 0 && progressListener != null) {
                            progressListener.onProgressUpdate(100, downloadLen, totalLen);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "下载失败：" + downloadUrl, e);
                        // Removes a partially written zip so it is not later mistaken for a
                        // complete download.
                        new File(saveFilePath).delete();
                    } finally {
                        // Cleanup runs on success and failure alike.
                        IOUtil.closeAll(inputStream, fileOutputStream);
                        DialogUtil.dismissDialog();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.dismissDialog();
        }

    }
}
