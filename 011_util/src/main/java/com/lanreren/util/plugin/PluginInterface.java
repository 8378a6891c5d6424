package com.lanreren.util.plugin;

/**
 * Marker super-interface of the services a plug-in jar provides; {@link PluginLoader} creates
 * only providers of such services.
 */
public interface PluginInterface {
}
