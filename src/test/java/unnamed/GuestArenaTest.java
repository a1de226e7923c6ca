/*
 * Drives one arena, entered by the first way in with nobody logged in, through the profile, the
 * player list, a player's detail and a won battle's upload. All the tests share the static arena
 * and end back at the menu, state 1. Replies from the QQ client come after a delay, so they are
 * awaited with waitFor or waitShown.
 */
package unnamed;

import QQForum.PlayerInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

/** The profile, the arena list, the detail and a win's upload, with nobody logged in to QQ. */
public class GuestArenaTest {
   private static ArenaScene arena;

   @BeforeClass
   public static void startProgram() {
      start(null);
      arena = enter(0);
   }

   private static String first() {
      return ((PlayerInfo[])get(arena, "players"))[0].nickName;
   }

   @Test
   public void profileSaysNotLoggedIn() {
      menu(1);
      waitFor(() -> arena.state == 2);
      assertTrue(shown().contains("您尚未登录QQ社区"));
      press(RIGHT_SOFT);
      assertEquals(1, arena.state);
   }

   @Test
   public void listPagesFourRowsAndAsksForItsKinds() {
      openList();
      assertEquals("风清扬", first());
      String text = shown();
      assertTrue(text, text.contains("岳不群") && !text.contains("小龙女"));
      // logged out, the list holds all seven players: the last four rows are 3 to 6
      press(DOWN, 8);
      // The eight presses stop at the end: three move the cursor from 0 to 3, three more scroll
      // the page from 0 to 3, and the last two do nothing.
      assertEquals(3, getInt(arena, "listCursor"));
      assertEquals(3, getInt(arena, "pageOffset"));
      assertTrue(shown().contains("错误的玩家信息。"));
      press(UP, 4);
      assertEquals(0, getInt(arena, "listCursor"));
      assertEquals(2, getInt(arena, "pageOffset"));
      // Key one asks for a kind that needs a login, so with nobody logged in only a message comes
      // and the list stays in state 3.
      press(49);
      waitShown("您未登录QQ社区");
      press(FIRE);
      idle();
      assertEquals(3, arena.state);
      press(55);
      waitFor(() -> arena.state == 3 && first().equals("林平之"));
      press(57);
      waitFor(() -> arena.state == 3 && first().equals("风清扬"));
      press(RIGHT_SOFT);
      assertEquals(1, arena.state);
   }

   @Test
   public void detailShowsTheCostAndScrollsAndRejectsABadRecord() {
      openList();
      pick(2);
      assertEquals(1, getInt(arena, "subState"));
      assertEquals(180, getInt(arena, "challengeCost"));
      String text = shown();
      assertTrue(text, text.contains("需要花费挑战费180两") && text.endsWith("挑战返回"));
      press(DOWN, 17);
      // Seventeen presses stop at offset 16, the end of the detail, and the soft key labels stay
      // at the bottom.
      assertEquals(16, getInt(arena, "scrollOffset"));
      assertTrue(shown().endsWith("挑战返回"));
      press(RIGHT_SOFT);
      // the cursor stays on its row: two more down is 小龙女, level 10, then 逍遥子, no record
      pick(2);
      assertEquals(100, getInt(arena, "challengeCost"));
      press(RIGHT_SOFT);
      pick(1);
      waitShown("获取对手信息失败！");
      assertEquals(0, getInt(arena, "subState"));
      // A player without a record closes the detail: subState falls back to 0 and no player stays
      // selected.
      assertEquals(-1, getInt(arena, "selectedPlayer"));
      press(FIRE);
      idle();
      press(RIGHT_SOFT);
   }

   @Test
   public void uploadOfAWinFailsWithoutALogin() {
      openList();
      pick(4);
      press(FIRE);
      frames(400);
      assertTrue(shown().contains("上传成绩奖励"));
      int gold = script().gold;
      press(LEFT_SOFT);
      // The client answers an upload with status -1 when nobody is logged in, so the gold comes
      // back unchanged.
      waitShown("很抱歉，上传失败。");
      assertEquals(6, arena.state);
      assertEquals(gold, script().gold);
      press(FIRE);
      press(RIGHT_SOFT);
      press(RIGHT_SOFT);
   }
}
