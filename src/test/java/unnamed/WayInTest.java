/*
 * Starts the program once with nobody logged in and checks the list of three ways in, the menu,
 * the community and ranking pages, the achievement screen and the timeout of a request. Each test
 * ends by waiting until the way-in list is current again, which is where the next test starts
 * from.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

/** The start, the menu and its pages, the achievements, leaving and the wait's timeout. */
public class WayInTest {
   @BeforeClass
   public static void startProgram() {
      start(null);
   }

   private static void backToWayIn() {
      press(RIGHT_SOFT);
      waitFor(() -> current() instanceof List);
   }

   @Test
   public void startReadsTheDataAndOffersTheThreeWaysIn() {
      assertEquals(3, ((List)current()).size());
      ArenaScene arena = enter(0);
      assertEquals(1, arena.state);
      // Ways 0 and 1 both open the menu, state 1, with freeChallenge off and on; way 2 opens state
      // 7.
      assertFalse(arena.freeChallenge);
      assertEquals("2001", get(arena, "gameId"));
      assertEquals("1", get(arena, "anIndex"));
      for (String[] talk : (String[][])get(arena, "battleLines")) {
         assertTrue(talk.length > 0);
      }
      assertEquals(80, ((int[][])get(arena, "rewardTable"))[2][0]);
      backToWayIn();
      arena = enter(1);
      assertTrue(arena.freeChallenge);
      assertEquals(1, arena.state);
      backToWayIn();
      assertEquals(7, enter(2).state);
      backToWayIn();
   }

   @Test
   public void menuShowsFiveEntriesWrapsAndTurns() {
      ArenaScene arena = enter(0);
      String text = shown();
      for (String entry : new String[]{"QQ社区", "英雄履历", "神魔竞技场", "积分排行", "上传成绩"}) {
         assertTrue(text, text.contains(entry));
      }
      press(UP);
      // The menu wraps: up from entry 0 goes to entry 4, the last of the five.
      assertEquals(4, getInt(arena, "menuIndex"));
      press(DOWN);
      assertEquals(0, getInt(arena, "menuIndex"));
      Object cursor = get(arena, "menuAnim");
      int frame = getInt(cursor, "frame");
      frames(1);
      assertNotEquals(frame, getInt(cursor, "frame"));
      backToWayIn();
   }

   @Test
   public void communityAndRankingPagesOpenOverTheGameAndReturn() {
      enter(0);
      menu(0);
      waitFor(() -> current() instanceof Form);
      // With nobody logged in, the community page is a Form holding only the login message, and
      // its back command returns to the canvas.
      assertEquals("您尚未登录QQ社区", ((StringItem)((Form)current()).get(0)).getText());
      press(LEFT_SOFT);
      waitFor(() -> current() == BaseScreen.canvas);
      menu(3);
      waitFor(() -> current() instanceof Form);
      assertEquals("积分排行", current().getTitle());
      // The ranking lists every player by score, highest first, numbered from 1.
      assertTrue(((StringItem)((Form)current()).get(0)).getText().startsWith("1. 风清扬 950分"));
      press(LEFT_SOFT);
      waitFor(() -> current() == BaseScreen.canvas);
      assertEquals(1, arena().state);
      backToWayIn();
   }

   @Test
   public void achievementListFollowsTheProfileFlags() {
      enter(2);
      String text = shown();
      assertTrue(text, text.contains("剑气纵横") && text.contains("富甲天下"));
      assertFalse(text, text.contains("独孤求败") || text.contains("天下无双"));
      int[][] flags = BaseScreen.canvas.profile.flags;
      // A shallow copy is enough because the rows below are replaced, not changed in place.
      // Copying them back restores the shared profile for the later tests.
      int[][] saved = flags.clone();
      flags[1] = new int[]{1};
      flags[3] = new int[0];
      flags[4] = new int[]{2, 1};
      text = shown();
      assertTrue(text, text.contains("独孤求败") && text.contains("天下无双") && text.contains("风云之神"));
      System.arraycopy(saved, 0, flags, 0, flags.length);
      backToWayIn();
   }

   @Test
   public void leavingTheMenuReturnsToTheWayIn() {
      ArenaScene arena = enter(0);
      backToWayIn();
      // Leaving the menu drops its animation, and leaving after the free way in also clears
      // freeChallenge.
      assertNull(get(arena, "menuAnim"));
      arena = enter(1);
      backToWayIn();
      assertFalse(arena.freeChallenge);
      assertNull(get(arena, "menuAnim"));
   }

   @Test
   public void waitWithoutReplyTimesOut() {
      // A ten-minute reply delay keeps the answer from arriving during the test.
      System.setProperty("qq.delay", "600000");
      ArenaScene arena = enter(0);
      menu(1);
      assertEquals(0, arena.state);
      // 241 frames are enough for the wait to give up, which shows state 2 with the timeout
      // message.
      frames(241);
      assertEquals(2, arena.state);
      waitShown("网络超时请稍后重试");
      frames(50);
      assertFalse(script().busy);
      System.clearProperty("qq.delay");
      press(RIGHT_SOFT);
      backToWayIn();
   }
}
