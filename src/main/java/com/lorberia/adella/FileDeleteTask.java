/*
 * Runs deletions on one background thread shared by all instances, so batches run one after
 * another in submission order, then reports the combined result on the main thread.
 */
package com.lorberia.adella;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether all of
 * them were deleted.
 */
public class FileDeleteTask {
    public interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    public void execute(final String... paths) {
        // Bound to the main looper, so the callback lands on the main thread whichever thread
        // called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean deleted = true;
                for (String path : paths) {
                    // &= still tries every path after a failure; true, false, true gives false.
                    // With no paths the result stays true.
                    deleted &= new File(path).delete();
                }
                final boolean allDeleted = deleted;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeleted(allDeleted);
                    }
                });
            }
        });
    }
}
