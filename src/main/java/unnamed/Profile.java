package unnamed;

/**
 * This is the player's achievement progress: one row of flags an achievement, complete when none
 * of its entries is 0.
 */
final class Profile {
   public int[][] flags = new int[5][];
}
