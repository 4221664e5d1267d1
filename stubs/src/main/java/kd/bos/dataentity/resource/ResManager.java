// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.resource.ResManager (one language: the text as written).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String app, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
