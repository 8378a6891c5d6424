/*
 * Lists the extra jars this plugin needs by passing the jdom- name prefix to
 * PluginDependencyInterface.getJarsInApp and returning its result unchanged.
 */
package com.lanreren.report.plug.eclipse;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public class PluginDependency implements PluginDependencyInterface {

	@Override
	public String[] getUrlArray() throws IOException {
		return PluginDependencyInterface.getJarsInApp(
			new String[] {"jdom-"});
	}
}
