package unnamed;

import javax.microedition.lcdui.Font;

/**
 * This is the size of a character of the default font, in which the screens lay out their texts.
 */
final class TextMetrics {
   public static final short charWidth = (short)Font.getDefaultFont().charWidth('国');
   public static final short lineHeight = (short)Font.getDefaultFont().getHeight();
}
