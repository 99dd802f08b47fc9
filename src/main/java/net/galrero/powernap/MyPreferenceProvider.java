/*
 * Publishes the main preference file and the stats file to other processes under the authority
 * that Preferences reads through.
 */
package net.galrero.powernap;

import com.crossbowffs.remotepreferences.RemotePreferenceProvider;

public class MyPreferenceProvider extends RemotePreferenceProvider
{
	public MyPreferenceProvider()
	{
		super("net.example.powernap.preferences", new String[] { "net.example.powernap_preferences", "stats" });
	}
}
