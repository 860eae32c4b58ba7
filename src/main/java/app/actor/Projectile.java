/*
 * Moves, animates and hit-tests one projectile per update, in world pixels. kind picks the
 * behaviour. Kind 0 is a marker dot that steps by dx, dy and is hit-tested by distance to its
 * target. Kind 3 does the same but picks its direction toward the target at construction and stops
 * at walls. Kind 2 animates a sprite sheet whose current frame's box is scanned against
 * BattleGame.grid. It can follow its owner and play a hit animation after trigger. The caller
 * drives update, checkCollision, draw and isFinished each cycle, then calls release.
 */
package app.actor;

import app.game.SpriteSet;
import app.util.MathUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.Skill;
import game.core.TileMap;

/**
 * 弹幕类
 */
public final class Projectile {


	/**
	 * 0 up, 1 down, 2 left, 3 right; the speed constructor also takes 4 to 7 as up-left,
	 * down-left, up-right and down-right.
	 */
	int direction;	//方向

	/**
	 * Read as tile coordinates (column as x, row as y) when the owner's kind is 21 or 22.
	 */
	public int anchorRow;
	int anchorCol;
	public GameActor owner;//弹幕所有者
	public GameActor target;
	/**
	 * lifetime and elapsed count update calls, not milliseconds.
	 */
	int speed, lifetime, elapsed;
	byte frame = 0;
	int frameDelay = 0;
	long lastTickMillis;
	/**
	 * Starts at -1 so the first frame with a hit box never matches it.
	 */
	int lastFrame = -1;
	/**
	 * tickLimit is compared with passCount and enemyLimit with stepCount. A limit of -1 raises its
	 * flag on every strike.
	 */
	int tickLimit;
	int enemyLimit;
	int passCount;
	int stepCount;
	boolean limitTicks;
	boolean limitEnemies;
	/**
	 * Set on a strike. Piercing kind 2 projectiles clear it at each frame advance.
	 */
	boolean hit;

	public boolean dying;
	byte lastSeenFrame = -1;
	int offsetX;
	int offsetY;
	int frameIndex;
	SpriteSet sheet, hitAnim;
	Image image;	//弹幕的贴图


	int startX, startY, targetX, targetY, dx, dy, posX, posY; //开始/(创建)位置x,y
	public long duration = 0, startTime = 0;


	/** 弹幕类型 */
	public int kind;

	/**
	 * pierce keeps striking after a hit, at most once per animation frame. gridFree skips the
	 * canMove wall test.
	 */
	boolean pierce;
	boolean gridFree;
	/**
	 * World position of the hit animation, which is separate from posX and posY.
	 */
	int frameX;
	int frameY;
	long hitDuration;
	/**
	 * Kinds 0 and 3 end when elapsed passes lifetime + 1, and kind 3 also ends on its first
	 * non-piercing hit. Kind 2 never ends while dying. With lifetime 0 it ends once the frame
	 * passes the last sheet frame. Other kinds never end.
	 */
	public boolean isFinished() {
		switch (kind) {
			case 0:
				return elapsed > lifetime + 1;
			case 2:
				if (dying) {
					return false;
				}
				if (lifetime == 0) {
					if (frame >= sheet.frameCount) {
						return true;
					}
					return false;
				}
				return elapsed > lifetime + 1;
			case 3:
				if ((!pierce && hit) || elapsed > lifetime + 1) {
					return true;
				}
				return false;
		}
		return false;
	}


	/**
	 * -1 means the post-animation hold has not started yet.
	 */
	long animStart = -1L;
	boolean isFollowing;
	boolean stopOnFirst;

	Skill skill;


	/**
	 * Starts the dying phase: update plays hitAnim, then holds for hitDuration.
	 */
	final void trigger() {
		dying = true;
	}

	final void setAnchor(int row, int col) {
		anchorRow = row;
		anchorCol = col;
	}

