/*
 * A sheet image plus a table of frame rectangles. drawFrame clips to one frame and draws the whole
 * sheet shifted so that frame lands at the anchor point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private Image image;
    /**
     * Entry 0 is skipped. Each frame then takes six shorts: source x, source y, width, height,
     * anchor x, anchor y.
     */
    public short[] frames;

    public Sprite()
    {
    }

    public Sprite(String filePath)
    {
        load(filePath);
    }

    public Sprite(Image image, short[] frames)
    {
    	this.image = image;
    	this.frames = frames;
    }

    private boolean load(String filePath)
    {
        try
        {
            image = ResourceLoader.loadImage(filePath);
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        if (null == image)
        {
            return false;
        }

        // Load the frame definitions.
        frames = ResourceLoader.loadShortArray(filePath.substring(0,
                filePath.length() - 4)
                + ".bin");

        if (null == frames)
        {
            return false;
        }

        return true;
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIndex)
    {
        if (null == image)
        {
            return;
        }

        int frameDataIndex = 1 + (frameIndex * 6);
        int sx = frames[frameDataIndex++];
        int sy = frames[frameDataIndex++];
        int w = frames[frameDataIndex++];
        int h = frames[frameDataIndex++];
        int cx = frames[frameDataIndex++];
        int cy = frames[frameDataIndex];
        int dx = x - cx;
        int dy = y - cy;
        // A frame at (16,0), 8 by 8, with anchor (4,8), drawn at (50,60), clips (46,52) and places
        // the sheet at (30,52). The clip stays set afterwards.
        g.setClip(dx, dy, w, h);
        g.drawImage(image, dx - sx, dy - sy, (Graphics.TOP | Graphics.LEFT));
    }
}
