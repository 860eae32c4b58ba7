/*
 * Runs a stationary enemy tower. The constructor parses a stats row, then loads frames and effects
 * keyed on the parsed kind. Each update dispatches on state: idle waits for the cooldown and for
 * the player to come within range, startAttack builds a projectile, and attackPhase queues it with
 * BattleGame.addTask when the attack animation ends. Incoming hits pass through attackTarget,
 * which picks the hurt or dying state. Two seconds after death, dropAndRemove unregisters the
 * tower and may spawn an item. healthStage is shared by every phase, both to pick frame sets and
 * to shorten the cooldown.
 */
package app.actor;

import game.core.BattleGame;
import game.core.GameActor;
import game.core.ItemData;
import game.core.Script;
import game.core.Skill;
import game.core.TileMap;
import app.game.SpriteSet;

import java.util.Hashtable;

/**
 * Stationary tower driven by update as a state machine: 0 idle, 3 attacking, 8 hurt, 12 dying,
 * 24 dead. Frame sets 0-2 are idle by health, 2-4 attack, 4-6 hurt, and 6 is death.
 */
public final class Tower extends GameActor {
	// 构造塔类单位，装载其状态、槽位、技能和特效资源。
	public Tower(byte typeId, byte kind, byte tileX, byte tileY, String name) {
		super(typeId, kind, (byte)7, name);
		Brawler.initCache();
		// loadStats overwrites kind from the stats row, so loadFrames and loadEffects, which key
		// on kind, must run after it.
		loadStats(Brawler.lookupStats(kind));
		loadFrames();
		placeAt(tileX, tileY);
		this.lastTileX = tileX;
		this.lastTileY = tileY;
		loadEffects();
	}

	// 判定区域命中并触发。
	private void hitArea(boolean forceMove, boolean applyHit, boolean applyCounter) {
		int startOffsetX = this.currentFrames.partOffsets[this.frameIndex][0];
		byte endOffsetX = this.currentFrames.partOffsets[this.frameIndex][1];
		byte startOffsetY = this.currentFrames.partOffsets[this.frameIndex][2];
		byte endOffsetY = this.currentFrames.partOffsets[this.frameIndex][3];
		// All four offsets at zero mean the current frame has no hitbox, so nothing is struck.
		if (startOffsetX == 0 && endOffsetX == 0 && startOffsetY == 0 && endOffsetY == 0)
			return;
		// Each animation frame hits at most once. attackPhase resets pendingFrame to -1 so the next
		// attack can hit again.
		if (this.pendingFrame != this.frameIndex) {
			this.pendingFrame = this.frameIndex;
			// The horizontal start is pushed half a tile away from the centre before the integer
			// division. For example, offset -20 becomes -26, and -26/12 gives -2 in Java. Offset
			// 20 becomes 26, which gives 2.
			if (startOffsetX < 0) {
				startOffsetX -= 6;
			} else {
				startOffsetX += 6;
			}

			int startX = this.tileX + startOffsetX / 12;
			int endX = this.tileX + (endOffsetX < 0 ? endOffsetX - 6 : endOffsetX + 6) / 12;
			// A positive vertical offset gets one extra tile added before dividing. For example,
			// offset 5 becomes 17/12, which is 1 row below the tower; zero or negative offsets are
			// divided unchanged.
			int row = this.tileY + (startOffsetY < 0 ? startOffsetY : startOffsetY + 12) / 12;

			// Rows and columns are capped at twice the map size, and negative indices are skipped,
			// so an area near an edge is clipped instead of indexing outside the grid.
			for (int endY = this.tileY + (endOffsetY < 0 ? endOffsetY : endOffsetY + 12) / 12; row <= endY && row < (TileMap.mapRows << 1); row++) {
				if (row >= 0)
					for (int col = startX; col <= endX && col < (TileMap.mapCols << 1); col++) {
						if (col >= 0) {
							// Every occupied cell in the area gets attackTarget; target ends up
							// holding the last cell read.
							this.target = BattleGame.grid[row][col];
							if (this.target != null)
								this.target.attackTarget(this, BattleGame.facingBetween(this.target, this), null, forceMove, applyHit, applyCounter);
						}
					}
			}
		}
	}

