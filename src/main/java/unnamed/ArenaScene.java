/*
 * Runs the online arena screen of the game: a menu of forum pages, the player's uploaded profile,
 * a list of remote players to challenge, a battle replayed as dialogue, and its result. The
 * integer state picks what paint, update and onKey do. Remote requests go through the forum
 * client, whose answers arrive in notifyInfo, which mostly raises responseReady so that update can
 * leave the waiting state 0 for returnState. A challenge compares computePower values for both
 * sides, rolls the outcome, replays lines from pkTalk.bin and rolls a reward from the award.bin
 * table. Achievement titles come from the profile flags, go out with each upload and are stored in
 * a record store, so later uploads list only new ones.
 */
package unnamed;

import Engine.Midlet;

import QQForum.InfoListener;
import QQForum.PlayerInfo;
import QQForum.QQForum_2;
import QQForum.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class ArenaScene extends BaseScreen implements InfoListener {
   /**
    * Forum client built in the constructor from the config values. Requests that pass this scene
    * as listener report back through notifyInfo, with an id that tells which kind of reply
    * arrived.
    */
   private QQForum_2 forum = null;
   /**
    * Values the constructor reads from olconfig.bin. cpId and gameId must parse as integers for
    * the forum client, and anIndex is used in enter as both the folder name and the file stem of
    * the battle effect animation.
    */
   private String cpId = "";
   private String gameId = "";
   private String channel = "";
   private String anIndex = "";
   /**
    * Names printed on the battle banner. They are set when a challenge starts: the user's nickname
    * or the fallback "你", and the opponent's nickname or the fallback "对手".
    */
   private String playerName = "";
   private String opponentName = "";
   private Animation battleEffect = null;
   private Animation menuAnim = null;
   /**
    * Dialogue from pkTalk.bin, one row per line of the file and one string per entry ended by ';'.
    * A challenge picks one of the ten rows through talkIndex, from one range on a win and another
    * on a loss, and its entries may hold the #A and #B marks that are replaced with names.
    */
   private String[][] battleLines = new String[10][];
   /**
    * Screen mode read by paint, update and onKey: 0 waits for the network, 1 is the main menu, 2
    * the own profile, 3 the arena with its subState, 5 the battle replay, 6 the result and 7 the
    * achievement list. State 4 and any other value draw nothing and ignore keys.
    */
   public int state = 0;
   /**
    * State that the waiting state 0 moves to when responseReady turns true or when the wait times
    * out. notifyInfo also reads it to decide which replies answer the current wait.
    */
   private int returnState = 0;
   /**
    * Highlighted main menu entry, 0 to 4, wrapping at both ends.
    */
   private int menuIndex = 0;
   /**
    * Number of dialogue entries shown so far. It starts at 1 so the first entry shows at once, and
    * update raises it every 76 updates.
    */
   private int revealCount = 1;
   /**
    * Updates since the last reveal; update resets it once it passes 75.
    */
   private int frameCounter = 0;
   /**
    * Set by update once every entry has been revealed. The following update consumes it, rolls the
    * reward and moves to state 6.
    */
   private boolean textDone = false;
   /**
    * Raised by notifyInfo when a matching reply arrives. update reads it to leave state 0 and to
    * open or close the opponent view in state 3.
    */
   private boolean responseReady = false;
   /**
    * Holds what the last uploadUserData call returned. When a successful reply then arrives in
    * state 1, a true value makes notifyInfo store the achievement titles and clears the flag.
    */
   private boolean uploadPending = false;
   /**
    * Outcome rolled when a challenge starts. It picks the dialogue row range, the result screen
    * layout and the keys allowed in state 6.
    */
   private boolean challengeWon = false;
   /**
    * Set when the arena is chosen while logged in but without a user record. The id 2 reply then
    * requests the player list before the arena opens.
    */
   private boolean fetchingUser = false;
   /**
    * When true, a challenge costs no gold and shows no price, a win gives no gold or item reward,
    * and the exit key of the menu clears the flag and calls canvas.closeBattle instead of running
    * the stage script.
    */
   public boolean freeChallenge = false;
   /**
    * Row of battleLines used by the current battle.
    */
   private int talkIndex = 0;
   /**
    * First dialogue entry that paint draws. Paint moves it forward once the stacked text passes
    * 150 pixels, so the newest lines stay in the panel.
    */
   private int textLine = 0;
   /**
    * Updates spent in state 0. Past 240 the wait gives up with a timeout message.
    */
   private int timeoutCounter = 0;
   /**
    * Highlighted row among the four visible players, 0 to 3. pageOffset is the index of the top
    * visible player, so the highlighted player is players[listCursor + pageOffset].
    */
   private int listCursor = 0;
   /**
    * Index into players of the opponent being viewed or fought, or -1 when there is none.
    * notifyInfo treats arena replies as answers only while it is not -1.
    */
   private int selectedPlayer = -1;
   private int pageOffset = 0;
   /**
    * Arena sub-view inside state 3: 0 is the player list, 1 the opponent detail and 2 a purchase
    * offer text.
    */
   private int subState = 0;
   /**
    * Gold charged to start a challenge, set when an opponent is opened. A paid win returns twice
    * this amount once the result upload succeeds.
    */
   private int challengeCost = 0;
   /**
    * Counts painted battle frames; below 50 the banner shows instead of dialogue. It grows in
    * paint, not in update, so the banner lasts a number of repaints.
    */
   private int animTicks = 0;
   /**
    * Scroll position of the profile and opponent views, 0 to 16. Each step lifts the text by 25
    * pixels.
    */
   private int scrollOffset = 0;
   /**
    * Entries of the chosen dialogue row with the names filled in, built when a challenge starts.
    * Paint indexes it in step with battleLines[talkIndex].
    */
   private String[] battleTexts = null;
   /**
    * Player list last taken from the forum client; entries may be null. Each dataValue is a comma
    * record of attack, defence, life, level, four slot ids and seven achievement titles, each
    * field followed by a comma.
    */
   private PlayerInfo[] players = null;
   private UserInfo userInfo = null;
   private Image bgImage = null;
   private Image topBanner = null;
   private Image borderImage = null;
   private Image arrowImage = null;
   private Image battleFrame = null;
   private Image scrollArrow = null;
   /**
    * Rows parsed from award.bin. Element 0 of a row is the roll threshold and the rest are item
    * ids.
    */
   private int[][] rewardTable = null;
   /**
    * Items won in the current battle, ended by the first -1. update resets all of them to -1
    * before rolling and fills only element 0.
    */
   private int[] rewardItems = new int[10];
   /**
    * Seven achievement titles, "？？？" where not earned. The array is shared: the opponent detail
    * view overwrites it with the opponent's titles, so each path that uploads or shows its own
    * titles first recomputes it from the profile flags.
    */
   private String[] achievements = new String[]{"", "", "", "", "", "", ""};

   /**
    * Reads the config, loads the dialogue and reward tables, then builds the forum client.
    * Resource failures are only logged, but gameId and cpId are parsed here, so if the config does
    * not yield both as integers, parseInt throws out of the constructor.
    */
   public ArenaScene(Midlet midlet) {
      try {
         InputStream is = this.getClass().getResourceAsStream("/olconfig.bin");
         // Only the bytes that this single read returns, at most 4096, are parsed. Unused buffer
         // bytes decode as zero characters after the text.
         byte[] buffer = new byte[4096];

         try {
            is.read(buffer);
            is.close();
            StringBuffer sb = new StringBuffer();
            sb.append(new String(buffer, "UTF-8"));

            // Removing every CRLF joins the lines, so each setting is found by its key and ended
            // by ';' rather than by a line break.
            while(sb.toString().indexOf("\r\n") != -1) {
               int index = sb.toString().indexOf("\r\n");
               sb.delete(index, index + 2);
            }

            // Each value runs from just past its key, which includes its trailing space, to the
            // next ';'. For the text "cpid 12;" the substring starts 5 characters after the key's
            // position and yields "12".
            this.cpId = sb.toString().substring(sb.toString().indexOf("cpid ") + 5, sb.toString().indexOf(";", sb.toString().indexOf("cpid ") + 5));
            this.gameId = sb.toString().substring(sb.toString().indexOf("gameid ") + 7, sb.toString().indexOf(";", sb.toString().indexOf("gameid ") + 7));
            this.channel = sb.toString().substring(sb.toString().indexOf("channel ") + 8, sb.toString().indexOf(";", sb.toString().indexOf("channel ") + 8));
            this.anIndex = sb.toString().substring(sb.toString().indexOf("anindex ") + 8, sb.toString().indexOf(";", sb.toString().indexOf("anindex ") + 8));
         } catch (Exception e) {
            System.err.println("readUTF Error:" + e.toString());
         } finally {
            is.close();
         }
      } catch (Exception e) {
         System.err.println("help:" + e.toString());
      }

      // Both tables are loaded once for each scene object; enter does not reload them.
      this.loadBattleLines("/pkTalk.bin");
      this.loadRewardTable("/award.bin");
      Display display = Display.getDisplay(midlet);
      // The size 240 by 320 and the values -6 and -7 go to the forum client along with the parsed
      // ids. The current displayable is captured now, at construction.
      this.forum = new QQForum_2(midlet, display, display.getCurrent(), -6, -7, 240, 320, Integer.parseInt(this.gameId), Integer.parseInt(this.cpId), this.channel);
   }

   /**
    * Loads the images and animations of the scene and resets the reveal counters and flags. A
    * failed image load is swallowed and leaves that field null for paint. The effect path comes
    * from anIndex: a value of 7 would load /effect/7/7.sp2.
    */
   public final void enter() {
      try {
         this.bgImage = Image.createImage("/mappic/1000.png");
         this.topBanner = Image.createImage("/system/31.png");
         this.borderImage = Image.createImage("/system/32.png");
         this.arrowImage = Image.createImage("/system/33.png");
         this.scrollArrow = Image.createImage("/system/13.png");
         this.battleFrame = Image.createImage("/system/4_10.png");
      } catch (Exception e) {
      }

      this.revealCount = 1;
      this.frameCounter = 0;
      this.menuIndex = 0;
      this.textDone = false;
      this.responseReady = false;
      this.battleEffect = new Animation("/effect/" + this.anIndex + "/" + this.anIndex + ".sp2", "/effect/" + this.anIndex + "/" + this.anIndex, true);
      this.menuAnim = new Animation("/system/2/2.sp2", "/system/2/2", true);
      // Activates the shared canvas; leave deactivates it again.
      canvas.setActive(true);
   }

   /**
    * Releases both animations and drops the images. It calls release on both animations, so enter
    * must have run first.
    */
   public final void leave() {
      this.arrowImage = null;
      this.bgImage = null;
      this.battleEffect.release();
      this.scrollArrow = null;
      this.battleFrame = null;
      this.battleEffect = null;
      this.borderImage = null;
      this.topBanner = null;
      this.menuAnim.release();
      this.menuAnim = null;
      canvas.setActive(false);
   }

   /**
    * Draws the screen for state and, in the arena, subState. Besides drawing, it recomputes
    * achievements in states 2 and 7, writes the opponent's titles into them in the detail view,
    * and advances animTicks and textLine during the battle, so the number of paint calls affects
    * battle timing.
    */
   public final void paint(Graphics g) {
      // Indexed by the sex field of user and player records, so that field is read as 0, 1 or 2.
      String[] sexNames = new String[]{"未知", "女", "男"};
      int level = 0;
      HeroSlot hs = null;
      int footerY;
      switch(this.state) {
      case 0:
         // Each full-screen state starts with the tiled background and a border row along the top
         // and bottom edges.
         tileBackground(g, this.topBanner);
         tileBorder(g, this.borderImage, 0, 0);
         tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
         this.menuAnim.draw(g, 120, 175);
         g.setColor(UiUtil.textColor);
         // Anchor 17 is HCENTER|TOP in the MIDP Graphics API, so the text is centred on x 120 with
         // its top half a line above the middle.
         g.drawString("联网中，请稍候。。。", 120, 160 - TextMetrics.lineHeight / 2, 17);
         break;
      case 1:
         tileBackground(g, this.topBanner);
         tileBorder(g, this.borderImage, 0, 0);
         tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
         // Five 150 by 30 panels stacked from y 100 hold the menu entries, and menuAnim is drawn
         // at 105 + menuIndex * 30 so it follows the highlighted one.
         UiUtil.drawPanel(g, 0, this.borderImage.getHeight(), 240, 30, UiUtil.panelImage);
         UiUtil.drawPanel(g, 45, 100, 150, 30, UiUtil.panelImage);
         UiUtil.drawPanel(g, 45, 130, 150, 30, UiUtil.panelImage);
         UiUtil.drawPanel(g, 45, 160, 150, 30, UiUtil.panelImage);
         UiUtil.drawPanel(g, 45, 190, 150, 30, UiUtil.panelImage);
         UiUtil.drawPanel(g, 45, 220, 150, 30, UiUtil.panelImage);
         g.setColor(UiUtil.textColor);
         g.drawString("QQ对战大厅", 120, this.borderImage.getHeight() + 15 - TextMetrics.lineHeight / 2, 17);
         g.drawString("QQ社区", 120, 115 - TextMetrics.lineHeight / 2, 17);
         g.drawString("英雄履历", 120, 145 - TextMetrics.lineHeight / 2, 17);
         g.drawString("神魔竞技场", 120, 175 - TextMetrics.lineHeight / 2, 17);
         g.drawString("积分排行", 120, 205 - TextMetrics.lineHeight / 2, 17);
         g.drawString("上传成绩", 120, 235 - TextMetrics.lineHeight / 2, 17);
         this.menuAnim.draw(g, 70, 105 + this.menuIndex * 30);
         g.setClip(0, 0, 240, 320);
         // Footer panels are two characters wide plus padding, sized from TextMetrics so the
         // two-character labels fit in the bottom corners.
         footerY = 320 - TextMetrics.lineHeight - 10;
         UiUtil.drawPanel(g, 0, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
         UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 10, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
         g.setColor(UiUtil.textColor);
         g.drawString("确定", 5, footerY + 5, 20);
         g.drawString("离开", 240 - (TextMetrics.charWidth << 1) - 5, footerY + 5, 20);
         break;
      case 2:
         tileBackground(g, this.topBanner);
         tileBorder(g, this.borderImage, 0, 0);
         tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
         g.setColor(UiUtil.textColor);
         // userInfo is filled only when the profile is chosen or a user reply arrives, and a
         // failed user reply sets it back to null.
         if (this.userInfo == null) {
            g.drawString("您尚未登录QQ社区", 120, 160 - TextMetrics.lineHeight / 2 - 25, 17);
            g.drawString("请登录后重新尝试", 120, 160 - TextMetrics.lineHeight / 2, 17);
            g.setClip(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            footerY = 320 - TextMetrics.lineHeight - 10;
            UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 10, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            g.setColor(UiUtil.textColor);
            g.drawString("返回", 240 - (TextMetrics.charWidth << 1) - 5, footerY, 20);
            break;
         }

         try {
            // hs is the first hero slot whose selected field is 1; its slot ids fill the four
            // equipment rows below.
            for(int s = 0; s < canvas.script.slots.size(); ++s) {
               if (((HeroSlot)canvas.script.slots.elementAt(s)).selected == 1) {
                  hs = (HeroSlot)canvas.script.slots.elementAt(s);
                  break;
               }
            }

            // dataValue is a comma separated record; the first four fields must be numbers
            Integer.parseInt(this.userInfo.dataValue.substring(0, this.userInfo.dataValue.indexOf(",", 0)));
            int startpos = this.userInfo.dataValue.indexOf(",", 0) + 1;
            Integer.parseInt(this.userInfo.dataValue.substring(startpos, this.userInfo.dataValue.indexOf(",", startpos)));
            startpos = this.userInfo.dataValue.indexOf(",", startpos) + 1;
            Integer.parseInt(this.userInfo.dataValue.substring(startpos, this.userInfo.dataValue.indexOf(",", startpos)));
            startpos = this.userInfo.dataValue.indexOf(",", startpos) + 1;
            Integer.parseInt(this.userInfo.dataValue.substring(startpos, this.userInfo.dataValue.indexOf(",", startpos)));
            // Each of the first five titles needs every flag in its profile row to be nonzero; a
            // single zero in the row leaves "？？？".
            boolean complete = true;

            int s;
            for(s = 0; s < canvas.profile.flags[0].length; ++s) {
               if (canvas.profile.flags[0][s] == 0) {
                  complete = false;
               }
            }

            this.achievements[0] = complete ? "剑气纵横" : "？？？";
            complete = true;

            for(s = 0; s < canvas.profile.flags[1].length; ++s) {
               if (canvas.profile.flags[1][s] == 0) {
                  complete = false;
               }
            }

            this.achievements[1] = complete ? "独孤求败" : "？？？";
            complete = true;

            for(s = 0; s < canvas.profile.flags[2].length; ++s) {
               if (canvas.profile.flags[2][s] == 0) {
                  complete = false;
               }
            }

            this.achievements[2] = complete ? "富甲天下" : "？？？";
            complete = true;

            for(s = 0; s < canvas.profile.flags[3].length; ++s) {
               if (canvas.profile.flags[3][s] == 0) {
                  complete = false;
               }
            }

            this.achievements[3] = complete ? "杀*破*狼" : "？？？";
            complete = true;

            for(s = 0; s < canvas.profile.flags[4].length; ++s) {
               if (canvas.profile.flags[4][s] == 0) {
                  complete = false;
               }
            }

            this.achievements[4] = complete ? "神兵之主" : "？？？";
            // Entry 5 needs the first five titles, and entry 6 needs those five plus entry 5.
            this.achievements[5] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") ? "天下无双" : "？？？";
            this.achievements[6] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") && this.achievements[5].equals("天下无双") ? "风云之神" : "？？？";
            // The clip keeps the scrolled rows between y 30 and 310 while the 20 rows, 25 pixels
            // apart from y 30 to 505, move up by scrollOffset * 25. At the limit of 16 the last
            // row at 505 lands at 105.
            g.setClip(0, 30, 240, 280);
            String[] statusNames = new String[]{"未挑战", "挑战中"};
            g.drawString("昵称：" + this.userInfo.nickName, 5, 30 - this.scrollOffset * 25, 20);
            // sex indexes sexNames, so it must be 0 to 2, and status indexes statusNames, so it
            // must be 0 or 1. Any other value throws into the catch below, which shows the
            // not-found text.
            g.drawString("性别：" + sexNames[this.userInfo.sex], 5, 55 - this.scrollOffset * 25, 20);
            g.drawString("年龄：" + this.userInfo.age, 125, 55 - this.scrollOffset * 25, 20);
            g.drawString("最高分：" + this.userInfo.score, 5, 80 - this.scrollOffset * 25, 20);
            g.drawString("挑战状态：" + statusNames[this.userInfo.status], 5, 105 - this.scrollOffset * 25, 20);
            g.drawString("胜场：" + this.userInfo.win, 5, 130 - this.scrollOffset * 25, 20);
            g.drawString("负场：" + this.userInfo.lost, 105, 130 - this.scrollOffset * 25, 20);
            g.drawString("荣誉点：" + this.userInfo.honor, 5, 155 - this.scrollOffset * 25, 20);
            g.drawString("用户等级：" + this.userInfo.level, 5, 180 - this.scrollOffset * 25, 20);
            g.drawString("用户装备：", 5, 205 - this.scrollOffset * 25, 20);
            // Slot 0 is looked up in the equipment table and slots 1 to 3 in the skill table. -1
            // marks an empty slot and prints "？？？？".
            if (hs.equip[0] != -1) {
               g.drawString(ItemTable.getEquip(hs.equip[0]).name, 5, 230 - this.scrollOffset * 25, 20);
            } else {
               g.drawString("？？？？", 5, 230 - this.scrollOffset * 25, 20);
            }

            if (hs.equip[1] != -1) {
               g.drawString(ItemTable.getSkill(hs.equip[1]).name, 5, 255 - this.scrollOffset * 25, 20);
            } else {
               g.drawString("？？？？", 5, 255 - this.scrollOffset * 25, 20);
            }

            if (hs.equip[2] != -1) {
               g.drawString(ItemTable.getSkill(hs.equip[2]).name, 5, 280 - this.scrollOffset * 25, 20);
            } else {
               g.drawString("？？？？", 5, 280 - this.scrollOffset * 25, 20);
            }

            if (hs.equip[3] != -1) {
               g.drawString(ItemTable.getSkill(hs.equip[3]).name, 5, 305 - this.scrollOffset * 25, 20);
            } else {
               g.drawString("？？？？", 5, 305 - this.scrollOffset * 25, 20);
            }

            g.drawString("用户成就：", 5, 330 - this.scrollOffset * 25, 20);
            g.drawString(this.achievements[0], 5, 355 - this.scrollOffset * 25, 20);
            g.drawString(this.achievements[1], 5, 380 - this.scrollOffset * 25, 20);
            g.drawString(this.achievements[2], 5, 405 - this.scrollOffset * 25, 20);
            g.drawString(this.achievements[3], 5, 430 - this.scrollOffset * 25, 20);
            g.drawString(this.achievements[4], 5, 455 - this.scrollOffset * 25, 20);
            g.drawString(this.achievements[5], 5, 480 - this.scrollOffset * 25, 20);
            g.drawString(this.achievements[6], 5, 505 - this.scrollOffset * 25, 20);
            // Anchor 36 is BOTTOM|LEFT, so the upper arrow sits just above y 40. The lower arrow
            // shows until scrollOffset reaches its limit of 16.
            if (this.scrollOffset > 0) {
               g.setClip(230 - this.scrollArrow.getHeight() / 2, 40 - this.scrollArrow.getHeight(), this.scrollArrow.getHeight(), this.scrollArrow.getHeight());
               g.drawImage(this.scrollArrow, 230 - this.scrollArrow.getHeight() / 2, 40, 36);
            }

            if (this.scrollOffset < 16) {
               g.setClip(230 - this.scrollArrow.getHeight() / 2, 280, this.scrollArrow.getHeight(), this.scrollArrow.getHeight());
               g.drawImage(this.scrollArrow, 230 - this.scrollArrow.getHeight() / 2 * 3, 280, 20);
            }
         } catch (Exception e) {
            g.setColor(UiUtil.textColor);
            g.drawString("未找到用户信息", 120, 160 - TextMetrics.lineHeight / 2 - 25, 17);
            g.drawString("请上传成绩后重试", 120, 160 - TextMetrics.lineHeight / 2, 17);
         }

         g.setClip(0, 0, 240, 320);
         footerY = 320 - TextMetrics.lineHeight - 10;
         UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 10, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
         g.setColor(UiUtil.textColor);
         g.drawString("返回", 240 - (TextMetrics.charWidth << 1) - 5, footerY + 5, 20);
         break;
      case 3:
         tileBackground(g, this.topBanner);
         tileBorder(g, this.borderImage, 0, 0);
         tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
         if (this.subState == 0) {
            UiUtil.drawPanel(g, 0, this.borderImage.getHeight(), 240, 30, UiUtil.panelImage);
            UiUtil.drawPanel(g, 0, 30 + this.borderImage.getHeight(), 240, 30, UiUtil.panelImage);
            UiUtil.drawPanel(g, 20, 80, 200, 50, UiUtil.panelImage);
            UiUtil.drawPanel(g, 20, 130, 200, 50, UiUtil.panelImage);
            UiUtil.drawPanel(g, 20, 180, 200, 50, UiUtil.panelImage);
            UiUtil.drawPanel(g, 20, 230, 200, 50, UiUtil.panelImage);
            g.setColor(UiUtil.textColor);
            g.drawString("神魔竞技场", 120, 25 - TextMetrics.lineHeight / 2, 17);
            // The header reads the forum client's user record directly rather than userInfo.
            if (this.forum.getUserInfo() != null) {
               g.drawString("我的分数：" + this.forum.getUserInfo().score, 5, 55 - TextMetrics.lineHeight / 2, 20);
            } else {
               g.drawString("我的分数： 您未登录QQ社区。", 5, 55 - TextMetrics.lineHeight / 2, 20);
            }

            if (this.players != null && this.players.length != 0) {
               this.menuAnim.draw(g, 50, 90 + this.listCursor * 50);

               // Up to four rows are drawn, 50 pixels apart, for players pageOffset to pageOffset
               // + 3. The level shown is the fourth field of dataValue. A null entry or a record
               // that fails to parse prints the error text in its row instead.
               for(int j = 0; j < this.players.length && j < 4; ++j) {
                  try {
                     PlayerInfo player = this.players[j + this.pageOffset];
                     if (player != null) {
                        Integer.parseInt(player.dataValue.substring(0, player.dataValue.indexOf(",", 0)));
                        int startpos = player.dataValue.indexOf(",", 0) + 1;
                        Integer.parseInt(player.dataValue.substring(startpos, player.dataValue.indexOf(",", startpos)));
                        startpos = player.dataValue.indexOf(",", startpos) + 1;
                        Integer.parseInt(player.dataValue.substring(startpos, player.dataValue.indexOf(",", startpos)));
                        startpos = player.dataValue.indexOf(",", startpos) + 1;
                        level = Integer.parseInt(player.dataValue.substring(startpos, player.dataValue.indexOf(",", startpos)));
                     }

                     g.drawString(player.nickName, 60, 95 + j * 50 - TextMetrics.lineHeight / 2, 20);
                     g.drawString(sexNames[player.sex] + " " + level + "级 " + player.score + "分", 60, 115 + j * 50 - TextMetrics.lineHeight / 2, 20);
                  } catch (Exception e) {
                     g.drawString("错误的玩家信息。", 60, 95 + j * 50 - TextMetrics.lineHeight / 2, 20);
                  }
               }
            }

            // Anchor 33 is BOTTOM|HCENTER, so the arrow image sits centred on the bottom edge of
            // the screen.
            g.drawImage(this.arrowImage, 120, 320, 33);
            g.setClip(0, 0, 240, 320);
            footerY = 320 - TextMetrics.lineHeight - 10;
            UiUtil.drawPanel(g, 0, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 10, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            g.setColor(UiUtil.textColor);
            g.drawString("详情", 5, footerY + 5, 20);
            g.drawString("返回", 240 - (TextMetrics.charWidth << 1) - 5, footerY + 5, 20);
         } else if (this.subState == 1) {
            tileBackground(g, this.topBanner);
            tileBorder(g, this.borderImage, 0, 0);
            tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
            g.setColor(UiUtil.textColor);

            try {
               // Parses all fifteen fields of the opponent record in order: four numbers for
               // attack, defence, life and level, four slot ids, then seven titles written into
               // the shared achievements array. A short or malformed record throws into the empty
               // catch before anything in this block is drawn, leaving the background and footer.
               PlayerInfo opponent = this.players[this.selectedPlayer];
               if (opponent != null) {
                  int oppAtk = Integer.parseInt(opponent.dataValue.substring(0, opponent.dataValue.indexOf(",", 0)));
                  int startpos = opponent.dataValue.indexOf(",", 0) + 1;
                  int oppDef = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  int oppLife = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  int oppLevel = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  int oppEquip = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  int oppSkill1 = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  int oppSkill2 = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  int oppSkill3 = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  this.achievements[0] = opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  this.achievements[1] = opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  this.achievements[2] = opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  this.achievements[3] = opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  this.achievements[4] = opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  this.achievements[5] = opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos));
                  startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                  this.achievements[6] = opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos));
                  g.setClip(0, 30, 240, 230);
                  g.drawString("昵称：" + opponent.nickName, 5, 30 - this.scrollOffset * 25, 20);
                  g.drawString("年龄：" + opponent.age, 5, 55 - this.scrollOffset * 25, 20);
                  g.drawString("性别：" + sexNames[opponent.sex], 125, 55 - this.scrollOffset * 25, 20);
                  g.drawString("最高分：" + opponent.score, 5, 80 - this.scrollOffset * 25, 20);
                  g.drawString("所属地：" + opponent.city, 5, 105 - this.scrollOffset * 25, 20);
                  g.drawString("攻击：" + oppAtk, 5, 130 - this.scrollOffset * 25, 20);
                  g.drawString("防御：" + oppDef, 105, 130 - this.scrollOffset * 25, 20);
                  g.drawString("生命：" + oppLife, 5, 155 - this.scrollOffset * 25, 20);
                  g.drawString("角色等级：" + oppLevel, 5, 180 - this.scrollOffset * 25, 20);
                  g.drawString("用户装备：", 5, 205 - this.scrollOffset * 25, 20);
                  if (oppEquip != -1) {
                     g.drawString(ItemTable.getEquip(oppEquip).name, 5, 230 - this.scrollOffset * 25, 20);
                  } else {
                     g.drawString("？？？？", 5, 230 - this.scrollOffset * 25, 20);
                  }

                  if (oppSkill1 != -1) {
                     g.drawString(ItemTable.getSkill(oppSkill1).name, 5, 255 - this.scrollOffset * 25, 20);
                  } else {
                     g.drawString("？？？？", 5, 255 - this.scrollOffset * 25, 20);
                  }

                  if (oppSkill2 != -1) {
                     g.drawString(ItemTable.getSkill(oppSkill2).name, 5, 280 - this.scrollOffset * 25, 20);
                  } else {
                     g.drawString("？？？？", 5, 280 - this.scrollOffset * 25, 20);
                  }

                  if (oppSkill3 != -1) {
                     g.drawString(ItemTable.getSkill(oppSkill3).name, 5, 305 - this.scrollOffset * 25, 20);
                  } else {
                     g.drawString("？？？？", 5, 305 - this.scrollOffset * 25, 20);
                  }

                  g.drawString("用户成就：", 5, 330 - this.scrollOffset * 25, 20);
                  g.drawString(this.achievements[0], 5, 355 - this.scrollOffset * 25, 20);
                  g.drawString(this.achievements[1], 5, 380 - this.scrollOffset * 25, 20);
                  g.drawString(this.achievements[2], 5, 405 - this.scrollOffset * 25, 20);
                  g.drawString(this.achievements[3], 5, 430 - this.scrollOffset * 25, 20);
                  g.drawString(this.achievements[4], 5, 455 - this.scrollOffset * 25, 20);
                  g.drawString(this.achievements[5], 5, 480 - this.scrollOffset * 25, 20);
                  g.drawString(this.achievements[6], 5, 505 - this.scrollOffset * 25, 20);
               }

               g.setClip(0, 0, 240, 320);
               // The price line is hidden for free challenges, in line with the gold check in
               // onKey.
               if (!this.freeChallenge) {
                  g.drawString("需要花费挑战费" + this.challengeCost + "两", 120, 260, 17);
               }

               if (this.scrollOffset > 0) {
                  g.setClip(230 - this.scrollArrow.getHeight() / 2, 40 - this.scrollArrow.getHeight(), this.scrollArrow.getHeight(), this.scrollArrow.getHeight());
                  g.drawImage(this.scrollArrow, 230 - this.scrollArrow.getHeight() / 2, 40, 36);
               }

               if (this.scrollOffset < 16) {
                  g.setClip(230 - this.scrollArrow.getHeight() / 2, 280, this.scrollArrow.getHeight(), this.scrollArrow.getHeight());
                  g.drawImage(this.scrollArrow, 230 - this.scrollArrow.getHeight() / 2 * 3, 280, 20);
               }
            } catch (Exception e) {
            }

            g.setClip(0, 0, 240, 320);
            footerY = 320 - TextMetrics.lineHeight - 10;
            UiUtil.drawPanel(g, 0, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 10, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            g.setColor(UiUtil.textColor);
            g.drawString("挑战", 5, footerY + 5, 20);
            g.drawString("返回", 240 - (TextMetrics.charWidth << 1) - 5, footerY + 5, 20);
         } else if (this.subState == 2) {
            tileBackground(g, this.topBanner);
            tileBorder(g, this.borderImage, 0, 0);
            tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
            int maxWidth = 230;
            short charWidth = TextMetrics.charWidth;
            short charHeight = TextMetrics.lineHeight;
            int cursorX = 5;
            int cursorY = 10;
            // The offer text is drawn one character at a time at the fixed TextMetrics width,
            // wrapping once the next character would pass x 230.
            String shopMsg = "上古剑魂附体，立刻功力大增，本次决斗中增加1000血500攻300防，越级挑战胜率大增！只需资费2元,需发送1条短信,2元/条(不含通信费)";
            g.setColor(UiUtil.textColor);

            // draws char by char, wrapping at the right edge or at a literal "\n"
            for(int i = 0; i < shopMsg.length(); ++i) {
               g.drawChar(shopMsg.charAt(i), cursorX, cursorY, 20);
               if (i < shopMsg.length() - 2 && shopMsg.charAt(i + 1) == '\\' && shopMsg.charAt(i + 2) == 'n') {
                  cursorY += charHeight;
                  cursorX = 5;
                  i += 2;
               } else if (cursorX + charWidth > maxWidth) {
                  cursorY += charHeight;
                  cursorX = 5;
               } else {
                  cursorX += charWidth;
               }
            }

            int btnHeight = 320 - TextMetrics.lineHeight - 4;
            UiUtil.drawPanel(g, 0, btnHeight, (TextMetrics.charWidth << 1) + 4, TextMetrics.lineHeight + 4, UiUtil.panelImage);
            UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 4, btnHeight, (TextMetrics.charWidth << 1) + 4, TextMetrics.lineHeight + 4, UiUtil.panelImage);
            g.setColor(UiUtil.textColor);
            g.drawString("购买", 2, btnHeight + 5, 20);
            g.drawString("挑战", 240 - (TextMetrics.charWidth << 1) - 2, btnHeight + 5, 20);
         }
         break;
      case 4:
      default:
         break;
      case 5:
         // Battle view: a black fill, the map image, the effect animation at the centre and a text
         // panel over the lower half of the screen.
         g.setColor(0);
         g.setClip(0, 0, 240, 320);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.bgImage, 0, 0, 20);
         this.battleEffect.draw(g, 120, 160);
         UiUtil.drawPanel(g, 0, 160, 240, 160, UiUtil.panelImage);
         // animTicks rises once per paint. For the first 49 frames the banner shows the player's
         // name anchored TOP|RIGHT (24) at x 90 and the opponent's anchored TOP|LEFT at x 150,
         // around the centred word between them.
         ++this.animTicks;
         if (this.animTicks < 50) {
            g.setColor(0xFF0000);
            g.drawString(this.playerName, 90, 180, 24);
            g.drawString(this.opponentName, 150, 180, 20);
            g.setColor(0xFFFFFF);
            g.drawString("对战", 120, 180, 17);
            g.drawString("比武开始", 120, 230, 17);
         } else {
            if (this.battleFrame != null) {
               g.drawImage(this.battleFrame, 0, 160, 36);
            }

            g.setClip(0, 160, 240, 160);
            // Characters per dialogue row; a charWidth of 12 gives 19.
            int perLine = 230 / TextMetrics.charWidth;
            int curRow = 0;

            // Draws the entries from textLine up to, but not including, revealCount, stacking each
            // below the previous by curRow. A character's cell comes from its index k, which skips
            // the markers, so the colour markers take no space.
            for(int l = this.textLine; l < this.battleLines[this.talkIndex].length; ++l) {
               if (l < this.revealCount) {
                  int ptr = 0;

                  // ptr counts the marker characters skipped so far. The bound shrinks with it so
                  // k + ptr stays inside the entry, or reaches its end after a closing marker, and
                  // a backslash must always be followed by its letter.
                  for(int k = 0; k < this.battleTexts[l].length() - ptr; ++k) {
                     // "\b" switches to the normal text colour, "\c" to red
                     if (this.battleTexts[l].charAt(k + ptr) == '\\') {
                        if (this.battleTexts[l].charAt(k + ptr + 1) == 'b') {
                           g.setColor(UiUtil.textColor);
                        } else if (this.battleTexts[l].charAt(k + ptr + 1) == 'c') {
                           g.setColor(0xFF0000);
                        }

                        ptr += 2;
                     }

                     // A marker that ends the entry, as after a name at its end, has no character
                     // after it to draw.
                     if (k + ptr < this.battleTexts[l].length()) {
                        g.drawChar(this.battleTexts[l].charAt(k + ptr), 5 + k % perLine * TextMetrics.charWidth, 165 + k / perLine * TextMetrics.lineHeight + curRow, 20);
                     }

                     // After the last character of an entry, or its closing marker, curRow moves
                     // down by the rows that entry used. 40 characters at 19 per row add three
                     // line heights.
                     if (k + ptr >= this.battleTexts[l].length() - 1) {
                        curRow += ((k + ptr == this.battleTexts[l].length() ? k - 1 : k) / perLine + 1) * TextMetrics.lineHeight;
                     }

                     // Once the stacked text passes 150 pixels, textLine moves to the current
                     // entry, so the next paint starts there. curRow restarts at 0 for what is
                     // left of this frame.
                     if (curRow > 150) {
                        this.textLine = l;
                        curRow = 0;
                     }
                  }
               }
            }
         }
         break;
      case 6:
         // A paid win lists twice challengeCost in gold and the rolled items. These are granted
         // only when the upload reply in notifyInfo succeeds.
         if (this.challengeWon) {
            tileBackground(g, this.topBanner);
            tileBorder(g, this.borderImage, 0, 0);
            tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
            if (!this.freeChallenge) {
               UiUtil.drawPanel(g, 50, 70, 140, 30, UiUtil.panelImage);
               UiUtil.drawPanel(g, 50, 110, 140, 100, UiUtil.panelImage);
               g.setColor(UiUtil.textColor);
               g.drawString("上传成绩奖励", 120, 85 - TextMetrics.lineHeight / 2, 17);
               g.drawString("金钱：", 60, 120, 20);
               g.drawString(this.challengeCost * 2 + "两", 90, 140, 20);
               g.drawString("物品：", 60, 160, 20);

               // The list ends at the first -1, and the rolled ids are looked up in the skill
               // table.
               for(int m = 0; m < this.rewardItems.length && this.rewardItems[m] != -1; ++m) {
                  UiUtil.drawLabel(g, ItemTable.getSkill(this.rewardItems[m]).name, 90, 180 + m * 25);
               }

               g.drawString("须上传成绩才可", 120, 210, 17);
               g.drawString("获得奖励和战绩", 120, 210 + TextMetrics.lineHeight, 17);
            } else {
               g.setColor(UiUtil.textColor);
               g.drawString("挑战胜利！", 120, 160 - TextMetrics.lineHeight / 2, 17);
            }

            g.setClip(0, 0, 240, 320);
            footerY = 320 - TextMetrics.lineHeight - 10;
            // The left panel is four characters wide for its four-character label and the right
            // one three characters wide.
            UiUtil.drawPanel(g, 0, footerY, (TextMetrics.charWidth << 2) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            UiUtil.drawPanel(g, 240 - TextMetrics.charWidth * 3 - 10, footerY, TextMetrics.charWidth * 3 + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            g.setColor(UiUtil.textColor);
            g.drawString("上传成绩", 5, footerY + 5, 20);
            g.drawString("竞技场", 240 - TextMetrics.charWidth * 3 - 5, footerY + 5, 20);
         } else {
            tileBackground(g, this.topBanner);
            tileBorder(g, this.borderImage, 0, 0);
            tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
            g.setColor(UiUtil.textColor);
            g.drawString("挑战失败！", 120, 70, 17);
            // Wraps once the next character would pass x 220. Unlike the offer text, this loop has
            // no line-break marker handling.
            String lossMsg = "请您在游戏中提升等级并装备神兵后再来挑战。80级后可以去轮回殿中继续提升自己实力。";
            short charWidth = TextMetrics.charWidth;
            short charHeight = TextMetrics.lineHeight;
            int cursorX = 5;
            int cursorY = 140;

            for(int i = 0; i < lossMsg.length(); ++i) {
               g.drawChar(lossMsg.charAt(i), cursorX, cursorY, 20);
               if (cursorX + charWidth > 220) {
                  cursorY += charHeight;
                  cursorX = 5;
               } else {
                  cursorX += charWidth;
               }
            }

            g.setClip(0, 0, 240, 320);
            footerY = 320 - TextMetrics.lineHeight - 10;
            UiUtil.drawPanel(g, 240 - TextMetrics.charWidth * 3 - 10, footerY, TextMetrics.charWidth * 3 + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
            g.setColor(UiUtil.textColor);
            g.drawString("竞技场", 240 - TextMetrics.charWidth * 3 - 5, footerY + 5, 20);
         }
         break;
      case 7:
         // Achievement page: recomputes the titles from the profile flags on every frame before
         // drawing them, the same way the profile view does.
         boolean complete = true;

         for(int idx = 0; idx < canvas.profile.flags[0].length; ++idx) {
            if (canvas.profile.flags[0][idx] == 0) {
               complete = false;
            }
         }

         this.achievements[0] = complete ? "剑气纵横" : "？？？";
         complete = true;

         for(int idx = 0; idx < canvas.profile.flags[1].length; ++idx) {
            if (canvas.profile.flags[1][idx] == 0) {
               complete = false;
            }
         }

         this.achievements[1] = complete ? "独孤求败" : "？？？";
         complete = true;

         for(int idx = 0; idx < canvas.profile.flags[2].length; ++idx) {
            if (canvas.profile.flags[2][idx] == 0) {
               complete = false;
            }
         }

         this.achievements[2] = complete ? "富甲天下" : "？？？";
         complete = true;

         for(int idx = 0; idx < canvas.profile.flags[3].length; ++idx) {
            if (canvas.profile.flags[3][idx] == 0) {
               complete = false;
            }
         }

         this.achievements[3] = complete ? "杀*破*狼" : "？？？";
         complete = true;

         for(int idx = 0; idx < canvas.profile.flags[4].length; ++idx) {
            if (canvas.profile.flags[4][idx] == 0) {
               complete = false;
            }
         }

         this.achievements[4] = complete ? "神兵之主" : "？？？";
         this.achievements[5] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") ? "天下无双" : "？？？";
         this.achievements[6] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") && this.achievements[5].equals("天下无双") ? "风云之神" : "？？？";
         tileBackground(g, this.topBanner);
         tileBorder(g, this.borderImage, 0, 0);
         tileBorder(g, this.borderImage, 0, 320 - this.borderImage.getHeight());
         UiUtil.drawPanel(g, 0, this.borderImage.getHeight(), 240, 30, UiUtil.panelImage);
         g.setColor(UiUtil.textColor);
         g.drawString("玩家成就", 120, 25 - TextMetrics.lineHeight / 2, 17);
         g.drawString(this.achievements[0], 120, 70, 17);
         g.drawString(this.achievements[1], 120, 95, 17);
         g.drawString(this.achievements[2], 120, 120, 17);
         g.drawString(this.achievements[3], 120, 145, 17);
         g.drawString(this.achievements[4], 120, 170, 17);
         g.drawString(this.achievements[5], 120, 195, 17);
         g.drawString(this.achievements[6], 120, 220, 17);
         g.setClip(0, 0, 240, 320);
         footerY = 320 - TextMetrics.lineHeight - 10;
         UiUtil.drawPanel(g, 240 - (TextMetrics.charWidth << 1) - 10, footerY, (TextMetrics.charWidth << 1) + 10, TextMetrics.lineHeight + 10, UiUtil.panelImage);
         g.setColor(UiUtil.textColor);
         g.drawString("返回", 240 - (TextMetrics.charWidth << 1) - 5, footerY + 5, 20);
         break;
      }

   }

   /**
    * Advances timers and consumes flags set elsewhere: the network wait in state 0, the opponent
    * view in state 3, and the dialogue reveal and reward roll in state 5. Other states only tick
    * their animation or do nothing.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         // A reply flagged by notifyInfo ends the wait at once and restores returnState.
         if (this.responseReady) {
            this.timeoutCounter = 0;
            this.state = this.returnState;
            return;
         }

         // After 240 updates with no reply the wait ends anyway, back at returnState, with a
         // timeout notice run through the script.
         if (++this.timeoutCounter > 240) {
            this.timeoutCounter = 0;
            this.state = this.returnState;
            canvas.script.run(new String[]{"info", "网络超时请稍后重试", "50", "1"}, false);
         }

         this.menuAnim.update();
         break;
      case 1:
         this.menuAnim.update();
         break;
      case 2:
      case 4:
      default:
         break;
      case 3:
         if (this.subState == 0) {
            this.menuAnim.update();
            // A reply while an opponent is selected requests the opponent's user data and switches
            // to the detail view.
            if (this.responseReady && this.selectedPlayer != -1) {
               this.forum.getOppUserInfo();
               this.state = 3;
               this.subState = 1;
               this.responseReady = true;
            }
         } else if (this.subState == 1) {
            // In the detail view, a raised responseReady clears the selection and returns to the
            // list.
            if (this.responseReady) {
               this.responseReady = false;
               this.selectedPlayer = -1;
               this.subState = 0;
            }
         }
         break;
      case 5:
         this.battleEffect.update();
         // textDone was set on an earlier update, so state 6 begins one update after the last
         // entry appears.
         if (this.textDone) {
            this.textDone = false;
            this.state = 6;

            // All rewards are reset to -1 first, since -1 ends the reward lists in paint and in
            // notifyInfo.
            for(int m = 0; m < this.rewardItems.length; ++m) {
               this.rewardItems[m] = -1;
            }

            // pick the reward row with the highest threshold below the roll, then a random item from it
            for(int i = 0; i < 1; ++i) {
               int roll = UiUtil.randomInt(1, 101);
               int maxThreshold = 0;
               int row = 0;

               for(int k = 0; k < this.rewardTable.length; ++k) {
                  // Both comparisons are strict. A roll equal to a threshold does not select that
                  // row, and a row whose threshold is 0 is only reached through the default row =
                  // 0. With thresholds 0, 50 and 80, a roll of 80 picks the second row and a roll
                  // of 81 the third.
                  if (roll > this.rewardTable[k][0] && maxThreshold < this.rewardTable[k][0]) {
                     maxThreshold = this.rewardTable[k][0];
                     row = k;
                  }
               }

               // Column 0 of a row holds the threshold, so the item index is drawn starting from
               // 1.
               this.rewardItems[i] = this.rewardTable[row][UiUtil.randomInt(1, this.rewardTable[row].length)];
            }
         } else {
            // One more entry appears every 76 updates. With four entries revealCount reaches 5
            // after 304 updates, which equals the length plus one and sets textDone.
            ++this.frameCounter;
            if (this.frameCounter > 75) {
               this.frameCounter = 0;
               ++this.revealCount;
               if (this.revealCount == this.battleLines[this.talkIndex].length + 1) {
                  this.textDone = true;
               }
            }
         }
         break;
      }

   }

   /**
    * Handles a key for the current state and sub-state. Keys are ignored while the script is busy
    * or the server queue holds requests. Action -7 goes back a level or leaves, and -6 acts like
    * FIRE wherever either is handled.
    */
   public final void onKey(int keycode) {
      if (!canvas.script.busy && canvas.script.server.queue.count <= 0) {
         HeroSlot hs = null;
         int action = keyAction(keycode);
         switch(this.state) {
         case 0:
            return;
         case 1:
            switch(action) {
            case -7:
               // In a free challenge the exit clears the flag and closes the battle through the
               // canvas; otherwise it runs the stage script command with 4 and 0.
               if (this.freeChallenge) {
                  this.freeChallenge = false;
                  canvas.closeBattle();
                  return;
               }

               canvas.script.run(new String[]{"stage", "4", "0"}, false);
               return;
            case -6:
            case Canvas.FIRE:
               switch(this.menuIndex) {
               case 0:
                  this.forum.enterPage(10);
                  return;
               case 1:
                  // Profile: uses the forum client's cached user record if it has one; otherwise
                  // it fetches the record and waits in state 0 with returnState 2.
                  if (this.forum.getUserInfo() == null) {
                     this.responseReady = false;
                     this.state = 0;
                     this.returnState = 2;
                     this.forum.getUserInfoRemote(this);
                  } else {
                     this.userInfo = this.forum.getUserInfo();
                     this.state = 2;
                  }

                  this.scrollOffset = 0;
                  return;
               case 2:
                  // Arena: a logged-in user without a record is fetched first, and the id 2 reply
                  // in notifyInfo then requests the player list. Otherwise a cached list is
                  // reused, or one is requested with the same arguments as the 9 key.
                  if (this.forum.isLogin() && this.forum.getUserInfo() == null) {
                     this.fetchingUser = true;
                     this.forum.getUserInfoRemote(this);
                     this.responseReady = false;
                     this.state = 0;
                     this.returnState = 2;
                     return;
                  }

                  if (this.forum.getPlayersInfo() == null) {
                     this.forum.getPlayersInfoRemote(4, 20, 1, this);
                     this.responseReady = false;
                     this.state = 0;
                     this.returnState = 3;
                  } else {
                     this.players = this.forum.getPlayersInfo();
                     this.state = 3;
                  }

                  // After the list is taken or requested, the cursor, page and selection restart
                  // at the top.
                  this.subState = 0;
                  this.selectedPlayer = -1;
                  this.listCursor = 0;
                  this.pageOffset = 0;
                  return;
               case 3:
                  this.forum.enterPage(12);
                  return;
               case 4:
                  // Upload: uses the selected hero's current stats with no opponent. The first
                  // upload argument is the computePower result plus one point for each earned
                  // title, so a power of 113 with two titles sends 115.
                  for(int s = 0; s < canvas.script.slots.size(); ++s) {
                     if (((HeroSlot)canvas.script.slots.elementAt(s)).selected == 1) {
                        hs = (HeroSlot)canvas.script.slots.elementAt(s);
                        break;
                     }
                  }

                  int selfpower = computePower(hs.stat(2, 3), hs.stat(6, 0) + hs.stat(6, 3), hs.stat(7, 0) + hs.stat(7, 3), hs.stat(0, 0));
                  boolean complete = true;

                  int j;
                  for(j = 0; j < canvas.profile.flags[0].length; ++j) {
                     if (canvas.profile.flags[0][j] == 0) {
                        complete = false;
                     }
                  }

                  this.achievements[0] = complete ? "剑气纵横" : "？？？";
                  complete = true;

                  for(j = 0; j < canvas.profile.flags[1].length; ++j) {
                     if (canvas.profile.flags[1][j] == 0) {
                        complete = false;
                     }
                  }

                  this.achievements[1] = complete ? "独孤求败" : "？？？";
                  complete = true;

                  for(j = 0; j < canvas.profile.flags[2].length; ++j) {
                     if (canvas.profile.flags[2][j] == 0) {
                        complete = false;
                     }
                  }

                  this.achievements[2] = complete ? "富甲天下" : "？？？";
                  complete = true;

                  for(j = 0; j < canvas.profile.flags[3].length; ++j) {
                     if (canvas.profile.flags[3][j] == 0) {
                        complete = false;
                     }
                  }

                  this.achievements[3] = complete ? "杀*破*狼" : "？？？";
                  complete = true;

                  for(j = 0; j < canvas.profile.flags[4].length; ++j) {
                     if (canvas.profile.flags[4][j] == 0) {
                        complete = false;
                     }
                  }

                  this.achievements[4] = complete ? "神兵之主" : "？？？";
                  this.achievements[5] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") ? "天下无双" : "？？？";
                  this.achievements[6] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") && this.achievements[5].equals("天下无双") ? "风云之神" : "？？？";
                  // Titles that an earlier successful upload already stored are left out, so the
                  // extra string lists only new ones as "1:" plus the title, joined by "|", for
                  // example "1:X|1:Y" for two.
                  String[] stored = loadAchievements();
                  StringBuffer sb = new StringBuffer("");
                  boolean isFirst = true;

                  // list only achievements that are new compared to the stored ones
                  for(int s = 0; s < this.achievements.length; ++s) {
                     if (!this.achievements[s].equals("？？？") && stored[s].equals("？？？")) {
                        if (isFirst) {
                           isFirst = false;
                           sb.append("1:" + this.achievements[s]);
                        } else {
                           sb.append("|1:" + this.achievements[s]);
                        }
                     }
                  }

                  int achieveCount = 0;

                  for(int s = 0; s < this.achievements.length; ++s) {
                     if (!this.achievements[s].equals("？？？")) {
                        ++achieveCount;
                     }
                  }

                  // The data string has the fifteen comma-ended fields that the arena views parse:
                  // attack, defence, life, level, four slot ids and seven titles.
                  this.uploadPending = this.forum.uploadUserData(selfpower + achieveCount, "", 0, 0, "", "" + (hs.stat(6, 0) + hs.stat(6, 3)) + "," + (hs.stat(7, 0) + hs.stat(7, 3)) + "," + hs.stat(2, 3) + "," + hs.stat(0, 0) + "," + hs.equip[0] + "," + hs.equip[1] + "," + hs.equip[2] + "," + hs.equip[3] + "," + this.achievements[0] + "," + this.achievements[1] + "," + this.achievements[2] + "," + this.achievements[3] + "," + this.achievements[4] + "," + this.achievements[5] + "," + this.achievements[6] + ",", sb.toString(), this);
                  return;
               default:
                  return;
               }
            // UP and DOWN wrap between entries 0 and 4.
            case Canvas.UP:
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = 4;
               }
               return;
            case Canvas.DOWN:
               ++this.menuIndex;
               if (this.menuIndex > 4) {
                  this.menuIndex = 0;
               }
               return;
            default:
               return;
            }
         case 2:
            // Profile view: UP and DOWN keep scrollOffset within 0 to 16, and -7 returns to the
            // menu.
            switch(action) {
            case -7:
               this.state = 1;
               return;
            case Canvas.UP:
               --this.scrollOffset;
               if (this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }
               return;
            case Canvas.DOWN:
               ++this.scrollOffset;
               if (this.scrollOffset > 16) {
                  this.scrollOffset = 16;
               }
               return;
            default:
               return;
            }
         case 3:
            if (this.subState == 0) {
               // The digit keys 1, 3, 7 and 9 request the player list with a first argument of 1,
               // 2, 3 and 4, and the first two need a logged-in user. The action switch below also
               // runs for the same key.
               switch(keycode) {
               case Canvas.KEY_NUM1:
                  if (this.forum.getUserInfo() == null) {
                     canvas.script.run(new String[]{"info", "您未登录QQ社区", "50", "1"}, false);
                  } else {
                     this.forum.getPlayersInfoRemote(1, 20, 1, this);
                     this.responseReady = false;
                     this.state = 0;
                     this.returnState = 3;
                     this.listCursor = 0;
                     this.pageOffset = 0;
                  }
                  break;
               case Canvas.KEY_NUM3:
                  if (this.forum.getUserInfo() == null) {
                     canvas.script.run(new String[]{"info", "您未登录QQ社区", "50", "1"}, false);
                  } else {
                     this.forum.getPlayersInfoRemote(2, 20, 1, this);
                     this.responseReady = false;
                     this.state = 0;
                     this.returnState = 3;
                     this.listCursor = 0;
                     this.pageOffset = 0;
                  }
                  break;
               case Canvas.KEY_NUM7:
                  this.forum.getPlayersInfoRemote(3, 20, 1, this);
                  this.responseReady = false;
                  this.state = 0;
                  this.returnState = 3;
                  this.listCursor = 0;
                  this.pageOffset = 0;
                  break;
               case Canvas.KEY_NUM9:
                  this.forum.getPlayersInfoRemote(4, 20, 1, this);
                  this.responseReady = false;
                  this.state = 0;
                  this.returnState = 3;
                  this.listCursor = 0;
                  this.pageOffset = 0;
                  break;
               default:
                  break;
               }

               // This switch runs after the digit-key switch, for the same key.
               switch(action) {
               case -7:
                  this.state = 1;
                  break;
               case -6:
               case Canvas.FIRE:
                  // FIRE opens the highlighted player. A record whose first four fields do not
                  // parse is rejected with a notice before the view opens, and its fourth field,
                  // the level, sets the cost.
                  if (this.players != null && this.players.length != 0) {
                     this.selectedPlayer = this.listCursor + this.pageOffset;
                     PlayerInfo opponent = this.players[this.selectedPlayer];
                     if (opponent != null && opponent.dataValue != "" && opponent.dataValue != null) {
                        try {
                           this.responseReady = false;
                           this.subState = 1;
                           this.scrollOffset = 0;
                           Integer.parseInt(opponent.dataValue.substring(0, opponent.dataValue.indexOf(",", 0)));
                           int startpos = opponent.dataValue.indexOf(",", 0) + 1;
                           Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                           startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                           Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                           startpos = opponent.dataValue.indexOf(",", startpos) + 1;
                           int oppLevel = Integer.parseInt(opponent.dataValue.substring(startpos, opponent.dataValue.indexOf(",", startpos)));
                           // The cost is the level squared over 5, at least 100: level 30 gives
                           // 900 / 5 = 180, while level 20 gives 80 and is raised to 100.
                           this.challengeCost = oppLevel * oppLevel / 5 < 100 ? 100 : oppLevel * oppLevel / 5;
                           return;
                        } catch (Exception e) {
                           this.subState = 0;
                           this.selectedPlayer = -1;
                           canvas.script.run(new String[]{"info", "获取对手信息失败！", "50", "1"}, false);
                           return;
                        }
                     }

                     this.selectedPlayer = -1;
                     canvas.script.run(new String[]{"info", "获取对手信息失败！", "50", "1"}, false);
                     return;
                  }
                  break;
               case Canvas.UP:
                  // UP at the top row scrolls the page back by one player while pageOffset is
                  // above 0.
                  --this.listCursor;
                  if (this.listCursor < 0) {
                     this.listCursor = 0;
                     if (this.pageOffset > 0) {
                        --this.pageOffset;
                     }
                  }
                  break;
               case Canvas.DOWN:
                  if (this.players != null && this.players.length != 0) {
                     // With more than four players the cursor stops at row 3 and the page moves
                     // down while the player under it is not the last. With six players pageOffset
                     // stops at 2, showing players 2 to 5.
                     if (this.players.length > 4) {
                        ++this.listCursor;
                        if (this.listCursor > 3) {
                           this.listCursor = 3;
                           if (this.pageOffset + this.listCursor < this.players.length - 1) {
                              ++this.pageOffset;
                           }
                        }
                     } else {
                        // With four players or fewer the cursor stops on the last player.
                        ++this.listCursor;
                        if (this.listCursor > this.players.length - 1) {
                           this.listCursor = this.players.length - 1;
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
               return;
            }

            if (this.subState == 1) {
               switch(action) {
               case -7:
                  this.subState = 0;
                  this.selectedPlayer = -1;
                  break;
               case -6:
               case Canvas.FIRE:
                  // A challenge needs enough gold unless it is free; without enough, the else
                  // branch queues a script offering gold in exchange for a message.
                  if (canvas.script.gold >= this.challengeCost || this.freeChallenge) {
                     try {
                        for(int s = 0; s < canvas.script.slots.size(); ++s) {
                           if (((HeroSlot)canvas.script.slots.elementAt(s)).selected == 1) {
                              hs = (HeroSlot)canvas.script.slots.elementAt(s);
                              break;
                           }
                        }

                        // own stats: the better of the current hero and the uploaded record
                        int atk;
                        int def;
                        int life;
                        int level;
                        // Own stats come from the selected hero. With an uploaded record, each
                        // stat becomes the larger of the hero value and the record field, so a
                        // hero attack of 300 against a recorded 350 fights with 350.
                        if (this.forum.getUserInfo() == null) {
                           atk = hs.stat(6, 0) + hs.stat(6, 3);
                           def = hs.stat(7, 0) + hs.stat(7, 3);
                           life = hs.stat(2, 3);
                           level = hs.stat(0, 0);
                        } else {
                           String ownData;
                           if ((ownData = this.forum.getUserInfo().dataValue) != null && ownData.length() != 0) {
                              atk = hs.stat(6, 0) + hs.stat(6, 3) > Integer.parseInt(ownData.substring(0, ownData.indexOf(",", 0))) ? hs.stat(6, 0) + hs.stat(6, 3) : Integer.parseInt(ownData.substring(0, ownData.indexOf(",", 0)));
                              int startpos = ownData.indexOf(",", 0) + 1;
                              def = hs.stat(7, 0) + hs.stat(7, 3) > Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos))) ? hs.stat(7, 0) + hs.stat(7, 3) : Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos)));
                              startpos = ownData.indexOf(",", startpos) + 1;
                              life = hs.stat(2, 3) > Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos))) ? hs.stat(2, 3) : Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos)));
                              startpos = ownData.indexOf(",", startpos) + 1;
                              level = hs.stat(0, 0) > Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos))) ? hs.stat(0, 0) : Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos)));
                           } else {
                              atk = hs.stat(6, 0) + hs.stat(6, 3);
                              def = hs.stat(7, 0) + hs.stat(7, 3);
                              life = hs.stat(2, 3);
                              level = hs.stat(0, 0);
                           }
                        }

                        int selfpower = computePower(life, atk, def, level);
                        String oppData;
                        // The opponent's attack, defence, life and level are the first four fields
                        // of its record. An empty record throws, which cancels the challenge with
                        // a notice.
                        if ((oppData = this.players[this.selectedPlayer].dataValue) != null && oppData.length() != 0) {
                           int oppAtk = Integer.parseInt(oppData.substring(0, oppData.indexOf(",", 0)));
                           int oppPos = oppData.indexOf(",", 0) + 1;
                           int oppDef = Integer.parseInt(oppData.substring(oppPos, oppData.indexOf(",", oppPos)));
                           oppPos = oppData.indexOf(",", oppPos) + 1;
                           int oppLife = Integer.parseInt(oppData.substring(oppPos, oppData.indexOf(",", oppPos)));
                           oppPos = oppData.indexOf(",", oppPos) + 1;
                           // win chance in percent: 50 plus the power difference, clamped to 0..100
                           int winChance;
                           if ((winChance = 50 + (selfpower - computePower(oppLife, oppAtk, oppDef, Integer.parseInt(oppData.substring(oppPos, oppData.indexOf(",", oppPos)))))) > 100) {
                              winChance = 100;
                           } else if (winChance < 0) {
                              winChance = 0;
                           }

                           // With own power 113 and opponent power 93 the chance is 70, so the
                           // challenge is won when randomInt(0, 100) returns a value below 70.
                           this.challengeWon = UiUtil.randomInt(0, 100) < winChance;
                           // Resets every reveal counter, so the replay starts from the banner and
                           // the first entry.
                           this.state = 5;
                           this.animTicks = 0;
                           this.frameCounter = 0;
                           this.revealCount = 1;
                           this.textLine = 0;
                           this.textDone = false;
                           this.battleTexts = null;
                           // Wins and losses take their dialogue row from separate ranges of
                           // talkIndex, and battleTexts is sized to match that row.
                           if (this.challengeWon) {
                              this.talkIndex = UiUtil.randomInt(0, 5);
                              this.battleTexts = new String[this.battleLines[this.talkIndex].length];
                           } else {
                              this.talkIndex = UiUtil.randomInt(6, 10);
                              this.battleTexts = new String[this.battleLines[this.talkIndex].length];
                           }

                           // #A becomes the user's nickname wrapped in the red and normal colour
                           // markers. Without a usable nickname, including when the user record is
                           // missing and the access throws, "你" is used.
                           for(int i = 0; i < this.battleLines[this.talkIndex].length; ++i) {
                              try {
                                 if (this.forum.getUserInfo().nickName != null && this.forum.getUserInfo().nickName != "") {
                                    this.playerName = this.forum.getUserInfo().nickName;
                                    this.battleTexts[i] = replaceMarkup(this.battleLines[this.talkIndex][i], "#A", "\\c" + this.forum.getUserInfo().nickName + "\\b");
                                 } else {
                                    this.playerName = "你";
                                    this.battleTexts[i] = replaceMarkup(this.battleLines[this.talkIndex][i], "#A", "\\c你\\b");
                                 }
                              } catch (Exception e) {
                                 this.playerName = "你";
                                 this.battleTexts[i] = replaceMarkup(this.battleLines[this.talkIndex][i], "#A", "\\c你\\b");
                              }
                           }

                           // #B becomes the opponent's nickname or "对手" in the same way. This
                           // second pass works on the texts that already hold the user's name.
                           for(int i = 0; i < this.battleTexts.length; ++i) {
                              try {
                                 this.opponentName = this.players[this.selectedPlayer].nickName;
                                 this.battleTexts[i] = replaceMarkup(this.battleTexts[i], "#B", "\\c" + this.players[this.selectedPlayer].nickName + "\\b");
                              } catch (Exception e) {
                                 this.opponentName = "对手";
                                 this.battleTexts[i] = replaceMarkup(this.battleTexts[i], "#B", "\\c对手\\b");
                              }
                           }

                           // Restarts the effect animation. Gold is charged only here, after the
                           // battle is fully set up.
                           this.battleEffect.setSequence(0);
                           if (!this.freeChallenge) {
                              canvas.script.gold -= this.challengeCost;
                           }

                           return;
                        }

                        throw new Exception("对手数据异常");
                     } catch (Exception e) {
                        this.subState = 0;
                        this.selectedPlayer = -1;
                        canvas.script.run(new String[]{"info", "挑战发生异常！", "50", "1"}, false);
                        return;
                     }
                  } else {
                     // Queues script lines: a notice, a prompt, and under result=1 a message send.
                     // If the send succeeds, the money command adds 50000 gold; if it fails, a
                     // notice is shown. Each block is closed by end.
                     canvas.script.run(new String[]{"info", "金钱不足，请换取！"}, false);
                     canvas.script.run(new String[]{"ptext", "1", "41"}, false);
                     canvas.script.run(new String[]{"if", "result=1"}, false);
                     canvas.script.run(new String[]{"sendmsg", "21", "1", "0"}, false);
                     canvas.script.run(new String[]{"if", "result=1"}, false);
                     canvas.script.run(new String[]{"info", "发送成功！\\n得到50000金"}, false);
                     canvas.script.run(new String[]{"money", "50000"}, false);
                     canvas.script.run(new String[]{"end"}, false);
                     canvas.script.run(new String[]{"if", "result=0"}, false);
                     canvas.script.run(new String[]{"info", "短信发送失败\\n无法换取！"}, false);
                     canvas.script.run(new String[]{"end"}, false);
                     canvas.script.run(new String[]{"end"}, false);
                     return;
                  }
               case Canvas.UP:
                  --this.scrollOffset;
                  if (this.scrollOffset < 0) {
                     this.scrollOffset = 0;
                  }
                  break;
               case Canvas.DOWN:
                  ++this.scrollOffset;
                  if (this.scrollOffset > 16) {
                     this.scrollOffset = 16;
                  }
                  break;
               default:
                  break;
               }
               return;
            }
            return;
         case 4:
         default:
            return;
         case 5:
            return;
         case 6:
            // After a win, -7 returns to the list and FIRE uploads the result; after a loss only
            // -7 does anything.
            if (this.challengeWon) {
               switch(action) {
               case -7:
                  this.state = 3;
                  this.subState = 0;
                  this.selectedPlayer = -1;
                  this.listCursor = 0;
                  this.pageOffset = 0;
                  return;
               case -6:
               case Canvas.FIRE:
                  try {
                     for(int s = 0; s < canvas.script.slots.size(); ++s) {
                        if (((HeroSlot)canvas.script.slots.elementAt(s)).selected == 1) {
                           hs = (HeroSlot)canvas.script.slots.elementAt(s);
                           break;
                        }
                     }

                     // Same merge of own stats as at challenge start, so each uploaded stat is at
                     // least the value in the uploaded record.
                     int atk;
                     int def;
                     int life;
                     int level;
                     if (this.forum.getUserInfo() == null) {
                        atk = hs.stat(6, 0) + hs.stat(6, 3);
                        def = hs.stat(7, 0) + hs.stat(7, 3);
                        life = hs.stat(2, 3);
                        level = hs.stat(0, 0);
                     } else {
                        String ownData;
                        if ((ownData = this.forum.getUserInfo().dataValue) != null && ownData.length() != 0) {
                           atk = hs.stat(6, 0) + hs.stat(6, 3) > Integer.parseInt(ownData.substring(0, ownData.indexOf(",", 0))) ? hs.stat(6, 0) + hs.stat(6, 3) : Integer.parseInt(ownData.substring(0, ownData.indexOf(",", 0)));
                           int startpos = ownData.indexOf(",", 0) + 1;
                           def = hs.stat(7, 0) + hs.stat(7, 3) > Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos))) ? hs.stat(7, 0) + hs.stat(7, 3) : Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos)));
                           startpos = ownData.indexOf(",", startpos) + 1;
                           life = hs.stat(2, 3) > Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos))) ? hs.stat(2, 3) : Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos)));
                           startpos = ownData.indexOf(",", startpos) + 1;
                           level = hs.stat(0, 0) > Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos))) ? hs.stat(0, 0) : Integer.parseInt(ownData.substring(startpos, ownData.indexOf(",", startpos)));
                        } else {
                           atk = hs.stat(6, 0) + hs.stat(6, 3);
                           def = hs.stat(7, 0) + hs.stat(7, 3);
                           life = hs.stat(2, 3);
                           level = hs.stat(0, 0);
                        }
                     }

                     int selfpower = computePower(life, atk, def, level);
                     String oppData;
                     if ((oppData = this.players[this.selectedPlayer].dataValue) != null && oppData.length() != 0) {
                        int oppAtk = Integer.parseInt(oppData.substring(0, oppData.indexOf(",", 0)));
                        int oppPos = oppData.indexOf(",", 0) + 1;
                        int oppDef = Integer.parseInt(oppData.substring(oppPos, oppData.indexOf(",", oppPos)));
                        oppPos = oppData.indexOf(",", oppPos) + 1;
                        int oppLife = Integer.parseInt(oppData.substring(oppPos, oppData.indexOf(",", oppPos)));
                        oppPos = oppData.indexOf(",", oppPos) + 1;
                        // This upload sends the opponent's uid, its power and the value 1, while
                        // the menu upload passes an empty uid and zeros.
                        int oppPower = computePower(oppLife, oppAtk, oppDef, Integer.parseInt(oppData.substring(oppPos, oppData.indexOf(",", oppPos))));
                        boolean complete = true;

                        int j;
                        for(j = 0; j < canvas.profile.flags[0].length; ++j) {
                           if (canvas.profile.flags[0][j] == 0) {
                              complete = false;
                           }
                        }

                        this.achievements[0] = complete ? "剑气纵横" : "？？？";
                        complete = true;

                        for(j = 0; j < canvas.profile.flags[1].length; ++j) {
                           if (canvas.profile.flags[1][j] == 0) {
                              complete = false;
                           }
                        }

                        this.achievements[1] = complete ? "独孤求败" : "？？？";
                        complete = true;

                        for(j = 0; j < canvas.profile.flags[2].length; ++j) {
                           if (canvas.profile.flags[2][j] == 0) {
                              complete = false;
                           }
                        }

                        this.achievements[2] = complete ? "富甲天下" : "？？？";
                        complete = true;

                        for(j = 0; j < canvas.profile.flags[3].length; ++j) {
                           if (canvas.profile.flags[3][j] == 0) {
                              complete = false;
                           }
                        }

                        this.achievements[3] = complete ? "杀*破*狼" : "？？？";
                        complete = true;

                        for(j = 0; j < canvas.profile.flags[4].length; ++j) {
                           if (canvas.profile.flags[4][j] == 0) {
                              complete = false;
                           }
                        }

                        this.achievements[4] = complete ? "神兵之主" : "？？？";
                        this.achievements[5] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") ? "天下无双" : "？？？";
                        this.achievements[6] = this.achievements[0].equals("剑气纵横") && this.achievements[1].equals("独孤求败") && this.achievements[2].equals("富甲天下") && this.achievements[3].equals("杀*破*狼") && this.achievements[4].equals("神兵之主") && this.achievements[5].equals("天下无双") ? "风云之神" : "？？？";
                        String[] stored = loadAchievements();
                        StringBuffer sb = new StringBuffer("");
                        boolean isFirst = true;

                        for(int s = 0; s < this.achievements.length; ++s) {
                           if (!this.achievements[s].equals("？？？") && stored[s].equals("？？？")) {
                              if (isFirst) {
                                 isFirst = false;
                                 sb.append("1:" + this.achievements[s]);
                              } else {
                                 sb.append("|1:" + this.achievements[s]);
                              }
                           }
                        }

                        int achieveCount = 0;

                        for(int s = 0; s < this.achievements.length; ++s) {
                           if (!this.achievements[s].equals("？？？")) {
                              ++achieveCount;
                           }
                        }

                        this.uploadPending = this.forum.uploadUserData(selfpower + achieveCount, this.players[this.selectedPlayer].uid, oppPower, 1, "", "" + (hs.stat(6, 0) + hs.stat(6, 3) > atk ? hs.stat(6, 0) + hs.stat(6, 3) : atk) + "," + (hs.stat(7, 0) + hs.stat(7, 3) > def ? hs.stat(7, 0) + hs.stat(7, 3) : def) + "," + (hs.stat(2, 3) > life ? hs.stat(2, 3) : life) + "," + (hs.stat(0, 0) > level ? hs.stat(0, 0) : level) + "," + hs.equip[0] + "," + hs.equip[1] + "," + hs.equip[2] + "," + hs.equip[3] + "," + this.achievements[0] + "," + this.achievements[1] + "," + this.achievements[2] + "," + this.achievements[3] + "," + this.achievements[4] + "," + this.achievements[5] + "," + this.achievements[6] + ",", sb.toString(), this);
                        return;
                     }

                     throw new Exception("对手数据异常");
                  } catch (Exception e) {
                     // A parse failure here ends the key silently, without an upload.
                     return;
                  }
               default:
                  return;
               }
            } else {
               switch(action) {
               case -7:
                  this.state = 3;
                  this.subState = 0;
                  this.selectedPlayer = -1;
                  this.listCursor = 0;
                  this.pageOffset = 0;
                  return;
               default:
                  return;
               }
            }
         case 7:
            switch(action) {
            case -7:
               canvas.script.run(new String[]{"stage", "4", "0"}, false);
               return;
            default:
               return;
            }
         }
      }
   }

   public final void onPointer(int x, int y) {
   }

   /**
    * Callback from the forum client. id 1 carries a general reply, handled when its first element
    * is "0" or "-1", id 2 the user record, id 3 the opponent data and id 4 the player list. Each
    * branch raises responseReady where update is waiting and applies upload results.
    */
   public final void notifyInfo(int id) {
      if (id == 1) {
         String[] reply;
         if ((reply = this.forum.getServerRespone())[0].equals("0")) {
            // The flag is raised only for replies that match a wait: an arena request with a
            // player selected, or a wait that heads back to the menu.
            if (this.returnState == 3 && this.subState == 0 && this.selectedPlayer != -1) {
               this.responseReady = true;
            }

            if (this.returnState == 3 && this.subState == 1 && this.selectedPlayer != -1) {
               this.responseReady = true;
            }

            if (this.returnState == 1) {
               this.responseReady = true;
            }

            // In the menu, a successful reply after an upload stores the seven current titles in
            // record 1 of the "achievement" store, which loadAchievements reads for the next
            // new-title check.
            if (this.state == 1) {
               if (this.uploadPending) {
                  this.uploadPending = false;
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  DataOutputStream dos = new DataOutputStream(baos);

                  try {
                     for(int i = 0; i < this.achievements.length; ++i) {
                        dos.writeUTF(this.achievements[i]);
                     }

                     RecordStore rs = RecordStore.openRecordStore("achievement", true);
                     // A fresh store has no record, so an empty one is added first for setRecord
                     // to overwrite at id 1.
                     if (rs.getNumRecords() == 0) {
                        rs.addRecord(null, 0, 0);
                     }

                     rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
                     rs.closeRecordStore();
                     baos.close();
                  } catch (Exception e) {
                  }
               }

               // A nonempty second element of the reply is shown through the say command;
               // otherwise a default success notice is shown.
               if (reply[1] != null && reply[1] != "") {
                  canvas.script.run(new String[]{"say", "-1", reply[1]}, false);
               } else {
                  canvas.script.run(new String[]{"info", "恭喜您上传成绩成功", "50", "1"}, false);
               }
            }

            // A successful result upload grants the paid rewards, each rolled item once and twice
            // the challenge cost in gold, and then returns to the player list.
            if (this.state == 6) {
               if (!this.freeChallenge) {
                  if (reply[1] != null && reply[1] != "") {
                     canvas.script.run(new String[]{"say", "-1", reply[1]}, false);
                  } else {
                     canvas.script.run(new String[]{"info", "恭喜您上传成绩成功\\n获得了上传成绩奖励", "50", "1"}, false);
                  }

                  for(int i = 0; i < this.rewardItems.length && this.rewardItems[i] != -1; ++i) {
                     ItemTable.grant(this.rewardItems[i], 1);
                  }

                  canvas.script.gold += this.challengeCost * 2;
               } else {
                  canvas.script.run(new String[]{"info", "恭喜您上传成绩成功", "50", "1"}, false);
               }

               this.state = 3;
               this.subState = 0;
               this.selectedPlayer = -1;
               this.listCursor = 0;
               this.pageOffset = 0;
            }
         } else if (reply[0].equals("-1")) {
            // A failed reply while an opponent is selected in the list cancels the selection with
            // a notice.
            if (this.returnState == 3 && this.subState == 0 && this.selectedPlayer != -1) {
               canvas.script.run(new String[]{"info", "挑战失败！\\n请取消当前挑战"}, false);
               this.selectedPlayer = -1;
               this.responseReady = true;
            }

            if (this.state == 6) {
               canvas.script.run(new String[]{"info", "很抱歉，上传失败。", "50", "1"}, false);
            }
         }
      } else if (id == 2) {
         // responseReady is raised for both outcomes, so a failed user fetch still ends the wait.
         String[] reply = this.forum.getServerRespone();
         this.responseReady = true;
         if (reply[0].equals("0")) {
            this.userInfo = this.forum.getUserInfo();
            // When the arena was chosen before the user record had loaded, this requests the
            // player list with the same arguments as the 9 key. The scene waits again, and heads
            // for the arena list once the list arrives through id 4.
            if (this.fetchingUser) {
               this.fetchingUser = false;
               this.forum.getPlayersInfoRemote(4, 20, 1, this);
               this.responseReady = false;
               this.state = 0;
               this.returnState = 3;
               this.subState = 0;
               this.selectedPlayer = -1;
            }
         } else if (reply[0].equals("-1")) {
            // A failed reply clears userInfo, so the profile view shows the not-logged-in text.
            this.userInfo = null;
         }
      } else if (id == 3) {
         // On success the opponent data is requested, and with an opponent selected in the list
         // the detail view opens.
         if (this.forum.getServerRespone()[0].equals("0")) {
            this.forum.getOppUserInfo();
            if (this.returnState == 3 && this.subState == 0 && this.selectedPlayer != -1) {
               this.subState = 1;
               this.responseReady = true;
            }
         }
      } else if (id == 4) {
         // The list is stored as it arrives, possibly null; paint and onKey check for null and
         // empty before indexing it.
         this.responseReady = true;
         this.players = this.forum.getPlayersInfo();
      }

   }

   // replaces every two-character mark with the given text
   private static String replaceMarkup(String src, String mark, String replace) {
      // The mark must be two characters long, since exactly two are deleted, and the replacement
      // must not contain it, or the loop keeps finding it. Replacing #A in "#A hits #B" with
      // backslash-c, X, backslash-b gives that text followed by " hits #B".
      StringBuffer stringbuffer = new StringBuffer(src);

      while(stringbuffer.toString().indexOf(mark) != -1) {
         int index = stringbuffer.toString().indexOf(mark);
         stringbuffer.delete(stringbuffer.toString().indexOf(mark), stringbuffer.toString().indexOf(mark) + 2);
         stringbuffer.insert(index, replace);
      }

      return stringbuffer.toString();
   }

   /**
    * Fills battleLines from one read of up to 4096 bytes. Only lines ended by CRLF count, and
    * within a line only entries ended by ';', so "a;b;c" becomes {"a", "b"}. An eleventh line
    * overflows battleLines into the catch, which logs it and keeps the rows already filled.
    */
   private void loadBattleLines(String resPath) {
      try {
         InputStream is = this.getClass().getResourceAsStream(resPath);
         byte[] buffer = new byte[4096];

         try {
            is.read(buffer);
            is.close();
            StringBuffer sb = new StringBuffer();
            sb.append(new String(buffer, "UTF-8"));
            int index = 0;

            int row;
            for(row = 0; sb.toString().indexOf("\r\n", index) != -1; ++row) {
               String line = sb.toString().substring(index, sb.toString().indexOf("\r\n", index));
               index = sb.toString().indexOf("\r\n", index) + 2;
               int count = 0;

               int pos;
               // The first pass counts the ';' terminators to size the row, and the second pass
               // copies the entries between them.
               for(pos = 0; line.indexOf(";", pos) != -1; ++count) {
                  pos = line.indexOf(";", pos) + 1;
               }

               this.battleLines[row] = new String[count];
               pos = 0;

               for(int j = 0; line.indexOf(";", pos) != -1; ++j) {
                  this.battleLines[row][j] = line.substring(pos, line.indexOf(";", pos));
                  pos = line.indexOf(";", pos) + 1;
               }
            }
         } catch (Exception e) {
            System.err.println("readUTF Error:" + e.toString());
         } finally {
            is.close();
         }
      } catch (Exception e) {
         System.err.println("help:" + e.toString());
      }

   }

   /**
    * Parses award.bin like the dialogue file, with ',' as the terminator and int values. A first
    * pass counts CRLF lines to size rewardTable, so the lines "0,3,4," and "50,5," give
    * {{0,3,4},{50,5}}. A value that does not parse throws into the catch and leaves the later rows
    * null.
    */
   private void loadRewardTable(String resPath) {
      try {
         InputStream is = this.getClass().getResourceAsStream(resPath);
         byte[] buffer = new byte[4096];

         try {
            is.read(buffer);
            is.close();
            StringBuffer sb = new StringBuffer();
            sb.append(new String(buffer, "UTF-8"));
            int index = 0;

            int row;
            for(row = 0; sb.toString().indexOf("\r\n", index) != -1; ++row) {
               index = sb.toString().indexOf("\r\n", index) + 2;
            }

            this.rewardTable = new int[row][];
            index = 0;

            for(row = 0; sb.toString().indexOf("\r\n", index) != -1; ++row) {
               String line = sb.toString().substring(index, sb.toString().indexOf("\r\n", index));
               index = sb.toString().indexOf("\r\n", index) + 2;
               int count = 0;

               int pos;
               for(pos = 0; line.indexOf(",", pos) != -1; ++count) {
                  pos = line.indexOf(",", pos) + 1;
               }

               this.rewardTable[row] = new int[count];
               pos = 0;

               for(int j = 0; line.indexOf(",", pos) != -1; ++j) {
                  this.rewardTable[row][j] = Integer.parseInt(line.substring(pos, line.indexOf(",", pos)));
                  pos = line.indexOf(",", pos) + 1;
               }
            }
         } catch (Exception e) {
            System.err.println("readUTF Error:" + e.toString());
         } finally {
            is.close();
         }
      } catch (Exception e) {
         System.err.println("help:" + e.toString());
      }

   }

   /**
    * Integer division applies to each term separately: life 1000, attack 200, defence 100 and
    * level 20 give 20 + 10 + 3 + 80 = 113. Because the win chance is 50 plus the power difference,
    * each point of difference is one percent.
    */
   private static int computePower(int life, int atk, int def, int level) {
      return life * 2 / 100 + atk * 5 / 100 + def * 3 / 100 + level * 4;
   }

   /**
    * Repeats the image from the top-left corner, with one more copy each way than fits, so the
    * screen is covered. A 50 by 50 image gives 5 columns and 7 rows.
    */
   private static void tileBackground(Graphics g, Image img) {
      g.setClip(0, 0, 240, 320);
      int w = img.getWidth();
      int h = img.getHeight();
      int hblocks = 240 / w + 1;
      int vblocks = 320 / h + 1;

      for(int by = 0; by < vblocks; ++by) {
         for(int bx = 0; bx < hblocks; ++bx) {
            g.drawImage(img, bx * w, by * h, 20);
         }
      }

   }

   /**
    * Draws one row of copies at y, starting from x 0 with one more copy than fits across the
    * 240-pixel width.
    */
   private static void tileBorder(Graphics g, Image img, int x, int y) {
      g.setClip(0, 0, 240, 320);
      int hblocks = 240 / img.getWidth() + 1;
      int w = img.getWidth();

      for(int bx = 0; bx < hblocks; ++bx) {
         g.drawImage(img, bx * w, y, 20);
      }

   }

   /**
    * Returns the seven titles stored by the last upload that notifyInfo recorded, in the order it
    * writes them, or "？？？" for each when the store is empty. If reading fails part way, the titles
    * read so far are kept and the rest stay "？？？".
    */
   private static String[] loadAchievements() {
      String[] results = new String[]{"？？？", "？？？", "？？？", "？？？", "？？？", "？？？", "？？？"};

      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("achievement", true);
         if (rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            return results;
         }

         ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
         DataInputStream dis = new DataInputStream(bais);

         for(int i = 0; i < results.length; ++i) {
            results[i] = dis.readUTF();
         }

         dis.close();
         rs.closeRecordStore();
      } catch (Exception e) {
         try {
            rs.closeRecordStore();
         } catch (Exception e2) {
         }
      }

      return results;
   }
}
