// Stand-in for the Kingdee Cosmic class kd.bos.form.events.BeforeDoOperationEventArgs; its source is the operation.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
