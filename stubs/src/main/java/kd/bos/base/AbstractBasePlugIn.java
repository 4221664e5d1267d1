// Stand-in for the Kingdee Cosmic class kd.bos.base.AbstractBasePlugIn.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
