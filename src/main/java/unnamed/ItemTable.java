package unnamed;

import java.io.IOException;

/**
 * This is the table of the game's items: the equipment named in /equip.bin and the skills named in
 * /skill.bin, a name a line, the line's index being the item's id. An entry also counts how many
 * of it the player holds.
 */
final class ItemTable {
   private static ItemTable[] equips = load("/equip.bin");
   private static ItemTable[] skills = load("/skill.bin");
   public String name = null;
   public int held = 0;

   private static ItemTable[] load(String path) {
      try {
         String[] names = UiUtil.readLines(path);
         ItemTable[] table = new ItemTable[names.length];

         for(int i = 0; i < names.length; ++i) {
            table[i] = new ItemTable();
            table[i].name = names[i];
         }

         return table;
      } catch (IOException e) {
         System.err.println("items:" + e.toString());
         return new ItemTable[0];
      }
   }

   public static ItemTable getEquip(int id) {
      return equips[id];
   }

   public static ItemTable getSkill(int id) {
      return skills[id];
   }

   /**
    * Adds count of the skill id to what the player holds; the arena's rewards are skills.
    */
   public static void grant(int id, int count) {
      skills[id].held += count;
   }
}
