package unnamed;

import Engine.Midlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * This is the game's one canvas, drawn for a 240 × 320 screen. It holds the script, the profile
 * and the current screen. While active it runs a frame loop: each frame runs the script, then the
 * screen's update, then a repaint. Frames are handed to the display's event thread with
 * callSerially, where keys and repaints run too, so no two of them overlap.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static final int FRAME_MILLIS = 50;
   public Script script = null;
   public Profile profile = null;
   BaseScreen screen = null;
   private Midlet midlet = null;
   private volatile Thread frameLoop = null;

   public GameCanvas(Midlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      BaseScreen.canvas = this;
      this.script = new Script(this);
      this.profile = new Profile();

      try {
         // /player.bin holds the player's state: the gold on the first line, the five rows of
         // achievement flags on the next five, then a hero a line.
         String[] lines = UiUtil.readLines("/player.bin");
         this.script.gold = UiUtil.readInts(lines[0])[0];

         for(int i = 0; i < this.profile.flags.length; ++i) {
            this.profile.flags[i] = UiUtil.readInts(lines[1 + i]);
         }

         for(int i = 1 + this.profile.flags.length; i < lines.length; ++i) {
            this.script.slots.addElement(new HeroSlot(UiUtil.readInts(lines[i])));
         }
      } catch (IOException e) {
         System.err.println("player:" + e.toString());
      }
   }

   /**
    * Creates the arena. The Midlet calls it once the canvas is current, because the community
    * client keeps the current screen as the one it returns to.
    */
   public void createScreen() {
      this.screen = new ArenaScene(this.midlet);
   }

   /**
    * Enters the arena from the way in: 0 the arena, 1 a free challenge, 2 the achievement list.
    */
   public void open(int way) {
      ArenaScene arena = (ArenaScene)this.screen;
      arena.freeChallenge = way == 1;
      arena.state = way == 2 ? 7 : 1;
      Display.getDisplay(this.midlet).setCurrent(this);
      arena.enter();
   }

   /**
    * Leaves the screen for the way in, as a closed battle does.
    */
   public void closeBattle() {
      this.screen.leave();
      this.midlet.showWayIn();
   }

   public void setActive(boolean active) {
      if (!active) {
         this.frameLoop = null;
      } else if (this.frameLoop == null) {
         final Display display = Display.getDisplay(this.midlet);
         this.frameLoop = new Thread() {
            public void run() {
               while(GameCanvas.this.frameLoop == this) {
                  display.callSerially(GameCanvas.this);

                  try {
                     Thread.sleep(FRAME_MILLIS);
                  } catch (InterruptedException e) {
                  }
               }
            }
         };
         this.frameLoop.start();
      }
   }

   /**
    * One frame, on the event thread. A script command may leave the screen, and then the frame
    * ends there.
    */
   public void run() {
      if (this.frameLoop != null) {
         this.script.update();
         if (this.frameLoop != null) {
            this.screen.update();
            this.repaint();
         }
      }
   }

   protected void paint(Graphics g) {
      if (this.frameLoop != null) {
         this.screen.paint(g);
         this.script.paint(g);
      }
   }

   protected void keyPressed(int keyCode) {
      if (this.frameLoop != null) {
         if (this.script.busy) {
            this.script.onKey(keyCode);
         } else {
            this.screen.onKey(keyCode);
         }
      }
   }

   protected void pointerPressed(int x, int y) {
      if (this.frameLoop != null && !this.script.busy) {
         this.screen.onPointer(x, y);
      }
   }
}
