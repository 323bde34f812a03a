// Stand-in for the Fabric SDK (served by no registry here): the types that Kit uses.
package io.fabric.sdk.android.services.concurrency;

public interface Task {
    boolean isFinished();
}
