// Stand-in for the Kingdee Cosmic class kd.bos.exception.KDBizException.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
