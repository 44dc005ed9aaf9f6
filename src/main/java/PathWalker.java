/**
 * Tracks one walker on the point path loaded by GameMidlet.leerMapa, so leerMapa must run before
 * advance. advance moves pathIndex by delta and copies that point into x and y. A move outside
 * 0..MAX_PUNTOS-1 is undone and returns false, leaving x and y unchanged.
 */
public final class PathWalker {

	public short			x,y;					// Posicion
	public short			color;
	public short			bonusColor;
	public short pathIndex;				// Indice de la posicion del punto de la espiral.

	public boolean arrived;
	public boolean reversed;
	public boolean active;
	public boolean looping;
	public boolean hidden;
	public boolean frozen;
	public boolean collected;

	
	public PathWalker(short p_color, short p_pathIndex) {
		color = p_color;
		pathIndex = p_pathIndex;
		arrived = active = looping = hidden = collected = frozen = reversed = false;
	}


	public final boolean advance(int delta) {
		pathIndex += delta;
		if (pathIndex >= GameMidlet.MAX_PUNTOS || pathIndex < 0) {
			pathIndex -= delta;
			return false;
		}

		x = (short) GameMidlet.espiralX[pathIndex];
		y = (short) GameMidlet.espiralY[pathIndex];

		return true;
	}
}
