/*
 * Builds the plugin's dependency URL list by passing PluginDependencyInterface.getJarsInApp a
 * fixed set of jar name prefixes for POI, xmlbeans, the commons libraries and the others listed;
 * any IOException propagates to the caller.
 */
package com.lanreren.report.plug.xls;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public class PluginDependency implements PluginDependencyInterface {
	@Override
	public String[] getUrlArray() throws IOException {
		return PluginDependencyInterface.getJarsInApp(new String[] {
				"poi-", "poi-ooxml-", "poi-ooxml-lite-", "xmlbeans-", "commons-compress-", "commons-codec-",
				"commons-math3-", "SparseBitSet-", "curvesapi-",
				"log4j-api-", "commons-collections4-",
				"diff-match-patch-",
		});
	}
}
