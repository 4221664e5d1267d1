// Stand-in for the Kingdee Cosmic class kd.bos.dlock.DLock: an in-process lock table; a key is held until cleared.
package kd.bos.dlock;

import standin.Db;

public class DLock {

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (Db.LOCKS) {
            return Db.LOCKS.add(key);
        }
    }

    public static void forceClear(String... keys) {
        synchronized (Db.LOCKS) {
            for (String key : keys) {
                Db.LOCKS.remove(key);
            }
        }
    }
}
