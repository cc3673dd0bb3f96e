/*
 * Shows a start-up splash: the logo_off image, then logo_on, then logo_on above a scrolling
 * progress bar, all over a vertical gradient. The constructor schedules onTimeout once after one
 * second on a Timer and starts a thread whose run loop calls onUpdate every 200 ms. onUpdate
 * advances tick, stage and slideOffset and requests a repaint, and paint draws what stage selects.
 * onTimeout calls the midlet's initialize on the timer thread, then sets stopped so the loop ends;
 * display is static because the static fillBackground reads its colour count.
 */
package com.quameren;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LPSplashScreen extends Canvas implements Runnable {
    private final Timer timer;
    private Image logoOff;
    public Image logoOn;

    /**
     * stage picks what paint draws (0, then 1, then 2); slideOffset runs 0 to 5 and moves the bar
     * in 9-pixel steps.
     */
    private int stage, slideOffset;
    private final int logoX;
    private int logoY;

    public final int width, height;

    private static Display display;
    private LPMidlet midlet;

    private int tick;
    private Thread thread;
    /**
     * Set on the timer thread and read on the animation thread, hence volatile.
     */
    private volatile boolean stopped;

    /**
     * Creates the splash screen
     * @param midlet MIDlet calling
     * @throws Exception if a logo image cannot be loaded
     */
    public LPSplashScreen(LPMidlet midlet) throws Exception {
        
        this.stage = 0;
        this.slideOffset = 0;

        this.midlet = midlet;

        this.timer = new Timer();

        display = midlet.display;

        LPUtils.loadProgressImage();

        setFullScreenMode(true);

        this.logoOff = Image.createImage("/logo_off.png");
        this.logoOn = Image.createImage("/logo_on.png");

        this.width = getWidth();
        this.height = getHeight();

        this.logoX = width / 2;
        this.logoY = (2 * height) / 5;

        // initialize runs on the timer thread after 1000 ms while the animation thread keeps
        // running until it returns.
        this.timer.schedule(
        new TimerTask() {
            public void run() {
                onTimeout();
            }
        }, 1000);

        this.stopped = false;
        this.thread = new Thread(this);
        thread.start();
    }

    public final void onTimeout() { 
        midlet.initialize(); 
        // The midlet has moved on to its next screen: the animation and the timer end.
        stopped = true;
        timer.cancel();
    }

    private void drawLoadingBar(Graphics g, int x, int y) {
        Image progressImage = LPUtils.progressImage;

        // Three clipped passes over the 50x5 area: the plain image, the image shifted right by
        // slideOffset*9 over the part from that point on, and a copy 54 pixels further left that
        // fills the gap, so the pattern seems to scroll; at slideOffset 5 the shift is 45 and the
        // copy starts 9 pixels left of x.
        g.setClip(x, y, 50, 5);
        g.drawImage(progressImage, x, y, Graphics.LEFT | Graphics.TOP); 

        g.setClip(x + slideOffset * 9, y, 50-slideOffset * 9, 5);
        g.drawImage(progressImage, x + slideOffset * 9, y, Graphics.LEFT | Graphics.TOP);

        g.setClip(x, y, 50, 5);
        g.drawImage(progressImage, x - (54 - slideOffset * 9), y, Graphics.LEFT | Graphics.TOP);
    }

    public final void onUpdate() {
        // Ticks 0 and 1 move stage to 1 and then 2; after that tick cycles 2..7 and slideOffset =
        // tick - 2 cycles 0..5, so the bar repeats every six steps, 1.2 s.
        if (tick == 0) {
            stage = 1;
            tick = 1;
        } else if (tick == 1) {
            stage = 2;
            tick = 2;
        } else {
            slideOffset = tick - 2;
            tick++;
            if (tick > 7) {
                tick = 2;
            }
        }

        repaint();
    }

    private static void fillBackground(Graphics g, int x, int y, int w, int h) {
        int rowHeight, endY;

        if ((rowHeight = h / 128) <= 0) {
            rowHeight = 1;
        }

        endY = y + h;

        if (display.numColors() > 1000000) {
            // Fixed point with six decimals: over 128 rows red drops by 128 * 539062, about 69,
            // from 255 to 186, green to 208 and blue to 239, the flat colour used on screens with
            // fewer colours.
            int rs = 539062;
            int gs = 367187;
            int bs = 125000;
            
            int red = 255000000, green = 255000000, blue = 255000000; 

            for(;;) {
                g.setColor(red / 1000000, green / 1000000, blue / 1000000);

                if ((y + rowHeight) > endY) {
                    g.fillRect(x, y, w, endY - y);
                    break;
                } else {
                    g.fillRect(x, y, w, rowHeight);
                }

                red -= rs;
                green -= gs;
                blue -= bs;

                y += rowHeight;
            }
        } else {
            g.setColor(186, 208, 239);
            g.fillRect(0, 0, w, h);
        }
    }

    public final void paint(Graphics g) {
        if (stage < 2) {
            setFullScreenMode(true);

            LPUtils.screenHeight = getHeight();
            LPUtils.screenWidth = getWidth();

            try {
                fillBackground(g, 0, 0, getWidth(), getHeight());
            } catch (Exception e) {}
        }

        if (stage == 0) {
            g.drawImage(logoOff, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);

        } else if (stage == 1) {
            logoOff = null;
            g.drawImage(logoOn, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);

        } else if (stage == 2) {
            fillBackground(g, 0, 0, getWidth(), getHeight());
            g.drawImage(logoOn, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);
            // The bar is centred on the logo's x by the progress image's width, 15 pixels below
            // the logo's bottom edge.
            drawLoadingBar(g, logoX - LPUtils.progressImage.getWidth() / 2, logoY + logoOn.getHeight() / 2 + 15);
        }
    }

    public final void run() {
        while (!stopped) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {}

            onUpdate();
        }
    }
}
