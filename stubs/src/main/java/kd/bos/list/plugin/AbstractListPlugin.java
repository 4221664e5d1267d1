// Stand-in for the Kingdee Cosmic class kd.bos.list.plugin.AbstractListPlugin.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
}
