/*
 * Supplies the Markdown plugin's extra jars by asking the shared helper for application jars named
 * with the markdowngenerator- prefix.
 */
package com.lanreren.report.plug.markdown;

import com.lanreren.util.plugin.PluginDependencyInterface;

import java.io.IOException;

public class PluginDependency implements PluginDependencyInterface {

    @Override
    public String[] getUrlArray() throws IOException {
        return PluginDependencyInterface.getJarsInApp("markdowngenerator-");
    }

}
