/*
 * Drives the title menu through the emulator on a 128 x 160 screen. Each test reaches the title
 * menu, opens an entry by its index, waits for that entry's screen to be on top, checks it, and
 * goes back to the title with the right soft key. Entries 3 and 4 both use title.helpScreen; entry
 * 1 opens the slot dialog.
 */
package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.ui.Dialog;
import app.ui.ScrollText;
import org.junit.Test;

/** About, help and load from the title menu, on a small screen where the help text and the slot list overflow. */
public class MenuScreensTest {
    @Test
    public void aboutAndHelpShowTheirTextsAndScroll() {
        start(128, 160);
        toMenu(SOFT_LEFT);
        TitleScreen title = TitleScreen.instance;
        open(3);
        await(() -> top() == title.helpScreen);
        // Entry 3 only needs some text, while entry 4's text must overflow so that scrolling can
        // be checked.
        assertTrue(((ScrollText) title.helpScreen.getSelected()).totalLines > 0);
        press(SOFT_RIGHT, () -> top() == title);

        open(4);
        await(() -> top() == title.helpScreen);
        ScrollText help = (ScrollText) title.helpScreen.getSelected();
        assertTrue(help.totalLines > help.visibleLines);
        press(DOWN);
        // Uses await rather than assert, since the scroll may show up only on a later frame.
        await(() -> help.firstLine == 1);
        press(UP);
        await(() -> help.firstLine == 0);
        press(SOFT_RIGHT, () -> top() == title);
    }

    @Test
    public void loadListsThreeEmptySlotsAndWarnsOnOne() {
        start(128, 160);
        toMenu(SOFT_LEFT);
        TitleScreen title = TitleScreen.instance;
        open(1);
        await(() -> top() == title.slotDialog);
        // -1 marks an empty slot, so a fresh store lists all three as empty.
        assertArrayEquals(new int[] {-1, -1, -1}, title.slotStatus);
        press(DOWN, () -> title.slotMenu.getSelectedIndex() == 1);
        press(DOWN, () -> title.slotMenu.getSelectedIndex() == 2);
        assertEquals(1, field(title.slotMenu, "scrollTop")); // the third slot does not fit under the first two
        // FIRE on an empty slot opens a warning dialog over the slot dialog, and its left soft key
        // returns to the slot list.
        press(FIRE, () -> top() instanceof Dialog && top() != title.slotDialog);
        press(SOFT_LEFT, () -> top() == title.slotDialog);
        press(SOFT_RIGHT, () -> top() == title);
    }
}
