import java.util.Vector;

public final class GameState {
	private int state;
	private GameHost host;
	private static int globalTick;
	private String caption;
	private int pendingX;
	private int pendingY;
	private int timer;
	private int stepCount;
	private int result;

	private Vector actors = new Vector();

	private int bonusCount2;

	public static int levelIndex;
    public static int difficulty;
    private int boardLeft;
    private int boardTop;

	public static int difficulty2 = 1;
	private int elapsed = 0;
	public static byte[] bestScores = new byte[levelLayout.length];
    public static int boardCols;
    public static int boardRows;
    private static byte[][] tileGrid;

	private int boardWidth;
	private int pixelHeight;

	private SpriteSheet bossSprite;
	private static final byte[] bytePairs;
	private static boolean bonusUnlocked;
	private int bonusCounter;
	private static byte levelTargets[] = new byte[] {5, 11, 17, 23, -1};
	private static int animFrame;
	private Vector effects2 = new Vector();
	private boolean demoMode;

	private void setOffset(int x, int y) {
		boardLeft = x;
		boardTop = y;
	}

	private void buildLevel() {
		int i, r1, r2, depth;
		Sprite s;
		for (i = 0; i < 5; i++) {
			r1 = randomInt(boardCols - 1);
			r2 = randomInt(boardRows - 1);
			depth = randomInt(5);
			// Only empty tiles are used, so up to five effects are added, and possibly none.
			if (tileGrid[r1][r2] == 0) {
				effects2.addElement(new Actor(r1, r2, 101));
				((Actor) effects2.lastElement()).sprite = s = new Sprite(bossSprite);
				((Actor) effects2.lastElement()).sprite.setFrame(0);
				((Actor) effects2.lastElement()).active = false;
				((Actor) effects2.lastElement()).depth = Math.max(boardCols, boardRows) + depth;
			}
		}
	}

	private void updateProgress() {
		if (levelIndex == levelTargets[3]) {
			bonusUnlocked = true;
		}
		// The thresholds are checked in rising order, so the last one that matches wins. If the
		// entry is 10, a counter of 12 gives 1, 16 gives 2 and 20 gives 3. Below the first
		// threshold, bonusCount2 keeps its previous value.
		if (bonusCounter > bytePairs[difficulty]) bonusCount2 = 1;
		if (bonusCounter > bytePairs[difficulty] + 5) bonusCount2 = 2;
		if (bonusCounter >= bytePairs[difficulty] + 10) bonusCount2 = 3;

		elapsed += bonusCount2;

		if (!demoMode) {
			((Marker) actors.elementAt(0)).trail.removeAllElements();
		}

		animFrame++;
		// levelLayout[levelIndex].length is the number of steps in the level, so the level ends
		// once animFrame has gone through every entry.
		if (animFrame >= levelLayout[levelIndex].length) {	//the level is finished
			if (!demoMode) {
				// This keeps the best per-step average, using integer division: an elapsed of 37
				// over 10 entries stores 3. Demo runs never change it.
				bestScores[levelIndex] = (byte) Math.max((elapsed / levelLayout[levelIndex].length), bestScores[levelIndex]);
			}
			// The next level unlocks only when the highest unlocked level is finished. Replaying
			// an earlier level leaves difficulty2 unchanged.
			if (levelIndex + 1 == difficulty2) {
				difficulty2++;
			}
		}
		// Progress is saved on every call, including when the level is not finished.
		saveProgress();

		state = 6;
	}

	private void drawSprites() {
		int i, k;
		Marker mi;
		i = actors.size();
		// Actors are walked from last to first, so actor 0 is handled last.
		while (--i >= 0) {
			mi = (Marker) actors.elementAt(i);
			// the first actor takes the first animation row, all others the second
			if (i == 0) {
				k = 0;
			} else {
				k = 1;
			}
			switch (mi.kind) {
			case 0:
				if (mi.reversed) {
					if (mi.variant == 0) {
						mi.sprite.playAnim(directionTable[k][6], 0);
					} else {
						mi.sprite.playAnim(directionTable[k][18], 0);
					}
				} else {
					switch (mi.variant) {
					case 0:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][28], 0);
						} else {
							mi.sprite.playAnim(directionTable[k][0], 0);
						}
						break;
					case 1:
						mi.sprite.playAnim(directionTable[k][7], 0);
						break;
					case 2:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][25], 0);
						} else {
							mi.sprite.playAnim(directionTable[k][10], 0);
						}
						break;
					case 3:
						mi.sprite.playAnim(directionTable[k][20], 0);
						break;
					}
				}
				break;

			case 1:
				if (mi.reversed) {
					if (mi.variant == 0) {
						mi.sprite.playAnim(directionTable[k][5], 0);
					} else {
						mi.sprite.playAnim(directionTable[k][19], 0);
					}
				} else {
					switch (mi.variant) {
					case 0:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][30], 0);
						} else {
							mi.sprite.playAnim(directionTable[k][1], 0);
						}
						break;
					case 1:
						mi.sprite.playAnim(directionTable[k][9], 0);
						break;
					case 2:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][27], 0);
						} else {
							mi.sprite.playAnim(directionTable[k][12], 0);
						}
						break;
					case 3:
						mi.sprite.playAnim(directionTable[k][22], 0);
						break;
					}
				}
				break;

			case 2:
				if (mi.reversed) {
					if (mi.variant == 0) {
						mi.sprite.playAnim(directionTable[k][3], 0);
					} else {
						mi.sprite.playAnim(directionTable[k][16], 0);
					}
				} else {
					switch (mi.variant) {
					case 0:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][29], 0);
						} else {
							mi.sprite.playAnim(directionTable[k][2], 0);
						}
						break;
					case 1:
						mi.sprite.playAnim(directionTable[k][8], 0);
						break;
					case 2:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][26], 0);
						} else {
							mi.sprite.playAnim(directionTable[k][11], 0);
						}
						break;
					case 3:
						mi.sprite.playAnim(directionTable[k][21], 0);
						break;
					}
				}
				break;

			case 3:
				if (mi.reversed) {
					if (mi.variant == 0) {
						mi.sprite.playAnim(directionTable[k][4], 0);
					} else {
						mi.sprite.playAnim(directionTable[k][17], 0);
					}
				} else {
					// same animations as kind 2, drawn with transform 1
					switch (mi.variant) {
					case 0:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][29], 1);
						} else {
							mi.sprite.playAnim(directionTable[k][2], 1);
						}
						break;
					case 1:
						mi.sprite.playAnim(directionTable[k][8], 1);
						break;
					case 2:
						if (mi.alt) {
							mi.sprite.playAnim(directionTable[k][26], 1);
						} else {
							mi.sprite.playAnim(directionTable[k][11], 1);
						}
						break;
					case 3:
						mi.sprite.playAnim(directionTable[k][21], 1);
						break;
					}
				}
				break;
			}
		}
	}

	private void computeSize() {
		// Each tile is 14 pixels square, so 10 columns give 140 pixels.
		boardWidth = boardCols * 14;
		pixelHeight = boardRows * 14;
	}
}
