/*
 * An AI-controlled unit that each update counts down its shown health once per second, heals
 * nearby actors if its kind is 1, and then runs the handler for its current state. In idle state
 * it checks whether the player is within sightRange. If so, it searches rings of growing radius
 * for a category 2, 3 or 7 actor near the player and starts a timed attack; the attack releases
 * its projectile on animation frame 3 and applies per-frame hit boxes. Otherwise it pathfinds to
 * the free cell nearest itself that lies two columns to either side of the player. A new unit
 * loads or shares its frame sets, plays an entrance animation in state 48, and then setFacing puts
 * it into idle state 0. Knockback leads to a short rest, and an empty health counter leads to the
 * vanish state, which unregisters the unit.
 */
package app.actor;

import app.game.SpriteSet;
import javax.microedition.lcdui.Graphics;
import game.core.ActionHandler;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.Script;
import game.core.Skill;
import game.core.TileMap;

import java.util.Hashtable;
import java.util.Vector;

/**
 * AI 單位:參考單位 (BattleGame.player) 在視野範圍內時,尋找其附近的目標並以投射物攻擊;
 * 否則移動到參考單位旁的空格。kind 為 1 時,每隔 cooldownMs 治療周圍 category 為 0 的單位,
 * 並在頭上繪出冷卻進度條。
 */
public final class AiUnit extends GameActor {


	/**
	 * Returns false when already at (x, y) or when no path exists. Returns true when steps are
	 * queued or were already pending, so an unfinished route is never recomputed. Path element 0
	 * is the start cell, so the loop starts at 1. For example, the path (3,4),(4,4),(5,5) queues
	 * two step commands, one per move between neighbouring cells.
	 */
	private boolean moveTo(byte x, byte y) {
		if (x == tileX && y == tileY) {
			return false;
		} else {
			if (!commandQueueA.isEmpty()) {
				return true;
			} else {
				Vector path = TileMap.findPath(tileX, tileY, x, y, true);
				int size = path.size();
				if (size > 0) {
					int fromX = tileX;
					int fromY = tileY;

					for (int i = 1; i < size; ++i) {
						byte[] step = (byte[]) path.elementAt(i);
						byte dir = BattleGame.relativeDirection(fromX, fromY, step[0], step[1]);
						GameActor.queueStepCommand(baseSpeed, dir, false, false, commandQueueA);
						fromX = step[0];
						fromY = step[1];
					}

					return true;
				} else {
					// With no path, frameDirty makes updateIdle cycle frames slowly instead of
					// resetting to the facing frame.
					frameDirty = true;
					return false;
				}
			}
		}
	}