	// 解析模板数据并填充单位属性与技能槽位。
	private void loadStats(String[] fields) {
		// fields[0] is not read, and the row needs at least 17 entries. A short row throws
		// ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
		this.kind = Byte.parseByte(fields[1]);
		this.stateCode = Byte.parseByte(fields[2]);
		this.baseMaxHp = Integer.parseInt(fields[3]);
		this.baseMaxEnergy = Short.parseShort(fields[4]);
		this.attack = Short.parseShort(fields[5]);
		this.baseDefense = Short.parseShort(fields[6]);
		this.defense = Short.parseShort(fields[7]);
		this.hpBonusBase = Short.parseShort(fields[8]);
		this.defenseBase = Short.parseShort(fields[9]);
		this.totalHp = Short.parseShort(fields[10]);
		this.dropIds = new byte[3];
		this.dropIds[0] = Byte.parseByte(fields[11]);
		this.dropIds[1] = Byte.parseByte(fields[12]);
		this.dropIds[2] = Byte.parseByte(fields[13]);
		this.skillKeys = new byte[3];
		this.skillKeys[0] = Byte.parseByte(fields[14]);
		this.skillKeys[1] = Byte.parseByte(fields[15]);
		this.skillKeys[2] = Byte.parseByte(fields[16]);
		// For example, baseMaxHp 301 gives halfHp 150.
		this.halfHp = this.baseMaxHp >> 1; // 半血阈值
		// Runs last so that getMaxHp and getMaxEnergy see the base values parsed above.
		this.hp = super.getMaxHp();
		this.energy = super.getMaxEnergy();
	}

	// 判断目标是否在范围以内。
	private boolean isInRange(GameActor other, int rangeX, int rangeY, boolean sameLineOnly) {
		boolean inRange = false;
		// While a script is executing, no target counts as in range.
		if (!Script.isExecuting()) {
			int distX = Math.abs(this.tileX - other.tileX);
			int distY = Math.abs(this.tileY - other.tileY);
			// Checks a box, not a circle. For example, a tower at (5,5) and a player at (8,9) give
			// distances 3 and 4, which is inside a 12 by 12 range.
			if (distX <= rangeX && distY <= rangeY) {
				if (sameLineOnly) {
					if (other.tileX == this.tileX || other.tileY == this.tileY)
						inRange = true;
				} else {
					inRange = true;
				}
			}
		}
		return inRange;
	}

	// 根据血量选择塔的状态，半血时改变攻击节奏。
	private byte healthStage() {
		byte stage;
		if (this.hp > this.halfHp) {
			stage = 0;
		} else {
			// A side effect: once hp drops to halfHp or below, the cooldown stays at 3000 ms.
			// Nothing here raises it back to 5000.
			this.cooldownMs = 3000L;
			// Stage 2 only occurs at hp 0 or below. Attack and hurt use 2 + stage and 4 + stage,
			// and they run with hp above 0, so they pick sets 2 to 5.
			stage = (this.hp <= 0) ? (byte)2 : (byte)1;
		}
		return stage;
	}

	// 加载塔使用的特效精灵。
	private void loadEffects() {
		switch (this.kind) {
			case 21:
			case 22:
				// Kinds 21 and 22 share the ef20 effect. Kind 25, and any other kind, loads no
				// effect.
				SpriteSet.loadFile("ef20", null);
				this.effectA = SpriteSet.getSet("ef20_0", false);
				return;
			case 23:
				SpriteSet.loadFile("ef18", null);
				this.effectA = SpriteSet.getSet("ef18_0", false);
				this.effectB = SpriteSet.getSet("ef18_1", false);
				return;
			case 24:
				SpriteSet.loadFile("ef19", null);
				this.effectA = SpriteSet.getSet("ef19_0", false);
				this.effectB = SpriteSet.getSet("ef19_1", false);
				return;
		}
	}

	// 释放塔特效并清理缓存。
	private void releaseEffects() {
		switch (this.kind) {
			case 21:
			case 22:
				this.effectA = null;
				// The removed cache keys match the file names passed to loadFile in loadEffects.
				SpriteSet.setCache.remove("ef20");
				break;
			case 23:
				this.effectA = null;
				this.effectB = null;
				SpriteSet.setCache.remove("ef18");
				break;
			case 24:
				this.effectA = null;
				this.effectB = null;
				SpriteSet.setCache.remove("ef19");
				break;
		}
		System.gc();
	}

