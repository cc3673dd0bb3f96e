package com.quameren;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a line of text over the progress bar while a worker thread runs the queued foreground
 * tasks one at a time. Tasks start only while the dialog is shown, so a task that ends fast
 * cannot be overtaken by the setCurrent call that shows the dialog.
 */
public final class WaitDialog extends Canvas implements Runnable {
    private final Vector tasks = new Vector();
    private String text = "";
    private Thread thread;
    private boolean shown;
    private boolean stopped;

    public WaitDialog(LPMidlet midlet) {
        setFullScreenMode(true);
    }

    public final void addFgTask(Task task) {
        synchronized (tasks) {
            tasks.addElement(task);
            tasks.notify();
        }
    }

    public final void setText(String text) {
        this.text = text;
        repaint();
    }

    /**
     * Ends the worker thread; a task already running finishes first.
     */
    public final void stop() {
        synchronized (tasks) {
            stopped = true;
            tasks.notify();
        }
    }

    protected final void showNotify() {
        synchronized (tasks) {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
            shown = true;
            tasks.notify();
        }
    }

    protected final void hideNotify() {
        synchronized (tasks) {
            shown = false;
        }
    }

    public final void run() {
        for (;;) {
            Task task;
            synchronized (tasks) {
                while (!stopped && (!shown || tasks.isEmpty())) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException e) {}
                }
                if (stopped) {
                    return;
                }
                task = (Task) tasks.elementAt(0);
                tasks.removeElementAt(0);
            }

            boolean failed;
            try {
                Thread.sleep(task.delay);
                task.run(this);
                failed = task.getErrMsg() != null;
            } catch (Exception e) {
                failed = true;
            }

            if (failed) {
                task.onFailure(this);
            } else {
                task.onSuccess(this);
            }
        }
    }

    public final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font font = Font.getDefaultFont();

        // The splash's flat background colour.
        g.setColor(186, 208, 239);
        g.fillRect(0, 0, w, h);

        g.setColor(0, 0, 0);
        g.setFont(font);
        g.drawString(LPUtils.abbrevString(text, font, w), w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(LPUtils.progressImage, w / 2, h / 2 + 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * A job run on the worker thread; it fails when run throws or sets an error message.
     */
    public abstract static class Task {
        private final int delay;
        private String errMsg;

        /**
         * @param delay milliseconds the worker waits before running the task
         */
        public Task(int delay) {
            this.delay = delay;
        }

        public abstract void run(WaitDialog dialog) throws Exception;

        public abstract void onSuccess(WaitDialog dialog);

        public abstract void onFailure(WaitDialog dialog);

        public final void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public final String getErrMsg() {
            return errMsg;
        }
    }
}
