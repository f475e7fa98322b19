// Stand-in for the outside library com.leto.game.base, which no registry serves: only what this library calls.
package com.leto.game.base.listener;

public interface IProgressListener {
    void onProgressUpdate(long progress, long downloadLen, long totalLen);

    void abort();
}
