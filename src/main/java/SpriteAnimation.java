/*
 * Draws timed sprite animations from one byte array holding rectangles, frames, sequences and a
 * trailing sheet image. A frame is a list of parts, each a rectangle index plus a signed offset. A
 * sequence is a total duration followed by frame and duration pairs. drawAnimation picks a frame
 * of a sequence for a given time and draws each of that frame's parts clipped from the sheet.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

	private Image sheet;
	private short frames[][];
	private short sprites[][];
	private byte rectangles[];


	public SpriteAnimation(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			// Four unsigned bytes per rectangle: x, y, width, height.
			this.rectangles = new byte[in.readUnsignedByte() << 2];
			in.readFully(this.rectangles);

			this.frames = new short[in.readUnsignedByte()][];
			for (int i = 0; i < this.frames.length; i++) {
				// Each part is a triple {rectangle index, signed dx, signed dy}.
				this.frames[i] = new short[in.readUnsignedByte() * 3];
				for (int j = 0; j < this.frames[i].length; j += 3) {
					this.frames[i][j] = (short) in.readUnsignedByte();
					this.frames[i][j + 1] = in.readByte();
					this.frames[i][j + 2] = in.readByte();
				}
			}

			this.sprites = new short[in.readUnsignedByte()][];
			for (int i = 0; i < this.sprites.length; i++) {
				// One slot for the total duration, then two slots per pair.
				this.sprites[i] = new short[1 + (in.readUnsignedByte() << 1)];
				this.sprites[i][0] = in.readShort();
				for (int j = 1; j < this.sprites[i].length; j += 2) {
					this.sprites[i][j] = (short) in.readUnsignedByte();
					this.sprites[i][j + 1] = in.readShort();
				}
			}

			// On a ByteArrayInputStream, available() is the count of bytes not yet read, so the
			// sheet takes the rest of the data.
			byte[] sheetData = new byte[in.available()];
			in.readFully(sheetData);
			sheet = Image.createImage(sheetData, 0, sheetData.length);
			in.close();
		} catch (Exception ex) {
			return;
		}
	}

	public final void drawAnimation(Graphics g, int seq, long tiempo, int x, int y, boolean repeat) {
		try {
			// A negative time is made positive first. Any exception while picking or drawing is
			// caught, and only the time is printed.
			drawFrame(g, frameIndexAt(seq, Math.abs(tiempo), repeat), x, y);
		} catch (Exception ex) {
			System.out.println("Time = " + tiempo);
		}
	}


	private void drawFrame(Graphics g, int numFrame, int x, int y) {
		short nFrame[] = frames[numFrame];
		for (int i = 0; i < nFrame.length / 3; i++) {
			drawSpritePart(g, nFrame[i * 3 + 0], x + nFrame[i * 3 + 1], y + nFrame[i * 3 + 2]);
		}
	}

	private void drawSpritePart(Graphics g, int numFrame, int x, int y) {
		int rx = rectangles[(numFrame << 2) + 0] & 0xFF;
		int ry = rectangles[(numFrame << 2) + 1] & 0xFF;
		int rw = rectangles[(numFrame << 2) + 2] & 0xFF;
		int rh = rectangles[(numFrame << 2) + 3] & 0xFF;

		// The clip stays set on g after the call.
		g.setClip(x, y, rw, rh);
		g.drawImage(sheet, x - rx, y - ry, Graphics.LEFT | Graphics.TOP);
	}

	// sequence layout: total duration, then (frame, duration) pairs
	private int frameIndexAt(int seq, long tiempo, boolean bucle) {
		if (bucle) {
			// When looping, the time wraps at the total duration. Otherwise any time past the end
			// keeps the last pair's frame.
			tiempo %= sprites[seq][0];
		}
		int i = 0;
		long duration = 0;
		int length=(sprites[seq].length - 1) >> 1;
		// Adds pair durations while they do not exceed the time. With pairs (2,100),(5,100), time
		// 150 stops after the second pair and yields frame 5, while time 0 yields frame 2.
		while (duration <= tiempo && i < length) {
			duration += sprites[seq][1 + (i << 1) + 1];
			i++;
		}
		int frame=sprites[seq][1 + ((i - 1) << 1)];
		return frame;
	}
}
