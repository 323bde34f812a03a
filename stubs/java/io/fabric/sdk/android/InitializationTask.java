// Stand-in for the Fabric SDK (served by no registry here): the types that Kit uses.
package io.fabric.sdk.android;

import io.fabric.sdk.android.services.concurrency.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/** Runs a kit's work on the executor, then hands the result to the kit and its callback. */
class InitializationTask<Result> {
    private final Kit<Result> kit;
    private final Collection<Task> dependencies = new ArrayList<>();

    InitializationTask(Kit<Result> kit) {
        this.kit = kit;
    }

    /**
     * Dependencies are collected but never awaited here.
     */
    void executeOnExecutor(ExecutorService executor, Void... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = kit.doInBackground();
                kit.onPostExecute(result);
                if (kit.callback != null) {
                    kit.callback.success(result);
                }
            }
        });
    }

    Collection<Task> getDependencies() {
        return dependencies;
    }
}
