package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This holds what the screens share: the text colour, the panel image, and the readers of the data
 * files in the resources.
 */
final class UiUtil {
   public static final int textColor = 0xFFFFFF;
   public static Image panelImage = null;
   static Random random = new Random();

   static {
      try {
         panelImage = Image.createImage("/system/panel.png");
      } catch (IOException e) {
         System.err.println("panel:" + e.toString());
      }
   }

   /**
    * Tiles the image over the rectangle and outlines it in the text colour. The clip is left as it
    * was found.
    */
   public static void drawPanel(Graphics g, int x, int y, int w, int h, Image image) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect(x, y, w, h);

      for(int ty = y; ty < y + h; ty += image.getHeight()) {
         for(int tx = x; tx < x + w; tx += image.getWidth()) {
            g.drawImage(image, tx, ty, 20);
         }
      }

      g.setColor(textColor);
      g.drawRect(x, y, w - 1, h - 1);
      g.setClip(clipX, clipY, clipW, clipH);
   }

   public static void drawLabel(Graphics g, String text, int x, int y) {
      g.setColor(textColor);
      g.drawString(text, x, y, 20);
   }

   /**
    * Returns a random number from from up to to, with to left out.
    */
   public static int randomInt(int from, int to) {
      return from + random.nextInt(to - from);
   }

   /**
    * Returns the CRLF-ended lines of a UTF-8 resource; text after the last CRLF is dropped.
    */
   static String[] readLines(String path) throws IOException {
      InputStream is = UiUtil.class.getResourceAsStream(path);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      for(int n = is.read(buffer); n != -1; n = is.read(buffer)) {
         bytes.write(buffer, 0, n);
      }

      is.close();
      String text = new String(bytes.toByteArray(), "UTF-8");
      Vector lines = new Vector();

      for(int start = 0; text.indexOf("\r\n", start) != -1; start = text.indexOf("\r\n", start) + 2) {
         lines.addElement(text.substring(start, text.indexOf("\r\n", start)));
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Returns the comma-ended integers of a line, so "50,7,9," gives 50, 7 and 9.
    */
   static int[] readInts(String line) {
      Vector values = new Vector();

      for(int start = 0; line.indexOf(",", start) != -1; start = line.indexOf(",", start) + 1) {
         values.addElement(line.substring(start, line.indexOf(",", start)));
      }

      int[] result = new int[values.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = Integer.parseInt((String)values.elementAt(i));
      }

      return result;
   }
}
