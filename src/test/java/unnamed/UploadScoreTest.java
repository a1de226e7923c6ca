/*
 * Logs in as 10001, uploads the score three times from the menu, and after each upload checks what
 * the device stored and what the fetched profile shows. stored reads record 1 of the achievement
 * record store as seven strings, on the display's event thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import QQForum.QQForum_2;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

/** The menu's score upload, logged in as 10001. */
public class UploadScoreTest {
   private static void upload() {
      menu(4);
      waitShown("恭喜您上传成绩成功");
      press(FIRE);
      idle();
   }

   /** Returns what the profile shows, through the fetch that the profile makes. */
   private static String profile() {
      menu(1);
      waitFor(() -> Emulator.arena().state == 2);
      String text = shown();
      press(RIGHT_SOFT);
      return text;
   }

   private static String[] stored() {
      String[] names = new String[7];
      onEventThread(() -> {
         try {
            RecordStore rs = RecordStore.openRecordStore("achievement", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            for (int i = 0; i < names.length; ++i) {
               names[i] = in.readUTF();
            }
            rs.closeRecordStore();
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      return names;
   }

   @Test
   public void uploadStoresTheAchievementsSoTheNextListsOnlyNewOnes() {
      start("10001");
      ArenaScene arena = enter(0);
      upload();
      assertEquals("剑气纵横", stored()[0]);
      assertEquals("？？？", stored()[1]);
      // the stand-in adds a point of honour for each new achievement that an upload names
      String text = profile();
      assertTrue(text, text.contains("荣誉点：2") && text.contains("最高分：277"));
      // The uploaded data string holds eight numbers followed by seven achievement slots, with the
      // unearned ones shown as ？？？.
      assertEquals("800,500,3000,40,1,0,3,-1,剑气纵横,？？？,富甲天下,？？？,？？？,？？？,？？？,",
            ((QQForum_2)get(arena, "forum")).getUserInfo().dataValue);
      upload();
      // The second upload names no new achievement, so the honour stays at 2.
      assertTrue(profile().contains("荣誉点：2"));
      // Setting this flag row earns one more achievement, which the next upload names and which is
      // then stored in slot 1.
      BaseScreen.canvas.profile.flags[1] = new int[]{1, 1, 1};
      upload();
      text = profile();
      assertTrue(text, text.contains("荣誉点：3") && text.contains("最高分：278"));
      assertEquals("独孤求败", stored()[1]);
   }
}
