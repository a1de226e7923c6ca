/*
 * Logs in once as 10001 for the whole class and drives a challenge that costs more than the gold
 * into the purchase prompt, answering it three ways. SmsBilling.send returns its static paid flag,
 * which decides whether the gold is added. A last test loads the list kinds that need a login.
 */
package unnamed;

import Billing.SmsBilling;
import QQForum.PlayerInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

/** Buying gold, the script's nested if/end both ways and the list kinds that need a login. */
public class PurchaseTest {
   private static ArenaScene arena;

   @BeforeClass
   public static void startProgram() {
      start("10001");
      arena = enter(0);
   }

   /** Challenges 风清扬 (cost 1280) with too little gold, and answers the prompt with the key. */
   private static void buyGold(int key) {
      openList();
      // Key nine loads the list with 风清扬 first, so pick(0) below selects him.
      press(57);
      waitFor(() -> arena.state == 3 && ((PlayerInfo[])get(arena, "players"))[0].nickName.equals("风清扬"));
      // 1000 is below the cost of 1280, so the challenge raises the shortage box.
      script().gold = 1000;
      pick(0);
      press(FIRE);
      waitShown("金钱不足，请换取！");
      // the box takes the key: it does not scroll the detail behind it
      press(DOWN);
      assertEquals(0, getInt(arena, "scrollOffset"));
      waitShown("发送1条短信即可得到50000金");
      assertTrue(shown().contains("购买"));
      press(key);
   }

   private static void leaveDetail() {
      press(RIGHT_SOFT);
      press(RIGHT_SOFT);
      assertEquals(1, arena.state);
   }

   @Test
   public void buyingGoldFailsUnpaidAndKeepsTheGold() {
      buyGold(LEFT_SOFT);
      waitShown("短信发送失败");
      assertFalse(shown().contains("发送成功"));
      press(FIRE);
      idle();
      // An unpaid send adds nothing, so the gold set in buyGold is kept.
      assertEquals(1000, script().gold);
      leaveDetail();
   }

   @Test
   public void cancellingThePromptSkipsTheWholeBlock() {
      buyGold(RIGHT_SOFT);
      idle();
      // Refusing the prompt skips the whole block, both the sending and its failure message, so no
      // SMS text appears.
      assertFalse(shown().contains("短信"));
      assertEquals(1000, script().gold);
      leaveDetail();
   }

   @Test
   public void paidPurchaseAddsTheGoldAndSkipsTheFailure() {
      SmsBilling.paid = true;
      try {
         buyGold(LEFT_SOFT);
         waitShown("发送成功！");
         press(FIRE);
         idle();
         // A paid send adds 50000 to the 1000 set in buyGold.
         assertEquals(51000, script().gold);
      } finally {
         // The flag is static and the other tests expect a failing send, so it is reset even when
         // an assertion fails.
         SmsBilling.paid = false;
      }
      leaveDetail();
   }

   @Test
   public void keysOneAndThreeAskForTheKindsThatNeedALogin() {
      openList();
      press(49);
      waitFor(() -> arena.state == 3 && ((PlayerInfo[])get(arena, "players"))[0].nickName.equals("林平之"));
      press(51);
      waitFor(() -> arena.state == 3 && ((PlayerInfo[])get(arena, "players"))[0].nickName.equals("小龙女"));
      assertEquals("岳不群", ((PlayerInfo[])get(arena, "players"))[1].nickName);
      press(RIGHT_SOFT);
   }
}
