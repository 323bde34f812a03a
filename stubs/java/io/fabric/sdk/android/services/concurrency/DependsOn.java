// Stand-in for the Fabric SDK (served by no registry here): the types that Kit uses.
package io.fabric.sdk.android.services.concurrency;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The kit classes that a kit needs before it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface DependsOn {
    Class<?>[] value();
}
