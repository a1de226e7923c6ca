package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a sprite animation. Its frames are parts of the image at the prefix plus ".png", and the
 * .sp2 file lists them in its plainest form: a CRLF line a sequence, and in it four comma-ended
 * integers a frame, the x, y, width and height of its part of the image.
 */
final class Animation {
   private Image image = null;
   private int[][] sequences = null;
   private int sequence = 0;
   private int frame = 0;
   private boolean loop = false;

   public Animation(String sp2Path, String imagePrefix, boolean loop) {
      this.loop = loop;

      try {
         String[] lines = UiUtil.readLines(sp2Path);
         this.sequences = new int[lines.length][];

         for(int i = 0; i < lines.length; ++i) {
            this.sequences[i] = UiUtil.readInts(lines[i]);
         }

         this.image = Image.createImage(imagePrefix + ".png");
      } catch (IOException e) {
         System.err.println("animation:" + e.toString());
      }
   }

   /**
    * Draws the current frame centred at x, y, leaving the clip as it was found.
    */
   public void draw(Graphics g, int x, int y) {
      int[] frames = this.sequences[this.sequence];
      int at = this.frame * 4;
      int left = x - frames[at + 2] / 2;
      int top = y - frames[at + 3] / 2;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect(left, top, frames[at + 2], frames[at + 3]);
      g.drawImage(this.image, left - frames[at], top - frames[at + 1], 20);
      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Advances a frame; at the end of the sequence it starts again when looping, else it stays.
    */
   public void update() {
      if ((this.frame + 1) * 4 < this.sequences[this.sequence].length) {
         ++this.frame;
      } else if (this.loop) {
         this.frame = 0;
      }
   }

   public void setSequence(int n) {
      this.sequence = n;
      this.frame = 0;
   }

   public void release() {
      this.image = null;
   }
}
