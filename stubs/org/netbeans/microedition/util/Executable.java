/*
 * Stand-in for the NetBeans MIDP components library, which no registry serves:
 * only what RouteFinderMidlet calls. The work that a task does.
 */
package org.netbeans.microedition.util;

public interface Executable {
    void execute() throws Exception;
}
