/*
 * Stand-in for the NetBeans MIDP components library, which no registry serves:
 * only what RouteFinderMidlet calls. A screen that paints its text while it runs
 * its task on a thread of its own, then tells its CommandListener how the task ended.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.netbeans.microedition.util.SimpleCancellableTask;

public class WaitScreen extends Canvas {
    public static final Command SUCCESS_COMMAND = new Command("Success", Command.OK, 0);
    public static final Command FAILURE_COMMAND = new Command("Failure", Command.EXIT, 0);

    private CommandListener listener;
    private SimpleCancellableTask task;
    private String text = "";

    /**
     * The display argument is ignored here; the library's screen keeps it.
     */
    public WaitScreen(Display display) {
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    public void setTask(SimpleCancellableTask task) {
        this.task = task;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void showNotify() {
        new Thread() {
            public void run() {
                listener.commandAction(task.run() ? SUCCESS_COMMAND : FAILURE_COMMAND, WaitScreen.this);
            }
        }.start();
    }
}
