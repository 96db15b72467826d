/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: fillPolygon with an ARGB colour, alpha blended
 * over what is already drawn (scanline fill, each row drawn with drawRGB).
 * Not Nokia's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++)
        {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int[] row = new int[0];
        int[] cross = new int[nPoints];
        for (int y = top; y < bottom; y++)
        {
            // Crossings of the row's centre line with the polygon's edges, sorted
            int n = 0;
            for (int i = 0; i < nPoints; i++)
            {
                int j = (i + 1) % nPoints;
                int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                if ((y1 <= y) != (y2 <= y))
                {
                    int x = x1 + (int)((long)(2 * y + 1 - 2 * y1) * (x2 - x1) / (2 * (y2 - y1)));
                    int k = n++;
                    for (; k > 0 && cross[k - 1] > x; k--) cross[k] = cross[k - 1];
                    cross[k] = x;
                }
            }
            for (int k = 0; k + 1 < n; k += 2)
            {
                int w = cross[k + 1] - cross[k];
                if (w <= 0) continue;
                if (row.length < w)
                {
                    row = new int[w];
                    for (int i = 0; i < w; i++) row[i] = argbColor;
                }
                g.drawRGB(row, 0, w, cross[k], y, w, 1, true);
            }
        }
    }
}