	private GameActor findNearbyTarget(int radius) {
		if (radius <= 0) {
			return null;
		} else {
			GameActor actor;
			// Checks only the ring at exactly `radius` cells. findTarget grows the radius from 1,
			// so closer rings win. A candidate must lie within sightRange of player, not of
			// this unit.
			for (int row = tileY - radius; row <= tileY + radius; ++row) {
				// Grid coordinates run to twice the tile map size, and rows or columns outside it
				// are skipped. For example, radius 1 around (5,5) scans all of rows 4 and 6 across
				// columns 4 to 6, but only columns 4 and 6 of row 5.
				if (row >= 0 && row < TileMap.mapRows << 1) {
					// 上下兩條邊整列掃描,其餘列只檢查左右兩端
					if (row == tileY - radius || row == tileY + radius) {
						for (int col = tileX - radius; col <= tileX + radius; ++col) {
							if (col >= 0 && col < TileMap.mapCols << 1) {
								actor = BattleGame.grid[row][col];
								// Actors in state 12 (knockback) or 24 (rest after knockback) are
								// not chosen.
								if (actor != null && (actor.category == 2 || actor.category == 3 || actor.category == 7) && actor.state != 24
										&& actor.state != 12) {
									int dx = Math.abs(BattleGame.player.tileX - actor.tileX);
									int dy = Math.abs(BattleGame.player.tileY - actor.tileY);
									if (dx <= sightRange && dy <= sightRange) {
										return actor;
									}
								}
							}
						}
					}

					if (tileX - radius >= 0) {
						actor = BattleGame.grid[row][tileX - radius];
						if (actor != null && (actor.category == 2 || actor.category == 3 || actor.category == 7) && actor.state != 24
								&& actor.state != 12) {
							int dx = Math.abs(BattleGame.player.tileX - actor.tileX);
							int dy = Math.abs(BattleGame.player.tileY - actor.tileY);
							if (dx <= sightRange && dy <= sightRange) {
								return actor;
							}
						}
					}

					if (tileX + radius < TileMap.mapCols << 1) {
						actor = BattleGame.grid[row][tileX + radius];
						if (actor != null && (actor.category == 2 || actor.category == 3 || actor.category == 7) && actor.state != 24
								&& actor.state != 12) {
							int dx = Math.abs(BattleGame.player.tileX - actor.tileX);
							int dy = Math.abs(BattleGame.player.tileY - actor.tileY);
							if (dx <= sightRange && dy <= sightRange) {
								return actor;
							}
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * The six candidates lie two columns left or right of (x, y), in rows y-1 to y+1. They are
	 * written into the static GameActor.neighbourOffsets, so the returned row is overwritten by
	 * the next call and must be read first.
	 */
	private byte[] nearestFreeNeighbor(byte x, byte y) {
		GameActor.neighbourOffsets[0][0] = (byte) (x - 2);
		GameActor.neighbourOffsets[0][1] = (byte) (y - 1);
		GameActor.neighbourOffsets[1][0] = (byte) (x - 2);
		GameActor.neighbourOffsets[1][1] = y;
		GameActor.neighbourOffsets[2][0] = (byte) (x - 2);
		GameActor.neighbourOffsets[2][1] = (byte) (y + 1);
		GameActor.neighbourOffsets[3][0] = (byte) (x + 2);
		GameActor.neighbourOffsets[3][1] = (byte) (y - 1);
		GameActor.neighbourOffsets[4][0] = (byte) (x + 2);
		GameActor.neighbourOffsets[4][1] = y;
		GameActor.neighbourOffsets[5][0] = (byte) (x + 2);
		GameActor.neighbourOffsets[5][1] = (byte) (y + 1);
		int bestDistance = 10000;
		int bestIndex = -1;

		for (int i = 0; i < 6; ++i) {
			byte col = GameActor.neighbourOffsets[i][0];
			byte row = GameActor.neighbourOffsets[i][1];
			// A candidate must be off the outermost grid border and have a non-negative tile id at
			// (row>>1, col>>1). Its cell must be empty, hold this unit, or hold a category 6
			// actor.
			if (col > 0 && col < (TileMap.mapCols << 1) - 1 && row > 0 && row < (TileMap.mapRows << 1) - 1
					&& TileMap.tileIds[row >> 1][col >> 1] >= 0
					&& (BattleGame.grid[row][col] == null || BattleGame.grid[row][col] == this || BattleGame.grid[row][col].category == 6)) {
				// Distance is squared and measured from this unit, not from (x, y), so the side
				// nearer the unit wins. For example, with the player at (10,5) and the unit at
				// (4,5), cell (8,5) scores 16 and cell (12,5) scores 64. On a tie the lower index
				// stays.
				int distance = (col - tileX) * (col - tileX) + (row - tileY) * (row - tileY);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestIndex = i;
				}
			}
		}

		// updateIdle treats a result whose first element is -1 as "no spot".
		return bestIndex == -1 ? GameActor.noTarget : GameActor.neighbourOffsets[bestIndex];
	}

	private void playFrameSet(byte frameSet) {
		this.setFrameSet(frameSet, true);
		// Clearing moving stops update from calling updateForcedMove.
		this.moving = false;
	}

	/**
	 * Fetches set "r<kind>_<index>", builds its mirrored copy at index+1 and registers that copy
	 * under its own key. It returns index+2, so callers advance in pairs; index 10, for example,
	 * fills slots 10 and 11 and returns 12.
	 */
	private int loadFrameSprites(int index) {
		BattleGame.textBuffer.setLength(0);
		this.frameSets[index] = (SpriteSet) this.frameCache
				.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(index).toString());
		int flipped = index + 1;
		this.frameSets[flipped] = SpriteSet.cloneFlipped(this.frameSets[flipped - 1], 2);
		BattleGame.textBuffer.setLength(0);
		SpriteSet.setCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(flipped).toString(),
				this.frameSets[flipped]);
		return flipped + 1;
	}

	@Override
	public final void loadFrames() {
		int kind = this.kind;
		// An existing unit of the same absolute kind lends its cache and frame array, so both
		// units share those objects.
		GameActor loaded = BattleGame.findUnitByKind(kind < 0 ? -kind : kind);
		if (loaded != null) {
			this.frameCache = loaded.frameCache;
			this.frameSets = loaded.frameSets;
		} else {
			this.phaseLimit = 3;
			this.phaseLimit = GameActor.speedClass(this.kind);
			this.frameSets = new SpriteSet[14];
			this.frameCache = new Hashtable<String, SpriteSet>();
			BattleGame.textBuffer.setLength(0);
			SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(this.kind).toString(), this.frameCache);

			// 跳過索引 4、6、8,其餘每次載入一組原圖與翻轉圖
			int index = 0;
			// The loop fills pairs 0/1, 2/3, 10/11 and 12/13, which cover setFacing's set 0, the
			// attack's set 10 and the entrance sets 12/13. Slots 4 to 9 stay null.
			while (index < 14) {
				if (index != 4 && index != 6 && index != 8) {
					index = this.loadFrameSprites(index);
					continue;
				}

				index += 2;
			}
		}

	}

	@Override
	public final void placeAt(byte x, byte y) {
		this.tileX = x;
		this.tileY = y;
		// Cells are 12 px wide. The pixel x is the cell centre and the pixel y is the cell top, so
		// cell (3,4) maps to (42,48).
		this.pixelX = x * 12 + 6;
		this.pixelY = y * 12;
	}

	@Override
	public final void render(Graphics g) {
		if (this.kind == 1) {
			int screenX = this.pixelX - BattleGame.viewOriginX;
			int screenY = this.pixelY - BattleGame.viewOriginY;
			// The bar sits 16 px left of the unit centre and 20 px below pixelY, matching its 32
			// px width.
			screenX -= 16;
			screenY += 12;
			screenY += 8;
			g.drawRect(screenX, screenY, 32, 2);
			g.setColor(0);
			g.fillRect(screenX, screenY, 32, 2);
			// 冷卻進度條,滿格寬 32 像素
			int barWidth = (int) ((this.elapsedMs << 5 << 4) / this.cooldownMs >> 4);
			g.setColor(26112);
			g.fillRect(screenX, screenY, barWidth, 2);
			g.setColor(10092441);
			g.fillRect(screenX, screenY, barWidth, 1);
		}

		super.render(g);
	}

	public final void startEntrance() {
		this.state = 48;
		// Requires loadFrames to have run. It picks slot 12 or 13 by sideIndex.
		this.currentFrames = this.frameSets[this.sideIndex + 12];
	}

	@Override
	public final void setFacing(int direction) {
		this.direction = direction;
		// Only directions 2 and 3 change the side. Other directions keep the previous sideIndex.
		if (this.direction == 2) {
			this.sideIndex = 1;
		} else if (this.direction == 3) {
			this.sideIndex = 0;
		}

		super.setFrameSet((byte) 0, true);
		// Forces idle, so callers that need another state must set it after this call.
		this.state = 0;
		this.keepFrame = false;
	}

	@Override
	public final void update(int frame) {
		long now;
		// While the health bar is shown, healthShown drops by one each second. At zero, state 5
		// plays effectShield and unregisters the unit, so its lifetime is about maxHealthBar
		// seconds.
		if (!Script.isExecuting() && this.showHealthBar && this.state != 48 && (now = System.currentTimeMillis()) - this.lastHealthTick >= 1000L) {
			--this.healthShown;
			if (this.healthShown <= 0) {
				this.effectFrame = BattleSprite.effectShield;
				this.state = 5;
			}

			this.lastHealthTick = now;
		}

		// The forced-move step and the kind 1 healing run before the state handler, whatever the
		// state.
		if (this.moving) {
			super.updateForcedMove();
		}

		if (this.kind == 1) {
			this.healNearby();
		}

		// States without a case do nothing here.
		switch (this.state) {
		case 0:
			this.updateIdle();
			break;
		case 1:
			this.updateMove();
			break;
		case 3:
			this.updateAttack();
			break;
		case 5:
			this.updateVanish();
			break;
		case 12:
			this.updateKnockback();
			break;
		case 16:
			this.updateStrike();
			break;
		case 24:
			this.updateRest();
			break;
		case 32:
			this.updateNamedAnimation();
			break;
		case 48:
			this.updateEntrance();
		}

	}

	/**
	 * Chebyshev range in grid cells. It bounds player proximity, the target-to-player distance and
	 * the largest search ring.
	 */
	byte sightRange;
	/**
	 * Static and loaded once from "ef22". Every kind 1 unit uses it as its attack frames and
	 * projectile sprite.
	 */
	static SpriteSet sharedSprite;
	private Skill skill;

	/**
	 * Half-width of the healing square, so 10 covers 21×21 cells.
	 */
	int scanRadius;
	/**
	 * Healing interval and the divisor of the cooldown bar, so it must not be zero.
	 */
	long cooldownMs;

	private long frameDelayMs;
	Projectile projectile;
	/**
	 * Starts at 0, so the first attack is not delayed by the 5 s gap.
	 */
	private long lastAttackTime;
	/**
	 * Kept across idle updates until it is seen with hp <= 0 during an attack.
	 */
	GameActor target;
	SpriteSet effectSprite;
	String cacheKey;
	long lastHealTime;
	long lastCheckTime;
	/**
	 * Set by healNearby each update and read by render for the bar width.
	 */
	long elapsedMs;
	long nowMs;

	public AiUnit(String name, byte typeId, byte x, byte y, String[] stats, boolean preload) {
		super(typeId, Byte.parseByte(stats[1]), (byte) 5, name);
		this.sightRange = 12;
		this.scanRadius = 10;
		this.cooldownMs = 3000L;
		this.baseSpeed = 2;
		// loadFrames must run before startEntrance, which reads frameSets[12] or [13].
		if (preload) {
			this.loadFrames();
			this.startEntrance();
		}

		// placeAt runs after the preload branch, so the entrance frames are chosen before any
		// position is set.
		this.placeAt(x, y);
		this.parseStats(stats);
		BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
		// updateIdle removes this key from Script when it finds it and has no queued commands.
		this.cacheKey = BattleGame.textBuffer.append("r").append(typeId).toString();
		if (sharedSprite == null) {
			SpriteSet.loadFile("ef22", BattleSprite.loadedSets);
			sharedSprite = (SpriteSet) BattleSprite.loadedSets.get("ef22_0");
		}

		// maxHealthBar is read after parseStats, and healthShown then drains by one per second.
		this.healthShown = this.maxHealthBar;
		// loadEffect reads the kind that parseStats has just set.
		this.loadEffect();
	}

	/**
	 * A box test on both axes. straightOnly also requires a shared row or column, and the result
	 * is always false while a script executes.
	 */
	private boolean isInRange(GameActor other, int rangeX, int rangeY, boolean straightOnly) {
		boolean inRange = false;
		if (!Script.isExecuting()) {
			int dx = Math.abs(this.tileX - other.tileX);
			int dy = Math.abs(this.tileY - other.tileY);
			if (dx <= rangeX && dy <= rangeY) {
				if (straightOnly) {
					if (other.tileX == this.tileX || other.tileY == this.tileY) {
						inRange = true;
					}
				} else {
					inRange = true;
				}
			}
		}

		return inRange;
	}

	/**
	 * Advances at most one frame per call once frameDelayMs has passed, even when several
	 * intervals have elapsed.
	 */
	private boolean tickStep() {
		this.nowMs = System.currentTimeMillis();
		if (this.nowMs - this.lastMoveTime >= this.frameDelayMs) {
			this.lastMoveTime = this.nowMs;
			++this.frameIndex;
			return true;
		} else {
			return false;
		}
	}

	private boolean startAttack() {
		// At most one attack every 5 s. setFacing resets state to 0 before state 3 is set below.
		if (this.state == 0 && System.currentTimeMillis() - this.lastAttackTime >= 5000L) {
			int dir = Projectile.directionTo(this.pixelX, this.pixelY, this.target.pixelX, this.target.pixelY);
			this.lastAttackTime = System.currentTimeMillis();
			this.frameDelayMs = 120L;
			this.setFacing(dir);
			int offsetX;
			// Faces player's side. The projectile starts 20 px ahead and 12 px up; only kind 1
			// creates one.
			if (this.pixelX < BattleGame.player.pixelX) {
				this.sideIndex = 0;
				offsetX = 20;
			} else {
				this.sideIndex = 1;
				offsetX = -20;
			}

			// Only kind 1 builds a projectile. For other kinds it stays null and updateAttack
			// releases nothing.
			this.projectile = null;
			switch (this.kind) {
			case 1:
				boolean flipped = this.sideIndex == 1;
				this.currentFrames = sharedSprite;
				this.projectile = new Projectile(offsetX + this.pixelX, this.pixelY - 12, 2, this, this.target, this.currentFrames, flipped, 2, 8,
						90, this.direction, null, false, true, false);
				this.playFrameSet((byte) 10);
				break;
			}

			this.frameIndex = 0;
			this.state = 3;
			return true;
		} else {
			// When the attack is refused and frameDirty is false, queued path steps are dropped,
			// so the unit stands still while it has a target.
			if (!this.frameDirty) {
				this.resetFacingFrame();
				this.commandQueueA.clear();
			}

			return false;
		}
	}

	/**
	 * An existing target is returned without rechecking range. A new search tries radius 1 up to
	 * sightRange, so the nearest ring wins.
	 */
	private GameActor findTarget() {
		if (this.target == null) {
			for (int radius = 1; radius <= this.sightRange; ++radius) {
				GameActor found = this.findNearbyTarget(radius);
				if (found != null) {
					return found;
				}
			}

			return null;
		} else {
			return this.target;
		}
	}

	/**
	 * Only for kind 1, and only once per unit, because effectSprite stays set.
	 */
	private void loadEffect() {
		if (this.kind == 1 && this.effectSprite == null) {
			SpriteSet.loadFile("ef35", null);
			this.effectSprite = SpriteSet.getSet("ef35_0", false);
			this.setHitEffect(this.effectSprite, 0, -4, 200);
			this.hitVisible = true;
		}
	}

	/**
	 * Once elapsedMs exceeds cooldownMs, every category 0 actor in the square that is below max hp
	 * gains one eighth of its max; maxHp 200, for example, gains 25. The timer restarts even if no
	 * one was healed. Because lastHealTime starts at 0, the first update already heals.
	 */
	private void healNearby() {
		long now = System.currentTimeMillis();
		this.elapsedMs = now - this.lastHealTime;
		if (this.elapsedMs > this.cooldownMs) {
			int size = (this.scanRadius << 1) + 1;

			for (int row = this.tileY - this.scanRadius; row < this.tileY - this.scanRadius + size; ++row) {
				if (row >= 0 && row < TileMap.mapRows << 1) {
					for (int col = this.tileX - this.scanRadius; col < this.tileX - this.scanRadius + size; ++col) {
						if (col >= 0 && col < TileMap.mapCols << 1) {
							GameActor actor = BattleGame.grid[row][col];
							if (actor != null && actor.category == 0 && actor.getHp() < actor.getMaxHp()) {
								actor.heal(actor.getMaxHp() >> 3, true);
								BattleGame.updateBarWidths();
							}
						}
					}
				}
			}

			this.lastHealTime = now;
		}

	}

	private void updateIdle() {
		// Decisions run only outside scripts and while the health bar is shown. A refused attack
		// falls through to the queue handling below.
		if (!Script.isExecuting() && this.showHealthBar) {
			if (this.isInRange(BattleGame.player, this.sightRange, this.sightRange, false)) {
				this.target = this.findTarget();
				if (this.target != null) {
					if (this.startAttack()) {
						return;
					}
				} else if (!this.isInRange(BattleGame.player, 4, 4, false)) {
					this.target = null;
					byte[] spot = this.nearestFreeNeighbor((byte) BattleGame.player.tileX, (byte) BattleGame.player.tileY);
					if (spot[0] != -1) {
						this.moveTo(spot[0], spot[1]);
					}
				}
			} else {
				this.target = null;
				byte[] spot = this.nearestFreeNeighbor((byte) BattleGame.player.tileX, (byte) BattleGame.player.tileY);
				if (spot[0] != -1) {
					this.moveTo(spot[0], spot[1]);
				}
			}
		}

		// Queued path steps in queue A take priority over queue B, and the Script key is cleared
		// only when both queues are empty.
		if (!this.commandQueueA.isEmpty()) {
			super.applyCommand(this.commandQueueA);
		} else if (!this.commandQueueB.isEmpty()) {
			super.applyCommand(this.commandQueueB);
		} else if (Script.containsKey(this.cacheKey)) {
			Script.remove(this.cacheKey);
		} else if (!this.keepFrame) {
			if (!this.frameDirty) {
				this.resetFacingFrame();
				this.commandQueueA.clear();
			} else {
				super.cycleFrameSlow();
			}
		}

	}

	private void updateMove() {
		super.stepMoveAnimation();
	}

	private void updateAttack() {
		if (this.tickStep()) {
			// When the last frame is passed the unit returns to idle. Before that, each frame
			// applies its hit box through updateArea.
			if (this.frameIndex == this.currentFrames.frameCount) {
				this.setFacing(this.direction);
				this.state = 0;
			} else {
				if (this.projectile != null) {
					switch (this.kind) {
					case 1:
						// The projectile is released on frame 3 of the attack animation. Frames
						// advance every frameDelayMs (120 ms).
						if (this.frameIndex == 3) {
							BattleGame.addTask(this.projectile);
						}
						break;
					}
				}

				this.updateArea(false, false, false);
				// Clearing a defeated target makes findTarget search again on the next idle
				// update.
				if (this.target != null && this.target.getHp() <= 0) {
					this.target = null;
				}
			}
		}

	}

	private void updateKnockback() {
		super.stepFrameFast();
		if (this.frameIndex >= this.currentFrames.frameCount - 1) {
			this.frameIndex = 0;
			// Moves into rest and records the start time for updateRest's 500 ms wait.
			this.state = 24;
			this.lastIdleTime = System.currentTimeMillis();
		}

	}

	private void updateRest() {
		// A unit with hp 0 stays in state 24 here.
		if (System.currentTimeMillis() - this.lastIdleTime >= 500L && this.hp != 0) {
			this.enterRest();
			this.phaseLimit = 0;
		}

	}

	private void updateVanish() {
		// Advances the vanish effect once every 90 ms or more. After its last frame the unit is
		// released and unregistered.
		if (this.effectFrame != null && this.isTimerReady(90) && ++this.effectIndex >= this.effectFrame.frameCount) {
			this.releaseUnit();
			BattleGame.unregisterUnit(this);
		}

	}

	private void updateNamedAnimation() {
		super.advanceFrameTimedNoWrap(120L);
		if (this.frameIndex >= this.currentFrames.frameCount - 1) {
			this.state = 0;
			// keepFrame stops updateIdle from resetting the frame that just finished.
			this.keepFrame = true;
		}

	}

	private void updateEntrance() {
		super.stepFrameFast();
		if (this.frameIndex >= this.currentFrames.frameCount - 1) {
			// Starting the health timer here delays the first decrement until one second after the
			// entrance ends.
			this.lastHealthTick = System.currentTimeMillis();
			this.setFacing(this.direction);
		}

	}

	private void updateStrike() {
		super.stepFrameFast();
		if (this.frameIndex >= this.currentFrames.frameCount - 1) {
			this.setFacing(this.direction);
		}

	}

	private boolean isTimerReady(int intervalMs) {
		long now = System.currentTimeMillis();
		if (now - this.lastCheckTime > intervalMs) {
			this.lastCheckTime = now;
			return true;
		} else {
			return false;
		}
	}

	private void releaseUnit() {
		ActionHandler.removeActiveUnit((byte) this.typeId);
		this.cacheKey = null;
		this.skill = null;
		this.hitVisible = false;
		super.reset(false);
	}

	private void updateArea(boolean forceMove, boolean applyHit, boolean applyCounter) {
		// Reads the frame's hit box in pixels relative to the unit, and an all-zero box means no
		// hit this frame. Horizontal edges are rounded by half a cell (6 px), and positive
		// vertical edges gain a full cell. For example, left -20, right 20, top -30 and bottom 5
		// give columns tileX-2 to tileX+2 and rows tileY-2 to tileY+1, using Java's truncating
		// division.
		int left = this.currentFrames.partOffsets[this.frameIndex][0];
		byte right = this.currentFrames.partOffsets[this.frameIndex][1];
		byte top = this.currentFrames.partOffsets[this.frameIndex][2];
		byte bottom = this.currentFrames.partOffsets[this.frameIndex][3];
		if (left != 0 || right != 0 || top != 0 || bottom != 0) {
			if (left < 0) {
				left -= 6;
			} else {
				left += 6;
			}
			int startCol = left / 12 + this.tileX;
			int endCol = (right < 0 ? right - 6 : right + 6) / 12 + this.tileX;
			int topOffset = (top < 0 ? top : top + 12) / 12;
			int row = this.tileY + topOffset;
			int endRow = (bottom < 0 ? bottom : bottom + 12) / 12 + this.tileY;

			// Cells are clipped to the grid, and each category 2, 3 or 7 actor in range receives
			// attackTarget.
			for (; row <= endRow && row < TileMap.mapRows << 1; ++row) {
				if (row >= 0) {
					for (int col = startCol; col <= endCol && col < TileMap.mapCols << 1; ++col) {
						if (col >= 0) {
							GameActor actor = BattleGame.grid[row][col];
							if (actor != null && (actor.category == 2 || actor.category == 3 || actor.category == 7)) {
								actor.attackTarget(this, BattleGame.facingBetween(actor, this), this.skill, forceMove, applyHit, applyCounter);
							}
						}
					}
				}
			}
		}

	}

	private void parseStats(String[] stats) {
		// stats needs at least 17 entries. Indices 11 to 13 are not read here.
		this.kind = Byte.parseByte(stats[1]);
		this.stateCode = Byte.parseByte(stats[2]);
		this.baseMaxHp = Integer.parseInt(stats[3]);
		this.baseMaxEnergy = Short.parseShort(stats[4]);
		this.attack = Short.parseShort(stats[5]);
		this.baseDefense = Short.parseShort(stats[6]);
		this.defense = Short.parseShort(stats[7]);
		this.hpBonusBase = Short.parseShort(stats[8]);
		this.defenseBase = Short.parseShort(stats[9]);
		this.totalHp = Short.parseShort(stats[10]);
		this.skillKeys = new byte[3];
		this.skillKeys[0] = Byte.parseByte(stats[14]);
		this.skillKeys[1] = Byte.parseByte(stats[15]);
		this.skillKeys[2] = Byte.parseByte(stats[16]);
		// hp and energy are filled from the maxima only after every base stat is parsed, since
		// those maxima depend on them.
		this.hp = super.getMaxHp();
		this.energy = super.getMaxEnergy();
	}
}
