// Stand-in for Fabric's kit base class (Fabric is served by no registry that this build reaches).
package io.fabric.sdk.android;

/**
 * A piece of Fabric that the app hands to {@link Fabric#with}.
 */
public abstract class Kit {
}
