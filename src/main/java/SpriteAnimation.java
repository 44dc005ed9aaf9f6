import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

	private Image sheet;
	private short frames[][];
	private short sprites[][];
	private byte rectangles[];


	public final void drawAnimation(Graphics g, int seq, long tiempo, int x, int y, boolean repeat) {
		try {
			drawFrame(g, frameIndexAt(seq, Math.abs(tiempo), repeat), x, y);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Time = ").append(tiempo).toString());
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

		g.setClip(x, y, rw, rh);
		g.drawImage(sheet, x - rx, y - ry, Graphics.LEFT | Graphics.TOP);
	}

	// sequence layout: total duration, then (frame, duration) pairs
	private int frameIndexAt(int seq, long tiempo, boolean bucle) {
		if (bucle) {
			tiempo %= sprites[seq][0];
		}
		int i = 0;
		long duration = 0;
		int length=(sprites[seq].length - 1) >> 1;
		while (duration <= tiempo && i < length) {
			duration += sprites[seq][1 + (i << 1) + 1];
			i++;
		}
		int frame=sprites[seq][1 + ((i - 1) << 1)];
		return frame;
	}
}
