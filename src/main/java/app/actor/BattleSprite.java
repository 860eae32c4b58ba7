/*
 * A key-driven battle sprite. It loads its paired frame sets and the shared effect sheets, maps
 * key codes to walking, a four-step charged strike, a charge move and four skill slots, and
 * advances a per-tick state machine from update. Casting a skill or strike sets state 3 with
 * passive or phase. From there, updateFrame runs the per-frame triggers in updateAction or
 * handleIdleKey, paces frames through isBusy, and turns each new frame's hit box into tile attacks
 * in checkHits. finishAction clears everything once the frames run out. Weapon, armour and skill
 * levels live in static arrays that every instance shares, and writeState and readState save and
 * restore them.
 */
package app.actor;

import app.game.SpriteSet;
import app.game.GameCanvas;
import game.core.ActionHandler;
import game.core.BattleGame;
import game.core.FloatEffect;
import game.core.GameActor;
import game.core.GameScreen;
import game.core.ImageRes;
import game.core.Script;
import game.core.Skill;
import game.core.Strings;
import game.core.TileMap;
import app.game.ui.ChatBubbles;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class BattleSprite extends GameActor {

	/**
	 * Holds the skill index (0 to 3) from tryUseSkill. finishAction, startSkillCharge and
	 * resetBattle set it to -1, which means no skill.
	 */
	public byte currentAction;
	/**
	 * Static, so it is shared by all instances. It is true from startSkillCharge until
	 * finishAction, update's stand reset or resetBattle clears it.
	 */
	public static boolean inSkill;
	/**
	 * Passed to attackTarget in checkHits. computeFlags takes its per-skill branch only while this
	 * is set and passive is true.
	 */
	private Skill activeSkill;
	long lastCheck;
	boolean hitFlag;
	/**
	 * Set when skill 3 launches its projectile on the last frame. finishAction then enters state
	 * 54 instead of returning to idle.
	 */
	boolean finishing;
	// 动画精灵
	public static SpriteSet effectShield;
	
	/**
	 * Milliseconds per frame for strikes and the charge move: startCharge sets 110 and
	 * startSkillCharge sets 90.
	 */
	private static long frameInterval;
	/**
	 * Per-skill frame intervals, set by tryUseSkill when each cast starts: 120 ms for skills 0 and
	 * 1, 90 ms for skills 2 and 3.
	 */
	private static long skillFrameInterval0;
	private static long skillFrameInterval1;
	private static long skillFrameInterval2;
	private static long skillFrameInterval3;

	/**
	 * Scratch holder while a projectile is built. It is set to null after each use.
	 */
	static SpriteSet tempSheet;
	static SpriteSet effectSpark;
	public static SpriteSet effectDodge;
	public static SpriteSet effectSlash;
	public static SpriteSet effectHeal;
	public static SpriteSet effectFinish;
	public static SpriteSet effectHit;
	public static SpriteSet effectCrit;

	/**
	 * Indexed by levels[0] - 1, so weapon level 1 gives attack 500 and level 5 gives 3200. A level
	 * outside 1 to 5 throws when indexed.
	 */
	public static final short[] attackTable = { 500, 800, 1200, 1800, 3200 };
	/**
	 * Indexed by levels[1] - 1. For example, level 3 gives defense 180.
	 */
	public static final short[] defenseTable = { 120, 150, 180, 220, 260 };
	/**
	 * Static levels shared by every instance and written raw as three bytes by writeState.
	 * levels[0] selects the attack and sword image, and levels[1] selects defense.
	 */
	public static byte[] levels = { 1, 1, 1 };
	public static int[] levelXp = { 0, 0, 0 };
	/**
	 * playerSkillLevels[0] feeds the heal bubble built by skill 0 as level + 4.
	 */
	public static byte[] playerSkillLevels = { 1, 1, 1, 1 };
	public static int[] skillXp = { 0, 0, 0, 0 };

	public static final int[] weaponLevelCosts = { 100, 180, 250, 800 };
	public static final int[] armorLevelCosts = { 30, 60, 120, 250 };
	public static final int[] skillLevelCosts = { 20, 40, 60, 80 };
	/**
	 * Static. tryUseSkill fills it for skills 1 and 3, updateSkillOne or updateSkillThree hands it
	 * to BattleGame.addTask, and finishAction nulls it.
	 */
	static Projectile[] projectiles;

	// 资源键
	String sheetKey0 = "ef26";
	/**
	 * Each pair is a file key loaded into loadedSets plus the sub-key of the sheet taken from it.
	 * The ef27 pair serves skill 1 and the ef26 pair serves skill 3.
	 */
	String sheetKey0Sub = "ef26_0";
	String sheetKey1 = "ef27";
	String sheetKey1Sub = "ef27_0";
	
	/**
	 * Set by finishAction when a strike holds its last frame. update then gives it a 100 ms
	 * window.
	 */
	boolean idleReady;
	
	long idleStart;
	/**
	 * Throttles harvestNearby to at most one pickup every 500 ms.
	 */
	long lastHarvest;
	/**
	 * Built as "r" plus typeId, for example "r3" for typeId 3. updateTick removes the Script entry
	 * under this key.
	 */
	String cacheKey;
	/**
	 * The heal effect built by skill 0. updateSkillZero adds it to the game on frame 5.
	 */
	Bubble bubble;
	/**
	 * Secondary effect of skill 3. finishAction queues it, and stepReturn waits for its frames to
	 * run out before the sprite reappears.
	 */
	Projectile armEffect;
	/**
	 * Temporary table filled by SpriteSet.loadFile. It is cleared right after the needed sheet is
	 * taken out.
	 */
	public static Hashtable loadedSets = new Hashtable();

	// =========================================================
	// 构造函数
	// =========================================================
	public BattleSprite(byte typeId, String name, byte kind, byte[] data) {
		super(typeId, kind, (byte) 0, name);
		speedFactor = 1;
		// data must hold at least one byte, since data[0] becomes stateCode.
		stateCode = data[0];
		loadFrames();
		baseSpeed = 4;
		System.gc();
		// Four skill slots, all zero until set elsewhere. tryUseSkill and upgradeEquip index them
		// 0 to 3.
		skillKeys = new byte[4];
		// initStats reads the static levels, so attack and defense follow whatever levels
		// currently holds.
		initStats();
		loadEffects();
		// textBuffer is a shared builder, so it is emptied before each key is assembled.
		BattleGame.textBuffer.setLength(0);
		cacheKey = BattleGame.textBuffer.append("r").append(typeId).toString();
		// The sword image is swapped only above level 1. Level 3 loads sword_2. This must run
		// after loadFrames has filled frameSets.
		if (levels[0] > 1) {
			applySword(1, levels[0] - 1);
		}
		System.gc();
	}

	/** 从存档数据恢复精灵 */
	public BattleSprite(DataInputStream stream) throws IOException {
		// readState must run first, because loadFrames builds its file keys from the restored
		// kind.
		readState(stream);
		loadFrames();
		baseSpeed = 4;
		// Because initStats runs after readState, the restored attack, defense, baseMaxHp,
		// baseMaxEnergy, hp and energy are replaced by values from levels, with hp and energy set
		// to their maxima.
		initStats();
		loadEffects();
		BattleGame.textBuffer.setLength(0);
		cacheKey = BattleGame.textBuffer.append("r").append(typeId).toString();
		if (levels[0] > 1) {
			applySword(1, levels[0] - 1);
		}
		specialFrames = new FloatEffect[4];
		leftFrames = new FloatEffect[4];
		rightFrames = new FloatEffect[4];
		System.gc();
	}

	@Override
	public final void loadFrames() {
		// Thirty slots filled two at a time by loadPartSet, so the loop makes 15 calls: indexes 0,
		// 2, and so on up to 28.
		frameSets = new SpriteSet[30];
		BattleGame.textBuffer.setLength(0);
		// Loads the kind's sprite file first, so that the getSet calls in loadPartSet can find
		// "r<kind>_<n>".
		SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(kind).toString(), null);
		int index = 0;
		while (index < 30) {
			index = loadPartSet(index);
		}
	}

	@Override
	public final void placeAt(byte x, byte y) {
		tileX = x;
		tileY = y;
		// Tiles are 12 px, and x is centred in its tile. For example, tile (3, 2) gives pixel (42,
		// 24).
		pixelX = tileX * 12 + 6;
		pixelY = tileY * 12;
	}

	/** 序列化 */
	public final void writeState(DataOutputStream stream) throws IOException {
		// Layout: header bytes and UTF name, then stats as int/short, then position and facing
		// bytes, then 4 skill-key bytes, 3 level bytes, 3 ints of level xp, 4 skill-level bytes
		// and 4 ints of skill xp. readState reads the same sequence.
		stream.writeByte(typeId);
		stream.writeByte(kind);
		stream.writeUTF(name);
		stream.writeByte(speedFactor);
		stream.writeByte(stateCode);
		stream.writeInt(baseMaxHp);
		stream.writeInt(hp);
		stream.writeShort(baseMaxEnergy);
		stream.writeShort(energy);
		stream.writeShort(attack);
		stream.writeShort(defense);
		stream.writeShort(baseDefense);
		stream.writeShort(hpBonusBase);
		stream.writeShort(mpBonusBase);
		stream.writeShort(attackBase);
		stream.writeShort(defenseBase);
		stream.writeShort(speedBase);
		stream.writeInt(totalHp);
		stream.writeByte(tileX);
		stream.writeByte(tileY);
		stream.writeByte(direction);
		stream.writeByte(facing);
		// Written raw at the array's length. readState reads back exactly 4 bytes, so skillKeys
		// must stay 4 long.
		stream.write(skillKeys);
		stream.write(levels);
		for (int i = 0; i < levelXp.length; i++) {
			stream.writeInt(levelXp[i]);
		}
		stream.write(playerSkillLevels);
		for (int i = 0; i < skillXp.length; i++) {
			stream.writeInt(skillXp[i]);
		}
	}

	// =========================================================
	// 属性刷新
	// =========================================================
	public final void refreshDefense() {
		// levels[1] must be 1 to 5.
		defense = defenseTable[levels[1] - 1];
	}

	public final void refreshAttack() {
		attack = attackTable[levels[0] - 1];
	}

	/** The weapon level, levels[0] (1 to 5), shown as the level in the save slot list. */
	public final byte getLevel() {
		return levels[0];
	}

	@Override
	public final void setFacing(int direction) {
		// Direction 2 sets sideIndex to 1 and direction 3 sets it to 0. Directions 0 and 1 keep
		// the previous side, which picks the strike direction in updateAction and handleIdleKey.
		this.direction = direction;
		if (this.direction == 2) {
			sideIndex = 1;
		} else if (this.direction == 3) {
			sideIndex = 0;
		}
		// Returns to frame set 0 and state 0, the idle state that update hands to updateTick.
		setFrameSet((byte) 0, true);
		state = 0;
		if (reversed) {
			// When reversed, the frames come from the opposite direction's slot instead.
			currentFrames = frameSets[BattleGame.getOpposite(direction)];
		}
		keepFrame = false;
	}

	/**
	 * 使用技能
	 * @param skillIndex 技能索引 0-3
	 * @param freeCast 是否免费释放
	 */
	public final void tryUseSkill(byte skillIndex, boolean freeCast) {
		// The MP check comes before the cooldown check. Each case then checks cooldown, stamps its
		// time and cooling state, picks animation set 16, 18, 20 or 22 and sets its frame
		// interval. A skill still cooling returns here without changing any state.
		Skill skill = Skill.findSkill(skillKeys[skillIndex]);
		// 检查MP
		if (!freeCast && energy < skill.getMpCost()) {
			// Effect 8 marks a failed cast. Clearing key state stops the held key from retrying on
			// the next tick.
			super.addEffect((byte) 8, 0, null, -1);
			GameCanvas.clearKeyState();
			return;
		}
		switch (skillIndex) {
		case 0:
			// 检查冷却
			if (GameScreen.instance.isSkillReady(skill, skillIndex)) {
				GameScreen.instance.skillTimes[skillIndex] = System.currentTimeMillis();
				GameScreen.instance.skillStates[skillIndex] = GameScreen.coolingState;
				playAnim((byte) 16);
				skillFrameInterval0 = 120;
				bubble = null;
				// Built now but only added to the game by updateSkillZero on frame 5.
				bubble = new Bubble(this, effectHeal, tileX, tileY, 120, false, true, playerSkillLevels[0] + 4);
				// 免费模式不扣MP
				if (!freeCast) {
					energy -= skill.getMpCost();
				}
			} else {
				return;
			}
			break;
		case 1:
			// 检查冷却
			if (GameScreen.instance.isSkillReady(skill, skillIndex)) {
				GameScreen.instance.skillTimes[skillIndex] = System.currentTimeMillis();
				GameScreen.instance.skillStates[skillIndex] = GameScreen.coolingState;
				playAnim((byte) 18);
				skillFrameInterval1 = 120;
				SpriteSet.loadFile(sheetKey1, loadedSets);
				tempSheet = (SpriteSet) loadedSets.get(sheetKey1Sub);
				tempSheet.frameIndex = 0;
				// Clearing right after get keeps only the sheet held in tempSheet.
				loadedSets.clear();
				projectiles = new Projectile[1];
				// The projectile starts 174 px to the side: a negative offset when sideIndex is 1,
				// positive otherwise. For example, pixelX 100 with sideIndex 1 gives x -74.
				int offset = sideIndex == 1 ? -174 : 174;
				projectiles[0] = new Projectile(pixelX + offset, pixelY - 15, 2, 
						this, null, tempSheet, sideIndex != 0, 120, direction, skill, true, true, false, true);
				projectiles[0].setAnchor(tileY, tileX);
				projectiles[0].setOffset(offset, -15);
				projectiles[0].setLimits(true, 1);
				tempSheet = null;
				// 免费模式不扣MP
				if (!freeCast) {
					energy -= skill.getMpCost();
				}
			} else {
				return;
			}
			break;
		case 2:
			// 检查冷却
			if (GameScreen.instance.isSkillReady(skill, skillIndex)) {
				GameScreen.instance.skillTimes[skillIndex] = System.currentTimeMillis();
				GameScreen.instance.skillStates[skillIndex] = GameScreen.coolingState;
				playAnim((byte) 20);
				skillFrameInterval2 = 90;
				// 免费模式不扣MP
				if (!freeCast) {
					energy -= skill.getMpCost();
				}
			} else {
				return;
			}
			break;
		case 3:
			// 检查冷却
			if (GameScreen.instance.isSkillReady(skill, skillIndex)) {
				GameScreen.instance.skillTimes[skillIndex] = System.currentTimeMillis();
				GameScreen.instance.skillStates[skillIndex] = GameScreen.coolingState;
				playAnim((byte) 22);
				skillFrameInterval3 = 90;
				SpriteSet.loadFile(sheetKey0, loadedSets);
				tempSheet = (SpriteSet) loadedSets.get(sheetKey0Sub);
				tempSheet.frameIndex = 0;
				loadedSets.clear();
				projectiles = new Projectile[1];
				// Skill 3's projectile starts 12 px below the sprite, with its anchor row 6 tiles
				// down.
				projectiles[0] = new Projectile(pixelX, pixelY + 12, 2, 
						this, null, tempSheet, false, 120, direction, skill, true, true, false, false);
				projectiles[0].setAnchor(tileY + 6, tileX);
				projectiles[0].setLimits(true, 15);
				projectiles[0].setHitLimit(true, -1);
				tempSheet = null;
				SpriteSet.loadFile("ef10", loadedSets);
				tempSheet = (SpriteSet) loadedSets.get("ef10_0");
				tempSheet.frameIndex = 0;
				loadedSets.clear();
				// The arm effect starts 120 px above the projectile's start. It is not queued
				// until finishAction.
				armEffect = new Projectile(pixelX, pixelY + 12 - 120, 2, 
						this, null, tempSheet, sideIndex != 0, 120, direction, null, true, true, false, false);
				armEffect.setAnchor(tileY, tileX);
				tempSheet = null;
				// 免费模式不扣MP
				if (!freeCast) {
					energy -= skill.getMpCost();
				}
			} else {
				return;
			}
			break;
		}
		// Reached only after a successful cast. lastFrameIndex -1 lets triggers on frame 0 fire,
		// and phase 0 cancels any charge combo.
		BattleGame.updateBarWidths();
		activeSkill = skill;
		currentAction = skillIndex;
		passive = true;
		state = 3;
		lastFrameIndex = -1;
		System.currentTimeMillis();
		phase = 0;
		GameCanvas.clearKeyState();
		System.gc();
	}

	/**
	 * The field order and widths must match writeState exactly. levels, levelXp, playerSkillLevels
	 * and skillXp are static, so restoring one sprite replaces them for every instance.
	 */
	private void readState(DataInputStream stream) throws IOException {
		typeId = stream.readByte();
		kind = stream.readByte();
		name = stream.readUTF();
		speedFactor = stream.readByte();
		stateCode = stream.readByte();
		baseMaxHp = stream.readInt();
		hp = stream.readInt();
		baseMaxEnergy = stream.readShort();
		energy = stream.readShort();
		attack = stream.readShort();
		defense = stream.readShort();
		baseDefense = stream.readShort();
		hpBonusBase = stream.readShort();
		mpBonusBase = stream.readShort();
		attackBase = stream.readShort();
		defenseBase = stream.readShort();
		speedBase = stream.readShort();
		totalHp = stream.readInt();
		tileX = stream.readByte();
		tileY = stream.readByte();
		direction = stream.readByte();
		facing = stream.readByte();
		// The previous tile starts equal to the restored tile.
		lastTileX = tileX;
		lastTileY = tileY;
		skillKeys = new byte[4];
		for (int i = 0; i < 4; i++) {
			skillKeys[i] = stream.readByte();
		}
		stream.read(levels);
		for (int i = 0; i < levelXp.length; i++) {
			levelXp[i] = stream.readInt();
		}
		stream.read(playerSkillLevels);
		for (int i = 0; i < skillXp.length; i++) {
			skillXp[i] = stream.readInt();
		}
	}

	private void checkHits(boolean[] flags) {
		// Flag order comes from computeFlags: forceMove, applyHit, applyCounter.
		boolean forceMove = flags[0];
		boolean applyHit = flags[1];
		boolean applyCounter = flags[2];
		// partOffsets holds each frame's hit box (left, right, top, bottom) in pixels around the
		// sprite. All four zero means the frame has no hit box. pendingFrame keeps any one frame
		// from attacking twice.
		int left = currentFrames.partOffsets[frameIndex][0];
		int right = currentFrames.partOffsets[frameIndex][1];
		int top = currentFrames.partOffsets[frameIndex][2];
		int bottom = currentFrames.partOffsets[frameIndex][3];
		if ((left != 0 || right != 0 || top != 0 || bottom != 0) && pendingFrame != frameIndex) {
			pendingFrame = frameIndex;
			// Horizontal edges are pushed half a tile away from zero and vertical positive edges a
			// full tile, then divided by 12 with truncation toward zero. For example, left -20,
			// right 30, top -24, bottom 0 at tileX 10 gives columns 8 to 13 and rows tileY - 2 to
			// tileY + 1.
			int actualLeft = left < 0 ? left - 12 / 2 : left + 12 / 2;
			int startCol = actualLeft / 12 + tileX;
			int actualRight = right < 0 ? right - 12 / 2 : right + 12 / 2;
			int endCol = actualRight / 12 + tileX;
			int actualTop = top < 0 ? top : top + 12;
			int startRow = actualTop / 12 + tileY;
			int actualBottom = bottom < 0 ? bottom : bottom + 12;
			int endRow = actualBottom / 12 + tileY;
			boolean hit = false;
			for (int row = startRow; row <= endRow; row++) {
				// The grid is twice mapRows by twice mapCols. Rows or columns past the end stop
				// that loop, and negative ones are skipped.
				if (row >= TileMap.mapRows << 1) {
					break;
				}
				if (row < 0) {
					continue;
				}
				for (int col = startCol; col <= endCol; col++) {
					if (col >= TileMap.mapCols << 1) {
						break;
					}
					if (col < 0) {
						continue;
					}
					// Grid cells chain actors through nextActor. Leading entries that are this
					// sprite or of category 4 or 5 are skipped, and only the first remaining actor
					// in a cell is tested.
					GameActor target = BattleGame.grid[row][col];
					if (target == null) {
						continue;
					}
					while (target == this || target.category == 5 || target.category == 4 ) {
						target = target.nextActor;
						if (target == null) {
							break;
						}
					}
					if (target == null) {
						continue;
					}
					// Only categories 2, 3, 6, 7 and 11 can be attacked.
					if (target.category != 2 && target.category != 3 && target.category != 6 && target.category != 7  && target.category != 11) {
						continue;
					}
					hit = target.attackTarget(this, BattleGame.facingBetween(target, this), activeSkill, forceMove, applyHit, applyCounter);
					// hitFlag limits selectActor to one call per tick, however many targets are
					// hit. It is cleared at the end of each update pass.
					if (hit && !hitFlag) {
						BattleGame.selectActor(target, false);
						hitFlag = true;
					}
				}
			}
		}
	}

	private void finishAction() {
		if (passive) {
			// Skill 1 still moving holds its last frame and returns with the skill left active.
			// The next frame step reaches the end again, and the skill finishes once the move
			// stops.
			if(currentAction == 1&&moving){
				frameIndex = (byte) (currentFrames.frameCount - 1);
				return ;
			} else if (projectiles != null) {
				// The projectiles have already been handed to addTask by then, so only the local
				// array is dropped.
				for (int i = 0; i < projectiles.length; i++) {
					projectiles[i] = null;
				}
				projectiles = null;
			}
			// Skill 3 ends by hiding the sprite and entering state 54 with frame set 26 or 27 by
			// side. It returns early, so setFacing is not called.
			if (currentAction == 3 && finishing) {
				BattleGame.addTask(armEffect);
				renderable = false;
				state = 54;
				currentFrames = frameSets[sideIndex + 26];
				frameIndex = 0;
				finishing = false;
				inSkill = false;
				activeSkill = null;
				currentAction = -1;
				passive = false;
				lastFrameIndex = -1;
				pendingFrame = -1;
				return;
			}
			setFacing(direction);
			System.gc();
		} else if (phase >= 4) {
			phase = 0;
			setFacing(direction);
		} else {
			// Outside a skill, below phase 4, the last frame is held. A 100 ms window (see
			// update) then either accepts the next key or returns to the idle frames.
			frameIndex--;
			idleReady = true;
			idleStart = System.currentTimeMillis();
		}
		inSkill = false;
		activeSkill = null;
		currentAction = -1;
		passive = false;
		lastFrameIndex = -1;
		pendingFrame = -1;
	}

	/**
	 * Returns forceMove, applyHit and applyCounter in that order. applyHit is always false here.
	 */
	private boolean[] computeFlags() {
		boolean forceMove = false;
		boolean applyCounter = false;
		if (passive && activeSkill != null) {
			switch (currentAction) {
			case 0:
				// Skill 0 counters on frame 4 and forces movement on frame 9. Skill 1 does
				// neither, and skill 3 counters on every frame.
				applyCounter = frameIndex == 4;
				forceMove = frameIndex == 9;
				break;
			case 1:
				forceMove = false;
				applyCounter = false;
				break;
			case 2:
				// Skill 2 sets forceMove only on frame 13 and applyCounter on every other frame.
				forceMove = frameIndex == 13;
				applyCounter = frameIndex != 13;
				break;
			case 3:
				forceMove = false;
				applyCounter = true;
				break;
			}
		} else {
			int left = currentFrames.partOffsets[frameIndex][0];
			int right = currentFrames.partOffsets[frameIndex][1];
			int top = currentFrames.partOffsets[frameIndex][2];
			int bottom = currentFrames.partOffsets[frameIndex][3];
			// Outside skills, forceMove needs all four offsets nonzero, while checkHits needs only
			// one. applyHit is always false.
			forceMove = phase >= 4 && (left != 0 && right != 0 && top != 0 && bottom != 0);
			// The charge move counters on frame 2, the same frame updateAction steps forward.
			applyCounter = inSkill && frameIndex == 2;
		}
		return new boolean[] { forceMove, false, applyCounter };
	}

	private void updateAction() {
		// Each skill's trigger checks both frameIndex and lastFrameIndex, so a trigger fires once
		// when its frame first appears.
		if (currentAction == 0) {
			updateSkillZero();
		}
		if (currentAction == 1) {
			updateSkillOne();
		}
		if (currentAction == 2) {
			updateSkillTwo();
		}
		if (currentAction == 3) {
			updateSkillThree();
		}
		if (inSkill && frameIndex == 2 && lastFrameIndex != frameIndex) {
			// sideIndex 0 moves in direction 3, 1 in direction 2, and anything else in direction
			// 0.
			super.tryMoveTo(sideIndex == 0 ? 3 : (sideIndex == 1 ? 2 : 0), 1, 4, true, false, false);
			lastFrameIndex = frameIndex;
		}
	}

	// 拾取物品
	private void harvestNearby() {
		// Pickups only happen outside a charge combo (phase 0).
		if (phase == 0) {
			long now = System.currentTimeMillis();
			if (now - lastHarvest > 500) {
				GameActor target = BattleGame.findActorAt(tileX, tileY, 2, 1);
				if (target != null) {
					// The found actor is cast to ItemDrop.
					ItemDrop item = (ItemDrop) target;
					BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
					// The chat line is the chat prefix followed by the item's name.
					ChatBubbles.addMessage(BattleGame.textBuffer.append(Strings.chatPrefix).append(item.name).toString());
					item.applyEffect();
					BattleGame.updateBarWidths();
					// Item kinds 3 and 4 show no icon effect.
					if (item.kind != 3 && item.kind != 4) {
						super.addEffect((byte) 7, 0, ImageRes.itemIcons[item.kind], item.kind);
					}
					ActionHandler.removeUnit((byte) item.typeId);
					lastHarvest = now;
				}
			}
		}
	}

	private void updateSkillZero() {
		if (frameIndex == 5 && lastFrameIndex != frameIndex) {
			if (bubble != null) {
				BattleGame.addSprite(bubble);
			}
			lastFrameIndex = frameIndex;
		}
	}

	private void updateSkillOne() {
		// Frame 12 starts a tryMoveTo toward the facing side. Frame 9 launches the projectiles.
		if (frameIndex == 12 && lastFrameIndex != frameIndex) {
			super.tryMoveTo(sideIndex == 0 ? 3 : 2, 5, 4, true, true, false);
			lastFrameIndex = frameIndex;
		}
		if (frameIndex == 9 && lastFrameIndex != frameIndex) {
			if (projectiles != null) {
				int count = projectiles.length;
				for (int i = 0; i < count; i++) {
					if (projectiles[i] == null) {
						continue;
					}
					if (projectiles[i] == null) {
						continue;
					}
					BattleGame.addTask(projectiles[i]);
					// Stamps the projectile's start time and copies the same instant into
					// lastMoveTime, restarting this sprite's own frame timer at launch.
					projectiles[i].lastTickMillis = System.currentTimeMillis();
					lastMoveTime = projectiles[i].lastTickMillis;;
				}
			}
			lastFrameIndex = frameIndex;
		}
	}

	private void updateSkillTwo() {
		// Only one of these triggers runs per tick: a move on frame 1, fade and flash on frame 10,
		// shake on frame 14.
		if (frameIndex == 1 && lastFrameIndex != frameIndex) {
			super.tryMoveTo(sideIndex == 0 ? 3 : 2, 5, 3, true, true, false);
			lastFrameIndex = frameIndex;
		} else if (frameIndex == 10 && lastFrameIndex != frameIndex) {
			BattleGame.startFade(0xFFFFFF, 0x666666, 0, pixelY - BattleGame.viewOriginY - 48, BattleGame.screenWidth, pixelY - BattleGame.viewOriginY - 48, 4, 1);
			ActionHandler.flashScreen((byte) 3, true);
			lastFrameIndex = frameIndex;
		} else if (frameIndex == 14 && lastFrameIndex != frameIndex) {
			ActionHandler.shakeScreen((byte) 0);
			lastFrameIndex = frameIndex;
		}
	}

	private void updateSkillThree() {
		// The projectile's lastSeenFrame holds the last frame seen. Because of this, each banner
		// and command fires once per frame change, not once per tick.
		if (projectiles != null && projectiles[0].lastSeenFrame != projectiles[0].frame) {
			int effectType = projectiles[0].frame;
			// Three groups of projectile frames give three bands. On a 320 px screen, the yellow
			// band spans y 120 with height 200, the second spans y 240 with height 80, and the
			// blue band spans y 160 with height 160.
			switch (effectType) {
			case 2:
			case 14:
			case 26:
			case 33:
			case 41:
				BattleGame.startFade(0xFFFF00, 0xFFFFFF, 0, (BattleGame.screenHeight >> 2) + (BattleGame.screenHeight >> 3), BattleGame.screenWidth, BattleGame.screenHeight - (BattleGame.screenHeight >> 2) - (BattleGame.screenHeight >> 3), 12, 2);
				ActionHandler.flashScreen((byte) 1, true);
				break;
			case 6:
			case 10:
			case 20:
			case 29:
			case 37:
				BattleGame.startFade(0xFFF600, 0xFFFFFF, 0, BattleGame.screenHeight - (BattleGame.screenHeight >> 2), BattleGame.screenWidth, BattleGame.screenHeight >> 2, 12, 2);
				ActionHandler.flashScreen((byte) 0, true);
				break;
			case 17:
			case 23:
			case 31:
			case 35:
			case 39:
				BattleGame.startFade(0x2D71E1, 0xFFFFFF, 0, BattleGame.screenHeight >> 1, BattleGame.screenWidth, BattleGame.screenHeight >> 1, 12, 2);
				ActionHandler.flashScreen((byte) 2, false);
				break;
			}
			projectiles[0].lastSeenFrame = projectiles[0].frame;
		}
		if (frameIndex == 1 && lastFrameIndex != frameIndex) {
			BattleGame.startFade(0xFFFFFF, 0x666666, 0, pixelY - BattleGame.viewOriginY - 24, BattleGame.screenWidth, pixelY - BattleGame.viewOriginY - 24, 4, 2);
			ActionHandler.flashScreen((byte) 3, false);
			lastFrameIndex = frameIndex;
		}
		if (frameIndex == 8 && lastFrameIndex != frameIndex) {
			ActionHandler.shakeScreen((byte) 0);
			lastFrameIndex = frameIndex;
		}
		// On the last frame, the projectile is launched and the sprite hidden. finishing then
		// sends finishAction into the state 54 return sequence.
		if (frameIndex == currentFrames.frameCount - 1 && lastFrameIndex != frameIndex) {
			if (projectiles != null) {
				BattleGame.addTask(projectiles[0]);
				renderable = false;
				finishing = true;
			}
			lastFrameIndex = frameIndex;
		}
		
	}

	/** 帧间隔未到时返回 true */
	private boolean isBusy() {
		// advanceFrameAfter both tests and increments, so a false result means frameIndex has
		// already moved on. Short-circuit evaluation calls it only for terms whose action test
		// matches.
		if ( renderable ) {
			if (passive) {
				// Each action paces its frames by its own frame interval: 120 ms for actions 0 and
				// 1, 90 ms for 2 and 3. While the sprite is hidden, the frame is never busy and
				// never advances here.
				return currentAction == 0 && !advanceFrameAfter(skillFrameInterval0) || currentAction == 1 && !advanceFrameAfter(skillFrameInterval1) || currentAction == 2 && !advanceFrameAfter(skillFrameInterval2) || currentAction == 3 && !advanceFrameAfter(skillFrameInterval3) || inSkill && !advanceFrameAfter(frameInterval);
			} else {
				return !advanceFrameAfter(frameInterval);
			}
		}
		return false;
	}

	private void updateFrame(int key) {
		// Frame triggers run before pacing, so they act on the frame shown during the last
		// interval.
		if (passive) {
			updateAction();
		} else {
			handleIdleKey(key);
		}
		if (isBusy()) {
			return;
		}
		// Reached after isBusy has stepped past the last frame.
		if (frameIndex >= currentFrames.frameCount) {
			finishAction();
			return;
		}
		// Hit testing runs only on a tick where the frame advanced, once per new frame.
		checkHits(computeFlags());
	}

	private void handleKey(int key) {
		// Input is ignored while a script runs or while the sprite is hidden during skill 3.
		if (Script.isExecuting() || !renderable) {
			return;
		}
		switch (key) {
		case 1:
			walkUp();
			break;
		case 2:
			walkDown();
			break;
		case 4:
			walkLeft();
			break;
		case 8:
			walkRight();
			break;
		case 16:
			talkOrStrike();
			break;
		case 80:
			useSlotZero();
			break;
		case 81:
			useSlotOne();
			break;
		case 83:
			useSlotTwo();
			break;
		case 84:
			useSlotThree();
			break;
		case 85:
			startSkillCharge();
			break;
		case 87: // 切换模式
			toggleHudPage();
			break;
		}
	}

	/** 按键处理 */
	private void handleIdleKey(int key) {
		// sideIndex 0 gives direction 3, 1 gives 2, and anything else gives 0. During a full
		// charge (phase 4 or more), frame 1 steps one tile and frame 2 shakes the screen.
		int direction = (sideIndex == 0 ? 3 : (sideIndex == 1 ? 2 : 0));
		if (phase >= 4 && frameIndex == 1 && lastFrameIndex != frameIndex) {
			super.tryMoveTo(direction, 1, 6, true, false, false);
			lastFrameIndex = frameIndex;
		}
		if (phase >= 4 && frameIndex == 2 && lastFrameIndex != frameIndex) {
			lastFrameIndex = frameIndex;
			ActionHandler.shakeScreen((byte) 0);
		}
		// Key 16 is not accepted here, so the fire key can't chain from this path.
		if (!inSkill && phase < 4 && key != 16) {
			handleKey(key);
		}
	}
	
	private void walkUp() {
		// The first press only turns. A second press while facing the way moves, if canMove allows
		// it. Vertical walks use speed 4, horizontal ones 6, and every walk resets the charge
		// phase.
		if (direction == 0 && BattleGame.canMove(tileX, tileY, 0, false, false)) {
			baseSpeed = 4;
			beginMove(baseSpeed, 0);
			autoMove = true;
			super.stepMoveAnimation();
		} else {
			setFacing(0);
		}
		phase = 0;
	}
	
	private void walkDown() {
		if (direction == 1 && BattleGame.canMove(tileX, tileY, 1, false, false)) {
			baseSpeed = 4;
			beginMove(baseSpeed, 1);
			autoMove = true;
			super.stepMoveAnimation();
		} else {
			setFacing(1);
		}
		phase = 0;
	}
	
	private void walkRight() {
		if (direction == 3 && BattleGame.canMove(tileX, tileY, 3, false, false)) {
			baseSpeed = 6;
			beginMove(baseSpeed, 3);
			autoMove = true;
			super.stepMoveAnimation();
		} else {
			setFacing(3);
		}
		phase = 0;
	}
	
	private void walkLeft() {
		if (direction == 2 && BattleGame.canMove(tileX, tileY, 2, false, false)) {
			baseSpeed = 6;
			beginMove(baseSpeed, 2);
			autoMove = true;
			super.stepMoveAnimation();
		} else {
			setFacing(2);
		}
		phase = 0;
	}
	
	private void talkOrStrike() {
		// Mode 1 is entered only if not already active. A charge step starts only when no pending
		// script is found.
		if (Script.mode != 1) {
			Script.setMode((byte) 1);
			if (!Script.findPending()) {
				Script.finish();
				startCharge();
			}
		}
	}
	
	// =========================================================
	//  按键处理
	// =========================================================
	private void useSlotZero() {
		// Only kind 0 responds. HUD page 0 casts a skill, page 1 spawns a unit.
		if (kind == 0) {
			if (GameScreen.hudPage == 0) {
				tryUseSkill((byte) 0, false);
			} else if (GameScreen.hudPage == 1) {
				BattleGame.spawnUnit(2);
			}
			GameCanvas.clearKeyState();
		}
	}
	
	/**
	 * On HUD page 1, this slot spawns unit 1 and slot two spawns unit 3.
	 */
	private void useSlotOne() {
		if (kind == 0) {
			if (GameScreen.hudPage == 0) {
				tryUseSkill((byte) 1, false);
			} else if (GameScreen.hudPage == 1) {
				BattleGame.spawnUnit(1);
			}
			GameCanvas.clearKeyState();
		}
	}
	
	private void useSlotTwo() {
		if (kind == 0) {
			if (GameScreen.hudPage == 0) {
				tryUseSkill((byte) 2, false);
			} else if (GameScreen.hudPage == 1) {
				BattleGame.spawnUnit(3);
			}
			GameCanvas.clearKeyState();
		}
	}
	
	private void useSlotThree() {
		if (kind == 0) {
			if (GameScreen.hudPage == 0) {
				Skill equipSkill = Skill.findSkill(skillKeys[3]);
				// The skill slot 3 checks for MP and cooldown, then starts the banner slide
				// without calling tryUseSkill itself.
				if (equipSkill.getMpCost() > energy || !GameScreen.instance.isSkillReady(equipSkill, 3)) {
					super.addEffect((byte) 8, 0, null, -1);
					GameCanvas.clearKeyState();
					return;
				}
				if (GameScreen.bannerImage == null) {
					// The banner image is loaded once and kept in a static field.
					GameScreen.bannerImage = GameCanvas.loadImage("/face00.bin");
				}
				if (BattleGame.player.sideIndex == 0) {
					// The slide starts from the left edge for side 0 and from the right edge for
					// side 1, read from BattleGame.player rather than this sprite.
					GameScreen.slideSpeed = 2;
					GameScreen.slideX = 0;
				} else if (BattleGame.player.sideIndex == 1) {
					GameScreen.slideSpeed = 2;
					GameScreen.slideX = BattleGame.screenWidth;
				}
				GameScreen.slideActive = true;
			} else {
				GameScreen.instance.openMenuPanel();
			}
			GameCanvas.clearKeyState();
		}
	}
	
	private void startSkillCharge() {
		if (kind == 0 && !inSkill) {
			// Costs 25 energy: 30 leaves 5, and 20 fails with effect 8.
			if (energy - 25 < 0) {
				super.addEffect((byte) 8, 0, null, -1);
				GameCanvas.clearKeyState();
			} else {
				energy -= 25;
				BattleGame.updateBarWidths();
				playAnim((byte) 24);
				state = 3;
				inSkill = true;
				passive = true;
				// currentAction -1 leaves isBusy's inSkill term to pace frames at frameInterval
				// (90 ms).
				currentAction = -1;
				lastFrameIndex = -1;
				GameCanvas.clearKeyState();
				idleReady = false;
				phase = 0;
				frameInterval = 90;
				GameCanvas.clearKeyState();
			}
		}
	}
	// =========================================================
	// 模式切换
	// =========================================================
	private static void toggleHudPage() {
		if (GameScreen.hudPage == 0) {
			// Only pages 0 and 1 toggle. Any other value is left unchanged.
			GameScreen.hudPage = 1;
		} else if (GameScreen.hudPage == 1) {
			GameScreen.hudPage = 0;
		}
		GameCanvas.clearKeyState();
	}

	/** 蓄力 */
	private void startCharge() {
		// Phases 0 to 3 pick animation sets 8, 10, 12 and 14. The fourth strike raises phase to 4,
		// which enables the step and shake in handleIdleKey. At phase 4 no set changes, and the
		// phase stays capped.
		switch (phase) {
		case 0:
			playAnim((byte) 8);
			break;
		case 1:
			playAnim((byte) 10);
			break;
		case 2:
			playAnim((byte) 12);
			break;
		case 3:
			playAnim((byte) 14);
			break;
		}
		if (++phase > 4) {
			phase = 4;
		}
		frameInterval = 110;
		// update clears phase after 1000 ms without a new charge step.
		lastRestTime = System.currentTimeMillis();
		state = 3;
		lastFrameIndex = -1;
		idleReady = false;
	}

	/** 冷却检测 */
	private boolean advanceFrameAfter(long interval) {
		// For example, with interval 120 and lastMoveTime 1000: at 1110 this returns false, and at
		// 1125 it advances the frame and sets lastMoveTime to 1125.
		lastCheck = System.currentTimeMillis();
		if (lastCheck - lastMoveTime >= interval) {
			lastMoveTime = lastCheck;
			frameIndex++;
			return true;
		}
		return false;
	}

	private void updateTick(int key) {
		// Only one source acts per tick: queue A first, then queue B, then this sprite's script
		// key, then normal input.
		if (!commandQueueA.isEmpty()) {
			super.applyCommand(commandQueueA);
		} else if (!commandQueueB.isEmpty()) {
			super.applyCommand(commandQueueB);
		} else if (Script.containsKey(cacheKey)) {
			Script.remove(cacheKey);
		} else if (!keepFrame) {
			harvestNearby();
			if (!moving) {
				handleKey(key);
			}
			// In idle, the facing frame resets when nothing is dirty; otherwise the frames cycle
			// slowly.
			if (state == 0) {
				if (!frameDirty) {
					resetFacingFrame();
				} else {
					super.cycleFrameSlow();
				}
			}
		}
	}

	private void playAnim(byte frameSet) {
		setFrameSet(frameSet, true);
		// Clearing idle makes update dispatch by state instead of playing the slow idle frames.
		idle = false;
	}

	private int loadPartSet(int index) {
		BattleGame.textBuffer.setLength(0);
		// For example, kind 0 and index 4 loads "r0_4" into slot 4 and caches its flipped copy as
		// "r0_5" in slot 5.
		frameSets[index] = SpriteSet.getSet(BattleGame.textBuffer.append("r").append(kind).append("_").append(index).toString(), false);
		frameSets[index + 1] = SpriteSet.cloneFlipped(frameSets[index], 2);
		BattleGame.textBuffer.setLength(0);
		SpriteSet.setCache.put(BattleGame.textBuffer.append("r").append(kind).append("_").append(index + 1).toString(), frameSets[index + 1]);
		return index + 2;
	}

	/** 每帧更新 */
	@Override
	public final void update(int key) {
		// A charge phase lapses after 1000 ms with no new strike, counted from lastRestTime set in
		// startCharge.
		if (phase != 0 && System.currentTimeMillis() - lastRestTime > 1000) {
			phase = 0;
		}
		if (moving) {
			super.updateForcedMove();
		}
		if (idle) {
			stepFrameSlow();
			// At the end of an idle clip, a moving sprite holds its last frame, and otherwise it
			// stands and drops any skill or charge state.
			if (frameIndex >= currentFrames.frameCount) {
				if (moving) {
					frameIndex--;
				} else {
					resetToStand();
					inSkill = false;
					passive = false;
					phase = 0;
				}
			}
		} else {
			// A queued turn waits while the sprite is in state 12, 16, 24 or 28.
			if (turnQueued && state != 12 && state != 16 && state != 28 && state != 24) {
				direction = queuedDirection;
				state = 1;
				setFrameSet((byte) 2, true);
				turnQueued = false;
			}
			// This is the window opened by finishAction. Any other case goes through the state
			// switch.
			if (state == 3 && !passive && idleReady) {
				if (System.currentTimeMillis() - idleStart > 100) {
					setFacing(direction);
					idleReady = false;
				} else if (!moving) {
					handleKey(key);
				}
			} else {
				switch (state) {
				case 0:
					updateTick(key);
					break;
				case 1:
					stepRun();
					break;
				case 12:
					stepKnockback();
					break;
				case 16:
					stepGuard();
					break;
				case 24:
					stepFinish();
					break;
				case 28:
					stepRecover();
					break;
				case 32:
					stepNamedAnimation();
					break;
				case 36:
					stepWait();
					break;
				case 38:
					stepIdle();
					break;
				case 50:
					stepHold();
					break;
				case 3:
					updateFrame(key);
					break;
				case 54:
					stepReturn();
					break;
				}
				hitFlag = false;
			}
		}
	}

	private void stepRun() {
		super.stepMoveAnimation();
	}

	private void stepKnockback() {
		stepFrameFast();
		// At the last frame, actionCode 28 leads to state 28. Anything else leads to state 24,
		// with its 500 ms timer started.
		if (frameIndex >= currentFrames.frameCount - 1) {
			if (actionCode == 28) {
				state = 28;
			} else {
				state = 24;
				lastIdleTime = System.currentTimeMillis();
			}
		}
	}

	private void stepFinish() {
		if (System.currentTimeMillis() - lastIdleTime >= 500) {
			// At zero hp the unit is unregistered and the lose screen starts. Otherwise the sprite
			// rests and its combo resets.
			if (hp <= 0) {
				BattleGame.unregisterUnit(this);
				BattleGame.startLoseScreen();
			} else {
				enterRest();
				phase = 0;
			}
		}
	}

	private void stepRecover() {
		if (GameScreen.instance.isIntervalElapsed(30)) {
			// yAdjust drops 2 per 30 ms interval. From 6 it goes 4, 2, 0, and the next interval
			// switches to state 24.
			if (yAdjust <= 0) {
				yAdjust = 0;
				state = 24;
				lastIdleTime = System.currentTimeMillis();
			} else {
				yAdjust -= 2;
			}
		}
	}

	private void stepGuard() {
		stepFrameFast();
		if (frameIndex >= currentFrames.frameCount) {
			setFacing(direction);
			yAdjust = 0;
		}
	}

	private void stepNamedAnimation() {
		super.advanceFrameTimedNoWrap(90);
		// keepFrame makes updateTick skip input until setFacing clears it.
		if (frameIndex >= currentFrames.frameCount - 1) {
			state = 0;
			keepFrame = true;
		}
	}

	private void stepWait() {
		setFacing(direction);
	}

	private void stepHold() {
		setFacing(direction);
	}
	
	private void stepReturn() {
		// The fade fires once, on entry to frame 0.
		if (frameIndex == 0 && lastFrameIndex != frameIndex) {
			BattleGame.startFade(0xFFFFFF, 0x666666, 0, pixelY - BattleGame.viewOriginY - 12, BattleGame.screenWidth, pixelY - BattleGame.viewOriginY - 12, 4, 1);
			lastFrameIndex = frameIndex;
		}
		// The sprite stays hidden until the arm effect is absent or its frame has passed its
		// sheet's frameCount. Then the return frames play at 120 ms each.
		if (armEffect == null || armEffect.sheet==null || armEffect.frame >= armEffect.sheet.frameCount) {
			renderable = true;
			super.advanceFrameTimedNoWrap(120);
			if (frameIndex >= currentFrames.frameCount) {
				setFacing(direction);
				armEffect = null;
			}
		}
	}
	
	private void stepIdle() {
		setFacing(direction);
	}

	/** 动画精灵加载 */
	private static void loadEffects() {
		if (GameScreen.bannerImage == null) {
			GameScreen.bannerImage = GameCanvas.loadImage("/face00.bin");
		}
		System.gc();
		// Each sheet is loaded only while its static field is null, so later instances reuse the
		// sheets already loaded.
		if (effectSlash == null) {
			SpriteSet.loadFile("ef12", null);
			effectSlash = SpriteSet.getSet("ef12_0", false);
		}
		if (effectSpark == null) {
			SpriteSet.loadFile("ef31", null);
			effectSpark = SpriteSet.getSet("ef31_0", false);
		}
		if (effectHit == null) {
			SpriteSet.loadFile("ef1", null);
			effectHit = SpriteSet.getSet("ef1_0", false);
		}
		if (effectCrit == null) {
			SpriteSet.loadFile("ef2", null);
			effectCrit = SpriteSet.getSet("ef2_0", false);
		}
		if (effectDodge == null) {
			SpriteSet.loadFile("ef13", null);
			effectDodge = SpriteSet.getSet("ef13_0", false);
		}
		if (effectHeal == null) {
			SpriteSet.loadFile("ef32", null);
			effectHeal = SpriteSet.getSet("ef32_0", false);
		}
		if (effectShield == null) {
			SpriteSet.loadFile("ef33", null);
			effectShield = SpriteSet.getSet("ef33_0", false);
		}
		if (effectFinish == null) {
			SpriteSet.loadFile("ef34", null);
			effectFinish = SpriteSet.getSet("ef34_0", false);
		}
		System.gc();
	}

	private void initStats() {
		// For example, levels {2, 3, 1} give attack 800 and defense 180. The base maxima must be
		// set before getMaxHp and getMaxEnergy fill hp and energy.
		attack = attackTable[levels[0] - 1];
		defense = defenseTable[levels[1] - 1];
		baseMaxHp = 4200;
		baseMaxEnergy = 100;
		hp = super.getMaxHp();
		energy = super.getMaxEnergy();
	}

	/**
	 * 升级装备
	 * @param slot 装备槽位 0-3
	 */
	public final void upgradeEquip(byte slot) {
		Skill skill = Skill.findSkill(skillKeys[slot]);
		// The slot takes the skill's target type as its new key, unless that value is -1.
		if (skill.getTargetType() != -1) {
			skillKeys[slot] = skill.getTargetType();
		}
	}

	public final void applySword(int imageIndex, int swordLevel) {
		// Builds a copy of frame set 0's image array with entry imageIndex swapped for the sword
		// image. Each frame set is replaced by SpriteSet.shallowCopy of itself and given that
		// array.
		javax.microedition.lcdui.Image[] images = frameSets[0].images;
		javax.microedition.lcdui.Image[] newImages = new javax.microedition.lcdui.Image[images.length];
		int n = newImages.length;
		for (int i = 0; i < n; i++) {
			newImages[i] = images[i];
		}
		newImages[imageIndex] = GameCanvas.loadImage(Strings.pathPrefix + "sword_" + swordLevel + Strings.imageSuffix);
		int len = frameSets.length;
		for (int i = 0; i < len; i++) {
			frameSets[i] = SpriteSet.shallowCopy(frameSets[i]);
			if (frameSets[i] != null) {
				frameSets[i].images = newImages;
			}
		}
		// Reselects frame set 0 so the current frames take the new images.
		setFrameSet((byte) 0, false);
	}

	/**
	 * 重置战斗状态
	 */
	@Override
	public final void resetBattle() {
		// Shows the sprite and clears every skill, finishing, idle-window and charge flag.
		renderable = true;
		inSkill = false;
		activeSkill = null;
		currentAction = -1;
		passive = false;
		lastFrameIndex = -1;
		pendingFrame = -1;
		finishing = false;
		idleReady = false;
		phase = 0;
	}
}
