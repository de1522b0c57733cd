/*
 * Draws text from one glyph atlas image, using a metrics resource that maps character codes to
 * each glyph's atlas position and width. load fills the lookup tables once, at construction. For
 * each character in range, the drawing methods clip the graphics context to that glyph's cell and
 * draw the whole atlas shifted so only that glyph shows through. Characters outside
 * firstChar..lastChar are skipped and add no width. Each drawing method restores the caller's clip
 * and returns the next pen x.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
	Image   image;
	/**
	 * Maps character code minus firstChar to a glyph number; codes that the metrics give no glyph
	 * keep glyph 0.
	 */
	short[] glyphIndex;
	/**
	 * Three entries per glyph: atlas x, advance width, atlas y.
	 */
	short[] glyphData;
	int firstChar;
	int lastChar;
	int glyphCount;
	int lineHeight;
	/**
	 * Extra pixels added after every glyph, spaces included, both when drawing and when measuring.
	 */
	public int spacing = 1;


	public BitmapFont(int imgRes, int metricsRes) { load(imgRes, metricsRes); }

	public final int drawString(Graphics g, String str, int x, int y)
	{
		short[] gi  = glyphIndex;
		short[] gd  = glyphData;
		int cx  = g.getClipX();
		int cy  = g.getClipY();
		int cw  = g.getClipWidth();
		int ch  = g.getClipHeight();
		int cx2 = cx + cw;
		int cy2 = cy + ch;
		int len = str.length();

		for (int i = 0; i < len; i++)
		{
			short c = (short)str.charAt(i);
			if (c < firstChar || c > lastChar) continue;

			// Example: with firstChar 32 and glyph number 5 for 'A', base is 15, so the width is
			// glyphData[16].
			int base     = 3 * gi[c - firstChar];
			short width  = gd[base + 1];

			// Spaces only advance the pen; nothing is drawn for them.
			if (c != (short)' ')
			{
				// Intersects the glyph cell (width by lineHeight at x,y) with the caller's clip by
				// hand, so a fully clipped glyph is skipped without changing the clip.
				int sx = x < cx ? cx : x;
				int ex = x + width;
				if (ex > cx2) ex = cx2;
				int rw = ex - sx;
				if (rw > 0)
				{
					int sy = y < cy ? cy : y;
					int ey = y + lineHeight;
					if (ey > cy2) ey = cy2;
					int rh = ey - sy;
					if (rh > 0)
					{
						short ox = gd[base];
						short oy = gd[base + 2];
						g.setClip(sx, sy, rw, rh);
						// Shifting by the atlas position puts the glyph's pixels at x,y, and the
						// clip hides the rest of the atlas.
						g.drawImage(image, x - ox, y - oy, 0);
					}
				}
			}
			x += width + spacing;
		}
		g.setClip(cx, cy, cw, ch);
		return x;
	}

	private int drawChars(Graphics g, String str, int x, int y, int off, int len)
	{
		short[] gi  = glyphIndex;
		short[] gd  = glyphData;
		int cx  = g.getClipX();
		int cy  = g.getClipY();
		int cw  = g.getClipWidth();
		int ch  = g.getClipHeight();
		int end = off + len;

		for (int i = off; i < end; i++)
		{
			short c = (short)str.charAt(i);
			if (c < firstChar || c > lastChar) continue;

			int base     = 3 * gi[c - firstChar];
			short width  = gd[base + 1];

			if (c != (short)' ')
			{
				short ox = gd[base];
				short oy = gd[base + 2];
				// Resetting to the saved clip before clipRect stops the clip from shrinking
				// further with each glyph.
				g.setClip(cx, cy, cw, ch);
				g.clipRect(x, y, width, lineHeight);
				g.drawImage(image, x - ox, y - oy, 0);
			}
			x += width + spacing;
		}
		g.setClip(cx, cy, cw, ch);
		return x;
	}

	public final int drawString(Graphics g, String str, int x, int y, int align)
	{
		int len = str.length();

		// In MIDP Graphics anchors, 20 is TOP|LEFT and needs no shift; bits 1, 8, 2 and 32 are
		// HCENTER, RIGHT, VCENTER and BOTTOM. Example: a string 13 pixels wide, centred at x 50,
		// starts at 50 - 6 = 44.
		if (align != 20)
		{
			if ((align & 1) != 0) x -= stringWidth(str, 0, len) / 2;
			else if ((align & 8) != 0) x -= stringWidth(str, 0, len);

			if ((align & 2) != 0) y -= lineHeight / 2;
			else if ((align & 32) != 0) y -= lineHeight;
		}
		return drawChars(g, str, x, y, 0, len);
	}

	public final int drawString(Graphics g, String str, int x, int y, int off, int len, int align)
	{
		if (align != 20)
		{
			if ((align & 1) != 0) x -= stringWidth(str, off, len) / 2;
			else if ((align & 8) != 0) x -= stringWidth(str, off, len);

			if ((align & 2) != 0) y -= lineHeight / 2;
			else if ((align & 32) != 0) y -= lineHeight;
		}
		return drawChars(g, str, x, y, off, len);
	}

	public final int stringWidth(String str) { return stringWidth(str, 0, -1); }

	public final int stringWidth(String str, int off, int len)
	{
		int end   = off + len;
		int width = 0;
		// A negative len measures to the end of the string, which is how the one-argument overload
		// works.
		if (len < 0) end = str.length();

		for (int i = off; i < end; i++)
		{
			char c = str.charAt(i);
			if (c >= firstChar && c <= lastChar)
			{
				int idx = glyphIndex[c - firstChar];
				// Example: widths 5 and 6 with spacing 1 give 13, trailing spacing included.
				width   = width + glyphData[1 + idx * 3] + spacing;
			}
		}
		return width;
	}

	public final int charWidth(char c)
	{
		if (c >= firstChar && c <= lastChar)
		{
			int idx = glyphIndex[c - firstChar];
			// Equals the glyph width plus spacing; a character outside the range counts as 1.
			return 1 + glyphData[1 + idx * 3] + spacing - 1;
		}
		return 1;
	}

	public final int getLineHeight() { return lineHeight; }

	private void load(int imgRes, int metricsRes)
	{
		// Any failure, such as a missing resource or a short stream, is swallowed, so fields set
		// so far keep their values and the rest stay at their defaults.
		try
		{
			image = ResourceArchive.createImage(imgRes);

			DataInputStream dis = new DataInputStream(ResourceArchive.openStream(metricsRes));

			// Metrics layout: four unsigned header bytes, then one character code per glyph, then
			// three unsigned bytes per glyph in glyphData order.
			glyphCount = dis.readByte() & 0xFF;
			firstChar  = dis.readByte() & 0xFF;
			lastChar   = dis.readByte() & 0xFF;
			lineHeight  = dis.readByte() & 0xFF;

			glyphIndex = new short[1 + lastChar - firstChar];
			glyphData = new short[glyphCount * 3];

			for (short i = 0; i < 1 + lastChar - firstChar; i++) glyphIndex[i] = 0;

			for (short i = 0; i < glyphCount; i++)
			{
				short c = (short)(dis.readByte() & 0xFF);
				// Each listed code must lie within firstChar..lastChar; otherwise the index is out
				// of range and loading ends in the catch.
				glyphIndex[c - firstChar] = i;
			}

			for (int i = 0; i < glyphCount; i++)
			{
				glyphData[i * 3] = (short)(dis.readByte() & 0xFF);
				glyphData[i * 3 + 1] = (short)(dis.readByte() & 0xFF);
				glyphData[i * 3 + 2] = (short)(dis.readByte() & 0xFF);
			}
			dis.close();
		}
		catch (Exception e) { }
	}
}
