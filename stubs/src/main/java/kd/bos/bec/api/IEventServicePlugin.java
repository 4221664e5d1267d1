// Stand-in for the Kingdee Cosmic interface kd.bos.bec.api.IEventServicePlugin.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}
