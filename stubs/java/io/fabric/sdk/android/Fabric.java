// Stand-in for the Fabric SDK (served by no registry here): the types that Kit uses.
package io.fabric.sdk.android;

import java.util.concurrent.ExecutorService;

public class Fabric {
    private final ExecutorService executorService;

    public Fabric(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
