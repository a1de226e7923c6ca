/*
 * Stand-in for the listener of the QQ community client, which can't be had here (see QQForum_2).
 */
package QQForum;

public interface InfoListener {
   void notifyInfo(int id);
}