	/**
	 * Resets frameIndex and the hold timer without setting dying; trigger does that.
	 */
	final void startHitAnim(SpriteSet anim, long duration, int frameX, int frameY) {
		hitAnim = anim;
		hitDuration = duration;
		frameIndex = 0;
		animStart = -1L;
		this.frameX = frameX;
		this.frameY = frameY;
	}

	/**
	 * World position minus the view origin gives the screen position. Kinds 1 and 3 draw nothing
	 * here.
	 */
	public final void draw(Graphics g) {
		int drawX = posX - BattleGame.viewOriginX;
		int drawY = posY - BattleGame.viewOriginY;
		switch (kind) {
			case 0:
				drawMarker(g, drawX, drawY);
				break;
			case 2:
				// Once every hit frame has played, nothing is drawn during the hold.
				if (dying && hitAnim != null && frameIndex < hitAnim.frameCount) {
					hitAnim.drawFrame((byte) frameIndex, frameX - BattleGame.viewOriginX, frameY - BattleGame.viewOriginY, g);
				} else if (!dying && sheet != null) {
					sheet.drawFrame(frame, drawX, drawY, g);
				}
				break;
			default:
				break;
		}
	}


	final void setLimits(boolean useLimit, int limit) {
		limitTicks = useLimit;
		tickLimit = limit;
	}

	final void setDuration(long duration) {
		this.duration = duration;
		startTime = System.currentTimeMillis();
	}


	final void setHitLimit(boolean limit, int count) {
		limitEnemies = limit;
		enemyLimit = count;
	}

	final void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * Kind 2 first snaps to its owner when following, then animates on the frameDelay timer. A
	 * lifetime of 0 stops it there. Every other case counts elapsed and moves.
	 */
	public final void update() {
		if (kind == 2) {
			if (isFollowing && owner != null) {
				posX = owner.pixelX + offsetX;
				posY = owner.pixelY + offsetY;
			}
			if (timerElapsed(frameDelay)) {
				if (dying) {
					if (hitAnim != null && frameIndex < hitAnim.frameCount) {
						++frameIndex;
						return;
					}
					// The first timer tick after the last hit frame starts the hold, and a later
					// tick clears dying once hitDuration milliseconds have passed.
					if (animStart == -1L) {
						animStart = System.currentTimeMillis();
						return;
					}
					if (System.currentTimeMillis() - animStart > hitDuration) {
						dying = false;
					}
					return;
				}

				// A one-shot sheet is not wrapped, because isFinished relies on frame reaching
				// frameCount.
				if (lifetime == 0) {
					++frame;
				} else if (++frame >= sheet.frameCount) {
					frame = 0;
				}

				// Clearing hit lets a piercing projectile strike again on the new frame.
				if (pierce) {
					hit = false;
				}
			}

			if (lifetime == 0) {
				return;
			}
		}


		++elapsed;
		if (elapsed > lifetime + 1) {
			return;
		}
		// The wall test probes the next position shifted half a tile against the travel direction.
		// For example, moving up adds halfTileWidth to y.
		if (!gridFree) {
			int oy;
			int ox;
			switch (direction) {
				case 0:           // DIR_UP
					ox = 0;
					oy = (TileMap.halfTileWidth);
					break;
				case 1:           // DIR_DOWN
					ox = 0;
					oy = (-TileMap.halfTileWidth);
					break;
				case 2:           // DIR_LEFT
					ox = (TileMap.halfTileWidth);
					oy = 0;
					break;
				case 3:           // DIR_RIGHT
					ox = (-TileMap.halfTileWidth);
					oy = 0;
					break;
				default:
					ox = 0;
					oy = 0;
					break;
			}
			// Kind 0 moves even when walls are checked, and kind 1 never moves here.
			switch (kind) {
				case 0:
					posX += dx;
					posY += dy;
					return;
				case 2:
				case 3:
					if (BattleGame.canMove((ox + (posX + dx)) / TileMap.tileWidth, (oy + (posY + dy)) / TileMap.tileHeight, direction, true, false)) {
						posX += dx;
						posY += dy;
						return;
					}
					// If the path is blocked, the next update pushes elapsed past lifetime + 1 and
					// isFinished then reports the projectile finished.
					elapsed = lifetime + 1;
					return;
				case 1:
				default:
					return;
			}

		} else {
			posX += dx;
			posY += dy;
		}
	}

