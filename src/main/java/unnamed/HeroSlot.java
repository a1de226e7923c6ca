package unnamed;

/**
 * This is one of the player's heroes, from a line of /player.bin: selected (1 for the hero that
 * the player leads), the four equip ids (0 an equipment, 1 to 3 skills, -1 empty), then the stat
 * table, four columns a kind. The arena reads the level at (0,0), life at (2,3), attack as (6,0) +
 * (6,3) and defence as (7,0) + (7,3).
 */
final class HeroSlot {
   public int selected = 0;
   public int[] equip = new int[4];
   private int[][] stats = null;

   HeroSlot(int[] row) {
      this.selected = row[0];
      System.arraycopy(row, 1, this.equip, 0, 4);
      this.stats = new int[(row.length - 5) / 4][4];

      for(int kind = 0; kind < this.stats.length; ++kind) {
         System.arraycopy(row, 5 + kind * 4, this.stats[kind], 0, 4);
      }
   }

   public int stat(int kind, int column) {
      return this.stats[kind][column];
   }
}
