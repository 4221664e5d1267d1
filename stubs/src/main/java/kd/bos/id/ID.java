// Stand-in for the Kingdee Cosmic class kd.bos.id.ID: ids from one sequence.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(100000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
