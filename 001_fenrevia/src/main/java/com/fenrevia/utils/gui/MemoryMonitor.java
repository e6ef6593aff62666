/*
 * Shows the Java heap in a small Swing panel. A background thread reads the runtime's total and
 * free memory once a second and adds the used fraction to a rolling history, then asks for a
 * repaint. The paint code draws the heap and used sizes in megabytes as text, a bar for the
 * current use and a line graph of the history. The sampler and paint share the history array and
 * its count under the Surface's monitor. Nothing is sampled until surf.start() is called, and
 * stop() ends the loop.
 */
package com.fenrevia.utils.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * small panel showing heap use of the Java virtual machine
 */
public class MemoryMonitor extends JPanel {

    /**
     * drawing surface - call surf.start() to begin updates
     */
    public Surface surf;

    /**
     * setup panel with its drawing surface
     */
    public MemoryMonitor()
    {
        setLayout(new BorderLayout());
        surf = new Surface();
        add(surf, BorderLayout.CENTER);
    }

    /**
     * panel which draws used and total heap and redraws itself from a
     * background thread
     */
    public static class Surface extends JPanel implements Runnable {

        /**
         * time between updates in milliseconds
         */
        private final long sleep_time = 1000;

        /**
         * number of readings kept for the history graph
         */
        private final int max_points = 60;

        /**
         * used memory readings as fraction of total heap, oldest first
         */
        private float[] history = new float[max_points];

        /**
         * Count of valid readings at the front of history, from 0 to max_points; read and written
         * only while holding this Surface's monitor.
         */
        private int points = 0;

        /**
         * The current updater; run keeps looping only while this still refers to its own thread,
         * so clearing it ends that loop at its next check.
         */
        private Thread thread;

        private final Font font = new Font("SansSerif", Font.PLAIN, 10);

        public Surface()
        {
            setBackground(Color.black);
            setPreferredSize(new Dimension(100, 60));
        }

        /**
         * start the update thread (only one is ever running)
         */
        public void start()
        {
            if (thread == null) {
                thread = new Thread(this, "MemoryMonitor");
                thread.setPriority(Thread.MIN_PRIORITY);
                // A daemon thread, so the sampler alone never keeps the JVM running.
                thread.setDaemon(true);
                thread.start();
            }
        }

        /**
         * stop the update thread
         */
        public synchronized void stop()
        {
            thread = null;
            // Wakes run from its timed wait, so stop takes effect at once instead of after up to a
            // second.
            notify();
        }

        public void run()
        {
            Thread me = Thread.currentThread();
            while (thread == me) {
                Runtime r = Runtime.getRuntime();
                long total = r.totalMemory();
                long free = r.freeMemory();
                synchronized (this) {
                    // When full, the oldest reading is dropped by shifting left: with 60 readings,
                    // entries 1..59 move to 0..58 and the new one goes in at index 59.
                    if (points == max_points) {
                        System.arraycopy(history, 1, history, 0, max_points - 1);
                        points--;
                    }
                    // Used share of the current heap, e.g. total 200 MB and free 50 MB gives 0.75.
                    history[points] = ((float) (total - free)) / total;
                    points++;
                }
                repaint();
                try {
                    synchronized (this) {
                        // wait rather than sleep gives up the monitor while idle and lets stop's
                        // notify cut the pause short.
                        wait(sleep_time);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop as well.
                    break;
                }
            }
        }

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            // Takes a fresh reading, so the text and bar can differ slightly from the newest graph
            // point.
            Runtime r = Runtime.getRuntime();
            long total = r.totalMemory();
            long used = total - r.freeMemory();

            int w = getWidth(), h = getHeight();
            g.setFont(font);
            int ascent = g.getFontMetrics().getAscent();

            g.setColor(Color.green);
            // Whole mebibytes, truncated: 157286400 bytes shows as 150M.
            g.drawString((total / 1048576) + "M heap", 4, ascent + 2);
            g.drawString((used / 1048576) + "M used", 4, h - 4);

            //bar of current use
            int top = ascent + 6, bottom = h - ascent - 8;
            // The space between the top text row and the bottom text row.
            int bar_height = bottom - top;
            // Below 5 pixels the bar and graph are both left out.
            if (bar_height > 4) {
                // With a 40 pixel bar and a used share of 0.75, 30 pixels are filled up from the
                // bottom.
                int used_height = (int) (bar_height * ((double) used / total));
                g.setColor(new Color(0, 100, 0));
                g.fillRect(4, top, 16, bar_height);
                g.setColor(Color.green);
                g.fillRect(4, bottom - used_height, 16, used_height);

                //history graph
                int gx = 26, gw = w - gx - 4;
                // The graph starts right of the 16 pixel bar drawn at x 4, and it is skipped when
                // it would be 4 pixels wide or less.
                if (gw > 4) {
                    g.setColor(new Color(46, 139, 87));
                    g.drawRect(gx, top, gw, bar_height);
                    g.setColor(Color.yellow);
                    // Held so that run cannot shift the history while a line is being drawn.
                    synchronized (this) {
                        for (int i = 1; i < points; i++) {
                            // Spacing uses max_points - 1 steps, so only a full history spans the
                            // whole width; with gw 118 each step is 2 pixels, and fewer readings
                            // stay on the left.
                            int x1 = gx + (int) ((i - 1) * (double) gw / (max_points - 1));
                            int x2 = gx + (int) (i * (double) gw / (max_points - 1));
                            // A reading of 0.5 in a 40 pixel graph lies 20 pixels above bottom.
                            int y1 = bottom - (int) (history[i - 1] * bar_height);
                            int y2 = bottom - (int) (history[i] * bar_height);
                            g.drawLine(x1, y1, x2, y2);
                        }
                    }
                }
            }
        }
    }
}
