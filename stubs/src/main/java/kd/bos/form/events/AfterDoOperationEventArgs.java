// Stand-in for the Kingdee Cosmic class kd.bos.form.events.AfterDoOperationEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
