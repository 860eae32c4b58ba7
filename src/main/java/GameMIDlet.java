/*
 * Starts the game on the first startApp call: it initialises BattleGame, creates the canvas
 * singleton, starts its loop thread, queues the title screen and shows the canvas. Later calls
 * only resume the canvas, and pauseApp suspends it.
 */
import app.game.GameCanvas;
import game.core.BattleGame;
import game.core.TitleScreen;

import javax.microedition.lcdui.Display;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   static GameCanvas gameCanvas;
   Display displayManager;

   @Override
   protected void startApp() {
      try {
         // gameCanvas is static, so a restart after pauseApp skips setup and only calls
         // showNotify.
         if(gameCanvas == null) {
            BattleGame.initGame();
            this.displayManager = Display.getDisplay(this);
            gameCanvas = GameCanvas.getInstance(this);
            gameCanvas.startLoop();
            gameCanvas.setPendingScreen(new TitleScreen());
            this.displayManager.setCurrent(gameCanvas);
         } else {
            gameCanvas.showNotify();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   protected void pauseApp() {
      gameCanvas.hideNotify();
   }

   @Override
   protected void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
