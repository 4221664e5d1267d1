// Stand-in for the Kingdee Cosmic class kd.bos.dataentity.entity.LocaleString (one locale only).
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
