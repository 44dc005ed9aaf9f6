public final class PathWalker {

	public short			x,y;					// Posicion
	public short			startX;
	public short			startY;
	public short pathIndex;				// Indice de la posicion del punto de la espiral.

	public boolean arrived;
	public boolean reversed;
	public boolean active;
	public boolean looping;
	public boolean hidden;
	public boolean finished;
	public boolean collected;

	
	public PathWalker(short p_startX, short p_pathIndex) {
		startX = p_startX;
		pathIndex = p_pathIndex;
		arrived = active = looping = hidden = collected = finished = reversed = false;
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
