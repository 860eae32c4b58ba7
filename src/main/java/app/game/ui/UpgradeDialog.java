package app.game.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import app.game.SpriteListener;
import game.core.ActionHandler;
import game.core.BattleGame;
import game.core.ImageRes;
import game.core.Strings;
import app.actor.BattleSprite;
import app.ui.widget.ProgressCard;
import app.ui.Dialog;
import app.ui.Menu;
import app.ui.ScrollText;

import javax.microedition.lcdui.Graphics;

/**
 * Upgrade interface with two tabs:
 * <ul>
 *   <li><b>Tab 0 — Equipment:</b> use resource 1 to advance weapon/armour
 *       progress (opens a sub-menu handled via SpriteListener callbacks).</li>
 *   <li><b>Tab 1 — Attack skills:</b> use resource 1 to advance the
 *       progress of one of four skills.</li>
 * </ul>
 *
 * This is both the root screen and the SpriteListener for its own sub-menus
 * and dialogs.
 */
public final class UpgradeDialog extends GameScreen implements SpriteListener {

	/**
	 * Tab label strings displayed as the menu items and sub-menu titles:
	 * [0] = equipment, [1] = attack skills.
	 */
	String[] menuTitles;

	/**
	 * Info strings shown in infoBox depending on the selected tab.
	 * [0] = tab-0 description, [1] = tab-1 description.
	 */
	String[] tabDescriptions;

	/** Tab selector menu. */
	Menu menuList;

	/** Lower info panel showing the description of the currently selected tab. */
	ScrollText infoBox;

	/** Sub-menu for weapon/armour upgrade (tab 0). */
	Menu equipMenu;

	/** Sub-menu for skill upgrade (tab 1). */
	Menu skillMenu;

	/** Two ProgressCard items for the weapon sub-menu (weapon + armour). */
	ProgressCard[] equipSlots;

	/** Four ProgressCard items for the skill sub-menu (one per skill). */
	ProgressCard[] skillSlots;

	/** Dialog shown when resource 1 is exhausted. */
	Dialog noPointsDialog;

	/** Dialog shown after a level-up. */
	Dialog levelUpDialog;

	/** Tooltip for the armour card. */
	String defenseHint;

	/** Tooltip for the weapon card. */
	String weaponHint;

	public UpgradeDialog() {
		// [0] = equipment tab, [1] = skill tab
		this.tabDescriptions = new String[] { "提升武器和铠甲等级", "提升攻击技能的等级" };
		// [0] = equipment list header, [1] = skill list header
		this.menuTitles = new String[] { "装备技能", "攻击技能" };
		// tooltip for the weapon card
		this.weaponHint = "提升攻击力,升级后更换武器外观";
		// tooltip for the armour card
		this.defenseHint = "增加自身的防御力";
	}

