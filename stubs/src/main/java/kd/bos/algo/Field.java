// Stand-in for the Kingdee Cosmic class kd.bos.algo.Field.
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
