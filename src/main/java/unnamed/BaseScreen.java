package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This is the base of the game's screens. They share one canvas, which runs the entered screen
 * each frame, paints it and hands it the keys and pointer presses.
 */
abstract class BaseScreen {
   protected static GameCanvas canvas = null;

   /**
    * The soft keys -6 and -7 pass through as they are; every other key becomes its Canvas game
    * action, and a key with no action is 0.
    */
   protected static int keyAction(int keycode) {
      return keycode == -6 || keycode == -7 ? keycode : canvas.getGameAction(keycode);
   }

   public abstract void enter();

   public abstract void leave();

   public abstract void paint(Graphics g);

   public abstract void update();

   public abstract void onKey(int keycode);

   public abstract void onPointer(int x, int y);
}
