// Stand-in for the Kingdee Cosmic class kd.bos.servicehelper.workflow.EventServiceHelper: calls, at once, each
// event-service plug-in that the app settings subscribe to the event, with the message inside a JSON array.
package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import standin.Db;
import standin.Host;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String message) {
        JSONArray plugins = Db.settings.getJSONObject("events").getJSONArray(eventNumber);
        for (Object className : plugins == null ? new JSONArray() : plugins) {
            IEventServicePlugin plugin = Host.create((String) className);
            plugin.handleEvent(new KDBizEvent("[" + message + "]"));
        }
    }
}
