/*
 * Defines a stationary enemy whose stats, drop ids and skill keys come from a text row looked up
 * by kind. Its animation is shared with any loaded unit of the same kind. attackTarget moves it
 * into hit state 8 or dying state 24, and update drives those states. A hit returns to idle when
 * its frames run out. Dying waits, blinks, then removes the unit, spawns one random ItemDrop from
 * its three drop ids and advances the first matching kill entry in BattleGame.questTable.
 */
package app.actor;

import app.game.SpriteSet;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.GameScreen;
import game.core.ItemData;
import game.core.Skill;
import app.game.ui.ChatBubbles;

import java.util.Hashtable;

public final class MobEntity extends GameActor {
    /**
     * Three item ids filled by loadStats from fields 11..13; the death path picks one of them at
     * random.
     */
    byte[] dropIds;
    /**
     * Counts update calls during the death blink, cycling through 0..16.
     */
    int blinkCounter;

    public MobEntity(byte typeId, byte kind, byte tileX, byte tileY, String name) {
        this.typeId = typeId;
        this.kind = kind;
        this.category = 11;
        this.name = name;
        // Frames load before setFacing, which reads frameSets[0], and before loadStats replaces
        // kind with fields[1]. So the sprites follow the kind passed in, not the one from the row.
        this.loadFrames();
        this.setFacing(0);
        this.placeAt(tileX, tileY);
        Brawler.initCache();
        this.loadStats(Brawler.lookupStats(this.kind));
    }

    /**
     * Reads fields 1 to 16 of the stats row; field 0 is not read. Each field must parse, or the
     * Byte, Short or Integer parse throws NumberFormatException.
     */
    private void loadStats(String[] fields) {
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
        // Current hp and energy start full. They are set last so the max getters see the base
        // values just read.
        this.hp = super.getMaxHp();
        this.energy = super.getMaxEnergy();
    }

