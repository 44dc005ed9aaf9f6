/*
 * Hosts the game: static angle tables with the lookup functions seno, coseno and arcoSeno, and a
 * constructor that puts the GameLoop canvas on screen, loads records and three resource groups,
 * and starts the loop in state 21. pauseApp remaps some GameLoop state codes. leerMapa fills the
 * static point arrays that PathWalker steps through.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	public static final int seno[] = { 0, 175, 349, 523, 698, 872, 1045, 1219,
			1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090,
			3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848,
			5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428,
			6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771,
			7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829,
			8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563,
			9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945,
			9962, 9976, 9986, 9994, 9998, 10000 };
	public static final int tan[] = { 0, 175, 349, 524, 699, 875, 1051, 1228,
			1405, 1584, 1763, 1944, 2126, 2309, 2493, 2679, 2867, 3057, 3249,
			3443, 3640, 3839, 4040, 4245, 4452, 4663, 4877, 5095, 5317, 5543,
			5774, 6009, 6249, 6494, 6745, 7002, 7265, 7536, 7813, 8098, 8391,
			8693, 9004, 9325, 9657, 10000, 10355, 10724, 11106, 11504, 11918,
			12349, 12799, 13270, 13764, 14281, 14826, 15399, 16003, 16643,
			17321, 18040, 18807, 19626, 20503, 21445, 22460, 23559, 24751,
			26051, 27475, 29042, 30777, 32709, 34874, 37321, 40108, 43315,
			47046, 51446, 56713, 63138, 71154, 81443, 95144, 114301, 143007,
			190811, 286363, 572900 };

	/**
	 * Returns the first angle from 0 to 359 whose seno value is at least param, or 0 if none is.
	 * For example, param 5000 matches seno[30] and returns 30.
	 */
	public static int arcoSeno(int param) {
		for (int i = 0; i < 360; i++) {
			if (seno(i) >= param)
				return i;
		}
		return 0;
	}

	/**
	 * A negative angle is folded by symmetry and its sign is restored at the end. Exactly 360 is
	 * not reduced, but the last branch maps it to index 0. For example, ang -100 gives -seno[80],
	 * and ang 200 gives -seno[20].
	 */
	public static int seno(int ang) {
		int dir = 1;
		int aux = ang;
		if (aux < 0) {
			aux *= -1;
			dir = -1;
		}
		if (aux > 360) {
			aux %= 360;
		}
		if (aux <= 90) {
			aux = seno[aux];
			return aux * dir;
		}
		if (aux > 90 && aux <= 180) {
			aux = seno[90 - (aux - 90)];
			return aux * dir;
		}
		if (aux > 180 && aux <= 270) {
			aux = seno[aux - 180];
			return -aux * dir;
		}
		aux = seno[360 - aux];
		return -aux * dir;
	}

	public static int coseno(int ang) {
		// The absolute value is taken first, so negative angles give the same result as positive
		// ones. Each quadrant is then mapped onto a seno call, so 120 becomes -seno(30).
		int temp = Math.abs(ang);
		if (temp >= 360) {
			temp %= 360;
		}
		if (temp <= 90) {
			temp = 90 - temp;
			return seno(temp);
		}
		if (temp > 90 && temp <= 180) {
			temp -= 90;
			temp = seno(temp);
			return -temp;
		}
		if (temp > 180 && temp <= 270) {
			temp -= 180;
			temp = 270 - temp;
			return seno(temp);
		}
		temp -= 270;
		temp = 360 - temp;
		temp = seno(temp);
		return -temp;
	}

	public static int MAX_PUNTOS, CASI_FINAL;
	public static int espiralX[], espiralY[];
	public GameLoop game = new GameLoop(this);
	public Command salir;
	public static Display display;
	public SSKeyboard teclas;

	public GameMidlet() {
		Display.getDisplay(this).setCurrent(game.canvas);
		game.loadRecords();
		game.canvas.disableKeyRelease();
		game.canvas.loadResources(30);
		game.canvas.loadResources(25);
		game.canvas.loadResources(24);
		game.state = 21;
		game.startLoop();
	}

	public void startApp() {
	}

	public void pauseApp() {
		// The state is switched only for codes 3, 4, 6 and 7. All other states are left as they
		// are.
		switch (GameLoop.state) {
		case 3:
			if (GameCanvas.howToPlayReturnState == 1) {
				GameLoop.state = 26;
			} else {
				GameLoop.state = 28;
			}
			break;
		case 4:
			GameLoop.state = 25;
			break;
		case 6:
		case 7:
			GameLoop.state = 27;
			GameLoop.subState = 0;
			break;
		default:
		}
	}

	public void destroyApp(boolean arg0) {
	}

	/**
	 * Reads a point count as an int and then that many pairs of shorts from /level<nivel>.zsj. An
	 * IOException is printed, and the arrays may then be only partly filled.
	 */
	public void leerMapa(int nivel) {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level" + nivel + ".zsj"));

		try {
			MAX_PUNTOS = in.readInt();

			espiralX = new int[MAX_PUNTOS];
			espiralY = new int[MAX_PUNTOS];

			for (int i = 0; i < MAX_PUNTOS; i++) {
				espiralX[i] = in.readShort();
				espiralY[i] = in.readShort();
			}

			in.close();

			// Two thirds of the point count, rounded down: 300 points give 200.
			CASI_FINAL = (MAX_PUNTOS << 1) / 3;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
