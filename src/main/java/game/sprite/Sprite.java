/*
 * Holds one map sprite: its record fields, a queue of path points in frames, and the timing that
 * moves it along them. SpriteTable fills frames and calls read, reset, copyFrom and clearFrames.
 * advance takes an elapsed step, consumes one point per 50 units of progress, interpolates x and y
 * between the first two remaining points and switches motion between IDLE and MOVING. createHitbox
 * builds a Dust box from the current position and the pose extents.
 */
package game.sprite;

import app.Dust;
import app.Hotspot;
import app.core.GameUtils;
import game.Motion;
import app.game.Pose;
import app.game.TileMap;
import app.game.Viewport;
import game.chat.ChatMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Sprite {
   public boolean active;
   public boolean paused;
   public int kind;
   public String name;
   public String description;
   /**
    * Queue of Hotspot points; the head is where the sprite comes from, the next point where it
    * heads. advance and clearFrames dereference it, so it must be set first.
    */
   public Vector frames;
   public int x;
   public int y;
   public byte direction;
   public int spriteId;
   public int stance;
   public int state;
   public boolean hasAttachment;
   /**
    * -1 unless a record carries an attachment index.
    */
   public short attachIndex;
   public short attackPower;
   public short defense;
   public short magic;
   public int weight;
   public long timestamp;
   public int startFrame;
   public int endFrame;
   public int visual;
   public boolean mirrored;
   public Pose frameData;
   private short anim;
   public byte frame;
   public int sourceX;
   public int sourceY;
   public int speedScale;
   /**
    * Time spent in the current motion; advance adds to it, and a switch of motion resets it to 0.
    */
   public long elapsed;
   public byte motion;
   /**
    * Number of points the last commit appended; above 2 advance runs faster, and each consumed
    * point lowers it, never below 0.
    */
   public int streak;
   public ChatMessage pattern;
   /**
    * currentTime when the queue dropped to one point or fewer; -1 while moving between points.
    */
   private long idleSince;
   /**
    * While false, a sprite with one point or none is stopped at once; once set, a moving sprite
    * stays MOVING for up to 1000 time units after its points run out.
    */
   private boolean idleLocked;
   /**
    * Progress toward the next point, kept between 0 and 49 after each advance.
    */
   private int accumulator;

   public Sprite() {
      this.active = false;
      this.paused = false;
      this.kind = 0;
      this.direction = 0;
      this.hasAttachment = false;
      this.attachIndex = -1;
      this.attackPower = 0;
      this.defense = 0;
      this.magic = 0;
      this.weight = 0;
      this.visual = -1;
      this.mirrored = false;
      this.anim = 29;
      this.frame = 0;
      this.sourceX = -1;
      this.sourceY = -1;
      this.speedScale = 1;
      this.elapsed = 0L;
      this.motion = Motion.IDLE;
      this.streak = 0;
      this.pattern = null;
      this.idleSince = -1L;
      this.idleLocked = false;
      this.accumulator = 0;
      this.timestamp = GameUtils.currentTime;
   }

   /**
    * Prepares a pooled sprite for reuse by clearing identity, position, path and timers; kind,
    * attachIndex, the combat values, weight, streak and accumulator keep their previous values.
    */
   public final void reset() {
      this.hasAttachment = false;
      this.pattern = null;
      this.active = false;
      this.paused = false;
      this.name = null;
      this.description = null;
      this.frames = null;
      this.x = -1;
      this.y = -1;
      this.direction = 0;
      this.spriteId = -1;
      this.stance = 0;
      this.state = 0;
      this.startFrame = -1;
      this.endFrame = -1;
      this.visual = -1;
      this.mirrored = false;
      this.frameData = null;
      this.anim = 29;
      this.frame = 0;
      this.timestamp = GameUtils.currentTime;
      this.resetTimers();
   }

   private void resetTimers() {
      this.sourceX = -1;
      this.sourceY = -1;
      this.speedScale = 1;
      this.elapsed = 0L;
      this.motion = Motion.IDLE;
      this.idleLocked = false;
      this.idleSince = -1L;
   }

   /**
    * Copies record fields from a freshly read sprite. Position and direction are taken only when
    * the source is active, and then the queue is emptied and timers reset, so the sprite restarts
    * from that position.
    */
   public final void copyFrom(Sprite other) {
      this.name = other.name;
      this.description = other.description;
      this.stance = other.stance;
      this.anim = other.anim;
      this.endFrame = other.endFrame;
      this.startFrame = other.startFrame;
      this.frameData = other.frameData;
      this.visual = other.visual;
      this.attackPower = other.attackPower;
      this.defense = other.defense;
      this.magic = other.magic;
      this.weight = other.weight;
      if (other.active) {
         this.x = other.x;
         this.y = other.y;
         this.direction = other.direction;
         this.clearFrames();
      }

   }

   /**
    * Field order is the stream format; endFrame comes before startFrame, and Pose reads its own
    * bytes before visual.
    */
   public final void read(DataInputStream in) throws IOException {
      this.name = in.readUTF();
      this.description = in.readUTF();
      this.x = in.readShort();
      this.y = in.readShort();
      this.direction = in.readByte();
      this.stance = in.readShort();
      this.anim = in.readShort();
      this.endFrame = in.readShort();
      this.startFrame = in.readShort();
      this.attackPower = in.readShort();
      this.defense = in.readShort();
      this.magic = in.readShort();
      this.weight = in.readInt();
      this.frameData = new Pose(in);
      this.visual = in.readInt();
   }

   public final void clearFrames() {
      this.accumulator = 0;
      this.frames.removeAllElements();
      this.resetTimers();
   }

   /**
    * Example: step 20 with streak 3 adds 30; accumulator 40 becomes 70, one point is consumed and
    * 20 remains, so the sprite sits 20/50 of the way to the next point. With one point or none
    * left nothing is consumed, but the remainder is still cut below 50.
    */
   public final void advance(int step) {
      this.elapsed = this.elapsed + (long)step;
      this.accumulator += step;
      if (this.streak > 2) {
         // a backlog of queued points makes the sprite catch up faster
         this.accumulator += step / 2;
         this.elapsed += (long)(step / 2);
      }

      // every 50 units of progress consume one queued point
      int steps = this.accumulator / 50;

      // The loop stops with one point left, so the last known position is kept.
      for(int i = 0; i < steps && this.frames.size() > 1; ++i) {
         this.frames.removeElementAt(0);
         --this.streak;
         if (this.streak < 0) {
            this.streak = 0;
         }
      }

      this.accumulator %= 50;
      if (this.frames.size() > 1) {
         this.idleSince = -1L;
         Hotspot from = (Hotspot)this.frames.elementAt(0);
         Hotspot to;
         if ((to = (Hotspot)this.frames.elementAt(1)).x >= 0 && to.y >= 0) {
            // Stored coordinates may carry a minus sign as a marker; absolute values give the
            // position. Example: from x 100 to 150 with accumulator 20 gives x 120.
            short fromX = (short)(from.x < 0 ? -from.x : from.x);
            short fromY = (short)(from.y < 0 ? -from.y : from.y);
            short toX = (short)(to.x < 0 ? -to.x : to.x);
            short toY = (short)(to.y < 0 ? -to.y : to.y);
            this.x = (toX - fromX) * this.accumulator / 50 + fromX;
            this.y = (toY - fromY) * this.accumulator / 50 + fromY;
            // Moving right faces 0, left faces 1; a purely vertical move takes the target point's
            // own direction.
            this.direction = toX == fromX ? to.kind : (toX > fromX ? (byte)0 : (byte)1);
            if (toX != fromX || toY != fromY) {
               this.idleLocked = true;
               if (this.motion != Motion.MOVING) {
                  this.motion = Motion.MOVING;
                  this.elapsed = 0L;
               }

               return;
            }

            // Two equal points mean a pause, so the sprite stops there.
            this.stop();
         } else {
            // negative coordinates mark a jump straight to the point
            this.x = -to.x;
            this.y = -to.y;
            this.direction = to.kind;
            this.stop();
         }
      } else if (this.frames.size() == 1) {
         Hotspot only = (Hotspot)this.frames.elementAt(0);
         this.x = Math.abs(only.x);
         this.y = Math.abs(only.y);
         this.direction = only.kind;
         // stop sets idleLocked, so the later check matters only for a sprite still MOVING from an
         // earlier path: it stops once 1000 units of GameUtils.currentTime pass without new
         // points.
         if (this.idleSince < 0L) {
            this.idleSince = GameUtils.currentTime;
         }

         if (!this.idleLocked) {
            this.stop();
         }

         if (!this.isIdle() && GameUtils.currentTime - this.idleSince >= 1000L) {
            this.stop();
         }

      } else {
         // Same idle handling with an empty queue, leaving x and y unchanged.
         if (this.idleSince < 0L) {
            this.idleSince = GameUtils.currentTime;
         }

         if (!this.idleLocked) {
            this.stop();
         }

         if (!this.isIdle() && GameUtils.currentTime - this.idleSince >= 1000L) {
            this.stop();
         }

      }
   }

   private boolean isIdle() {
      if (this.motion == Motion.IDLE) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * elapsed is reset only on an actual change, so repeated stops do not restart it.
    */
   private void stop() {
      this.idleLocked = true;
      if (this.motion != Motion.IDLE) {
         this.motion = Motion.IDLE;
         this.elapsed = 0L;
      }

   }

   /**
    * Mode picks the depth passed to Dust: 0 gives 2, 1 gives 4, 2 gives 3, anything else 2. Each
    * extent is shrunk by 2 and passed in the order 0, 1, 3, 2; the third argument adds
    * map.pixelHeight and Viewport.height.
    */
   public final Dust createHitbox(int mode, TileMap map) {
      int[] extents = this.frameData.getExtents(this.direction);
      int depth;
      switch(mode) {
      case 0:
         depth = 2;
         break;
      case 1:
         depth = 4;
         break;
      case 2:
         depth = 3;
         break;
      default:
         depth = 2;
      }

      return new Dust((short)this.x, (short)this.y, (short)(map.pixelHeight + Viewport.height), extents[0] - 2, extents[1] - 2, extents[3] - 2, extents[2] - 2, depth);
   }
}