	/**
	 * Opens the sub-menu for the currently selected tab entry.
	 * <ul>
	 * <li>Tab 0 selected → builds an equipMenu with two ProgressCard items
	 * (weapon + armour) and pushes it.</li>
	 * <li>Tab 1 selected → builds a skillMenu with four ProgressCard items
	 * (one per skill) and pushes it.</li>
	 * </ul>
	 */
	public final void openSelected() {
		// If the tab menu is empty, no sub-menu opens.
		if (this.menuList.getItemCount() != 0) {
			int selected = this.menuList.getSelectedIndex();
			if (selected == 0) {
				// Build weapon sub-menu with two entries
				this.equipSlots = new ProgressCard[2];
				// Levels run 1..5 and index the name and cost tables with level - 1. At level 5
				// the cost reuses index 3, the same as level 4. With level 3, the total is
				// weaponLevelCosts[2].
				this.equipSlots[0] = new ProgressCard(Strings.weaponNames[BattleSprite.levels[0] - 1],
						BattleSprite.levelXp[0],
						BattleSprite.levels[0] == 5 ? BattleSprite.weaponLevelCosts[3]
								: BattleSprite.weaponLevelCosts[BattleSprite.levels[0] - 1]);
				this.equipSlots[1] = new ProgressCard(Strings.armorNames[BattleSprite.levels[1] - 1],
						BattleSprite.levelXp[1],
						BattleSprite.levels[1] == 5 ? BattleSprite.armorLevelCosts[3]
								: BattleSprite.armorLevelCosts[BattleSprite.levels[1] - 1]);
				// Tooltips sit below both weapon cards, so they get two card heights less room.
				int h = 2 * this.equipSlots[0].getItemHeight();
				this.equipSlots[0].setTooltip(this.originX + 2, this.originY + h + 10, width, height - h,
						this.weaponHint);
				this.equipSlots[1].setTooltip(this.originX + 2, this.originY + h + 10, width, height - h,
						this.defenseHint);
				this.equipSlots[0].setIcon(ImageRes.imgUi9, this.originX + 5, BattleGame.screenHeight - 40);
				this.equipSlots[1].setIcon(ImageRes.imgUi9, this.originX + 5, BattleGame.screenHeight - 40);
				this.equipMenu = new Menu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte) 0);
				this.equipMenu.setSoftKeys((byte) 0, (byte) 1);
				this.equipMenu.listener = this;
				this.equipMenu.setTitle(this.menuTitles[0]);
				this.equipMenu.addItems(this.equipSlots);
				this.equipMenu.layoutAndShow(false);
				GameCanvas.instance.pushScreen(this.equipMenu, false);
			} else if (selected == 1) {
				// Build skill sub-menu with four entries (skills 0-3)
				this.skillSlots = new ProgressCard[4];
				this.skillSlots[0] = new ProgressCard(Strings.skillNames[0] + Strings.levelNames[BattleSprite.playerSkillLevels[0] - 1],
						BattleSprite.skillXp[0],
						BattleSprite.playerSkillLevels[0] == 5 ? BattleSprite.skillLevelCosts[3]
								: BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[0] - 1]);
				this.skillSlots[1] = new ProgressCard(Strings.skillNames[1] + Strings.levelNames[BattleSprite.playerSkillLevels[1] - 1],
						BattleSprite.skillXp[1],
						BattleSprite.playerSkillLevels[1] == 5 ? BattleSprite.skillLevelCosts[3]
								: BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[1] - 1]);
				this.skillSlots[2] = new ProgressCard(Strings.skillNames[2] + Strings.levelNames[BattleSprite.playerSkillLevels[2] - 1],
						BattleSprite.skillXp[2],
						BattleSprite.playerSkillLevels[2] == 5 ? BattleSprite.skillLevelCosts[3]
								: BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[2] - 1]);
				this.skillSlots[3] = new ProgressCard(Strings.skillNames[3] + Strings.levelNames[BattleSprite.playerSkillLevels[3] - 1],
						BattleSprite.skillXp[3],
						BattleSprite.playerSkillLevels[3] == 5 ? BattleSprite.skillLevelCosts[3]
								: BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[3] - 1]);
				this.skillSlots[0].setIcon(ImageRes.imgUi9, this.originX + 5, BattleGame.screenHeight - 40);
				this.skillSlots[1].setIcon(ImageRes.imgUi9, this.originX + 5, BattleGame.screenHeight - 40);
				this.skillSlots[2].setIcon(ImageRes.imgUi9, this.originX + 5, BattleGame.screenHeight - 40);
				this.skillSlots[3].setIcon(ImageRes.imgUi9, this.originX + 5, BattleGame.screenHeight - 40);
				this.skillMenu = new Menu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte) 0);
				this.skillMenu.setSoftKeys((byte) 0, (byte) 1);
				this.skillMenu.listener = this;
				this.skillMenu.setTitle(this.menuTitles[1]);
				this.skillMenu.addItems(this.skillSlots);
				this.skillMenu.layoutAndShow(false);
				GameCanvas.instance.pushScreen(this.skillMenu, false);
			}
		}
	}

	/**
	 * Handles a selection in one of the sub-screens.
	 * <ul>
	 * <li>If the source is noPointsDialog or levelUpDialog, the dialog is popped.</li>
	 * <li>Otherwise, if resource 1 is exhausted, noPointsDialog is pushed.</li>
	 * <li>Else the selected card's progress is advanced by one, spending one
	 * unit of resource 1; when the progress is full and the level is below 5,
	 * the level is raised and levelUpDialog is pushed.</li>
	 * </ul>
	 */
	@Override
	public final void onConfirm(GameScreen screen) {
		// Taps from the two dialogs only close them. Taps from the sub-menus spend points.
		if (screen != this.noPointsDialog && screen != this.levelUpDialog) {
			// Selection in one of the upgrade sub-menus
			if (screen == this.equipMenu) {
				// A point must be available before any progress is made. At 0 or below, only the
				// notice dialog opens.
				if (BattleGame.resources[1] <= 0) {
					this.noPointsDialog = new Dialog(Strings.noPointsText, null, (byte) 0, (byte) -1, (byte) 0, 0, 0);
					this.noPointsDialog.listener = this;
					GameCanvas.instance.pushScreen(this.noPointsDialog, false);
				} else {
					switch (this.equipMenu.getSelectedIndex()) {
					case 0:
						// Once progress is full, taps change nothing and spend no point. This is
						// what stops spending at level 5, where progress is never reset.
						if (this.equipSlots[0].current < this.equipSlots[0].total) {
							// The card progress and the saved levelXp are kept equal after every
							// step.
							BattleSprite.levelXp[0] = ++this.equipSlots[0].current;
							this.equipSlots[0].setProgress(this.equipSlots[0].current, this.equipSlots[0].total);
							// A level-up happens only on the step that fills the bar, and only
							// below level 5.
							if (this.equipSlots[0].current >= this.equipSlots[0].total
									&& BattleSprite.levels[0] < 5) {
								BattleSprite.levels[0]++;
								BattleGame.player.refreshAttack();
								// The status panel labels are refreshed so the new level and stats
								// show there at once.
								game.core.GameScreen.instance.homeMenu.statusPanel.refreshLabels();
								this.equipSlots[0].setTitle(Strings.weaponNames[BattleSprite.levels[0] - 1]);
								// New slots unlock only at weapon levels 2, 4 and 5.
								if (BattleSprite.levels[0] == 2) {
									ActionHandler.unlockReward((byte) 7, false);
								} else if (BattleSprite.levels[0] == 4) {
									ActionHandler.unlockReward((byte) 8, false);
								} else if (BattleSprite.levels[0] == 5) {
									ActionHandler.unlockReward((byte) 9, false);
								}
								// Below level 5, progress restarts at 0 against the next level's
								// cost. At level 5 the bar stays full.
								if (BattleSprite.levels[0] != 5) {
									this.equipSlots[0].current = 0;
									BattleSprite.levelXp[0] = this.equipSlots[0].current;
									this.equipSlots[0].setProgress(this.equipSlots[0].current,
											BattleSprite.weaponLevelCosts[BattleSprite.levels[0] - 1]);
								}
								// The level has already been raised, so levels - 2 picks the text.
								// Reaching level 2 uses text 0.
								this.levelUpDialog = new Dialog(Strings.weaponUpgradeTexts[BattleSprite.levels[0] - 2], null, (byte) 0,
										(byte) -1, (byte) 0, 0, 0);
								this.levelUpDialog.listener = this;
								GameCanvas.instance.pushScreen(this.levelUpDialog, true);
								BattleGame.player.applySword(1, BattleSprite.levels[0] - 1);
							}
							// Exactly one point is spent per accepted tap, including the tap that
							// levels up.
							BattleGame.resources[1]--;
							// The cached points string is rebuilt whenever the count changes.
							Strings.pointsText = null;
							Strings.pointsText = BattleGame.resources[1] + "";
						}
						break;
					case 1:
						if (this.equipSlots[1].current < this.equipSlots[1].total) {
							BattleSprite.levelXp[1] = ++this.equipSlots[1].current;
							this.equipSlots[1].setProgress(this.equipSlots[1].current, this.equipSlots[1].total);
							if (this.equipSlots[1].current >= this.equipSlots[1].total
									&& BattleSprite.levels[1] < 5) {
								BattleSprite.levels[1]++;
								BattleGame.player.refreshDefense();
								game.core.GameScreen.instance.homeMenu.statusPanel.refreshLabels();
								this.equipSlots[1].setTitle(Strings.armorNames[BattleSprite.levels[1] - 1]);
								if (BattleSprite.levels[1] != 5) {
									this.equipSlots[1].current = 0;
									BattleSprite.levelXp[1] = this.equipSlots[1].current;
									this.equipSlots[1].setProgress(this.equipSlots[1].current,
											BattleSprite.armorLevelCosts[BattleSprite.levels[1] - 1]);
								}
								// Armour uses one shared level-up text for every level.
								this.levelUpDialog = new Dialog(Strings.armorUpgradeText, null, (byte) 0, (byte) -1, (byte) 0, 0, 0);
								this.levelUpDialog.listener = this;
								GameCanvas.instance.pushScreen(this.levelUpDialog, true);
							}
							BattleGame.resources[1]--;
							Strings.pointsText = null;
							Strings.pointsText = BattleGame.resources[1] + "";
						}
						break;
					}
				}
			} else if (screen == this.skillMenu) {
				if (BattleGame.resources[1] <= 0) {
					this.noPointsDialog = new Dialog(Strings.noPointsText, null, (byte) 0, (byte) -1, (byte) 0, 0, 0);
					this.noPointsDialog.listener = this;
					GameCanvas.instance.pushScreen(this.noPointsDialog, false);
				} else {
					switch (this.skillMenu.getSelectedIndex()) {
					case 0:
						if (this.skillSlots[0].current < this.skillSlots[0].total) {
							// Skills follow the same rules as equipment: step, store to skillXp,
							// level up when full and below 5, then spend one point.
							this.skillSlots[0].current++;
							BattleSprite.skillXp[0] = this.skillSlots[0].current;
							this.skillSlots[0].setProgress(this.skillSlots[0].current, this.skillSlots[0].total);
							if (this.skillSlots[0].current >= this.skillSlots[0].total
									&& BattleSprite.playerSkillLevels[0] < 5) {
								BattleSprite.playerSkillLevels[0]++;
								BattleGame.player.upgradeEquip((byte) 0);
								this.skillSlots[0]
										.setTitle(Strings.skillNames[0] + Strings.levelNames[BattleSprite.playerSkillLevels[0] - 1]);
								if (BattleSprite.playerSkillLevels[0] != 5) {
									this.skillSlots[0].current = 0;
									BattleSprite.skillXp[0] = this.skillSlots[0].current;
									this.skillSlots[0].setProgress(this.skillSlots[0].current,
											BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[0] - 1]);
								}
								// The level-up text depends only on which skill it is, not on the
								// new level.
								this.levelUpDialog = new Dialog(Strings.skillUpgradeTexts[0], null, (byte) 0, (byte) -1, (byte) 0, 0,
										0);
								this.levelUpDialog.listener = this;
								GameCanvas.instance.pushScreen(this.levelUpDialog, true);
							}
							BattleGame.resources[1]--;
							Strings.pointsText = null;
							Strings.pointsText = BattleGame.resources[1] + "";
						}
						break;
					case 1:
						if (this.skillSlots[1].current < this.skillSlots[1].total) {
							this.skillSlots[1].current++;
							BattleSprite.skillXp[1] = this.skillSlots[1].current;
							this.skillSlots[1].setProgress(this.skillSlots[1].current, this.skillSlots[1].total);
							if (this.skillSlots[1].current >= this.skillSlots[1].total
									&& BattleSprite.playerSkillLevels[1] < 5) {
								BattleSprite.playerSkillLevels[1]++;
								BattleGame.player.upgradeEquip((byte) 1);
								this.skillSlots[1]
										.setTitle(Strings.skillNames[1] + Strings.levelNames[BattleSprite.playerSkillLevels[1] - 1]);
								if (BattleSprite.playerSkillLevels[1] != 5) {
									this.skillSlots[1].current = 0;
									BattleSprite.skillXp[1] = this.skillSlots[1].current;
									this.skillSlots[1].setProgress(this.skillSlots[1].current,
											BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[1] - 1]);
								}
								this.levelUpDialog = new Dialog(Strings.skillUpgradeTexts[1], null, (byte) 0, (byte) -1, (byte) 0, 0,
										0);
								this.levelUpDialog.listener = this;
								GameCanvas.instance.pushScreen(this.levelUpDialog, true);
							}
							BattleGame.resources[1]--;
							Strings.pointsText = null;
							Strings.pointsText = BattleGame.resources[1] + "";
						}
						break;
					case 2:
						if (this.skillSlots[2].current < this.skillSlots[2].total) {
							this.skillSlots[2].current++;
							BattleSprite.skillXp[2] = this.skillSlots[2].current;
							this.skillSlots[2].setProgress(this.skillSlots[2].current, this.skillSlots[2].total);
							if (this.skillSlots[2].current >= this.skillSlots[2].total
									&& BattleSprite.playerSkillLevels[2] < 5) {
								BattleSprite.playerSkillLevels[2]++;
								BattleGame.player.upgradeEquip((byte) 2);
								this.skillSlots[2]
										.setTitle(Strings.skillNames[2] + Strings.levelNames[BattleSprite.playerSkillLevels[2] - 1]);
								if (BattleSprite.playerSkillLevels[2] != 5) {
									this.skillSlots[2].current = 0;
									BattleSprite.skillXp[2] = this.skillSlots[2].current;
									this.skillSlots[2].setProgress(this.skillSlots[2].current,
											BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[2] - 1]);
								}
								this.levelUpDialog = new Dialog(Strings.skillUpgradeTexts[2], null, (byte) 0, (byte) -1, (byte) 0, 0,
										0);
								this.levelUpDialog.listener = this;
								GameCanvas.instance.pushScreen(this.levelUpDialog, true);
							}
							BattleGame.resources[1]--;
							Strings.pointsText = null;
							Strings.pointsText = BattleGame.resources[1] + "";
						}
						break;
					case 3:
						if (this.skillSlots[3].current < this.skillSlots[3].total) {
							this.skillSlots[3].current++;
							BattleSprite.skillXp[3] = this.skillSlots[3].current;
							this.skillSlots[3].setProgress(this.skillSlots[3].current, this.skillSlots[3].total);
							if (this.skillSlots[3].current >= this.skillSlots[3].total
									&& BattleSprite.playerSkillLevels[3] < 5) {
								BattleSprite.playerSkillLevels[3]++;
								BattleGame.player.upgradeEquip((byte) 3);
								this.skillSlots[3]
										.setTitle(Strings.skillNames[3] + Strings.levelNames[BattleSprite.playerSkillLevels[3] - 1]);
								if (BattleSprite.playerSkillLevels[3] != 5) {
									this.skillSlots[3].current = 0;
									BattleSprite.skillXp[3] = this.skillSlots[3].current;
									this.skillSlots[3].setProgress(this.skillSlots[3].current,
											BattleSprite.skillLevelCosts[BattleSprite.playerSkillLevels[3] - 1]);
								}
								this.levelUpDialog = new Dialog(Strings.skillUpgradeTexts[3], null, (byte) 0, (byte) -1, (byte) 0, 0,
										0);
								this.levelUpDialog.listener = this;
								GameCanvas.instance.pushScreen(this.levelUpDialog, true);
							}
							BattleGame.resources[1]--;
							Strings.pointsText = null;
							Strings.pointsText = BattleGame.resources[1] + "";
						}
						break;
					}
				}
			}
		} else {
			// Dialog dismissed — pop it
			GameCanvas.instance.popScreen(false);
			this.noPointsDialog = null;
			this.levelUpDialog = null;
		}
	}

	/**
	 * Forwards a pointer tap to the given sub-screen and, for the upgrade
	 * sub-menus, calls onConfirm if the tap was consumed.
	 */
	@Override
	public final boolean onPointer(GameScreen screen, int x, int y) {
		// Only taps consumed by an upgrade sub-menu lead to spending. Taps on other screens are
		// just forwarded.
		if (screen == this.equipMenu) {
			if (screen.handlePointer(x, y)) {
				this.onConfirm(screen);
			}
		} else if (screen == this.skillMenu) {
			if (screen.handlePointer(x, y)) {
				this.onConfirm(screen);
			}
		} else {
			screen.handlePointer(x, y);
		}
		return false;
	}

	/**
	 * Pops the top screen off the screen stack.
	 */
	@Override
	public final void onCancel(GameScreen screen) {
		GameCanvas.instance.popScreen(false);
	}

	/**
	 * Forwards pointer tap to menuList; opens the selected tab sub-menu.
	 *
	 * @return always false
	 */
	@Override
	public final boolean handlePointer(int x, int y) {
		if (this.menuList.handlePointer(x, y)) {
			this.openSelected();
		}
		return false;
	}

	/**
	 * Lays out the tab-selector menu and the info panel.
	 * Sets infoBox to tabDescriptions[0] (the equipment description).
	 */
	@Override
	public final void onShow() {
		int top = this.originY;
		// Allocate Menu for equipment / skill tab selector
		this.menuList = new Menu(this.originX + 8, top, 
				this.width - 16, GameCanvas.fontHeight + 4 + 1 << 2, (byte) 1);
		this.menuList.addTexts(this.menuTitles);
		// Allocate ScrollText info panel displaying tab hints
		int infoH = GameCanvas.fontHeight + 4 + 2 << 1;
		// The info box is anchored to the bottom of the content area with a 10 px margin.
		this.infoBox = new ScrollText(this.originX + 8, top + this.height - infoH - 10, this.width - 16, infoH);
		this.infoBox.setTextPadded(this.tabDescriptions[0], 6);
		this.infoBox.setStyle((byte) 1);
	}

	/**
	 * Forwards to onConfirm.
	 */
	@Override
	public final void onFire(GameScreen screen) {
		// The fire key goes through the same path as a confirm.
		this.onConfirm(screen);
	}

	/**
	 * Forwards key to menuList; on keys 1 and 2 updates infoBox to the
	 * description of the selected tab.
	 */
	@Override
	public final void onKey(int keyCode) {
		this.menuList.onKey(keyCode);
		// The selected index goes straight into tabDescriptions, so it must be 0 or 1.
		if (keyCode == 1 || keyCode == 2) {
			this.infoBox.setText(this.tabDescriptions[this.menuList.getSelectedIndex()]);
		}
	}

	/** Release all menu and text references. */
	@Override
	public final void onDispose() {
		// Release the tab selector menu
		this.menuList = null;
		// Release the info panel
		this.infoBox = null;
		// Release the tab description string array
		this.tabDescriptions = null;
		// Release the tab label string array
		this.menuTitles = null;
		// Release the weapon/armour sub-menu reference
		this.equipMenu = null;
		// Release the skill sub-menu reference
		this.skillMenu = null;
	}

	/**
	 * Draws the tab-selector menu and the info panel.
	 * <ul>
	 * <li>menuList draws the two tab entries ("装备技能" / "攻击技能").</li>
	 * <li>infoBox draws the description of the currently selected tab.</li>
	 * </ul>
	 */
	@Override
	public final void paintContent(Graphics g) {
		// Draw the equipment/skill tab selector
		this.menuList.paintContent(g);
		// Draw the info panel below with the selected tab description
		this.infoBox.paintContent(g);
	}
}
