package unnamed;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet headless, as the README's run command does, and works it as a user would. */
final class Emulator {
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, FIRE = -5;

   /** Starts the program with the given QQ login (null: nobody) and waits for the way in. */
   static void start(String user) {
      if (user != null) {
         System.setProperty("qq.user", user);
      }
      Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "Engine.Midlet"});
      waitFor(() -> current() instanceof List);
   }

   static Displayable current() {
      return MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
            ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
   }

   /** Presses and releases a key through the emulator's input, as its keypad does. */
   static void press(int keyCode) {
      J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();
      for (Object b : DeviceFactory.getDevice().getButtons()) {
         J2SEButton button = (J2SEButton)b;
         if (button.getKeyCode() == keyCode) {
            input.buttonPressed(button, '\0');
            input.buttonReleased(button, '\0');
            settle();
            return;
         }
      }
      throw new IllegalArgumentException("no key " + keyCode);
   }

   static void press(int keyCode, int times) {
      for (int i = 0; i < times; ++i) {
         press(keyCode);
      }
   }

   /** Chooses entry n of the way in: 0 the arena, 1 a free challenge, 2 the achievements. */
   static ArenaScene enter(int way) {
      while (((List)current()).getSelectedIndex() != way) {
         press(((List)current()).getSelectedIndex() < way ? DOWN : UP);
      }
      press(FIRE);
      waitFor(() -> current() == BaseScreen.canvas);
      return arena();
   }

   /** Moves the menu cursor to the entry with DOWN and chooses it. */
   static void menu(int entry) {
      for (int i = 0; getInt(arena(), "menuIndex") != entry; ++i) {
         assertTrue("menu stuck in state " + arena().state, i < 5);
         press(DOWN);
      }
      press(FIRE);
   }

   /** Chooses the arena in the menu and waits for its list. */
   static void openList() {
      menu(2);
      waitFor(() -> arena().state == 3 && get(arena(), "players") != null);
   }

   /** Moves the list cursor down by rows and chooses the player there. */
   static void pick(int rows) {
      press(DOWN, rows);
      press(FIRE);
   }

   /** Waits until a paint shows the text. */
   static void waitShown(String text) {
      waitFor(() -> shown().contains(text));
   }

   static ArenaScene arena() {
      return (ArenaScene)BaseScreen.canvas.screen;
   }

   static Script script() {
      return BaseScreen.canvas.script;
   }

   /** Runs r on the display's event thread, where frames, keys and replies run, and waits for it. */
   static void onEventThread(Runnable r) {
      CountDownLatch done = new CountDownLatch(1);
      RuntimeException[] failed = new RuntimeException[1];
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
         try {
            r.run();
         } catch (RuntimeException e) {
            failed[0] = e;
         } finally {
            done.countDown();
         }
      });
      try {
         done.await();
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
      if (failed[0] != null) {
         throw failed[0];
      }
   }

   /** Runs n frames of the canvas at once, as its frame loop would, to pass long waits quickly. */
   static void frames(int n) {
      onEventThread(() -> {
         for (int i = 0; i < n; ++i) {
            BaseScreen.canvas.run();
         }
      });
   }

   /** Makes the game's random numbers the given ones, in turn, each taken modulo its bound. */
   static void rig(int... values) {
      UiUtil.random = new Random() {
         int next = 0;

         public int nextInt(int bound) {
            return values[next++ % values.length] % bound;
         }
      };
   }

   /** Lets the events queued so far run. */
   static void settle() {
      onEventThread(() -> { });
   }

   /** Returns every text that a paint of the canvas shows now, the script's boxes included: a text
    *  counts where its anchor point lies inside the clip. */
   static String shown() {
      StringBuilder text = new StringBuilder();
      J2SEMutableImage image = new J2SEMutableImage(240, 320);
      Graphics2D awt = (Graphics2D)image.getImage().getGraphics();
      awt.setClip(0, 0, 240, 320);
      J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, image) {
         public void drawString(String str, int x, int y, int anchor) {
            if (x >= getClipX() && x < getClipX() + getClipWidth() && y >= getClipY() && y < getClipY() + getClipHeight()) {
               text.append(str);
            }
            super.drawString(str, x, y, anchor);
         }

         public void drawChar(char c, int x, int y, int anchor) {
            drawString(String.valueOf(c), x, y, anchor);
         }
      };
      onEventThread(() -> BaseScreen.canvas.paint(g));
      return text.toString();
   }

   static void waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 60000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /** Waits until the script has nothing queued or shown. */
   static void idle() {
      waitFor(() -> !script().busy);
   }

   static Object get(Object o, String name) {
      try {
         Field f = o.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   static int getInt(Object o, String name) {
      return (Integer)get(o, name);
   }
}
