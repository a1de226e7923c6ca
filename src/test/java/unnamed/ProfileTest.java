/*
 * Logs in as 10001 and opens the profile before and after a score upload from the menu, then
 * scrolls the uploaded record to its end and back.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

/** The own profile, logged in as 10001, who has uploaded nothing yet. */
public class ProfileTest {
   @Test
   public void profileIsFetchedThenShowsTheUploadedRecordWithTheHerosEquipment() {
      start("10001");
      ArenaScene arena = enter(0);
      menu(1);
      assertEquals(0, arena.state);
      waitFor(() -> arena.state == 2);
      // Before any upload the fetched record carries no game data, so the profile reports the user
      // as not found.
      assertTrue(shown().contains("未找到用户信息"));
      press(RIGHT_SOFT);
      menu(4);
      waitShown("恭喜您上传成绩成功");
      press(FIRE);
      idle();
      menu(1);
      String text = shown();
      for (String s : new String[]{"昵称：逍遥子", "最高分：277", "玄铁重剑", "烈焰斩", "金刚护体", "？？？？"}) {
         assertTrue(text, text.contains(s));
      }
      // the achievements come into view further down
      press(DOWN, 8);
      text = shown();
      assertTrue(text, text.contains("剑气纵横") && text.contains("富甲天下"));
      press(DOWN, 9);
      // Seventeen presses in all stop at offset 16, so one press up gives 15.
      assertEquals(16, getInt(arena, "scrollOffset"));
      press(UP);
      assertEquals(15, getInt(arena, "scrollOffset"));
      press(RIGHT_SOFT);
      assertEquals(1, arena.state);
   }
}
