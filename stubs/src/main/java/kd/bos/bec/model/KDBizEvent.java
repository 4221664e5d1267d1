// Stand-in for the Kingdee Cosmic class kd.bos.bec.model.KDBizEvent.
package kd.bos.bec.model;

public class KDBizEvent {

    private final String source;

    public KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
