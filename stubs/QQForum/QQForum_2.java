/*
 * Stand-in for the QQ community client and its server, a sign-in and game server that can't be had
 * here. It keeps a table of players, read at the start from /QQForum/players.bin (a CRLF line a
 * player, each field ';'-ended: uid, nickName, sex, age, score, city, status, win, lost, honor,
 * level, dataValue), and changes it in memory only. The player whose uid the system property
 * qq.user names is logged in; with no such setting nobody is. Each request is answered after
 * qq.delay milliseconds (300 unless set) by a thread of its own, which hands the reply to the
 * listener on the display's event thread. Lists hold the other players: kind 1 ordered by how near
 * their score is to the own, kind 2 with those of the own city first, kind 3 newest first (the
 * table's last line first), kind 4 by score, highest first. Each new achievement that an upload
 * names adds a point of honor.
 */
package QQForum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 implements CommandListener {
   private Display display;
   private Displayable back;
   /**
    * The table: players and users hold the same player at the same index.
    */
   private Vector players = new Vector();
   private Vector users = new Vector();
   private String[] response = null;
   private UserInfo userInfo = null;
   private PlayerInfo[] playersInfo = null;
   private PlayerInfo oppUserInfo = null;

   public QQForum_2(MIDlet midlet, Display display, Displayable back, int leftKey, int rightKey, int width, int height, int gameId, int cpId, String channel) {
      this.display = display;
      this.back = back;

      try {
         InputStream is = this.getClass().getResourceAsStream("/QQForum/players.bin");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         for(int b = is.read(); b != -1; b = is.read()) {
            bytes.write(b);
         }
         is.close();
         String text = new String(bytes.toByteArray(), "UTF-8");

         for(int start = 0; text.indexOf("\r\n", start) != -1; start = text.indexOf("\r\n", start) + 2) {
            String[] f = new String[12];
            for(int i = 0, at = start; i < f.length; at = text.indexOf(";", at) + 1, ++i) {
               f[i] = text.substring(at, text.indexOf(";", at));
            }
            PlayerInfo p = new PlayerInfo();
            UserInfo u = new UserInfo();
            p.uid = f[0];
            p.nickName = u.nickName = f[1];
            p.sex = u.sex = Integer.parseInt(f[2]);
            p.age = u.age = Integer.parseInt(f[3]);
            p.score = u.score = Integer.parseInt(f[4]);
            p.city = f[5];
            u.status = Integer.parseInt(f[6]);
            u.win = Integer.parseInt(f[7]);
            u.lost = Integer.parseInt(f[8]);
            u.honor = Integer.parseInt(f[9]);
            u.level = Integer.parseInt(f[10]);
            p.dataValue = u.dataValue = f[11];
            this.players.addElement(p);
            this.users.addElement(u);
         }
      } catch (IOException e) {
         System.err.println("players:" + e.toString());
      }
   }

   /**
    * Returns the index of the logged-in player, -1 when nobody is.
    */
   private int own() {
      String uid = System.getProperty("qq.user");
      for(int i = 0; i < this.players.size(); ++i) {
         if (((PlayerInfo)this.players.elementAt(i)).uid.equals(uid)) {
            return i;
         }
      }
      return -1;
   }

   private void reply(final InfoListener l, final int id, final String status, final Object value) {
      new Thread() {
         public void run() {
            try {
               Thread.sleep(Integer.parseInt(System.getProperty("qq.delay", "300")));
            } catch (InterruptedException e) {
            }
            QQForum_2.this.display.callSerially(new Runnable() {
               public void run() {
                  QQForum_2.this.response = new String[]{status, null};
                  if (id == 2 && value != null) {
                     QQForum_2.this.userInfo = (UserInfo)value;
                  } else if (id == 4) {
                     QQForum_2.this.playersInfo = (PlayerInfo[])value;
                  }
                  l.notifyInfo(id);
               }
            });
         }
      }.start();
   }

   public boolean isLogin() {
      return this.own() != -1;
   }

   public String[] getServerRespone() {
      return this.response;
   }

   public UserInfo getUserInfo() {
      return this.userInfo;
   }

   public PlayerInfo[] getPlayersInfo() {
      return this.playersInfo;
   }

   public PlayerInfo getOppUserInfo() {
      return this.oppUserInfo;
   }

   public void getUserInfoRemote(InfoListener l) {
      int own = this.own();
      this.reply(l, 2, own == -1 ? "-1" : "0", own == -1 ? null : this.users.elementAt(own));
   }

   public void getPlayersInfoRemote(int kind, int count, int page, InfoListener l) {
      Vector sorted = this.order(kind, this.own());
      int from = (page - 1) * count;
      PlayerInfo[] list = new PlayerInfo[Math.max(0, Math.min(count, sorted.size() - from))];
      for(int i = 0; i < list.length; ++i) {
         list[i] = (PlayerInfo)sorted.elementAt(from + i);
      }
      this.reply(l, 4, "0", list);
   }

   /**
    * Returns the players but the own one (-1: all of them) in the order of the kind.
    */
   private Vector order(int kind, int own) {
      Vector sorted = new Vector();
      for(int i = 0; i < this.players.size(); ++i) {
         if (i != own) {
            int at = sorted.size();
            while(at > 0 && this.key(kind, this.players.indexOf(sorted.elementAt(at - 1)), own) > this.key(kind, i, own)) {
               --at;
            }
            sorted.insertElementAt(this.players.elementAt(i), at);
         }
      }
      return sorted;
   }

   private int key(int kind, int i, int own) {
      PlayerInfo p = (PlayerInfo)this.players.elementAt(i);
      PlayerInfo self = own == -1 ? null : (PlayerInfo)this.players.elementAt(own);
      switch(kind) {
      case 1:
         return Math.abs(p.score - (self == null ? 0 : self.score));
      case 2:
         return self != null && p.city.equals(self.city) ? 0 : 1;
      case 3:
         return -i;
      default:
         return -p.score;
      }
   }

   public boolean uploadUserData(int score, String oppUid, int oppPower, int flag, String text, String dataValue, String newAchievements, InfoListener l) {
      int own = this.own();
      if (own != -1) {
         PlayerInfo p = (PlayerInfo)this.players.elementAt(own);
         UserInfo u = (UserInfo)this.users.elementAt(own);
         p.dataValue = u.dataValue = dataValue;
         p.score = u.score = Math.max(u.score, score);
         for(int at = 0; newAchievements.length() > 0 && at != -1; at = newAchievements.indexOf("|", at + 1)) {
            ++u.honor;
         }
         if (flag == 1) {
            ++u.win;
            for(int i = 0; i < this.players.size(); ++i) {
               if (((PlayerInfo)this.players.elementAt(i)).uid.equals(oppUid)) {
                  ++((UserInfo)this.users.elementAt(i)).lost;
                  this.oppUserInfo = (PlayerInfo)this.players.elementAt(i);
               }
            }
         }
      }
      this.reply(l, 1, own == -1 ? "-1" : "0", null);
      return true;
   }

   /**
    * Shows page 10, the own record of the community, or 12, the ranking of all players by score,
    * as a Form whose back command returns to the screen that the client was given.
    */
   public void enterPage(int page) {
      Form form = new Form(page == 10 ? "QQ社区" : "积分排行");
      int own = this.own();
      if (page == 10 && own == -1) {
         form.append("您尚未登录QQ社区");
      } else if (page == 10) {
         UserInfo u = (UserInfo)this.users.elementAt(own);
         form.append("昵称：" + u.nickName + "\n积分：" + u.score + "\n胜场：" + u.win + " 负场：" + u.lost + "\n荣誉点：" + u.honor + "\n等级：" + u.level);
      } else {
         Vector sorted = this.order(4, -1);
         for(int i = 0; i < sorted.size(); ++i) {
            PlayerInfo p = (PlayerInfo)sorted.elementAt(i);
            form.append(i + 1 + ". " + p.nickName + " " + p.score + "分\n");
         }
      }
      form.addCommand(new Command("返回", Command.BACK, 1));
      form.setCommandListener(this);
      this.display.setCurrent(form);
   }

   public void commandAction(Command c, Displayable d) {
      this.display.setCurrent(this.back);
   }
}
