/*
 * Draws text from a sheet of glyph frames or, when no sheet is set, with the small system font and
 * a one-pixel black shadow. Characters map to frame indices, and frame widths drive both measuring
 * and advancing the pen. drawWrapped breaks long text at spaces into centered lines. The public
 * draw methods return a y just below what they drew.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
	public int cellWidth;
	public int lineHeight;

	public int spacing = 1;

	private boolean proportional = true;

	public Sprite font;

	public BitmapFont(int cellWidth, int lineHeight)
	{
		this.cellWidth = cellWidth;
		this.lineHeight = lineHeight;
	}

	private static final String TURKISH_SYMBOLS = "?????????????????????" + "\u011e" + "\u0130" + "\u015e";

	/**
	 * Maps a character to a frame. 32 to 95 become 0 to 63, so 'A' (65) is 33. Listed extra
	 * characters take 64 onward by position. Anything else, control codes included, falls back to
	 * 0, the frame for a space.
	 */
	private static int charIndex(char ch)
	{
		if (ch < 32)
		{
			return 0;
		}

		if (ch < 96)
		{
			return (ch - 32);
		}

		for(int i = 0; i < TURKISH_SYMBOLS.length(); ++i)
		{
		    if(TURKISH_SYMBOLS.charAt(i) == ch)
		    {
		        return (64 + i);
		    }
		}

		return 0;
	}

	public final int stringWidth(String s)
	{
	    if(font == null)
	    {
	        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL).stringWidth(s);
	    }
	    
		int result = 0;
		for (int i = 0; i < s.length(); i++)
		{
			int index = charIndex(s.charAt(i));
			// Frames hold six shorts each after one leading entry, and offset 3 is the width field
			// read by Sprite.drawFrame.
			int frameDefIndex = (index * 6) + 3;
			short w = font.frames[frameDefIndex];
			// Empty frames count as half a cell: with cellWidth 8, spacing 1, 'A' 6 wide and a
			// blank space, "A " measures 7 + 5 = 12.
			result += (proportional ? (w == 0 ? (cellWidth / 2) : w) : w) + spacing;
		}

		return result;
	}

	private int drawChar(Graphics g, int x, int y, char ch)
	{
	    if(font == null)
	    {
	        return 0;
	    }
	    else
	    {
    		int index = charIndex(ch);
    		int frameDefIndex = (index * 6) + 3;
    		int w = font.frames[frameDefIndex];
    		font.drawFrame(g, x, y, index);
    		return proportional ? (w == 0 ? (cellWidth / 2) : w) + spacing : cellWidth;
	    }
	}

	public final int drawString(Graphics g, int x, int y, String s)
	{
	    if(font == null)
	    {
	        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	                Font.SIZE_SMALL));
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    else
	    {
    		for (int i = 0; i < s.length(); i++)
    		{
    			x += drawChar(g, x, y, s.charAt(i));
    		}
	    }

		return y + lineHeight;
	}
	
	public final int drawCentered(Graphics g, int x, int y, String s)
	{
	    if(font == null)
	    {
	        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	    }
	    else
	    {
	        // Moving left by half the measured width centres the string on x.
	        drawString(g, x - stringWidth(s) / 2, y, s);
	    }
	    
	    return y + lineHeight;
	}

	public final int drawWrapped(Graphics g, int x, int y, String text, int slotWidth, boolean draw)
	{
		int yLine = y;
		int lineNum = 0;
		// The wrap limit counts characters, as if each took a full cell.
		int lineLength = slotWidth / cellWidth;

		if (text.length() <= lineLength)
		{
			if (draw)
			{
				drawCentered(g, x, y, text);
			}
		}
		else
		{
			int i = 0;

			while (i < text.length())
			{
				// Find the last ' ' in the next 'lineLength' characters.

				int lastSpace = i + lineLength;

				// Positions past the end count as spaces, so the last piece breaks at the end;
				// with no space the line breaks hard after lineLength characters. With lineLength
				// 10, "hello big world" gives "hello big" (space at 9), then "world".
				for (int j = i; j < i + lineLength; j++)
				{
					char current = ((j >= text.length()) ? ' ' : text.charAt(j));

					if (current == ' ')
						lastSpace = j;
				}

				// Collect the characters of this line up to the break point.

				String s = "";

				for (int j = i; j < lastSpace; j++)
				{
					if (j < text.length())
						s += text.charAt(j);
				}

				i = lastSpace;

				if ((lastSpace < text.length()) && (text.charAt(lastSpace) == ' '))
					i++; // Slide past the space character.

				yLine = y + ((lineHeight + 1) * lineNum);

				if (draw)
				{
					drawCentered(g, x, yLine, s);
				}

				lineNum++;
			}
		}

		// With draw false nothing is painted, so callers can get the block's bottom y for layout.
		return yLine + lineHeight;
	}
}
