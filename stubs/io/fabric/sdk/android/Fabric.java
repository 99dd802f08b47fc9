/*
 * Stand-in for Fabric, the crash-report service's entry point. That service is not served here;
 * with() keeps the kits it is given and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric
{
	private static Fabric singleton = null;
	private final List<Kit> kits;

	private Fabric(Kit... kits)
	{
		this.kits = Arrays.asList(kits);
	}

	public static Fabric with(Context context, Kit... kits)
	{
		singleton = new Fabric(kits);
		return singleton;
	}
}
