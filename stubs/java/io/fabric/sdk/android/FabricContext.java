// Stand-in for the Fabric SDK (served by no registry here): the types that Kit uses.
package io.fabric.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;

/** A kit's context, named by the kit's identifier and path. */
class FabricContext extends ContextWrapper {
    /**
     * Both names ignored.
     */
    FabricContext(Context base, String componentName, String componentPath) {
        super(base);
    }
}
