/** Stand-in for the Fabric SDK's kit base class: a kit is only handed to Fabric.with. */
package io.fabric.sdk.android;

public abstract class Kit {
}
