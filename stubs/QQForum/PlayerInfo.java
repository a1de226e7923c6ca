/*
 * Stand-in for a player of the QQ community client's lists, which can't be had here (see
 * QQForum_2).
 */
package QQForum;

public class PlayerInfo {
   public String uid;
   public String nickName;
   public int sex;
   public int age;
   public int score;
   public String city;
   public String dataValue;
}
