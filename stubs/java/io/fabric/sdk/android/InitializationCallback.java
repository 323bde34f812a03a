// Stand-in for the Fabric SDK (served by no registry here): the types that Kit uses.
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T result);

    void failure(Exception exception);
}
