/*
 * Returns, as this plugin's dependency URLs, the application jars that getJarsInApp finds for the
 * javapoet and javax.mail-api name fragments.
 */
package com.lanreren.report.plug.javaenum;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public class PluginDependency implements PluginDependencyInterface {
	
	public String[] getUrlArray() throws IOException {
		return PluginDependencyInterface.getJarsInApp(
				new String[] {"javapoet-", "javax.mail-api"});
	}

	
}
