package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This is the game's script. Screens queue commands with run, and the canvas carries them out one
 * a frame. While anything is queued or shown, busy is set and the keys come here.
 * <ul>
 * <li>info TEXT [TICKS MODE]: a box until a key, or until TICKS frames pass (MODE has no reader
 * here)</li>
 * <li>say SPEAKER TEXT: a dialogue box until a key; speaker -1 has no name</li>
 * <li>ptext KIND ID: purchase prompt ID of /ptext.bin, with 购买 and 取消 on the soft keys, setting
 * result to 1 or 0 (KIND has no reader here)</li>
 * <li>if result=N ... end: the block runs only when result is N; blocks nest</li>
 * <li>sendmsg CODE COUNT FLAG: puts COUNT messages on the server's queue and waits until they have
 * gone; result is 1 when all were sent, else 0 (FLAG has no reader here)</li>
 * <li>money N: adds N to gold</li>
 * <li>stage N POS: leaves the screen for stage N; the only stage here is the way in</li>
 * </ul>
 * In texts the two characters \n start a new line.
 */
final class Script {
   public boolean busy = false;
   public int gold = 0;
   public Vector slots = new Vector();
   public SmsServer server = new SmsServer();
   private GameCanvas canvas = null;
   private Vector queue = new Vector();
   private int result = 0;
   /**
    * This is the text of the box shown, null while none is.
    */
   private String boxText = null;
   private boolean boxIsPrompt = false;
   private int boxTicks = 0;
   private int messagesWanted = 0;

   Script(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public void run(String[] cmd, boolean now) {
      this.queue.addElement(cmd);
      this.busy = true;
   }

   void update() {
      if (this.boxText != null) {
         if (this.boxTicks > 0 && --this.boxTicks == 0) {
            this.boxText = null;
         }
      } else if (this.messagesWanted > 0) {
         if (this.server.queue.count == 0) {
            this.result = this.server.sent == this.messagesWanted ? 1 : 0;
            this.messagesWanted = 0;
         }
      } else if (this.queue.size() > 0) {
         String[] cmd = (String[])this.queue.elementAt(0);
         this.queue.removeElementAt(0);
         this.execute(cmd);
      }

      this.updateBusy();
   }

   private void updateBusy() {
      this.busy = this.boxText != null || this.messagesWanted > 0 || this.queue.size() > 0;
   }

   private void execute(String[] cmd) {
      if (cmd[0].equals("info")) {
         this.show(cmd[1], false);
         this.boxTicks = cmd.length > 2 ? Integer.parseInt(cmd[2]) : 0;
      } else if (cmd[0].equals("say")) {
         this.show(cmd[2], false);
      } else if (cmd[0].equals("ptext")) {
         this.show(prompt(cmd[2]), true);
      } else if (cmd[0].equals("if")) {
         if (!cmd[1].equals("result=" + this.result)) {
            // skip the block, up to its own end
            for(int depth = 1; depth > 0; this.queue.removeElementAt(0)) {
               String next = ((String[])this.queue.elementAt(0))[0];
               if (next.equals("if")) {
                  ++depth;
               } else if (next.equals("end")) {
                  --depth;
               }
            }
         }
      } else if (cmd[0].equals("sendmsg")) {
         this.messagesWanted = Integer.parseInt(cmd[2]);
         this.server.send(cmd[1], this.messagesWanted);
      } else if (cmd[0].equals("money")) {
         this.gold += Integer.parseInt(cmd[1]);
      } else if (cmd[0].equals("stage")) {
         this.canvas.closeBattle();
      }
   }

   private void show(String text, boolean isPrompt) {
      this.boxText = text;
      this.boxIsPrompt = isPrompt;
      this.boxTicks = 0;
   }

   /**
    * Returns the text of a purchase prompt: /ptext.bin has a line a prompt, its id, a space and the
    * text.
    */
   private static String prompt(String id) {
      try {
         String[] lines = UiUtil.readLines("/ptext.bin");

         for(int i = 0; i < lines.length; ++i) {
            if (lines[i].startsWith(id + " ")) {
               return lines[i].substring(id.length() + 1);
            }
         }
      } catch (IOException e) {
         System.err.println("ptext:" + e.toString());
      }

      return "";
   }

   void onKey(int keycode) {
      if (this.boxText != null) {
         if (this.boxIsPrompt) {
            if (keycode != -6 && keycode != -7) {
               return;
            }

            this.result = keycode == -6 ? 1 : 0;
         }

         this.boxText = null;
         this.updateBusy();
      }
   }

   /**
    * Draws the box shown over the screen, wrapping its text at the box's edge and at each \n.
    */
   void paint(Graphics g) {
      if (this.boxText != null) {
         Vector lines = new Vector();
         StringBuffer line = new StringBuffer();

         for(int i = 0; i < this.boxText.length(); ++i) {
            if (this.boxText.startsWith("\\n", i)) {
               lines.addElement(line.toString());
               line.setLength(0);
               ++i;
            } else {
               if ((line.length() + 1) * TextMetrics.charWidth > 190) {
                  lines.addElement(line.toString());
                  line.setLength(0);
               }

               line.append(this.boxText.charAt(i));
            }
         }

         lines.addElement(line.toString());
         int height = lines.size() * TextMetrics.lineHeight + 20;
         g.setClip(0, 0, 240, 320);
         UiUtil.drawPanel(g, 20, 160 - height / 2, 200, height, UiUtil.panelImage);

         for(int i = 0; i < lines.size(); ++i) {
            g.drawString((String)lines.elementAt(i), 25, 170 - height / 2 + i * TextMetrics.lineHeight, 20);
         }

         if (this.boxIsPrompt) {
            int footerY = 320 - TextMetrics.lineHeight - 10;
            UiUtil.drawPanel(g, 0, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 10, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            g.drawString("购买", 5, footerY + 5, 20);
            g.drawString("取消", 240 - (TextMetrics.charWidth << 1) - 5, footerY + 5, 20);
         }
      }
   }
}
