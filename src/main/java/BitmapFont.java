/*
 * Renders text with a bitmap font whose glyph rectangles, metrics and atlas image are all unpacked
 * from one byte array in the constructor. The measuring and drawing methods look characters up by
 * binary search in the sorted glyphChars table. Each glyph maps to one or more rectangles, which
 * are drawn by clipping to the rectangle and blitting the whole atlas. wrapLines splits text into
 * {start, end, width} line records. drawWrapped and drawPaged compute those records, lay them out
 * in a box, and hand each line to drawLine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Single image holding every glyph, built from the bytes left after the metrics tables.
	 */
	private Image atlas;
	public int lineHeight, lineSpacing;
	private int letterSpacing, spaceWidth;
	private int entryCount;
	private int glyphCount;
	/**
	 * Must be sorted ascending, because searchGlyph does a binary search over it.
	 */
	private char[] glyphChars;
	/**
	 * For each entry of glyphChars, the indices into glyphRects that make up that glyph, stored as
	 * bytes and read back with & 0xFF so indices up to 255 work.
	 */
	private byte[][] glyphEntries;
	/**
	 * Each row is {atlas x, atlas y, width, height, x offset, y offset}; the offsets are signed
	 * and are subtracted from the draw position.
	 */
	private short[][] glyphRects;


	public BitmapFont(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);

			// The first byte is skipped. The entry count follows it, then six bytes per rectangle.
			in.readByte();
			this.entryCount = in.readUnsignedByte();
			this.glyphRects = new short[this.entryCount][6];
			for (int i = 0; i < this.entryCount; i++) {
				this.glyphRects[i][0] = (short) in.readUnsignedByte();
				this.glyphRects[i][1] = (short) in.readUnsignedByte();
				this.glyphRects[i][2] = (short) in.readUnsignedByte();
				this.glyphRects[i][3] = (short) in.readUnsignedByte();
				this.glyphRects[i][4] = (short) in.readByte();
				this.glyphRects[i][5] = (short) in.readByte();
			}

			this.lineHeight = in.readUnsignedByte();
			// Signed, so letter spacing can be negative and pull glyphs closer together.
			this.letterSpacing = in.readByte();
			this.lineSpacing = in.readUnsignedByte();
			this.spaceWidth = in.readUnsignedByte();
			this.glyphCount = in.readUnsignedByte();
			this.glyphChars = new char[this.glyphCount];
			this.glyphEntries = new byte[this.glyphCount][];
			for (int i = 0; i < this.glyphCount; i++) {
				// Each character code takes two bytes, followed by a count byte and that many
				// rectangle indices.
				this.glyphChars[i] = in.readChar();

				int glyphEntryCount = in.readUnsignedByte();
				this.glyphEntries[i] = new byte[glyphEntryCount];
				for (int j = 0; j < glyphEntryCount; j++) {
					this.glyphEntries[i][j] = (byte) in.readUnsignedByte();
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[128];
			int read = 0;

			// Everything after the glyph table is taken as image data, so the atlas must be the
			// last part of the stream.
			while ((read = in.read(tmp)) != -1) {
				baos.write(tmp, 0, read);
			}

			byte[] atlasData = baos.toByteArray();
			atlas = Image.createImage(atlasData, 0, atlasData.length);

			baos.close();
			bais.close();
			in.close();
		} catch (Exception ex) {
			// Any read or image error leaves the font partly initialised, with no exception passed
			// to the caller.
			return;
		}
	}

	// character classes: 'C' glyph, 'S' space, 'N' line break
	public final short[][] wrapLines(char[] text, int width) {
		// Each element is a short[3] {first index, last index inclusive, pixel width}. Lines that
		// hold no glyph stay all zero, and drawLines and drawPageLines skip them because their
		// width is 0.
		Vector lines = new Vector();
		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		int charClass = 0;
		int whitespaceIndex = 0;
		int textWidth = 0;
		boolean lineJustStarted = true;
		int lastCharClass = '0';

		for (int i = 0; i < text.length; i++) {
			char currentChar = text[i];

			switch (currentChar) {
			case '\n':
				charClass = 'N';
				// lineEnd and lineWidth remember the last glyph before a space or newline, so an
				// overflowing line is cut back to the last word boundary.
				lineEnd = i - 1;
				lineWidth = textWidth - this.letterSpacing;
				break;
			case ' ':
				if (lastCharClass == 'C') {
					lineEnd = i - 1;
					lineWidth = textWidth - this.letterSpacing;
				}
				textWidth += this.spaceWidth + this.letterSpacing;
				charClass = 'S';
				break;
			default:
				if (lineJustStarted) {
					lineStart = i;
					lineJustStarted = false;
				}
				if (lastCharClass == 'S' || lastCharClass == 'N') {
					// Marks the first glyph of the newest word. If that word lies past the emitted
					// lineEnd, the next line starts there.
					whitespaceIndex = i;
				}
				textWidth += glyphAdvance(currentChar) + this.letterSpacing;
				charClass = 'C';
			}
			lastCharClass = charClass;

			if (i == text.length - 1) {
				lineEnd = i;
				lineWidth = textWidth - this.letterSpacing;
				lastCharClass = 'N';
			}

			// Example: with glyphs 4 wide, space 3, spacing 0 and width 14, "ab cd" reaches 15 at
			// 'c' and emits {0,1,8}; the next line then starts at index 3.
			if ((textWidth >= width) || (lastCharClass == 'N')) {
				short[] lineEntry = new short[3];
				if (!lineJustStarted) {
					lineEntry[0] = (short) lineStart;
					lineEntry[1] = (short) lineEnd;
					lineEntry[2] = (short) lineWidth;
				}
				lines.addElement(lineEntry);

				if (whitespaceIndex <= lineEnd) {
					lineJustStarted = true;
				} else {
					lineStart = whitespaceIndex;
					int delta = whitespaceIndex - lineEnd;
					textWidth -= delta * this.spaceWidth - 2;
				}
				// Removes the emitted line's width from the running total, so the total counts
				// only the text carried into the new line.
				textWidth -= lineWidth + this.letterSpacing;
			}
		}

		short[][] entries = new short[lines.size()][];
		Enumeration e = lines.elements();
		for (int i = 0; i < entries.length; i++) {
			entries[i] = (short[]) e.nextElement();
		}
		return entries;
	}

	/**
	 * Uses the width of the glyph's first rectangle. A space missing from the table falls back to
	 * spaceWidth, and any other missing character counts as 0 wide.
	 */
	private int glyphAdvance(char ch) {
		short[] rectangle = lookupGlyph(ch, 0);

		if (rectangle == null) {
			if (ch == ' ') {
				return this.spaceWidth;
			}
			System.out.println("Character " + ch + " not found");
			return 0;
		}
		return rectangle[2];
	}
	
	private short[] lookupGlyph(char ch, int nRect) {
		int pos = searchGlyph(ch, 0, this.glyphChars.length - 1);
		if (pos == -1) {
			return null;
		}
		return this.glyphRects[this.glyphEntries[pos][nRect] & 0xFF];
	}

	/**
	 * Recursive binary search over glyphChars[inf..sup]; it returns -1 once the range is empty.
	 */
	private int searchGlyph(char ch, int inf, int sup) {
		if (sup < inf) {
			return -1;
		}
		int av = (inf + sup) / 2;

		if (this.glyphChars[av] == ch) {
			return av;
		}
		if (ch < this.glyphChars[av]) {
			return searchGlyph(ch, inf, av - 1);
		}
		return searchGlyph(ch, av + 1, sup);
	}

	/**
	 * A space always returns spaceWidth without a lookup. Every rectangle of the glyph is drawn at
	 * the same point, and the widest one is returned as the advance.
	 */
	private int drawChar(Graphics g, char ch, int x, int y) {
		int maxWidth = 0;
		if (ch == ' ') {
			return this.spaceWidth;
		}

		int pos = searchGlyph(ch, 0, this.glyphChars.length - 1);
		if (pos == -1) {
			return 0;
		}
		byte[] glyphEntries = this.glyphEntries[pos];
		maxWidth = drawGlyphRect(g, this.glyphRects[glyphEntries[0] & 0xFF], x, y);

		for (int i = 1; i < glyphEntries.length; i++) {
			maxWidth = Math.max(maxWidth, drawGlyphRect(g, this.glyphRects[glyphEntries[i] & 0xFF], x, y));
		}
		return maxWidth;
	}

	/**
	 * Sums the advances and adds letterSpacing only between characters, so "ab" with widths 5 and
	 * 6 and spacing 1 measures 12.
	 */
	public final int measureWidth(char[] text) {
		int res = 0;
		if (text.length < 1) {
			return 0;
		}

		res += glyphAdvance(text[0]);
		
		for (int i = 1; i < text.length; i++) {
			res += glyphAdvance(text[i]);
			res += this.letterSpacing;
		}

		return res;
	}

	/**
	 * Clips to the rectangle's size and shifts the whole atlas so the rectangle's corner lands at
	 * x,y. The clip stays set on g afterwards.
	 */
	private int drawGlyphRect(Graphics g, short[] rect, int x, int y) {
		int rx = rect[0];
		int ry = rect[1];
		int rw = rect[2];
		int rh = rect[3];

		x -= rect[4];
		y -= rect[5];

		g.setClip(x, y, rw, rh);
		g.drawImage(this.atlas, x - rx, y - ry, Graphics.LEFT | Graphics.TOP);
		return rect[2];
	}

	/**
	 * For RIGHT or HCENTER the text is measured first and x is moved left by all or half of that
	 * width. The res != 0 test also keeps text[0] from being read when the text is empty.
	 */
	public final int drawString(Graphics g, char[] text, int x, int y, int anchor) {
		int res = 0;

		if ((anchor & Graphics.TOP) != 0) {
			y += this.lineHeight;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.lineSpacing;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y += this.lineHeight / 2;
		}

		if ((anchor & Graphics.RIGHT) != 0) {
			res = measureWidth(text);
			x -= res;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			res = measureWidth(text);
			x -= res / 2;
		}

		if (res != 0) {
			x += drawChar(g, text[0], x, y);
			for (int i = 1; i < text.length; i++) {
				x += this.letterSpacing;
				x += drawChar(g, text[i], x, y);
			}

		} else {
			// In this case the spacing is added after every character, including the last. Widths
			// 5 and 6 with spacing 1 therefore return 13.
			for (int i = 0; i < text.length; i++) {
				res += drawChar(g, text[i], x + res, y);
				res += this.letterSpacing;
			}
		}

		return res;
	}

	public final short[][] drawWrapped(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		short[][] lines = wrapLines(text, width);
		drawLines(g, text, x, y, width, height, anchor, lines);
		return lines;
	}

	private short[][] drawLines(Graphics g, char text[], int x, int y, int width, int height, int anchor, short[][] lines) {
		// One line is kept back from what fits, so a height of 60 with lineHeight 10 allows at
		// most 5 lines. The count is then capped at the number of wrapped lines.
		int lineCount = (height / this.lineHeight) - 1;

		if (lines.length < lineCount) {
			lineCount = lines.length;
		}

		int blockHeight;
		if (lineCount == 1) {
			blockHeight = lineCount * this.lineHeight;
		} else {
			blockHeight = lineCount * (this.lineSpacing + this.lineHeight);
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= blockHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y += this.lineHeight;
			y += (height - blockHeight) >> 1;
		} else {
			y += this.lineHeight;
		}

		// Moves x to the box's right edge or centre. drawLine then subtracts each line's own width
		// or half of it.
		if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x += width / 2;
		}

		for (int i = 0; i < lineCount; i++) {
			short[] line = lines[i];
			if (line[2] != 0) {
				drawLine(g, text, x, y, anchor, line);
			}
			y += (this.lineSpacing + this.lineHeight);
		}

		return lines;
	}

	/**
	 * page is used directly as the index of the first wrapped line drawn. lineCount caps how many
	 * lines follow it.
	 */
	public final short[][] drawPaged(Graphics g, char[] text, int x, int y, int width, int height, int anchor, int page, int lineCount) {
		short[][] lines = wrapLines(text, width);
		int maxLines = (height / this.lineHeight) - 1;

		if (lineCount < maxLines) {
			maxLines = lineCount;
		}

		int blockHeight;
		if (maxLines == 1) {
			blockHeight = maxLines * this.lineHeight;
		} else {
			blockHeight = maxLines * (this.lineSpacing + this.lineHeight);
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= blockHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y += (height - blockHeight) >> 1;
		}

		drawPageLines(g, text, lines, x, y, width, anchor, page, maxLines);
		return lines;
	}

	private void drawPageLines(Graphics g, char text[], short[][] lines, int x, int y, int width, int anchor, int initLine, int lineCount) {
		// The end is clamped to the available lines. A start index past the end draws nothing.
		int endLine = initLine + lineCount;

		if (endLine > lines.length) {
			endLine = lines.length;
		}

		y += this.lineHeight;

		if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x += width / 2;
		}

		for (int i = initLine; i < endLine; i++) {
			short[] line = lines[i];
			if (line[2] != 0) {
				drawLine(g, text, x, y, anchor, line);
			}
			y += (this.lineSpacing + this.lineHeight);
		}
	}

	private void drawLine(Graphics g, char text[], int x, int y, int anchor, short[] line) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= line[2];
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= line[2] / 2;
		}

		// Draws text[line[0]] through text[line[1]] inclusive, with letterSpacing after each
		// character.
		for (int i = line[0]; i < line[1] + 1; i++) {
			x += drawChar(g, text[i], x, y);
			x += this.letterSpacing;
		}
	}

	/**
	 * Divides by a full line pitch, so a height of 100 with lineHeight 10 and lineSpacing 2 gives
	 * 8.
	 */
	public final int linesFor(int height){
		return height/(lineHeight+lineSpacing);
	}
}
