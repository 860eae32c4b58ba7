import app.game.GameCanvas;
import game.core.BattleGame;
import game.core.TitleScreen;

import com.a.a.e.j;
import com.a.a.e.k;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   static GameCanvas gameCanvas;
   j displayManager;

   @Override
   protected void startApp() {
      try {
         // The canvas is static, so a later startApp after a pause only resumes it and never
         // builds a second loop.
         if(gameCanvas == null) {
            BattleGame.initGame();
            this.displayManager = j.b(this);
            gameCanvas = GameCanvas.getInstance(this);
            gameCanvas.startLoop();
            // The loop thread pushes this screen on a later frame, so the loop may start before
            // any screen is set.
            gameCanvas.setPendingScreen(new TitleScreen());
            this.displayManager.a((k)gameCanvas);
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
