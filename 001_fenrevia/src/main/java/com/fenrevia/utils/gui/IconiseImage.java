/*
 * Wraps a BufferedImage as a Swing Icon, reporting the size captured at construction and drawing
 * the image unfiltered at the given position.
 */
package com.fenrevia.utils.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

public class IconiseImage implements Icon {
    private int width;
    private int height;
    private BufferedImage current_image;

    public IconiseImage(BufferedImage icon_image) {
        current_image = icon_image;
        width = icon_image.getWidth();
        height = icon_image.getHeight();
    }

    /**
     * The Graphics must be a Graphics2D; the null operation draws the image as is.
     */
    public final void paintIcon(Component comp, Graphics g, int x, int y) {
        ((Graphics2D) g).drawImage(current_image, null, x, y);

    }

    public final int getIconWidth() {
        return width;
    }

    public final int getIconHeight() {
        return height;
    }
}