	// 待机状态：种类25只播放动画；其余在冷却结束且目标进入范围时发动攻击。
	private void idle() {
		// Kind 25 never calls startAttack, so it only animates.
		if (this.kind == 25) {
			super.advanceFrameTimed(120L);
		} else {
			long now = System.currentTimeMillis();
			// lastTick starts at 0, so the first check passes as soon as the player is in range.
			if (now - this.lastTick > this.cooldownMs && isInRange(BattleGame.player, 12, 12, false)) {
				startAttack();
				this.lastTick = now;
			} else {
				super.advanceFrameTimed(120L);
			}
		}
	}

	// 攻击阶段：播放攻击动画，命中判定，清理召唤单位并恢复待机状态。
	private void attackPhase() {
		// The no-wrap advance lets frameIndex reach frameCount, and that marks the end of the
		// attack.
		super.advanceFrameTimedNoWrap(120L);
		if (this.frameIndex >= this.currentFrames.frameCount) {
			// The projectile is queued only after the attack animation ends. Kinds 21 and 22 are
			// also triggered with a 10 ms duration first.
			if (this.projectiles != null) {
				if (this.kind == 21 || this.kind == 22) {
					this.projectiles[0].trigger();
					this.projectiles[0].setDuration(10L);
				}
				BattleGame.addTask(this.projectiles[0]);
				this.projectiles[0] = null;
				this.projectiles = null;
			}
			this.frameIndex = 0;
			this.state = 0;
			setFrames(healthStage());
			this.lastFrameIndex = -1;
			this.pendingFrame = -1;
			// Clearing attacking lets hits switch the tower to the hurt animation again.
			this.attacking = false;
		}
		// Runs on every attack tick, including the tick that resets to idle. pendingFrame keeps
		// each frame to a single strike.
		hitArea(false, false, false);
	}

	// 受击阶段：受击动画播放完后恢复为待机状态。
	private void hurtPhase() {
		super.stepFrameSlow();
		if (this.frameIndex >= this.currentFrames.frameCount) {
			this.frameIndex = 0;
			this.state = 0;
			setFrames(healthStage());
		}
	}

	// 死亡阶段：播放死亡动画，结束后停在最后一帧并记录时间。
	private void dyingPhase() {
		super.stepFrameFast();
		if (this.frameIndex >= this.currentFrames.frameCount) {
			this.state = 24;
			this.lastIdleTime = System.currentTimeMillis();
			// The death animation freezes on its last frame, and lastIdleTime starts the
			// two-second delay before the drop.
			this.frameIndex = (byte)(this.currentFrames.frameCount - 1);
		}
	}

	// 死亡后生成随机物品掉落。
	private void dropAndRemove() {
		if (System.currentTimeMillis() - this.lastIdleTime > 2000L) {
			BattleGame.unregisterUnit(this);
			deactivate();
			// One of the three drop ids is picked. An id with no matching item drops nothing.
			int dropIndex = Math.abs(BattleGame.random.nextInt()) % 3;
			ItemData itemData = ItemData.findById(this.dropIds[dropIndex]);
			if (itemData != null) {
				ItemDrop itemDrop = new ItemDrop(100, itemData.getName(), itemData.getCategory(), (byte)this.tileX, (byte)this.tileY, itemData);
				itemDrop.spawnAt((byte)this.tileX, (byte)this.tileY);
			}
		}
	}

	// 按塔类型创建投射物或爆炸特效。
	private void startAttack() {
		switch (this.kind) {
			case 21:
			case 22:
				this.projectiles = null;
				this.projectiles = new Projectile[1];
				// Kinds 21 and 22 create the projectile directly at the player's pixel position
				// and anchor it to the player's row, then column. The hit animation is placed 12
				// pixels below the player.
				this.projectiles[0] = new Projectile(BattleGame.player.pixelX, BattleGame.player.pixelY, 2, this, BattleGame.player, this.effectA, false, 60, BattleGame.facingBetween(this, BattleGame.player), null, true, false, false, false);
				this.projectiles[0].setAnchor(BattleGame.player.tileY, BattleGame.player.tileX);
				this.projectiles[0].startHitAnim(BattleSprite.effectSpark, 500L, BattleGame.player.pixelX, BattleGame.player.pixelY + 12);
				break;
			case 23:
			case 24:
				this.projectiles = null;
				this.projectiles = new Projectile[1];
				byte dir = BattleGame.facingBetween(this, BattleGame.player);
				// Kinds 23 and 24 launch from 60 pixels above the tower, aimed toward the player.
				this.projectiles[0] = new Projectile(this.pixelX, this.pixelY - 60, 2, this, BattleGame.player, this.effectA, false, 4, 10, 90, dir, null, false, true, false);
				break;
		}
		this.attacking = true;
		// The attack set is 2 or 3, depending on whether hp is above halfHp.
		setFrames((byte)(2 + healthStage()));
		this.state = 3;
	}

