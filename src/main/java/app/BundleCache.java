/*
 * Loads sprite bundles made of one or more parts, each part taken either from a stored record or
 * from a server reply. Every entry in a part is decoded into a Sprite and put in a static table
 * under its key, where getCached finds it later. The first part gives the total number of parts.
 * Parts fetched from the network can be stored so that a later call with fromCache reads the same
 * record indices.
 */
package app;

import com.platform.core.Scheduler;
import javax.graphics.render.Sprite;
import javax.recordstore.RecordStoreException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;

public final class BundleCache {
   /**
    * Shared by every call; an entry loaded again under the same key replaces the earlier sprite.
    */
   private static Hashtable cache = new Hashtable();
   /**
    * Holds the key of the entry being read, so it still names that entry if decoding it fails.
    */
   public static String lastKey = null;

   /**
    * Returns the record index just after the last part. For example, with startIndex 10 and a
    * bundle of 3 parts, records 10, 11 and 12 are read or written and 13 is returned.
    */
   public static int loadBundle(String key, String label, int startIndex, int[] keys, boolean fromCache, boolean persist, int bundleId) throws IOException, RecordStoreException {
      int[] result = new int[1];
      int bundleId2 = 0;
      // Starts at 1 so that the loop runs once, until the first part supplies the real part count.
      int loadType = 1;
      PacketWriter writer = new PacketWriter();

      do {
         GameController.loadingScreen.setMessage((fromCache ? "[Кэш]" : "[Сеть]") + key + " " + (bundleId2 + 1) + "/" + loadType);
         if (fromCache) {
            if (persist) {
               writer.input = GameController.readRecord(startIndex + bundleId2);
            }
         } else {
            writer = new PacketWriter(persist);
            // The request carries a header int, the bundle id, every key in order, and the index
            // of the part wanted.
            writer.writeInt(1000000);
            writer.output.writeInt(bundleId);

            for (int index = 0; index < keys.length; index++) {
               writer.output.writeInt(keys[index]);
            }

            writer.output.writeInt(bundleId2);
            GameController.receive(writer);
            // Skips the leading int of the reply before the part's own fields.
            writer.input.readInt();
            if (persist) {
               // Stores the raw reply under the part's record index so that a cached load reads it
               // back.
               GameController.writeRecord(startIndex + bundleId2, writer.data);
               writer.data = null;
            }
         }

         // the first part also carries the total number of parts
         if (bundleId2 == 0) {
            loadType = writer.input.readInt();
         }

         int entryCount = writer.input.readInt();

         for (int i = 0; i < entryCount; i++) {
            GameController.loadingScreen.setMessage(label + " " + i + "/" + entryCount);
            String entryKey = writer.input.readUTF();
            lastKey = entryKey;
            // Each entry is a UTF key followed by an int length and that many bytes.
            byte[] dataBlob = readBlob(writer.input, writer.input.readInt());
            Sprite sprite = Sprite.loadFromBytes(dataBlob, 0, dataBlob.length);
            cache.put(entryKey, sprite);
            Scheduler.pulse();
         }

         writer.input.close();
      } while (++bundleId2 < loadType);

      result[0] = startIndex + loadType;
      return result[0];
   }

   /**
    * Reads exactly length bytes in chunks of at most 4096. For example, 10000 bytes are read as
    * 4096, 4096 and 1808. A length of zero gives an empty array, and a negative length throws.
    */
   private static byte[] readBlob(DataInput in, int length) throws IOException {
      if (length < 0) {
         throw new IOException("Invalid entry length " + length);
      }

      byte[] chunk = new byte[Math.min(length, 4096)];
      ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
      int remaining = length;
      while (remaining > 0) {
         int n = Math.min(chunk.length, remaining);
         in.readFully(chunk, 0, n);
         out.write(chunk, 0, n);
         remaining -= n;
      }

      return out.toByteArray();
   }

   public static Sprite getCached(String key) {
      // Returns null for a key that no bundle has loaded yet.
      return (Sprite)cache.get(key);
   }
}