	/**
	 * Kinds 0 and 3 hit when within 16 pixels horizontally and less than tileWidth vertically of
	 * the target. Because hit stays set, they report only the first hit.
	 */
	public final boolean checkCollision() {
		switch (kind) {
			case 0:
			case 3:
				if (target != null && !hit
						&& Math.abs(posX - target.pixelX) < 16
						&& Math.abs(posY - target.pixelY) < TileMap.tileWidth) {
					hit = true;
					return true;
				}
				return false;
			case 2:
				if (!hit && checkHits(limitTicks, stopOnFirst, limitEnemies)) {
					hit = true;
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * A 3x3 red square with a white centre pixel.
	 */
	private static void drawMarker(Graphics g, int x, int y) {
		g.setColor(0xFF0000);
		g.fillRect(x - 1, y - 1, 3, 3);
		g.setColor(0xFFFFFF);
		g.drawLine(x, y, x, y);
	}

	/**
	 * The current frame's partOffsets row gives x1, x2, y1 and y2 relative to posX and posY, and
	 * all zeros means the frame has no hit box. Limit flags are computed, the box is widened into
	 * 12-pixel grid cells, and every occupied cell is struck.
	 */
	private boolean checkHits(boolean hasLimit, boolean ignoreState, boolean hasEnemyLimit) {
		byte[] offsets = sheet.partOffsets[frame];
		int hitX1 = offsets[0];
		int hitX2 = offsets[1];
		int hitY1 = offsets[2];
		int hitY2 = offsets[3];
		if (hitX1 == 0 && hitX2 == 0 && hitY1 == 0 && hitY2 == 0) {
			return false;
		}
		// lastFrame lets a piercing projectile strike once per frame.
		if (hit || pierce && lastFrame == frame) {
			return false;
		}
		lastFrame = frame;
		// Both counters grow once per frame that reaches the scan. With tickLimit 3, the third
		// such frame raises limitFlag.
		++passCount;

		stepCount++;

		boolean limitFlag = false;
		if (hasLimit) {
			if (tickLimit == -1) {
				limitFlag = true;
			} else if (passCount >= tickLimit) {
				limitFlag = true;
			}
		}
		boolean enemyFlag = false;
		if (hasEnemyLimit) {
			if (enemyLimit == -1) {
				enemyFlag = true;
			} else if (stepCount >= enemyLimit) {
				enemyFlag = true;
			}
		}

		// The x edges widen 6 pixels outward. With hitX1 -10, hitX2 10 and posX 100, columns
		// (84/12)=7 to (116/12)=9 are scanned. Non-negative y offsets gain 12, so hitY1 -20, hitY2
		// 0 and posY 60 give rows 3 to 6.
		if (hitX1 < 0) {
			hitX1 -= 6;
		} else {
			hitX1 += 6;
		}

		int startTileX = (hitX1 + posX) / 12;
		if (hitX2 < 0) {
			hitX2 -= 6;
		} else {
			hitX2 += 6;
		}
		int endTileX = (hitX2 + posX) / 12;
		if (hitY1 >= 0) {
			hitY1 += 12;
		}
		int startTileY = (hitY1 + posY) / 12;
		int endTileY = ((hitY2 >= 0 ? hitY2 + 12 : hitY2) + posY) / 12;

		boolean struck = false;
		// Grid bounds are twice mapRows and mapCols, and negative cells are skipped.
		for (int row = startTileY; row <= endTileY && row < (TileMap.mapRows << 1); ++row) {
			if (row >= 0) {
				for (int col = startTileX; col <= endTileX && col < (TileMap.mapCols << 1); ++col) {
					if (col >= 0) {
						GameActor actor = BattleGame.grid[row][col];
						if (actor != null) {
							struck = false;
							// Categories 2, 3, 6, 7 and 11 are struck with the skill. A category 0
							// actor is struck without a skill, and only when the target is also
							// category 0. Any other category is ignored.
							if (actor.category == 2 || actor.category == 3 || actor.category == 7 || actor.category == 6 || actor.category == 11) {
								struck = actor.attackTarget(this.owner, BattleGame.facingBetween(actor, owner), skill, limitFlag, ignoreState, enemyFlag);
							} else if (this.target != null && target.category == actor.category && actor.category == 0) {
								if (this.owner.kind == 21 || this.owner.kind == 22) {
									struck = actor.attackTarget(this.owner, BattleGame.relativeDirection(target.tileX, target.tileY, anchorCol, anchorRow), null, limitFlag, ignoreState, enemyFlag);
								} else {
									struck = actor.attackTarget(this.owner, BattleGame.facingBetween(target, owner), null, limitFlag, ignoreState, enemyFlag);
								}
							}

							// For owners of kind 23 or 24 hitting a category 0 actor, the owner is
							// treated as a Tower, and its effectB restarts 24 pixels above the
							// actor.
							if (struck) {
								if ((this.owner.kind == 23 || this.owner.kind == 24)
										&& actor.category == 0) {
									Tower t = (Tower) owner;
									t.effectB.frameIndex = 0;
									actor.setCastEffect(t.effectB, actor.pixelX, actor.pixelY - 24, 90, false);
									actor.projectileActive = true;
								}
								BattleGame.selectActor(actor, false);
								// A non-piercing projectile stops at its first hit.
								if (!pierce) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}


	public final void release() {
		if (this.sheet != null) {
			this.sheet = null;
		}
		if (this.skill != null) {
			this.skill = null;
		}
		if (this.image != null) {
			this.image = null;
		}
		this.target = null;
		this.owner = null;
	}

	/**
	 * This constructor sets no speed or lifetime. lifetime stays 0, which makes kind 2 a one-shot
	 * animation, and dx, dy stay 0, so only following moves it. The frame index and mirroring are
	 * written on the passed sheet itself.
	 */
	public Projectile(int x, int y, int kind, GameActor owner, GameActor target, SpriteSet sheet,
					  boolean facingLeft, int frameDelay, int direction,
					  Skill skill, boolean pierce, boolean gridFree, boolean offsetStart, boolean isFollowing) {
		this.isFollowing = isFollowing;
		this.frameDelay = frameDelay;
		this.sheet = sheet;
		if (this.sheet != null) {
			this.sheet.frameIndex = 0;
			sheet.mirrored = facingLeft;
		}

		this.startX = x;
		this.startY = y;
		this.posX = x;
		this.posY = y;
		this.kind = kind;
		this.skill = skill;
		this.owner = owner;
		this.target = target;
		this.pierce = pierce;
		this.gridFree = gridFree;
		this.direction = direction;
		// 所有者可朝该方向移动时，起点沿方向偏移12像素
		if (offsetStart && BattleGame.canMove(owner.tileX, owner.tileY, this.direction, false, false)) {
			switch (this.direction) {
				case 0:
					this.posY -= 12;
					break;
				case 1:
					this.posY += 12;
					break;
				case 2:
					this.posX -= 12;
					break;
				case 3:
					this.posX += 12;
			}
		}
		lastFrame = -1;
		this.passCount = 0;
	}

	/**
	 * Speed is made positive, and 0 becomes 1. lifetime = 12 / speed * timeLimit with integer
	 * division first. Speed 5 with timeLimit 10 gives 2 * 10 = 20 updates, and any speed above 12
	 * gives 0. Owners of category 2, 3 or 7 instead aim at the target's pixel.
	 */
	public Projectile(int x, int y, int kind, GameActor owner, GameActor target, SpriteSet sheet, boolean flip,
					   int speed, int timeLimit, int frameDelay, int direction, Skill skill,
					   boolean pierce, boolean gridFree, boolean limitDuration) {
		this.speed = speed;
		this.frameDelay = frameDelay;
		this.sheet = sheet;
		if (this.sheet != null) {
			this.sheet.frameIndex = 0;
			sheet.mirrored = flip;
		}

		this.startX = x;
		this.startY = y;
		this.posX = x;
		this.posY = y;
		this.kind = kind;
		this.skill = skill;
		this.owner = owner;
		this.target = target;
		this.pierce = pierce;
		this.gridFree = gridFree;
		this.limitTicks = limitDuration;
		if (this.speed < 0) {
			this.speed = -this.speed;
		}
		if (this.speed == 0) {
			this.speed = 1;
		}
		this.lifetime = 12 / this.speed * timeLimit;
		this.direction = direction;
		if (kind == 3) {
			// Kind 3 needs a non-null target.
			this.direction = directionTo(x, y, target.pixelX, target.pixelY);
		}

		if (owner.category != 2 && owner.category != 7 && owner.category != 3) {
			switch (this.direction) {
				case 0:
					this.dy = -this.speed;      // 上
					break;
				case 1:
					this.dy = this.speed;      // 下
					break;
				case 2:
					this.dx = -this.speed;
					break;
				case 3:
					this.dx = this.speed;
					break;
				case 4:
					this.dx = -this.speed;
					this.dy = -this.speed;
					break;

				case 5:
					this.dx = -this.speed;
					this.dy = this.speed;
					break;
				case 6:
					this.dx = this.speed;
					this.dy = -this.speed;
					break;
				case 7:
					this.dx = this.speed;
					this.dy = this.speed;
					break;
			}
		} else {
			this.targetX = target.pixelX;
			this.targetY = target.pixelY;
			this.calculateVelocity();
			// timeLimit of 0 or less freezes an aimed projectile for one update.
			if (timeLimit <= 0) {
				this.dx = 0;
				this.dy = 0;
				this.lifetime = 1;
			}
		}
	}

	/**
	 * Diagonal quadrants choose vertical when twice distY exceeds distX, and horizontal otherwise.
	 * For example, offsets (-10, -6) give 12 > 10, so the result is 0 (up), while (-10, -4) stays
	 * 2 (left). Identical points give 0.
	 */
	static int directionTo(int sx, int sy, int tx, int ty) {
		int result = 2;
		int distX = Math.abs(sx - tx);
		int distY = Math.abs(sy - ty);
		int offX = tx - sx;
		int offY = ty - sy;
		if (offX < 0 && offY < 0) {
			if ((distY << 1) > distX) {
				result = 0;
			}
		} else if (offX > 0 && offY < 0) {
			result = (distY << 1) <= distX ? 3 : 0;
		} else if (offX < 0 && offY > 0) {
			if ((distY << 1) > distX) {
				result = 1;
			}
		} else if (offX > 0 && offY > 0) {
			result = (distY << 1) <= distX ? 3 : 1;
		} else if (offX == 0) {
			result = ty <= sy ? 0 : 1;
		} else if (offY == 0) {
			if (tx > sx) {
				result = 3;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Unlike Popup's check, an exact equality also counts as elapsed. lastTickMillis starts at 0,
	 * so the first call passes.
	 */
	private boolean timerElapsed(long delay) {
		long start = System.currentTimeMillis();
		if (start - lastTickMillis >= delay) {
			lastTickMillis = start;
			return true;
		}
		return false;
	}

	/**
	 * The distance over speed uses 10-bit fixed point. From (0,0) to (60,80) at speed 4, the
	 * distance is 100, giving 102400/4 >> 10 = 25 steps. That makes dx 2, dy 3 and lifetime 50. A
	 * distance below speed leaves lifetime 0 and no velocity.
	 */
	private void calculateVelocity() {
		int deltaX = startX - targetX;
		int deltaY = startY - targetY;
		int distance;
		if (startY == targetY) {
			distance = Math.abs(startX - targetX);
		} else {
			distance = (int) MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
		}

		int travelTime = distance << 10;
		travelTime = travelTime / this.speed;
		this.lifetime = travelTime >> 10;
		if (this.lifetime != 0) {
			this.dx = (targetX - startX) / this.lifetime;
			this.dy = (targetY - startY) / this.lifetime;
			this.lifetime <<= 1;
		}
	}
}
