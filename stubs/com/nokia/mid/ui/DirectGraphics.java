/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: draws ARGB
 * polygons, blending their alpha with what is below, and flipped images on a MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        paintPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, true);
    }

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        paintPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, false);
    }

    /**
     * manipulation 8192 flips horizontally, 16384 vertically, 24576 both.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 24576:
                transform = Sprite.TRANS_ROT180;
                break;
            // Any other manipulation draws the image unchanged here. That includes the rotations
            // 90, 180 and 270, alone or added to a flip, which the Nokia API defines and turns the
            // image for.
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Rasterises the polygon into an ARGB buffer over the part of its bounds inside the clip,
     * then draws the buffer as an image, so the colour's alpha blends with what is below.
     */
    private void paintPolygon(int[] xs, int xo, int[] ys, int yo, int n, int argb, boolean fill) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xo + i]);
            maxX = Math.max(maxX, xs[xo + i]);
            minY = Math.min(minY, ys[yo + i]);
            maxY = Math.max(maxY, ys[yo + i]);
        }
        int left = Math.max(minX, g.getClipX());
        int top = Math.max(minY, g.getClipY());
        int right = Math.min(maxX + 1, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(maxY + 1, g.getClipY() + g.getClipHeight());
        int w = right - left;
        int h = bottom - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        if (fill) {
            // Even-odd rule through each pixel row's centre.
            double[] crossings = new double[n];
            for (int row = 0; row < h; row++) {
                double yc = top + row + 0.5;
                int count = 0;
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    double y0 = ys[yo + i], y1 = ys[yo + j];
                    if ((y0 <= yc) != (y1 <= yc)) {
                        crossings[count++] = xs[xo + i] + (yc - y0) * (xs[xo + j] - xs[xo + i]) / (y1 - y0);
                    }
                }
                Arrays.sort(crossings, 0, count);
                for (int k = 0; k + 1 < count; k += 2) {
                    int from = Math.max((int) Math.ceil(crossings[k] - 0.5), left);
                    int to = Math.min((int) Math.ceil(crossings[k + 1] - 0.5), right);
                    for (int x = from; x < to; x++) {
                        rgb[row * w + x - left] = argb;
                    }
                }
            }
        } else {
            // Bresenham lines along each edge, the last point joined to the first.
            for (int i = 0; i < n; i++) {
                int x0 = xs[xo + i], y0 = ys[yo + i];
                int x1 = xs[xo + (i + 1) % n], y1 = ys[yo + (i + 1) % n];
                int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
                int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
                int err = dx + dy;
                while (true) {
                    if (x0 >= left && x0 < right && y0 >= top && y0 < bottom) {
                        rgb[(y0 - top) * w + x0 - left] = argb;
                    }
                    if (x0 == x1 && y0 == y1) {
                        break;
                    }
                    int e2 = 2 * err;
                    if (e2 >= dy) {
                        err += dy;
                        x0 += sx;
                    }
                    if (e2 <= dx) {
                        err += dx;
                        y0 += sy;
                    }
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
