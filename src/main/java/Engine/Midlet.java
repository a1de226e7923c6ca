package Engine;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * This is the program's start. It makes the game canvas current, creates the arena once the
 * canvas is, and shows the way in: the arena, a free challenge or the achievement list.
 */
public class Midlet extends MIDlet implements CommandListener, Runnable {
   private GameCanvas canvas = null;
   private List wayIn = null;

   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         this.wayIn = new List("神魔竞技场", List.IMPLICIT, new String[]{"进入竞技场", "自由挑战", "玩家成就"}, null);
         this.wayIn.setCommandListener(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         // The display makes the canvas current on its event thread, and run comes after that.
         Display.getDisplay(this).callSerially(this);
      }
   }

   public void run() {
      this.canvas.createScreen();
      this.showWayIn();
   }

   public void showWayIn() {
      Display.getDisplay(this).setCurrent(this.wayIn);
   }

   public void commandAction(Command c, Displayable d) {
      this.canvas.open(this.wayIn.getSelectedIndex());
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
