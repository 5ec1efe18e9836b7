import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
	private int lives;
	private int cameraY;
	private int layoutMode;
	private int frameCounter;
	private int frameTick;
	private static boolean cheatMode;
	private static Random random = new Random();
	private BitmapFont layoutMetrics;
	private BitmapFont secondaryMap;
	private boolean dirty;
	private String[] labels;
	private String footerText;
	private String caption;
	private String hintText;
	private String nameText;
	private String label;
	public static boolean autoPlay;
	private static final int[] keyCodes = new int[] {
		44, 45, 47, 46, 4
	};
	private Sprite[] layers;
	private SpriteSheet bgSprite;
	private Sprite backgroundSprite;
	private SpriteSheet enemySheet;
	private Sprite arrowSprite;
	private Sprite centerPath;
	private Sprite bodySprite;
	private boolean dirty2;
	private Sprite backgroundLayer;
	private static int[] backgroundColors = new int[] {
		49152, 171709, 16777215, 15814687, 16777215
	};
	private static int[] colorTableB = new int[] {
		49152, 10874879, 10598604, 15814687, 16777215
	};
	private Sprite iconSprite;
	private int bonusTimer;
	private int cursorCol;
	private int cursorRow;
	private int lives2;
	private int frameTimer;
	private Vector actorList = new Vector();
	private Vector effects = new Vector();
	private static byte[][] boardCells;
	private static byte[][] tileGrid;
	private Vector actors = new Vector();
	public static int difficulty;
	private static int[] defaultValues = new int[] {
		1966082, -1, -1, -1, -1
	};
	private boolean demoMode;
	private Sprite arrowSprite2;
	private int clipX;
	private int clipW;
	private int animState;
	private Vector effects2 = new Vector();
	private int anim;
	private boolean finished2;
	private static int currentBonus;
	private Image counterIcon;
	private Image barTileImage;
	private Image barRightCap;
	private Image barLeftCap;
	private Image barFillImage;
	private Image barEndCap;
	private Image barMidImage;
	private int boardWidth;
	private int boardHeight;
	private static final byte[] bytePairs;
	private boolean bossSpawned;
	public static int boardCols;
	public static int boardRows;
	public static int boardPixelWidth;
	private Image bannerImage;
	private int[] anchorOffsets;
	private int boardX;
	private int boardY;
	private int animTarget;
	private int offsetX;
	private int offsetY;
	private byte[] channelVolume = new byte[4];
	private short[] channelTimers = new short[4];
	private short[] channelPitch = new short[4];
	private boolean captioning;
	private static final int[][] shapeTable;
	private int shapeIndex;
	private boolean exitOpen;

	/**
	 * Paints one frame in a fixed order, and later passes draw over earlier ones: the background,
	 * the tiles, the demo effects behind, the layer 0 actors, the marker chains and trails, the
	 * demo effects in front, the layer 1 actors, the badges, the HUD, the score popups, the halo
	 * and the exit shape. Every pass reads actors.elementAt(0), so at least one Marker must exist.
	 */
	private void paintBoard(Graphics graphics) {
		int screenWidth = DeviceUtil.getScreenWidth();
		int screenHeight = DeviceUtil.getScreenHeight();
		int startX = 0;
		int startY = 0;
		// Camera values scale to half the board's pixel size over a range of 500. With boardCols
		// 20 (280 px) and a value of 250, scrollDx is -250 * 280 / 2 / 500 = -70.
		int scrollDx = -this.lives * (boardCols * 14) / 2 / 500;
		int scrollDy = -cameraY * (boardRows * 14) / 2 / 500;
		graphics.setColor(backgroundColors[difficulty]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int imageX = offsetX;
		int imageY = offsetY;
		GameState self = this;
		int maxW = DeviceUtil.getScreenWidth() - 42;
		// The board must fit inside the screen less 42 px of width, and less the footer and 21 px
		// of height.
		int maxH = DeviceUtil.getScreenHeight() - self.footerY() - 21;
		// the board only scrolls when it does not fit on the screen
		if ((boardCols * 14 > maxW ? 1 : boardRows * 14 > maxH ? 1 : 0) != 0) {
			// Clamping keeps the banner image covering the screen, so imageY stays between
			// screenHeight - bannerHeight and 0. imageX is held the same way.
			if ((imageY += scrollDy) > 0) {
				imageY = 0;
			} else if (imageY + bannerImage.getHeight() < screenHeight) {
				imageY = screenHeight - bannerImage.getHeight();
			}
			if ((imageX += scrollDx) > 0) {
				imageX = 0;
			} else if (imageX + bannerImage.getWidth() < screenWidth) {
				imageX = screenWidth - bannerImage.getWidth();
			}
		}
		int originX = boardX + imageX;
		int originY = boardY + imageY;
		// Anchor 20 is Graphics.TOP | LEFT.
		graphics.drawImage(bannerImage, imageX, imageY, 20);
		// keyCodes[4] is 4, so only cells holding 4 are painted here. The cell value also indexes
		// layers, so layers needs at least five entries.
		int tileKind = keyCodes[4];
		int col = boardCols;
		while (--col >= 0) {
			int cellX = originX + col * 14;
			// boardCells is indexed [col][row], and each column needs at least boardRows entries.
			byte[] colCells = boardCells[col];
			for (int row = 0; row < boardRows; row++) {
				if (colCells[row] == tileKind) {
					Sprite tile;
					(tile = layers[colCells[row]]).setPosition(cellX, originY + row * 14);
					tile.paint(graphics);
				}
			}
		}
		if (difficulty == 2 || difficulty == 1) {
			graphics.setColor(colorTableB[difficulty]);
			graphics.drawRect(originX - 1, originY, boardWidth, boardHeight);
		}
		Marker first = (Marker) actors.elementAt(0);
		Object placeholder = null;
		// moveProgress is kept in thousandths of a pixel. The leader's value of 7000 gives a 7 px
		// offset, and the demo effects and type 33 actors use it too.
		int cellX = first.moveProgress / 1000;
		if (demoMode) {
			int effectIndex = effects2.size();
			while (--effectIndex >= 0) {
				Actor actor = (Actor) effects2.elementAt(effectIndex);
				int px = originX + actor.col * 14;
				int py = originY + actor.row * 14;
				switch (actor.type) {
					case 80:
						switch (animState) {
							case 0:
								if (captioning) {
									backgroundSprite.setAnimation(difficulty, 0);
									backgroundSprite.setPosition(px, py);
									backgroundSprite.paint(graphics);
									backgroundSprite.setPosition(px + 14, py);
									backgroundSprite.paint(graphics);
									backgroundSprite.setPosition(px + 14, py - 14);
									backgroundSprite.paint(graphics);
									backgroundSprite.setPosition(px, py - 14);
									backgroundSprite.paint(graphics);
								} else {
									actor.sprite.setPosition(px + 14, py + 14);
									actor.sprite.paint(graphics);
								}
								continue;
							default:
								actor.sprite.setPosition(px + 14, py + 14);
								actor.sprite.paint(graphics);
								continue;
						}
					case 81:
						switch (animState) {
							case 0:
								backgroundSprite.setAnimation(difficulty, 0);
								backgroundSprite.setPosition(px, py);
								backgroundSprite.paint(graphics);
								break;
						}
						continue;
					case 90:
						if (animState == 0 && clipW > -1) {
							backgroundSprite.setAnimation(difficulty, 0);
							int column = boardCols;
							while (--column >= 0) {
								backgroundSprite.setPosition(originX + column * 14, originY + clipW * 14);
								backgroundSprite.paint(graphics);
								backgroundSprite.setPosition(originX + column * 14, originY + (clipW - 1) * 14);
								backgroundSprite.paint(graphics);
							}
						}
						continue;
					case 101:
						backgroundSprite.setAnimation(difficulty, 0);
						backgroundSprite.setPosition(px, py);
						backgroundSprite.paint(graphics);
						continue;
				}
			}
		}
		int actorIndex = actorList.size();
		while (--actorIndex >= 0) {
			Actor actor = (Actor) actorList.elementAt(actorIndex);
			int px = originX + actor.col * 14 + 7;
			int py = originY + actor.row * 14 + 7;
			if (actor.type == 7) {
				iconSprite.setPosition(px, py);
				iconSprite.paint(graphics);
			}
			if (actor.layer == 0 && actor.visible) {
				if (lives2 == 1 && actor.type == 11) {
					backgroundSprite.setAnimation(difficulty, 0);
					int tileX = originX + actor.col * 14;
					int tileY = originY + actor.row * 14;
					backgroundSprite.setPosition(tileX, tileY);
					backgroundSprite.paint(graphics);
				}
				actor.sprite.setPosition(px, py);
				actor.sprite.paint(graphics);
			}
		}
		int markerIndex = actors.size();
		while (--markerIndex >= 0) {
			Marker marker;
			Vector segments = (marker = (Marker) actors.elementAt(markerIndex)).segments;
			// Each segment after the head is pulled toward the segment before it by step pixels.
			// The head moves by direction: 0 is down, 1 is up, 2 is left and 3 is right. When
			// finished2 is set the chain is frozen on whole cells.
			int step = marker.moveProgress / 1000;
			if (finished2) {
				step = 0;
			}
			int segmentIndex = segments.size();
			while (--segmentIndex >= 0) {
				Actor segment = (Actor) segments.elementAt(segmentIndex);
				int px = originX + segment.col * 14 + 7;
				// Chain pieces sit a full tile lower than actors, which use + 7.
				int py = originY + segment.row * 14 + 14;
				if (segmentIndex > 0) {
					Actor previous;
					if ((previous = (Actor) segments.elementAt(segmentIndex - 1)).col < segment.col) {
						px -= step;
					} else if (previous.col > segment.col) {
						px += step;
					}
					if (previous.row < segment.row) {
						py -= step;
					} else if (previous.row > segment.row) {
						py += step;
					}
				} else {
					switch (marker.direction) {
						case 0:
							py += step;
							break;
						case 1:
							py -= step;
							break;
						case 2:
							px -= step;
							break;
						case 3:
							px += step;
							break;
					}
				}
				switch (segment.type) {
					case 65:
						if (marker.status == -1) {
							marker.headSprite.setPosition(px, py);
							marker.headSprite.paint(graphics);
						}
						continue;
					case 67:
						marker.tailSprite.setPosition(px, py);
						marker.tailSprite.paint(graphics);
						continue;
					default:
						if (segmentIndex > 2) {
							// directionTable needs one row per marker. Segments past index 2 use
							// column 13, and those nearer the head use column 31.
							marker.bodySprite.setVariant(directionTable[markerIndex][13]);
						} else {
							marker.bodySprite.setVariant(directionTable[markerIndex][31]);
						}
						marker.bodySprite.setPosition(px, py);
						marker.bodySprite.paint(graphics);
						continue;
				}
			}
			cellX = ((Marker) actors.elementAt(0)).moveProgress / 1000;
			Vector trail;
			int trailIndex = (trail = marker.trail).size();
			while (--trailIndex >= 0) {
				Actor trailPart = (Actor) trail.elementAt(trailIndex);
				int px = originX + trailPart.col * 14 + 7;
				int py = originY + trailPart.row * 14 + 14;
				marker.trailSprite.setPosition(px, py);
				marker.trailSprite.paint(graphics);
			}
		}
		if (demoMode) {
			int effectIndex = effects2.size();
			while (--effectIndex >= 0) {
				Actor actor = (Actor) effects2.elementAt(effectIndex);
				int px = originX + actor.col * 14;
				int py = originY + actor.row * 14;
				switch (actor.type) {
					case 81:
						switch (animState) {
							case 1:
							case 2:
							case 3:
								px += 7;
								py += 7;
								actor.sprite.setPosition(px, py);
								actor.sprite.paint(graphics);
								continue;
						}
						continue;
					case 90:
						switch (animState) {
							case -1:
								actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
								actor.sprite.paint(graphics);
								continue;
							case 1:
								actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
								actor.sprite.paint(graphics);
								continue;
							case 2:
								actor.sprite.setPosition(originX + actor.col * 14 - cellX, originY + actor.row * 14);
								actor.sprite.paint(graphics);
								continue;
							case 3:
								if (actor.col > 0) {
									actor.sprite.setPosition(originX + actor.col * 14 - cellX, originY + actor.row * 14);
									actor.sprite.paint(graphics);
								}
								continue;
						}
						continue;
					case 91:
						switch (animState) {
							case -1:
								if (actor.col < boardCols) {
									actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
									actor.sprite.paint(graphics);
								}
								continue;
							case 2:
								int wobble = (actor.col + cellX) % 3;
								if (actor.col < boardCols) {
									actor.sprite.setPosition(originX + actor.col * 14 - cellX, originY + actor.row * 14 + wobble);
									actor.sprite.paint(graphics);
								}
								continue;
							case 3:
								wobble = (actor.col + cellX) % 3;
								if (actor.col > 0) {
									actor.sprite.setPosition(originX + actor.col * 14 - cellX, originY + actor.row * 14 + wobble);
									actor.sprite.paint(graphics);
								}
								continue;
						}
						continue;
					case 100:
						actor.sprite.setPosition(originX + actor.col * 14, originY + actor.row * 14);
						actor.sprite.paint(graphics);
						continue;
				}
			}
		}
		Marker leader = (Marker) actors.elementAt(0);
		int movingIndex = actorList.size();
		while (--movingIndex >= 0) {
			Actor actor = (Actor) actorList.elementAt(movingIndex);
			int px = originX + actor.col * 14 + 7;
			int py = originY + actor.row * 14 + 7;
			if (actor.layer == 1 && actor.visible) {
				if (actor.type == 33) {
					Object placeholder1 = null;
					int timer = actor.pathTimer;
					int pathIndex = actor.pathIndex;
					// the path holds pairs of direction and duration
					if (timer >= actor.path[pathIndex + 1]) {
						pathIndex += 2;
					}
					if (pathIndex >= actor.path.length) {
						pathIndex = 0;
					}
					switch (actor.path[pathIndex]) {
						case 0:
							py -= cellX;
							break;
						case 1:
							px += cellX;
							break;
						case 2:
							py += cellX;
							break;
						case 3:
							px -= cellX;
							break;
					}
				}
				actor.sprite.setPosition(px, py);
				actor.sprite.paint(graphics);
			}
		}
		int badgeIndex = actorList.size();
		while (--badgeIndex >= 0) {
			Actor actor = (Actor) actorList.elementAt(badgeIndex);
			int px = originX + actor.col * 14 + 7;
			int py = originY + actor.row * 14 + 7;
			if (actor.showBadge) {
				Sprite badge = actor.badgeSprite;
				// In rows 0 and 1 there is no room above the cell, so the badge is drawn below it
				// with animation variant 2.
				if (actor.row > 1) {
					badge.setAnimation(spawnTable[35][0], 0);
					badge.setPosition(px, py - 14);
					badge.paint(graphics);
				} else {
					badge.setAnimation(spawnTable[35][0], 2);
					badge.setPosition(px, py + 7);
					badge.paint(graphics);
				}
			}
		}
		if (demoMode) {
			int effectIndex = effects2.size();
			while (--effectIndex >= 0) {
				Actor actor;
				switch ((actor = (Actor) effects2.elementAt(effectIndex)).type) {
					case 101:
						int shift = actor.offset;
						arrowSprite2.setPosition(originX + (actor.col + shift) * 14 + 14 - cellX, originY + actor.row * 14 + 14);
						arrowSprite2.paint(graphics);
						actor.sprite.setPosition(originX + (actor.col + shift) * 14 + 14 - cellX, originY + (actor.row - shift) * 14 + cellX);
						actor.sprite.paint(graphics);
				}
				if (actor.showBadge) {
					actor.badgeSprite.setPosition(actor.type == 80 ? originX + actor.col * 14 + 14 : originX + actor.col * 14, originY + (actor.row - 1) * 14);
					actor.badgeSprite.paint(graphics);
				}
			}
		}
		if (bossSpawned && !leader.finished) {
			int px = originX + cursorCol * 14 + 7;
			int py = originY + cursorRow * 14 - 7;
			// Near the top row the marker is flipped with transform 2 and moved two tiles down, so
			// it stays on the board.
			if (cursorRow < 2) {
				backgroundLayer.transform = 2;
				py += 28;
			} else {
				backgroundLayer.transform = 0;
			}
			backgroundLayer.setPosition(px, py);
			backgroundLayer.paint(graphics);
		}
		Graphics hudGraphics = graphics;
		GameState hudState = this;
		int hudWidth = DeviceUtil.getScreenWidth();
		int versus = 0;
		Marker player = (Marker) hudState.actors.elementAt(0);
		byte target = bytePairs[difficulty];
		int length;
		// The target is reached once the player's chain length is at least bytePairs[difficulty].
		int reachedTarget = (length = Math.max(0, player.segments.size())) >= bytePairs[difficulty] ? 1 : 0;
		int shownCount = length;
		int padding = 0;
		// During frameTick 5 and 6 outside demo mode, the counter shows 0 so that it blinks.
		if ((hudState.frameTick == 6 || hudState.frameTick == 5) && !hudState.demoMode) {
			shownCount = 0;
		}
		// The shift binds after the subtraction, which centres the font on the counter icon. An
		// icon of 15 and a font of 10 give (15 + 1 - 10) >> 1 = 3, and the result is never below
		// 1.
		int labelY = Math.max(1, hudState.counterIcon.getHeight() + 1 - hudState.layoutMetrics.getHeight() >> 1);
		if (!hudState.demoMode) {
			hudState.layoutMetrics.drawString(hudGraphics, Integer.toString(currentBonus), hudWidth - 20, labelY, 24);
		}
		int barHeight = hudState.barTileImage.getHeight();
		// The bar spans 70% of half the screen each side. A width of 240 gives halfBar 84,
		// barMargin 36 and barStep 21.
		int halfBar = (hudWidth >> 1) * 7 / 10;
		int barX = hudWidth >> 1;
		// This is (heightLimit - barHeight) >> 1, not a shift of barHeight alone.
		int barY = hudState.getHeightLimit() - barHeight >> 1;
		int barStep = halfBar / 4;
		int barMargin = (hudWidth >> 1) - halfBar;
		if (hudState.demoMode) {
			int barCenterY = barY + (hudState.barTileImage.getHeight() >> 1);
			if (difficulty == 2) {
				versus = 1;
			}
			if (versus != 0) {
				// In versus mode a second Marker must exist. The split point moves right by the
				// player's lead, counting 3 segments off each chain, and it never goes left of
				// barMargin. Player 8 against rival 5 moves it 3 px right of centre.
				Marker rival = (Marker) hudState.actors.elementAt(1);
				shownCount = Math.max(0, length - 3);
				Object placeholder2 = null;
				for (int drawX = barX = Math.max(barMargin, barX + (shownCount - (rival.segments.size() - 3))); drawX > barMargin; drawX -= hudState.barFillImage.getWidth()) {
					hudGraphics.drawImage(hudState.barFillImage, drawX, barCenterY, 10);
				}
				hudGraphics.drawImage(hudState.barLeftCap, barMargin, barCenterY, 10);
				hudGraphics.drawImage(hudState.barRightCap, barX, barCenterY, 10);
			} else {
				shownCount = length;
				// clipX 0 moves the split four steps, the full halfBar, right of centre, while
				// clipX 4 leaves it at centre.
				barX += (4 - Math.max(0, hudState.clipX)) * barStep;
			}
			for (int drawX = barX; drawX < hudWidth - barMargin; drawX += hudState.barMidImage.getWidth()) {
				hudGraphics.drawImage(hudState.barMidImage, drawX, barCenterY, 6);
			}
			hudGraphics.drawImage(hudState.barEndCap, hudWidth - barMargin, barCenterY, 6);
			hudGraphics.drawImage(hudState.barTileImage, barX, barCenterY, 6);
		}
		if (hudState.animTarget == defaultValues[difficulty]) {
			// Each factor is divided on its own. With a width of 240 and a margin of 36, (204 >>
			// 1) / 30 is 3, so anim 20000 fills 20 * 3 = 60 px. The fill starts from barX, which
			// demo mode may already have moved.
			int fillWidth = hudState.anim / 1000 * ((hudWidth - barMargin >> 1) / 30);
			for (int drawX = 0; drawX < fillWidth; drawX += hudState.barFillImage.getWidth()) {
				// Anchors 6, 10 and 3 are VCENTER with LEFT, RIGHT and HCENTER.
				hudGraphics.drawImage(hudState.barFillImage, barX - halfBar + drawX, barY + (hudState.barTileImage.getHeight() >> 1), 6);
			}
			hudGraphics.drawImage(hudState.barLeftCap, barX - halfBar, barY + (hudState.barTileImage.getHeight() >> 1), 10);
			hudGraphics.drawImage(hudState.barRightCap, barX - halfBar + fillWidth, barY + (hudState.barTileImage.getHeight() >> 1), 3);
		} else if (!hudState.demoMode) {
			hudGraphics.drawImage(hudState.counterIcon, 1, (hudState.counterIcon.getHeight() >> 1) + 1, 6);
			hudState.layoutMetrics.drawString(hudGraphics, new StringBuffer().append(shownCount).append("").append(
					!autoPlay && !hudState.bossSpawned && reachedTarget == 0 ? new StringBuffer().append("/").append(target).toString() : "").toString(), hudState.counterIcon.getWidth() + 3, labelY, 20);
		}
		if (!demoMode) {
			int popupIndex = effects.size();
			while (--popupIndex >= 0) {
				Actor popup = (Actor) effects.elementAt(popupIndex);
				int px = originX + popup.col * 14 + 7;
				int py = originY + popup.row * 14;
				int textY;
				// Popups in the top three rows start three tiles below the cell and rise 2 px per
				// offset unit. Other popups start four tiles above and sink.
				if (popup.row < 3) {
					textY = py + 42 - (popup.offset / 1000 << 1);
				} else {
					textY = py - 56 + (popup.offset / 1000 << 1);
				}
				if (leader.finished) {
					// Once the leader has finished, only every third popup is drawn.
					if (popupIndex % 3 == 0) {
						layoutMetrics.drawString(graphics, new StringBuffer().append("+").append(popup.points).toString(), px, textY, 17);
					}
					continue;
				}
				if (popup.multiplier > 1) {
					secondaryMap.drawString(graphics, new StringBuffer().append("+").append(popup.multiplier).append("x").append(popup.points).toString(), px, textY, 17);
					continue;
				}
				layoutMetrics.drawString(graphics, new StringBuffer().append("+").append(popup.points).toString(), px, textY, 17);
			}
		}
		if (dirty2 && !autoPlay) {
			paintHalo(graphics, originX, originY);
		}
		if (exitOpen) {
			int py = originY;
			int px = originX;
			Graphics overlay = graphics;
			GameState overlayState = this;
			overlay.setColor(16774555);
			Marker pathOwner = (Marker) overlayState.actors.elementAt(0);
			// The count passed is half the length of the shape's row in shapeTable.
			ShapePainter.fillShape(overlay, px + pathOwner.col * 14, py + pathOwner.row * 14, shapeTable[overlayState.shapeIndex], 0, shapeTable[overlayState.shapeIndex].length >> 1);
		}
	}

	/**
	 * Draws the cursor halo: four white filled arcs centred on the cursor, then a beam and an
	 * arrow.
	 */
	private void paintHalo(Graphics graphics, int originX, int originY) {
		int cx = originX + cursorCol * 14 + 7;
		int cy = originY + cursorRow * 14 + 7;
		graphics.setColor(16777215);
		int ring = 4;
		while (--ring >= 0) {
			// Each arc's diameter is channelTimers[ring], its start angle is channelPitch and its
			// extent is channelVolume. Being a byte, the extent stays within -128 to 127 degrees.
			graphics.fillArc(cx - (channelTimers[ring] >> 1), cy - (channelTimers[ring] >> 1), channelTimers[ring], channelTimers[ring], channelPitch[ring], channelVolume[ring]);
		}
		int dir = 1;
		this.centerPath.setVariant(0);
		// A cursor in the left half sends the beam left (dir 1), and one in the right half sends
		// it right to boardPixelWidth.
		if (cursorCol >= boardCols >> 1) {
			dir = 0;
		}
		Sprite pathSprite = this.centerPath;
		int dirCopy = dir;
		Object placeholder = null;
		pathSprite.transform = dirCopy;
		anchorOffsets = this.centerPath.getAnchorOffsets(0);
		if (arrowSprite.animation < 11) {
			switch (dir) {
				case 1:
					// anchorOffsets[2] is the beam step and must be positive, or these loops never
					// end. Both loops run one step past the edge they aim for.
					for (int drawX = cx + anchorOffsets[0]; drawX > -anchorOffsets[2]; drawX -= anchorOffsets[2]) {
						bodySprite.setPosition(drawX, cy + anchorOffsets[1]);
						bodySprite.paint(graphics);
					}
					break;
				default:
					for (int drawX = cx + anchorOffsets[0]; drawX < boardPixelWidth + anchorOffsets[2]; drawX += anchorOffsets[2]) {
						bodySprite.setPosition(drawX, cy + anchorOffsets[1]);
						bodySprite.paint(graphics);
					}
			}
		}
		arrowSprite.setAnimation(0, dir);
		int frame;
		// The arrow is always shown on the last frame of its animation.
		arrowSprite.frame = frame = arrowSprite.frameCount - 1;
		arrowSprite.setPosition(cx, cy);
		arrowSprite.paint(graphics);
	}

	// true when the neighbour in the given direction lies off the board or holds cell 1 or 17
	private static boolean isBlocked(int col, int row, int arrowCellValue, int direction) {
		// Direction 0 checks row + 1, 1 checks row - 1, 2 checks col - 1 and 3 checks col + 1, the
		// same codes the marker heads use. Any other value is never blocked. tileGrid is indexed
		// [col][row].
		switch (direction) {
			case 0: {
				if (row + 1 >= boardRows) {
					return true;
				}
				byte cell;
				if ((cell = tileGrid[col][row + 1]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
			case 1: {
				if (row - 1 < 0) {
					return true;
				}
				byte cell;
				if ((cell = tileGrid[col][row - 1]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
			case 2: {
				if (col - 1 < 0) {
					return true;
				}
				byte cell;
				if ((cell = tileGrid[col - 1][row]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
			case 3: {
				if (col + 1 >= boardCols) {
					return true;
				}
				byte cell;
				if ((cell = tileGrid[col + 1][row]) == 1 || cell == 17) {
					return true;
				}
				break;
			}
		}
		return false;
	}

}
