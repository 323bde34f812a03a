/*
 * Base class for a Fabric kit producing a Result. Fabric calls initialize to hand over a context
 * scoped to ".Fabric/<identifier>", then execute runs doInBackground through InitializationTask on
 * Fabric's executor. execute needs initialize to have run first, since it reads fabric. Kits sort
 * by their @DependsOn annotations so that dependencies come first.
 */
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.DependsOn;
import io.fabric.sdk.android.services.concurrency.Task;

import java.io.File;
import java.util.Collection;

public abstract class Kit<Result> implements Comparable {
    final DependsOn dependencyAnnotation = getClass().getAnnotation(DependsOn.class);
    Context context;
    InitializationCallback<Result> callback;
    Fabric fabric;
    IdManager infoProvider;
    InitializationTask<Result> task = new InitializationTask(this);

    public abstract String getIdentifier();

    public abstract String getVersion();

    @Override
    public int compareTo(Object kit) {
        return comparePriority((Kit) kit);
    }

    void initialize(Context context, Fabric fabric, InitializationCallback<Result> callback, IdManager infoProvider) {
        this.fabric = fabric;
        // Wraps the given context so that this kit's files live under getFabricPath.
        this.context = new FabricContext(context, getIdentifier(), getFabricPath());
        this.callback = callback;
        this.infoProvider = infoProvider;
    }

    final void execute() {
        this.task.executeOnExecutor(this.fabric.getExecutorService(), new Void[]{null});
    }

    protected abstract Result doInBackground();

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    protected boolean isEnabled() {
        return true;
    }

    protected IdManager getInfoProvider() {
        return this.infoProvider;
    }

    public Context getContext() {
        return this.context;
    }

    public Fabric getFabric() {
        return this.fabric;
    }

    public String getFabricPath() {
        return ".Fabric" + File.separator + getIdentifier();
    }

    /**
     * Returns 1 when this kit depends on the other, so it sorts after it. Otherwise annotated kits
     * sort after unannotated ones, and 0 means no order is required.
     */
    public int comparePriority(Kit other) {
        if (dependsOn(other)) {
            return 1;
        }
        if (other.dependsOn(this)) {
            return -1;
        }
        if (hasDependencyAnnotation() && !other.hasDependencyAnnotation()) {
            return 1;
        }
        if (!hasDependencyAnnotation() && other.hasDependencyAnnotation()) {
            return -1;
        }
        return 0;
    }

    boolean dependsOn(Kit dependency) {
        if (hasDependencyAnnotation()) {
            for (Class cls : this.dependencyAnnotation.value()) {
                // isAssignableFrom lets a listed class or interface also match its subclasses and
                // implementations.
                if (cls.isAssignableFrom(dependency.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasDependencyAnnotation() {
        return this.dependencyAnnotation != null;
    }

    protected Collection<Task> getDependencyTasks() {
        return this.task.getDependencies();
    }
}
