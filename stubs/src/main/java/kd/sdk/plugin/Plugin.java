// Stand-in for the Kingdee Cosmic marker interface kd.sdk.plugin.Plugin.
package kd.sdk.plugin;

public interface Plugin {
}
