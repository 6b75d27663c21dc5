/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    private static final class Direct implements DirectGraphics {
        final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }
    }

    /** Wraps the MIDP Graphics the game paints on. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        // The Nokia class also creates images; this wrapper only holds g and draws nothing.
        return new Direct(g);
    }
}
