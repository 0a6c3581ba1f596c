/*
 * Reads a quest's rule data from a stream and works out, from the hero's progress, which map
 * objects, enemy-grid entries, small codes and coordinates still belong to unfinished
 * requirements. The constructor calls readTables, which reads the header, progress state and five
 * name tables, then readIndices for six index grids and one flat list. matchesFirst, matchesSecond
 * and matchesThird add matches to the count tables. collectIndices reads the same tables back to
 * decide which rules are still open and writes its results to keysA through keysD. Each grid row
 * is paired by position with an entry of a header array, so a grid needs a row for every such
 * entry.
 */
package app.model;

import app.core.GameUtils;
import app.game.Hero;
import app.game.MapObject;
import app.game.SpriteGrid;
import app.game.TileMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class RuleSet {
   /**
    * Read first from the stream; its options, items, resources and requirement arrays drive
    * collectIndices and the match methods.
    */
   public Quest header;
   public long timestamp = 0L;
   /**
    * Taken from GameUtils.currentTime when the tables are read, not from the stream.
    */
   public long loadTime = 0L;
   public ProgressState sprites = null;
   /**
    * Filled from the stream only when sprites.id is non-negative and legacy is false; otherwise it
    * keeps the state of a new Placement.
    */
   public Placement scripts = new Placement();
   public boolean legacy = false;
   /**
    * Name to Integer count tables. staticFlags is only read back, against resource zones, while
    * bodyFlags, statusFlags and itemFlags are also incremented by the match methods.
    */
   public Hashtable staticFlags = new Hashtable();
   public Hashtable bodyFlags = new Hashtable();
   public Hashtable statusFlags = new Hashtable();
   public Hashtable itemFlags = new Hashtable();
   /**
    * Name to Vector of Short indices already claimed through matchesThird; collectRule skips
    * objects listed here under the map's label.
    */
   private Hashtable ownerFlags = new Hashtable();
   /**
    * One row per header entry: rowsA for options, rowsB resources, rowsC required tools, rowsD
    * required skills, rowsE required materials, rowsF items, each row in the format readIntArray
    * produces.
    */
   private int[][] rowsA;
   private int[][] rowsB;
   private int[][] rowsC;
   private int[][] rowsD;
   private int[][] rowsE;
   private int[][] rowsF;
   /**
    * Used instead of all the grids once the header reports completion.
    */
   private int[] flagIndex;
   /**
    * Results of collectIndices: keysA indices into map.sprites, keysB indices into grid.enemies,
    * keysC codes 1 to 4, keysD coordinate arrays, each without duplicates.
    */
   public int[] keysA;
   public int[] keysB;
   public int[] keysC;
   public short[][] keysD;
   /**
    * primaryId is reset to -1 on every collectIndices call; it and the next two are set, and the
    * last two set to -1, only when a script entry is 6.
    */
   public int primaryId;
   public int secondaryId;
   public int tertiaryId;
   public int quaternaryId;
   public int quinaryId;
   public boolean legacyMode;
   public long matchTag;
   /**
    * Result of header.isComplete on the last collectIndices call.
    */
   public boolean matched;

   /**
    * Empty arrays and -1 ids are placeholders until readTables replaces the tables; the keys stay
    * empty until collectIndices runs.
    */
   public RuleSet(DataInputStream in) throws IOException {
      this.rowsA = new int[0][];
      this.rowsB = new int[0][];
      this.rowsC = new int[0][];
      this.rowsD = new int[0][];
      this.rowsE = new int[0][];
      this.rowsF = new int[0][];
      this.flagIndex = new int[0];
      this.keysA = new int[0];
      this.keysB = new int[0];
      this.keysC = new int[0];
      this.keysD = new short[0][];
      this.primaryId = -1;
      this.secondaryId = -1;
      this.tertiaryId = -1;
      this.quaternaryId = -1;
      this.quinaryId = -1;
      this.legacyMode = false;
      this.matchTag = -1L;
      this.matched = false;
      this.readTables(in);
   }

   /**
    * Checks name against requiredSkills and counts a match in statusFlags; nothing is claimed, so
    * the same source and index can match and count again.
    */
   public final boolean matchesFirst(String source, short index, String name) {
      return matchRule(source, index, name, (Hashtable)null, this.statusFlags, this.header.requiredSkills);
   }

   /**
    * Like matchesFirst, but against requiredTools with counts in bodyFlags.
    */
   public final boolean matchesSecond(String source, short index, String name) {
      return matchRule(source, index, name, (Hashtable)null, this.bodyFlags, this.header.requiredTools);
   }

   /**
    * Against requiredMaterials with counts in itemFlags, and also claims index under source in
    * ownerFlags, so repeating the same source and index returns false and counts nothing.
    */
   public final boolean matchesThird(String source, short index, String name) {
      return matchRule(source, index, name, this.ownerFlags, this.itemFlags, this.header.requiredMaterials);
   }

   /**
    * A rule matches when its name equals name and its tags contain source; several matching rules
    * still add one. Example: counts holds name to 2, a match makes it 3; an absent name starts at
    * 1.
    */
   private static boolean matchRule(String source, short index, String name, Hashtable claimed, Hashtable counts, ZoneInfo[] rules) {
      // A null or empty name never matches and changes no table.
      if (name != null && name.length() != 0) {
         Vector taken;
         // index boxes to Short, the type readTables stores in ownerFlags, so contains also finds
         // indices read from the stream.
         if ((taken = claimed == null ? null : (Vector)claimed.get(source)) != null && taken.contains(index)) {
            return false;
         } else {
            int found = 0;

            for(int i = 0; i < rules.length; ++i) {
               ZoneInfo rule;
               if ((rule = rules[i]).name.equals(name) && GameUtils.containsString(rule.tags, source)) {
                  found = 1;
               }
            }

            if (found == 0) {
               return false;
            } else {
               if (counts.containsKey(name)) {
                  counts.put(name, ((Integer)counts.get(name)).intValue() + 1);
               } else {
                  counts.put(name, 1);
               }

               if (claimed != null) {
                  if (taken == null) {
                     taken = new Vector();
                     claimed.put(source, taken);
                  }

                  taken.addElement(index);
               }

               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * The read order is the stream format: header, timestamp, legacy flag, progress state, optional
    * placement, five tables, then the index grids; reordering it shifts every later read.
    */
   private void readTables(DataInputStream in) throws IOException {
      this.header = new Quest(in);
      this.timestamp = in.readLong();
      this.loadTime = GameUtils.currentTime;
      this.legacy = in.readBoolean();
      this.sprites = new ProgressState();
      this.sprites.read(in);
      // The placement block is in the stream only for a non-negative progress id outside legacy
      // mode.
      if (this.sprites.id >= 0 && !this.legacy) {
         this.scripts.read(in);
      }

      // Cleared before refilling so no entries from an earlier state remain.
      this.staticFlags.clear();
      this.statusFlags.clear();
      this.bodyFlags.clear();
      this.itemFlags.clear();
      this.ownerFlags.clear();
      // Each table is a short count followed by UTF name and short value pairs, in the order
      // static, body, item, owner, status.
      short count = in.readShort();

      int i;
      for(i = 0; i < count; ++i) {
         this.staticFlags.put(in.readUTF(), new Integer(in.readShort()));
      }

      count = in.readShort();

      for(i = 0; i < count; ++i) {
         this.bodyFlags.put(in.readUTF(), new Integer(in.readShort()));
      }

      count = in.readShort();

      for(i = 0; i < count; ++i) {
         this.itemFlags.put(in.readUTF(), new Integer(in.readShort()));
      }

      count = in.readShort();

      int entryCount;
      Vector entries;
      // Owner entries carry a counted list of short indices per name instead of a single count.
      for(i = 0; i < count; ++i) {
         entries = new Vector();
         this.ownerFlags.put(in.readUTF(), entries);
         entryCount = in.readShort();

         for(int j = 0; j < entryCount; ++j) {
            entries.addElement(new Short(in.readShort()));
         }
      }

      count = in.readShort();

      for(i = 0; i < count; ++i) {
         this.statusFlags.put(in.readUTF(), new Integer(in.readShort()));
      }

      this.readIndices(in);
   }

   /**
    * Six grids then one flat list, all decoded by readIntArray; being public, the index part can
    * be read again on its own.
    */
   public final void readIndices(DataInputStream in) throws IOException {
      this.rowsA = readIndexGrid(in);
      this.rowsB = readIndexGrid(in);
      this.rowsC = readIndexGrid(in);
      this.rowsD = readIndexGrid(in);
      this.rowsE = readIndexGrid(in);
      this.rowsF = readIndexGrid(in);
      this.flagIndex = readIntArray(in);
   }

   /**
    * The row count is a signed byte, so a grid holds at most 127 rows.
    */
   private static int[][] readIndexGrid(DataInputStream in) throws IOException {
      byte count;
      int[][] grid = new int[count = in.readByte()][];

      for(int i = 0; i < count; ++i) {
         grid[i] = readIntArray(in);
      }

      return grid;
   }

   /**
    * Example: a single byte 3 yields 3; a zero byte followed by short 12 yields 120, which callers
    * divide back to object index 12. Values 1 to 4 and 6 are treated as special codes by
    * collectIndices.
    */
   public static int[] readIntArray(DataInputStream in) throws IOException {
      byte count;
      int[] values = new int[count = in.readByte()];

      for(int i = 0; i < count; ++i) {
         byte code;
         // a zero code is followed by an index, stored times ten
         if ((code = in.readByte()) == 0) {
            values[i] = in.readShort() * 10;
         } else {
            values[i] = code;
         }
      }

      return values;
   }

   /**
    * Returns the stored count, or 0 for an absent key, so a name never matched compares as nothing
    * reached yet.
    */
   public static int lookupCount(String key, Hashtable counts) {
      int total = 0;
      Integer value;
      if ((value = (Integer)counts.get(key)) != null) {
         total = 0 + value;
      }

      return total;
   }

   /**
    * Rebuilds keysA through keysD. When the header reports completion only flagIndex and
    * levelRange are used and the method returns early. Otherwise entries from scripts, open
    * options, unfinished items, short resources and unmet requirements are merged; every source
    * keeps codes 1 to 4 as they are, handles 6 its own way, and divides other entries by ten to
    * get an object index.
    */
   public final void collectIndices(TileMap map, SpriteGrid grid, Hero hero) {
      Vector objectIndices = new Vector();
      Vector gridIndices = new Vector();
      Vector codes = new Vector();
      Vector coords = new Vector();
      this.primaryId = -1;
      // isComplete receives this RuleSet, so it can read the counts the match methods built.
      this.matched = this.header.isComplete(hero, this);
      if (this.matched) {
         int count = this.flagIndex.length;

         for(int i = 0; i < count; ++i) {
            int entry;
            switch(entry = this.flagIndex[i]) {
            case 1:
            case 2:
            case 3:
            case 4:
               addUnique(codes, entry);
               break;
            // Entry 6 picks map objects of type 409: by label when header.iconName is non-empty,
            // otherwise by id equal to header.major.
            case 6:
               for(int j = 0; j < map.sprites.length; ++j) {
                  MapObject object;
                  if ((object = map.sprites[j]).type == 409) {
                     if (this.header.iconName.length() > 0) {
                        if (object.label.equals(this.header.iconName)) {
                           addUnique(objectIndices, j);
                        }
                     } else if (object.id == this.header.major) {
                        addUnique(objectIndices, j);
                     }
                  }
               }
               break;
            default:
               addUnique(objectIndices, entry / 10);
            }
         }

         if (this.header.levelRange != null) {
            addUniqueShorts(coords, this.header.levelRange);
         }

         this.keysA = toIntArray(objectIndices);
         this.keysB = toIntArray(gridIndices);
         this.keysC = toIntArray(codes);
         this.keysD = toShortArrays(coords);
         return;
      }

      if (this.scripts != null) {
         int count = this.scripts.ids.length;

         for(int i = 0; i < count; ++i) {
            int entry;
            switch(entry = this.scripts.ids[i]) {
            case 1:
            case 2:
            case 3:
            case 4:
               addUnique(codes, entry);
               break;
            // Script entry 6 collects nothing; it copies the progress id and the placement x and y
            // into the id fields and clears the other two.
            case 6:
               this.primaryId = this.sprites.id;
               this.secondaryId = this.scripts.x;
               this.tertiaryId = this.scripts.y;
               this.quaternaryId = -1;
               this.quinaryId = -1;
               break;
            default:
               addUnique(objectIndices, entry / 10);
            }
         }

         if (this.scripts.range != null) {
            addUniqueShorts(coords, this.scripts.range);
         }
      }

      // Options pair with rowsA by position.
      int optionCount = this.header.options.length;

      for(int i = 0; i < optionCount; ++i) {
         TargetTask option = this.header.options[i];
         int required = -1;
         // Math.max with -1 leaves a positive version unchanged.
         if (option.version > 0) {
            required = Math.max(-1, option.version);
         } else {
            // without an own target the highest requirement of matching items applies
            for(int j = 0; j < this.header.items.length; ++j) {
               SequenceTask item;
               if ((item = this.header.items[j]).timestamp == option.timestamp) {
                  required = Math.max(required, item.version);
               }
            }
         }

         // A negative requirement, meaning no version on the option and no item with its
         // timestamp, always counts as open. Example: items with that timestamp need 3 and 5, so
         // required is 5; a hero total of 4 collects, 5 skips.
         if (required < 0 || hero.totalFor(option.timestamp) < required) {
            int rowLength = this.rowsA[i].length;

            for(int j = 0; j < rowLength; ++j) {
               this.collectEntry(grid, this.rowsA[i][j], option.label2, codes, objectIndices, gridIndices);
            }

            int coordCount = option.coordinates.length;

            for(int j = 0; j < coordCount; ++j) {
               short[] point;
               if ((point = option.coordinates[j]) != null) {
                  addUniqueShorts(coords, point);
               }
            }
         }
      }

      // Items pair with rowsF; an item is open while the hero's total for its timestamp is below
      // its version.
      int itemCount = this.header.items.length;

      for(int i = 0; i < itemCount; ++i) {
         SequenceTask item = this.header.items[i];
         if (hero.totalFor(item.timestamp) < item.version) {
            int rowLength = this.rowsF[i].length;

            for(int j = 0; j < rowLength; ++j) {
               int entry;
               switch(entry = this.rowsF[i][j]) {
               case 1:
               case 2:
               case 3:
               case 4:
                  addUnique(codes, entry);
                  break;
               // Entry 6 reads the tile at each pair of every stage named like the current map and
               // keeps its object only when the tile holds one (index not negative) with variant
               // 0.
               case 6:
                  for(int s = 0; s < item.stages.length; ++s) {
                     Stage stage;
                     if ((stage = item.stages[s]).name.equals(map.label)) {
                        for(int p = 0; p < stage.pairs.length; ++p) {
                           try {
                              short objectIndex;
                              if ((objectIndex = map.tiles[stage.pairs[p][0]][stage.pairs[p][1]].objectIndex) >= 0 && map.sprites[objectIndex].variant == 0) {
                                 addUnique(objectIndices, objectIndex);
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     }
                  }
                  break;
               default:
                  addUnique(objectIndices, entry / 10);
               }
            }

            // Coordinates come from every stage of an open item, not only the stage for the
            // current map.
            int stageCount = item.stages.length;

            for(int j = 0; j < stageCount; ++j) {
               Stage stage;
               if ((stage = item.stages[j]).coords != null) {
                  addUniqueShorts(coords, stage.coords);
               }
            }
         }
      }

      // Resources pair with rowsB; one is open while its staticFlags count is below its zone.
      int resourceCount = this.header.resources.length;

      for(int i = 0; i < resourceCount; ++i) {
         LocationInfo resource;
         if (lookupCount((resource = this.header.resources[i]).key, this.staticFlags) < resource.zone) {
            int rowLength = this.rowsB[i].length;

            for(int j = 0; j < rowLength; ++j) {
               this.collectEntry(grid, this.rowsB[i][j], resource.key, codes, objectIndices, gridIndices);
            }

            int coordCount = resource.coordinates.length;

            for(int j = 0; j < coordCount; ++j) {
               short[] point;
               if ((point = resource.coordinates[j]) != null) {
                  addUniqueShorts(coords, point);
               }
            }
         }
      }

      // Tools, skills and materials pair with rowsC, rowsD and rowsE; the numbers are the map
      // object types entry 6 selects for each. Only materials pass ownerFlags, so claimed objects
      // are left out.
      this.collectRule(map, this.header.requiredTools, this.bodyFlags, (Hashtable)null, this.rowsC, 406, codes, objectIndices, coords);
      this.collectRule(map, this.header.requiredSkills, this.statusFlags, (Hashtable)null, this.rowsD, 401, codes, objectIndices, coords);
      this.collectRule(map, this.header.requiredMaterials, this.itemFlags, this.ownerFlags, this.rowsE, 409, codes, objectIndices, coords);
      this.keysA = toIntArray(objectIndices);
      this.keysB = toIntArray(gridIndices);
      this.keysC = toIntArray(codes);
      this.keysD = toShortArrays(coords);
   }

   /**
    * Unboxes the collected Integers in first-seen order.
    */
   private static int[] toIntArray(Vector values) {
      int[] result = new int[values.size()];

      for(int i = 0; i < values.size(); ++i) {
         result[i] = (Integer)values.elementAt(i);
      }

      return result;
   }

   /**
    * Keeps the same array objects, so keysD shares them with the header, scripts and stages they
    * came from.
    */
   private static short[][] toShortArrays(Vector values) {
      short[][] result = new short[values.size()][];

      for(int i = 0; i < values.size(); ++i) {
         result[i] = (short[])values.elementAt(i);
      }

      return result;
   }

   /**
    * A rule is open while its counted matches are below its level, or always when level is -1.
    * Example: level 2 with one counted match stays open; after a second match it is skipped.
    */
   private void collectRule(TileMap map, ZoneInfo[] rules, Hashtable counts, Hashtable claimed, int[][] rows, int objectType, Vector codes, Vector objectIndices, Vector coords) {
      int ruleCount = rules.length;

      for(int i = 0; i < ruleCount; ++i) {
         ZoneInfo rule;
         if (lookupCount((rule = rules[i]).name, counts) < rule.level || rule.level == -1) {
            int rowLength = rows[i].length;

            for(int j = 0; j < rowLength; ++j) {
               int entry = rows[i][j];
               switch(entry) {
               case 1:
               case 2:
               case 3:
               case 4:
                  addUnique(codes, entry);
                  break;
               case 6: {
                  // objects of the given type and name not yet claimed on this map
                  int objectCount = map.sprites.length;

                  for(int k = 0; k < objectCount; ++k) {
                     Vector taken;
                     // The claimed list is looked up under map.label and compared with boxed
                     // Shorts, matching how matchRule and readTables store indices.
                     if (map.sprites[k].type == objectType && map.sprites[k].label.equals(rule.name) && ((taken = claimed == null ? null : (Vector)claimed.get(map.label)) == null || !taken.contains(new Short((short)k)))) {
                        addUnique(objectIndices, k);
                     }
                  }
                  break;
               }
               default:
                  addUnique(objectIndices, entry / 10);
               }
            }

            int coordCount = rule.coordinates.length;

            for(int j = 0; j < coordCount; ++j) {
               short[] point;
               if ((point = rule.coordinates[j]) != null) {
                  addUniqueShorts(coords, point);
               }
            }
         }
      }

   }

   // codes 1-4 are kept as they are, 6 selects grid entries by name, others are indices times ten
   private void collectEntry(SpriteGrid grid, int entry, String name, Vector codes, Vector objectIndices, Vector gridIndices) {
      // Shared by options and resources; name is the option's label2 or the resource key.
      switch(entry) {
      case 1:
      case 2:
      case 3:
      case 4:
         addUnique(codes, entry);
         return;
      case 6:
         this.collectByName(grid, name, gridIndices);
         return;
      default:
         addUnique(objectIndices, entry / 10);
      }
   }

   /**
    * Adds the index of every enemy in grid whose description equals name.
    */
   private void collectByName(SpriteGrid grid, String name, Vector gridIndices) {
      int count = grid.enemies.length;

      for(int i = 0; i < count; ++i) {
         if (grid.enemies[i].description.equals(name)) {
            addUnique(gridIndices, i);
         }
      }

   }

   /**
    * Compares boxed Integers by value, so an index reached from several sources appears once, at
    * its first position.
    */
   private static void addUnique(Vector values, int value) {
      Integer boxed = value;
      if (values.contains(boxed)) {
         return;
      } else {
         values.addElement(boxed);
      }
   }

   /**
    * Points count as equal when their first two elements are; further elements are ignored, so
    * {3,4,9} after {3,4,1} is dropped and the first stays.
    */
   private static void addUniqueShorts(Vector values, short[] point) {
      int count = values.size();

      short[] existing;
      for(int i = 0; i < count; ++i) {
         if (((existing = (short[])values.elementAt(i)) != null || point != null) && existing != null && point != null && existing[0] == point[0] && existing[1] == point[1]) {
            return;
         }
      }

      values.addElement(point);
   }
}
