/*
 * Keeps the shared list of sprites and updates it in two steps: load reads a batch from a stream
 * into pending, reusing pooled Sprite objects, and commit merges that batch into sprites by
 * spriteId. Sprites no longer listed, and incoming ones not kept, go back to the pool for the next
 * load. isReady is false only between a complete load and its commit. commit also clears the flag
 * that markDirty sets.
 */
package game.sprite;

import app.Hotspot;
import game.chat.ChatManager;
import game.chat.ChatMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SpriteTable {
   /**
    * Last committed fileVersion; -1 at start, so the first commit with a non-negative version
    * counts as a change.
    */
   public int version;
   public Vector sprites;
   private boolean dirty;
   /**
    * Recycled Sprite objects; load takes from the end.
    */
   private Vector pool;
   private int fileVersion;
   /**
    * volatile, so a thread calling isReady or commit sees the values load last wrote.
    */
   private volatile Sprite[] pending;
   private volatile boolean loading;

   private SpriteTable() {
      this.version = -1;
      this.sprites = new Vector();
      this.dirty = false;
      this.pool = new Vector();
      this.pending = null;
      this.loading = false;
   }

   public final boolean isDirty() {
      return this.dirty;
   }

   public final void markDirty() {
      this.dirty = true;
   }

   private void recycle(Sprite sprite) {
      this.pool.addElement(sprite);
   }

   /**
    * True unless a complete batch is waiting for commit.
    */
   public final boolean isReady() {
      if (!this.loading) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sprites are taken from the tail of the pool and reset, or created new. loading is set in
    * finally, and is true only when every record was read.
    */
   public final void load(DataInputStream in) throws IOException {
      this.fileVersion = in.readShort();
      // The sprite count is a signed byte.
      this.pending = new Sprite[in.readByte()];
      int index = 0;

      try {
         for(; index < this.pending.length; ++index) {
            Sprite sprite;
            if (this.pool.size() > 0) {
               sprite = (Sprite)this.pool.elementAt(this.pool.size() - 1);
               this.pool.removeElementAt(this.pool.size() - 1);
               sprite.reset();
            } else {
               sprite = new Sprite();
            }

            this.pending[index] = sprite;
            sprite.spriteId = in.readInt();
            ChatMessage message;
            // Without a message for the id, pattern stays null, since reset or the constructor
            // left it so.
            if ((message = ChatManager.INSTANCE.getMessageById(sprite.spriteId)) != null) {
               sprite.pattern = message;
            }

            // bit 1: full record only, bit 2: path followed by a full record,
            // bit 4: mirrored, bits 8/16: state, bit 32: attachment index follows
            byte flags = in.readByte();
            // kind keeps the raw flag byte.
            sprite.kind = flags;
            if ((flags & 1) > 0) {
               sprite.frames = new Vector();
               sprite.paused = true;
               sprite.active = true;
               sprite.read(in);
            } else {
               // Path records: a point count, then x, y and kind for each point.
               byte pointCount = in.readByte();
               sprite.frames = new Vector();

               for(int i = 0; i < pointCount; ++i) {
                  Hotspot point;
                  if ((point = new Hotspot(in.readShort(), in.readShort(), in.readByte())).kind < 0) {
                     // a negative kind marks a fixed start point that drops the earlier path
                     point.kind = (byte)(-point.kind);
                     sprite.active = true;
                     sprite.x = Math.abs(point.x);
                     sprite.y = Math.abs(point.y);
                     sprite.direction = point.kind;
                     if (sprite.frames.size() > 0) {
                        sprite.frames.removeAllElements();
                     }
                  }

                  sprite.frames.addElement(point);
               }

               // paused marks that a full record was read, which commit uses to decide whether an
               // unmatched sprite is kept.
               if ((flags & 2) > 0) {
                  sprite.paused = true;
                  sprite.read(in);
               }
            }

            sprite.mirrored = (flags & 4) > 0;
            // Example: flags 8 give state 2, flags 24 give 1, any flags without 8 give 0.
            sprite.state = (flags & 8) == 0 ? 0 : ((flags & 16) == 0 ? 2 : 1);
            if ((flags & 32) != 0) {
               sprite.hasAttachment = true;
               sprite.attachIndex = in.readShort();
            }
         }
      } finally {
         // If a read throws, loading stays false, so commit ignores the partial batch, and the
         // exception still propagates.
         this.loading = index == this.pending.length;
      }

   }

   /**
    * Does nothing unless a load has read every record. Sprites are matched by spriteId. Unmatched
    * new sprites are kept only if they carried a full record. Unmatched old ones are recycled.
    */
   public final void commit() {
      if (!this.loading) {
         return;
      }

      try {
         boolean versionChanged = this.version != this.fileVersion;
         this.version = this.fileVersion;
         Vector previous = this.sprites;
         this.sprites = new Vector();

         for(int i = 0; i < this.pending.length; ++i) {
            Sprite incoming = this.pending[i];
            Sprite existing = null;

            // Removing the match from previous pairs each old sprite with at most one incoming
            // sprite; what remains is recycled after the loop.
            for(int j = 0; j < previous.size(); ++j) {
               Sprite candidate;
               if ((candidate = (Sprite)previous.elementAt(j)).spriteId == incoming.spriteId) {
                  existing = candidate;
                  previous.removeElementAt(j);
                  break;
               }
            }

            if (existing == null) {
               if (incoming.paused) {
                  this.sprites.addElement(incoming);
               } else {
                  this.recycle(incoming);
               }
            } else {
               // The existing object stays in the list so its queue and timers continue; only
               // incoming data is copied over, and the incoming object is pooled.
               this.sprites.addElement(existing);
               this.recycle(incoming);
               existing.pattern = incoming.pattern;
               existing.mirrored = incoming.mirrored;
               existing.state = incoming.state;
               if (incoming.hasAttachment) {
                  existing.attachIndex = incoming.attachIndex;
               }

               // A new fileVersion drops the stored path and places the sprite at the first new
               // point.
               if (versionChanged) {
                  existing.clearFrames();
                  if (incoming.frames.size() > 0) {
                     Hotspot first = (Hotspot)incoming.frames.elementAt(0);
                     existing.x = Math.abs(first.x);
                     existing.y = Math.abs(first.y);
                     existing.direction = first.kind;
                  } else if (!incoming.paused) {
                     // No points and no record leaves the sprite at -1,-1.
                     existing.x = -1;
                     existing.y = -1;
                  }
               }

               // copyFrom also resets position and queue when the incoming sprite is active.
               if (incoming.paused) {
                  existing.copyFrom(incoming);
               }

               // Example: 2 queued points plus 3 new gives a queue of 5 and streak 3, so advance
               // speeds up.
               existing.streak = incoming.frames.size();

               for(int j = 0; j < incoming.frames.size(); ++j) {
                  existing.frames.addElement(incoming.frames.elementAt(j));
               }
            }
         }

         for(int i = 0; i < previous.size(); ++i) {
            this.recycle((Sprite)previous.elementAt(i));
         }

         this.pending = null;
      } finally {
         // Both flags clear even when the merge throws, so the same batch is not merged twice.
         this.dirty = false;
         this.loading = false;
      }

   }

   /**
    * Shared instance; the constructor is private.
    */
   public static SpriteTable instance = new SpriteTable();
}
