// Stand-in for the Kingdee Cosmic class kd.bos.exception.KDException.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
