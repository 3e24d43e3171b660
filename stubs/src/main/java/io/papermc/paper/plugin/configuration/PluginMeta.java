/* Stand-in for Paper's PluginMeta: the plugin.yml values that the plugin reads. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getVersion();
}
