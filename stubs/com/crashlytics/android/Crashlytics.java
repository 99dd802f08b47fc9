/*
 * Stand-in for the Crashlytics kit of the crash-report service, which is not served here. It does
 * nothing; Fabric.with keeps it.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
}
