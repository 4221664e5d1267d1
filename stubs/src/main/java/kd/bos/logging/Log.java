// Stand-in for the Kingdee Cosmic interface kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Object... args);

    void error(String message, Throwable e);
}
