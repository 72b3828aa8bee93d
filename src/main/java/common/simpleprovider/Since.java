/*
 * Runs an upgrade step only when moving from oldVersion to newVersion crosses that step's version.
 */
package common.simpleprovider;

public class Since {
    private final int oldVersion;
    private final int newVersion;

    Since(int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    void version(int sinceVersion, Runnable runnable) {
        // For example, old 2 and new 4 run steps 3 and 4, but not steps 2 or 5.
        if ((oldVersion < sinceVersion) && (newVersion >= sinceVersion)) {
            runnable.run();
        }
    }
}
