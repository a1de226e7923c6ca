package unnamed;

import java.util.Random;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

/** Challenges, the upload of a win, a free challenge and the reward roll, as 10001 (power 275). */
public class ChallengeTest {
   @BeforeClass
   public static void startProgram() {
      start("10001");
   }

   @After
   public void backToWayIn() {
      UiUtil.random = new Random();
      while (!(current() instanceof List)) {
         press(RIGHT_SOFT);
         idle();
      }
   }

   /** From the list, challenges the player rows down and plays the battle out. */
   private static ArenaScene challenge(int rows) {
      ArenaScene arena = arena();
      pick(rows);
      press(FIRE);
      assertEquals(5, arena.state);
      frames(400);
      assertEquals(6, arena.state);
      return arena;
   }

   @Test
   public void challengeTakesTheGoldPlaysTheTalkAndShowsTheResult() {
      enter(0);
      openList();
      script().gold = 1000;
      // 小龙女, level 10 and power 69: the chance clamps to 100
      pick(4);
      // a roll of 0 wins, and talk 1 opens with an entry that ends with #A
      rig(0, 1);
      press(FIRE);
      ArenaScene arena = arena();
      assertEquals(900, script().gold);
      String talk = String.join("", (String[])get(arena, "battleTexts"));
      assertTrue(talk, talk.contains("\\c逍遥子\\b") && talk.contains("\\c小龙女\\b") && !talk.contains("#"));
      waitShown("扑向逍遥子");
      frames(400);
      int reward = ((int[])get(arena, "rewardItems"))[0];
      String text = shown();
      assertTrue(text, text.contains("上传成绩奖励") && text.contains("200两") && text.contains(ItemTable.getSkill(reward).name));
      press(RIGHT_SOFT);
      // 任盈盈, power 422: the chance is 0, and a roll of 99 loses
      rig(99);
      challenge(1);
      assertEquals(400, script().gold);
      assertTrue(shown().contains("挑战失败！"));
   }

   @Test
   public void uploadOfAWinGrantsTheRewardAndTwiceTheCost() {
      enter(0);
      openList();
      script().gold = 1000;
      ArenaScene arena = challenge(4);
      int reward = ((int[])get(arena, "rewardItems"))[0];
      int held = ItemTable.getSkill(reward).held;
      press(LEFT_SOFT);
      waitShown("获得了上传成绩奖励");
      assertEquals(3, arena.state);
      assertEquals(held + 1, ItemTable.getSkill(reward).held);
      assertEquals(1100, script().gold);
      assertEquals(0, getInt(arena, "subState"));
   }

   @Test
   public void freeChallengeTakesNoGoldAndGivesNoReward() {
      ArenaScene arena = enter(1);
      openList();
      script().gold = 0;
      pick(4);
      assertFalse(shown().contains("需要花费挑战费"));
      int[] held = new int[7];
      for (int i = 0; i < held.length; ++i) {
         held[i] = ItemTable.getSkill(i).held;
      }
      press(FIRE);
      frames(400);
      assertEquals(0, script().gold);
      String text = shown();
      assertTrue(text, text.contains("挑战胜利！") && !text.contains("上传成绩奖励"));
      press(LEFT_SOFT);
      waitShown("恭喜您上传成绩成功");
      assertFalse(shown().contains("奖励"));
      assertEquals(3, arena.state);
      for (int i = 0; i < held.length; ++i) {
         assertEquals(held[i], ItemTable.getSkill(i).held);
      }
      assertEquals(0, script().gold);
   }

   @Test
   public void rewardRollTakesTheRowWithTheHighestThresholdBelowIt() {
      enter(0);
      openList();
      script().gold = 100000;
      // award.bin: thresholds 0, 50 and 80, each with two skills; the last value picks the second
      int[][] rolls = {{49, 1}, {50, 3}, {79, 3}, {80, 5}, {0, 1}};
      for (int[] roll : rolls) {
         rig(0, 0, roll[0], 1);
         ArenaScene arena = challenge(4);
         assertEquals("roll " + (roll[0] + 1), roll[1], ((int[])get(arena, "rewardItems"))[0]);
         press(RIGHT_SOFT);
      }
   }
}
