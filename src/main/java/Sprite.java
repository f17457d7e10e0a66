/**
 * One actor of the world: the player (type 228), a map marker (225..242), a box (61), the flyer
 * (239) or a scene 5 lane object (1000). Directions follow onKeyPressed: 0 down, 1 up, 2 left, 3
 * right.
 */
class Sprite {
	int type;
	int x;
	int y;
	int prevX;
	int prevY;
	int dir;
	int speed;
	/** Which sheet of the actor is drawn. */
	int frame;
	/** Row (or, for the flyer, column) of the sheet: the two-frame walk. */
	int animFrame;
	int lane;
	int spriteId;
	boolean hit;
	boolean holding;
	boolean flagged;
	boolean dropping;
	boolean full;
	boolean rainDone;
	boolean alive = true;

	Sprite(int type) {
		this.type = type;
	}

	void setSpriteId(int id) {
		this.spriteId = id;
	}

	void place(int x, int y, int dir) {
		this.x = x;
		this.y = y;
		this.dir = dir;
	}

	/**
	 * Remembers the position in prevX/prevY, so a blocked step can be undone, then steps along dir;
	 * a negative step walks backwards. Each step advances the walk.
	 */
	void move(int step) {
		prevX = x;
		prevY = y;
		switch (dir) {
		case 0:
			y += step;
			break;
		case 1:
			y -= step;
			break;
		case 2:
			x -= step;
			break;
		case 3:
			x += step;
			break;
		}
		animFrame = (animFrame + 1) % 2;
	}
}
