/*
 * Stand-in for Fabric's Kit, the base of a crash-report service's modules. That service is not
 * served here; this plain stand-in lets the app's start run.
 */
package io.fabric.sdk.android;

public abstract class Kit
{
}