	// 清空生成物并释放特效资源。
	private void deactivate() {
		this.projectiles = null;
		releaseEffects();
		super.reset(false);
	}

	// 切换当前播放的帧集。
	private void setFrames(byte index) {
		// index must be between 0 and 6, the size of frameSets.
		this.currentFrames = this.frameSets[index];
		// 重置索引
		this.frameIndex = 0;
	}

	// 从缓存中取出指定状态的帧集，并返回下一个索引。
	private int loadFrame(int index) {
		BattleGame.textBuffer.setLength(0);
		// Builds the key "r<kind>_<index>" in the shared textBuffer, which is cleared first. For
		// example, kind 23 and index 4 give "r23_4".
		this.frameSets[index] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(index).toString());
		return index + 1;
	}

	// 根据种类共享或加载塔的贴图集。
	@Override
	public final void loadFrames() {
		int index = 0;
		GameActor template = BattleGame.findUnitByKind(this.kind);
		if (template != null) {
			this.frameCache = template.frameCache;
			// Reusing a loaded tower of the same kind shares its frames and also copies its
			// phaseLimit. A freshly loaded tower leaves phaseLimit unchanged.
			this.phaseLimit = template.phaseLimit;
			this.frameSets = template.frameSets;
		} else {
			this.frameSets = new SpriteSet[7];
			this.frameCache = new Hashtable<>();
			BattleGame.textBuffer.setLength(0);
			SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(this.kind).toString(), this.frameCache);
			while (index < 7) {
				index = loadFrame(index);
			}
		}
	}

	// 将塔的格位与像素坐标同步。
	@Override
	public final void placeAt(byte tileX, byte tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
		// For example, tile (3,2) maps to pixel (42,24): columns are centred, and rows use the
		// tile's top edge.
		this.pixelX = tileX * 12 + 6;
		this.pixelY = tileY * 12;
	}

	// 接受攻击，更新被击与待机出塔状态。
	@Override
	public final boolean attackTarget(GameActor attacker, int direction, Skill skill, boolean forceMove, boolean applyHit, boolean applyCounter) {
		boolean hit = false;
		if (!super.attackTarget(attacker, direction, skill, forceMove, applyHit, applyCounter)) {
			hit = false;
		} else {
			// hp at 0 or below always starts dying, even mid-attack. Otherwise the hurt set (4 or
			// 5) is used only when no attack is running, so an attack animation is not
			// interrupted.
			if (this.hp <= 0) {
				this.state = 12;
				setFrames((byte)6);
			} else if (!this.attacking) {
				this.state = 8;
				setFrames((byte)(healthStage() + 4));
			}
			hit = true;
		}
		return hit;
	}

	// 重置出塔状态。
	public final void restart() {
		setFrames(healthStage());
	}

	// 重置为第一组帧。
	@Override
	public final void setFacing(int dir) {
		this.currentFrames = this.frameSets[0];
		this.frameIndex = 0;
	}

	// 根据当前状态分发执行待机/攻击/死亡动画处理。
	@Override
	public final void update(int ignored) {
		// Any state not listed here does nothing on update.
		switch (this.state) {
			case 0:
				idle();
				break;
			
			case 12:
				dyingPhase();
				break;
			case 8:
				hurtPhase();
				break;
			case 3:
				attackPhase();
				break;
			
			case 24:
				dropAndRemove();
				break;
		}
	}

	int halfHp;
	long lastTick;
	byte[] dropIds;
	/**
	 * Set by startAttack and cleared when attackPhase finishes.
	 */
	boolean attacking;
	/**
	 * Holds at most one projectile, from startAttack until the attack animation ends.
	 */
	Projectile[] projectiles;
	SpriteSet effectA;
	SpriteSet effectB;
	GameActor target;
	/**
	 * The attack interval in ms. healthStage lowers it to 3000 at half health.
	 */
	long cooldownMs = 5000L;
}
