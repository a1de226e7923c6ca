/*
 * Stand-in for the own record of the QQ community client, which can't be had here (see
 * QQForum_2).
 */
package QQForum;

public class UserInfo {
   public String nickName;
   public int sex;
   public int age;
   public int score;
   public int status;
   public int win;
   public int lost;
   public int honor;
   public int level;
   public String dataValue;
}
