/*
 * Represents an item lying on the map after a mob dies. It is placed on a 12-pixel tile grid,
 * drawn as a bobbing icon over a shadow, and turned into a gameplay effect by applyEffect
 * according to its kind. A new drop gets a free id from spawnAt, which then registers it with
 * BattleGame. Every drop shares one static id cursor and one static spawn budget.
 */
package app.actor;

import game.core.ActionHandler;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.ImageRes;
import game.core.ItemData;
import game.core.Strings;
import app.game.ui.ChatBubbles;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemDrop extends GameActor {
    /**
     * Ids 110..126 are used for drops. nextTypeId is the shared search cursor and starts at the
     * top.
     */
    static int nextTypeId = 126;
    /**
     * Budget shared by every drop. Each successful spawnAt uses one, and at 0 spawnAt returns
     * without placing or registering the drop.
     */
    public static int spawnsLeft = 16;
    ItemData item;
    int frame;

    public ItemDrop(int typeId, String name, byte kind, byte tileX, byte tileY, ItemData item) {
        super(typeId, kind, (byte)6, name);
        this.placeAt(tileX, tileY);
        this.item = item;
        // A placeholder id below the drop range, such as the 100 that MobEntity passes, rewinds
        // the shared cursor to the top before spawnAt searches.
        if (typeId < 110) {
            nextTypeId = 126;
        }

    }

    @Override
    public final void loadFrames() {
    }

    @Override
    public final void placeAt(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        // Tiles are 12 px wide; x is the tile centre and y its top edge, so tile (3, 2) gives
        // pixel (42, 24).
        this.pixelX = tileX * 12 + 6;
        this.pixelY = tileY * 12;
    }

    @Override
    public final void render(Graphics g) {
        byte bobOffset = 0;
        int screenX = this.pixelX - BattleGame.viewOriginX;
        int screenY = this.pixelY - BattleGame.viewOriginY;
        // The counter runs 1..50 and then wraps to 0. The icon is lifted 2 px for frames 1..7,
        // which is 7 of every 50 render calls.
        ++this.frame;
        if (this.frame < 8) {
            bobOffset = -2;
        } else if (this.frame == 50) {
            this.frame = 0;
        }

        g.setClip(screenX - 20, screenY - 18, 40, 30);
        // Anchor 33 is HCENTER | BOTTOM, so shadow and icon are centred on pixelX at the tile's
        // bottom edge. The icon sits 2 px higher, plus the bob.
        g.drawImage(GameActor.shadowImage, screenX, screenY + 12, 33);
        Image icon = ImageRes.itemIcons[this.kind];
        g.drawImage(icon, screenX, bobOffset + (screenY + 12 - 2), 33);
        // Actors chained through nextActor are drawn after this one, on top of it.
        if (this.nextActor != null) {
            this.nextActor.render(g);
        }

    }

    @Override
    public final void setFacing(int direction) {
    }

    @Override
    public final void update(int keyCode) {
    }

    public final void applyEffect() {
        switch(this.kind) {
            case 0:
                BattleGame.addResource(1, 1);
                Strings.pointsText = null;
                Strings.pointsText = new StringBuffer().append(BattleGame.resources[1]).append("").toString();
                ++BattleGame.diamonds;
                // The resource-1 count rises by exactly 1 per pickup, so each reward test matches
                // only once, at totals of 100, 300 and 500. It also fires only while that
                // achievement flag still holds -1.
                if (BattleGame.resources[1] == 100 && BattleGame.achievementFlags[1] == -1) {
                    ActionHandler.unlockReward((byte)2, true);
                } else if (BattleGame.resources[1] == 300 && BattleGame.achievementFlags[2] == -1) {
                    ActionHandler.unlockReward((byte)3, true);
                } else if (BattleGame.resources[1] == 500 && BattleGame.achievementFlags[3] == -1) {
                    ActionHandler.unlockReward((byte)4, true);
                }
                break;
            case 1:
                BattleGame.addResource(2, 1);
                ChatBubbles.addMessage(new StringBuffer().append(Strings.attackGainPrefix).append(this.item.getAttack()).append(Strings.gainSuffix).toString());
                break;
            case 2:
                BattleGame.addResource(3, 1);
                ChatBubbles.addMessage(new StringBuffer().append(Strings.defenseGainPrefix).append(this.item.getDefense()).append(Strings.gainSuffix).toString());
                break;
            // Kinds 3 and 4 both heal the player by the item's attack value. Kinds 6 to 8 add one
            // to resource slots 7 to 9, and any other kind does nothing.
            case 3:
                BattleGame.player.heal(this.item.getAttack(), true);
                break;
            case 4:
                BattleGame.player.heal(this.item.getAttack(), true);
                break;
            case 5:
                BattleGame.player.visible = false;
                break;
            case 6:
                BattleGame.addResource(7, 1);
                break;
            case 7:
                BattleGame.addResource(8, 1);
                break;
            case 8:
                BattleGame.addResource(9, 1);
        }

    }

    public final void spawnAt(byte tileX, byte tileY) {
        // look for a free id from 126 down to 110, wrapping around
        while(spawnsLeft > 0) {
            // An id counts as taken while findUnit returns a unit for it. The cursor then steps
            // down and wraps from 109 back to 126. It is not moved after a successful spawn, so
            // the next search starts at the id just used and steps past it.
            if (BattleGame.findUnit((byte)nextTypeId) != null) {
                --nextTypeId;
                if (nextTypeId < 110) {
                    nextTypeId = 126;
                }
            } else {
                this.placeAt(tileX, tileY);
                this.typeId = nextTypeId;
                --spawnsLeft;
                BattleGame.registerUnit(this);
                break;
            }
        }

    }
}
