/*
 * Reads one item record from a stream in this order: three UTF strings, a level, a nested
 * LevelConfig, a count, flags, a one-byte rarity, and a min and max value. A null stream leaves
 * the defaults so that copy can fill the fields itself.
 */
package app2;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectData{
   public String name;
   private String label;
   public String description;
   public int level;
   public LevelConfig model;
   public int count;
   private int flags;
   /**
    * This is a signed byte, and EntryGroup uses it as the key of its entries table, so only one
    * item per rarity is kept there.
    */
   public byte rarity;
   public int minValue = 0;
   public int maxValue = 0;


   public ObjectData(DataInputStream inputstream) throws IOException {
      if(inputstream != null) {
         this.name = inputstream.readUTF();
         this.label = inputstream.readUTF();
         this.description = inputstream.readUTF();
         this.level = inputstream.readInt();
         this.model = new LevelConfig(inputstream);
         this.count = inputstream.readInt();
         this.flags = inputstream.readInt();
         this.rarity = inputstream.readByte();
         this.minValue = inputstream.readInt();
         this.maxValue = inputstream.readInt();
      }

   }

   public final ObjectData copy() throws IOException {
      ObjectData itemcopy = new ObjectData((DataInputStream)null);
      itemcopy.name = this.name;
      itemcopy.label = this.label;
      itemcopy.description = this.description;
      itemcopy.level = this.level;
      itemcopy.count = this.count;
      itemcopy.flags = this.flags;
      itemcopy.rarity = this.rarity;
      itemcopy.minValue = this.minValue;
      itemcopy.maxValue = this.maxValue;
      // The LevelConfig is duplicated through its own copy, while the strings are shared.
      itemcopy.model = this.model.copy();
      return itemcopy;
   }
}