    @Override
    public final void loadFrames() {
        // Units of the same kind, sign ignored, share one frame cache and set array instead of
        // loading the file again.
        GameActor template = BattleGame.findUnitByKind(this.kind < 0 ? -this.kind : this.kind);
        if (template != null) {
            this.frameCache = template.frameCache;
            this.frameSets = template.frameSets;
        } else {
            this.phaseLimit = 0;
            this.phaseLimit = speedClass(this.kind);
            this.frameSets = new SpriteSet[8];
            this.frameCache = new Hashtable();
            // The file r<kind> fills the cache with sets keyed r<kind>_<n>. Slots are paired: 0
            // and 1 hold set _0, 2 and 3 set _2, 4 and 5 set _4, 6 and 7 set _6. For kind 5, slot
            // 3 gets r5_2.
            SpriteSet.loadFile(new StringBuffer().append("r").append(this.kind).toString(), this.frameCache);
            this.frameSets[0] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(0).toString());
            this.frameSets[1] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(0).toString());
            this.frameSets[2] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(2).toString());
            this.frameSets[3] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(2).toString());
            this.frameSets[4] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(4).toString());
            this.frameSets[5] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(4).toString());
            this.frameSets[6] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(6).toString());
            this.frameSets[7] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(6).toString());
        }

    }

    @Override
    public final void placeAt(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.pixelX = tileX * 12 + 6;
        this.pixelY = tileY * 12;
    }

    @Override
    public final void setFacing(int direction) {
        this.direction = direction;
        // Directions 2 and 3 choose sideIndex 1 and 0; any other direction keeps the previous
        // side. The frame set is always reset to slot 0 at frame 0.
        if (this.direction == 2) {
            this.sideIndex = 1;
        } else if (this.direction == 3) {
            this.sideIndex = 0;
        }

        super.setFrameSet((byte)0, true);
        this.currentFrames = this.frameSets[0];
        this.frameIndex = 0;
        this.keepFrame = false;
    }

    @Override
    public final boolean attackTarget(GameActor target, int dir, Skill skill, boolean forceMove, boolean applyHit, boolean applyCounter) {
        if (!super.attackTarget(target, dir, skill, forceMove, applyHit, applyCounter)) {
            return false;
        } else {
            // Reached only after the base attack returned true. hp at or below 0 enters dying
            // state 24 on set 4 and stamps the time that update measures from; otherwise hit state
            // 8 plays set 2.
            if (this.hp <= 0) {
                this.state = 24;
                this.currentFrames = this.frameSets[4];
                this.lastIdleTime = System.currentTimeMillis();
            } else {
                this.state = 8;
                this.currentFrames = this.frameSets[2];
            }

            return true;
        }
    }

    @Override
    public final void update(int keyCode) {
        switch(this.state) {
            case 0:
                super.advanceFrameTimed(120L);
                break;
            case 8:
                // Hit frames step until frameIndex reaches the set's frameCount, then state
                // returns to idle 0 on set 0.
                this.stepFrameSlow();
                if (this.frameIndex < this.currentFrames.frameCount) {
                    break;
                }

                this.state = 0;
                this.frameIndex = 0;
                this.currentFrames = this.frameSets[0];
                break;
            case 24:
                // Nothing else happens in the dying state until 800 ms after the stamp.
                if (System.currentTimeMillis() - this.lastIdleTime < 800L) {
                    break;
                }

                // With hp exactly 0 the body blinks until 3000 ms and is then removed. Any other
                // hp only resets the frames to set 0.
                if (this.hp == 0) {
                    if (System.currentTimeMillis() - this.lastIdleTime >= 3000L) {
                        BattleGame.unregisterUnit(this);
                        // Picks slot 0, 1 or 2 of dropIds. An id that findById does not resolve
                        // produces no drop.
                        int dropIndex = Math.abs(BattleGame.random.nextInt()) % 3;
                        ItemData drop = ItemData.findById(this.dropIds[dropIndex]);
                        // The 100 passed as typeId is below the drop range, so the ItemDrop
                        // constructor rewinds its id cursor and spawnAt assigns the real id.
                        if (drop != null) {
                            (new ItemDrop(100, drop.getName(), drop.getCategory(), (byte)this.tileX, (byte)this.tileY, drop)).spawnAt((byte)this.tileX, (byte)this.tileY);
                        }

                        this.deactivate();
                        // after the entry count at index 0, entries are (kind, count, goal) triples
                        int end = (BattleGame.questTable[0] << 1) + BattleGame.questTable[0];

                        // end is three times the entry count. For 2 entries end is 6, so kind
                        // slots 1 and 4 are checked, and the goal at 6 is still read through index
                        // += 2.
                        for(int index = 1; index < end; ++index) {
                            if (index % 3 == 1 && BattleGame.questTable[index] == this.kind) {
                                // The count stops at 126 so the byte cannot wrap; once it is
                                // reached, later kills send no message.
                                if (BattleGame.questTable[index + 1] < 126) {
                                    BattleGame.questTable[index + 1] = (byte)(BattleGame.questTable[index + 1] + 1);
                                    // The kind byte also selects the label line, offset by 31 into
                                    // GameScreen.messageLines.
                                    int labelIndex = BattleGame.questTable[index + 0];
                                    byte count = BattleGame.questTable[index + 1];
                                    index += 2;
                                    byte goal = BattleGame.questTable[index];
                                    // The count is clamped to the goal for display, so 5 kills on
                                    // a goal of 3 show 3/3, and a completion mark is added when
                                    // the two are equal.
                                    byte shown = count > goal ? goal : count;
                                    ChatBubbles.addMessage(new StringBuffer().append("[任务]杀死").append(GameScreen.messageLines[labelIndex - 31]).append(":").append(shown).append("/").append(goal).append(shown == goal ? "完成" : "").toString());
                                }
                                // Only the first entry for this kind is updated per kill.
                                break;
                            }
                        }
                    } else if (++this.blinkCounter > 8) {
                        this.renderable = false;
                        if (this.blinkCounter >= 16) {
                            this.renderable = true;
                            this.blinkCounter = 0;
                        }
                    }
                } else {
                    this.frameIndex = 0;
                    this.currentFrames = this.frameSets[0];
                }
        }

    }

    /**
     * Runs after the unit is unregistered and its drop spawned, resetting base-class state with
     * false.
     */
    private void deactivate() {
        super.reset(false);
    }
}
