/*
 * Stand-in for the NetBeans MIDP components library, which no registry serves:
 * only what RouteFinderMidlet calls. Runs its executable for a WaitScreen.
 */
package org.netbeans.microedition.util;

public class SimpleCancellableTask {
    private Executable executable;

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    /** Runs the executable; false when it threw. */
    public boolean run() {
        try {
            executable.execute();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
