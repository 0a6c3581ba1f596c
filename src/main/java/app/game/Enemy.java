/*
 * Runs one map enemy. load reads it from a stream and initAt sets up its mode, its per-direction
 * step delays and its squared sight range. Each frame update advances a ping-pong animation frame
 * and compares the squared distance to the hero with the attack, escape and sight ranges. It then
 * chooses a target for the current AI mode and takes as many steps toward it as the elapsed time
 * pays for. update returns true when the enemy should engage. paint draws it with optional
 * blinking, a hit marker, a speech bubble or a bounty badge. routes and the range and count
 * statics are shared by every enemy.
 */
package app.game;

import app.AssetRegistry;
import app.GameController;
import app.core.BitmapFont;
import app.core.Camera;
import app.core.GameUtils;
import app.core.GlyphParser;
import app.core.LineLayout;
import java.io.DataInputStream;
import java.io.IOException;
import javax.graphics.render.Painter;

public final class Enemy extends Actor {
   public short bounty = 0;
   /**
    * Milliseconds collected toward the next animation frame change.
    */
   private int moveAccum;
   /**
    * The frame counts up to frameCounts[animation] and back down to 0, with frameUp giving the
    * direction.
    */
   private int frame;
   private boolean frameUp;
   private boolean moving;
   private int stateTime;
   /**
    * Mode 0 stands and faces the hero. Mode 1 walks the waypoints and mode 2 walks random route
    * offsets from waypoint 0. Mode 3 moves away from the hero, mode 4 chases it, and mode 5
    * returns to the saved position.
    */
   private int aiMode;
   /**
    * Index of the last waypoint or route step reached. In mode 2, -1 marks the start of a fresh
    * route.
    */
   private int pathIndex;
   private int pathRoute;
   /**
    * Time needed for one step, per direction index, filled by initAt.
    */
   private int[] stepDelays = new int[10];
   private int sightRangeSq;
   public int customValue;
   public int customCount;
   public boolean persistent;
   /**
    * The position, mode and moving flag saved when the enemy starts reacting to the hero, restored
    * by restorePosition.
    */
   private int lastX;
   private int lastY;
   private int lastMode;
   private boolean lastMoving;
   private boolean showingMessage = false;
   private LineLayout message = new LineLayout();
   /**
    * Time left on the shown message and on the pause at the current waypoint. Both count down by
    * frameDelta.
    */
   private int messageTime = 0;
   private int waitTime = 0;
   public String name;
   public String description;
   public String aggroFlag;
   public Waypoint[] waypoints;
   private int moveType;
   public int frameId;
   public int frameSet;
   private int delay;
   private int sightRange;
   public int behaviour;
   public int icon;
   public boolean aggressive = false;
   public int facing = 1;
   public boolean active;
   public boolean flipped;
   private boolean ready;
   public int level;
   public short hitboxLeft = 0;
   public short hitboxTop = 0;
   public short hitboxRight = 0;
   public short hitboxBottom = 0;
   public static int count;
   /**
    * Index 0 is standing and index 1 is moving. With a count of 1 the frame alternates 0, 1, 0, 1,
    * changing every 333 ms while standing and every 100 ms while moving.
    */
   private static int[] frameCounts = new int[]{1, 1};
   private static int[] frameDurations = new int[]{333, 100};
   /**
    * Both are squared distances. The enemy attacks within attackRangeSq. Once not ready, it
    * becomes ready again only at escapeRangeSq or farther.
    */
   public static int attackRangeSq;
   public static int escapeRangeSq;
   // each route step holds an x offset, a y offset and a wait time
   public static int[][][] routes;
   private boolean paused = false;
   private boolean blinkOn;
   private long blinkTime;
   public boolean hit = false;

   /**
    * While paused the enemy blinks, isAttackable is false and update never reports an attack. The
    * blink starts in its hidden phase.
    */
   public final void activate() {
      this.paused = true;
      this.blinkOn = false;
      this.blinkTime = GameUtils.currentTime;
   }

   public final void deactivate() {
      this.paused = false;
      this.blinkOn = false;
   }

   public Enemy() {
      super((short)0, (short)0, (short)10, (short)5);
      this.resetFrame();
      this.stateTime = 0;
      if(this.moveType == 2) {
         this.pathIndex = -1;
         this.pathRoute = GameUtils.randomBelow(routes.length);
      } else {
         this.pathIndex = 0;
         this.pathRoute = 0;
      }

      this.moving = false;
      this.persistent = true;
      this.ready = true;
      // The starting facing is 1 or 0 at random.
      this.facing = GameUtils.randomBelow(2) == 0?1:0;
   }

   /**
    * Every mode except 0 counts as moving. The animation restarts only when that flag actually
    * changes, and stateTime is always cleared.
    */
   private void setMode(int mode) {
      this.aiMode = mode;
      boolean wasMoving = this.moving;
      this.moving = this.aiMode != 0;
      this.stateTime = 0;
      if(wasMoving != this.moving) {
         this.resetFrame();
      }

   }

   public final void paint(Painter painter, boolean showBounty) {
      // a paused enemy blinks
      if(this.paused) {
         // The visibility toggles every 200 ms. In the hidden phase nothing is drawn, not even the
         // hit marker.
         if(GameUtils.currentTime - this.blinkTime > 200L) {
            this.blinkTime = GameUtils.currentTime;
            this.blinkOn = !this.blinkOn;
         }

         if(!this.blinkOn) {
            return;
         }
      }

      if(this.hit) {
         AssetRegistry.dataItems[26].drawAnchored(painter, this.x, this.y, 0);
      }

      // A moving enemy passes the negated frame in the walk slot. A standing one passes the frame
      // in the stand slot.
      int standOffset = 0;
      int walkOffset = 0;
      if(this.moving) {
         walkOffset = -this.frame;
      } else {
         standOffset = this.frame;
      }

      ObjectTable.draw(painter, this.x, this.y, this.frameId, this.frameSet, this.facing, walkOffset, standOffset);
      int height = ObjectTable.maxUp(0, this.frameId, this.frameSet, null);
      if(this.showingMessage) {
         // The message bubble takes the place of the bounty badge. It uses the same 124 by 18
         // centred text box as CellSprite.
         AssetRegistry.dataItems[5].drawAboveBottom(painter, this.x, this.y + height, 0);
         int textHeight = this.message.blockHeight(GameController.fontAnimation);
         this.message.drawLines(painter, this.x - 63, this.y + height - AssetRegistry.dataItems[5].srcHeight + 1 + (18 - textHeight) / 2, 124, 18, 0, 0, GameController.fontAnimation);
      } else {
         if(this.bounty > 0 && showBounty) {
            // Icon 9 is the default, for when the bounty lies within both offsets of the hero's
            // level.
            int iconIndex = 9;
            int difference;
            // Icon 43 means the bounty exceeds the hero's level by at least maxOffset: bounty 12,
            // level 5, maxOffset 5 gives 7. Icon 7 means it falls short by at least minOffset.
            if((difference = this.bounty - Hero.defaultInstance.level) >= 0 && difference >= GameController.maxOffset) {
               iconIndex = 43;
            }

            if(difference < 0 && -difference >= GameController.minOffset) {
               iconIndex = 7;
            }

            AssetRegistry.dataItems[iconIndex].drawAt(painter, this.x - 12, this.y + height - 19 + 4, 0);
            String text = String.valueOf(this.bounty);
            // The bounty number is centred on x using its measured width times hudPadding.
            GameController.fontAnimation.draw(painter, text, this.x - BitmapFont.measureWidth(text, GameController.fontAnimation) * GameController.hudPadding / 2, this.y + height - 19 + 4);
         }

      }
   }

   private void resetFrame() {
      this.moveAccum = 0;
      this.frameUp = true;
      this.frame = 0;
   }

   /**
    * setMode clears stateTime and may reset the frame. The saved moving flag is then written back
    * over the one setMode derived.
    */
   private void restorePosition() {
      this.x = (short)this.lastX;
      this.y = (short)this.lastY;
      this.setMode(this.lastMode);
      this.moving = this.lastMoving;
   }

   public final boolean isAttackable() {
      if(!this.paused && this.ready && this.active && this.aggressive) {
         return true;
      } else {
         return false;
      }
   }

   // returns true when the hero comes into attack range
   public final boolean update(Camera camera, Hero hero, TileMap map) {
      // hit is cleared on every update, so the marker in paint only shows if hit is set again
      // after this.
      this.hit = false;
      this.moveAccum = (int)((long)this.moveAccum + GameUtils.frameDelta);
      int animation = 0;
      if(this.moving) {
         animation = 1;
      }

      // A large delta can advance several frames. A 250 ms delta while moving gives two changes
      // with 50 ms left over.
      while(this.moveAccum >= frameDurations[animation]) {
         if(this.frameUp) {
            ++this.frame;
            if(this.frame == frameCounts[animation]) {
               this.frameUp = false;
            }
         } else {
            --this.frame;
            if(this.frame == 0) {
               this.frameUp = true;
            }
         }

         this.moveAccum -= frameDurations[animation];
      }

      int dx = this.x - hero.x;
      int dy = this.y - hero.y;
      // Squared distances avoid a square root. Every range compared against it is squared as well.
      int distanceSq = dx * dx + dy * dy;
      if(!this.paused && distanceSq <= attackRangeSq && this.ready && this.active) {
         return true;
      } else {
         if(!this.ready) {
            // An enemy that is not ready cannot attack, and cannot start reacting, until the hero
            // is at least the escape range away.
            this.ready = distanceSq >= escapeRangeSq;
         }

         // modes 3 and 4 react to the hero, mode 5 returns to the saved position
         if(this.aiMode != 3 && this.aiMode != 4) {
            if(distanceSq <= this.sightRangeSq && this.ready) {
               // The spot is only saved when the enemy is not already returning. Re-triggering
               // during mode 5 keeps the original position instead of saving a point on the way
               // back.
               if(this.aiMode != 5) {
                  this.lastX = this.x;
                  this.lastY = this.y;
                  this.lastMode = this.aiMode;
                  this.lastMoving = this.moving;
               }

               // Behaviour 0 flees (mode 3) and behaviour 2 chases (mode 4). Any other value
               // ignores the hero.
               if(this.behaviour == 0) {
                  this.setMode(3);
               } else if(this.behaviour == 2) {
                  this.setMode(4);
               }
            }
         } else if(distanceSq >= this.sightRangeSq * count / 10 || !this.ready) {
            this.setMode(5);
         }

         this.stateTime = (int)((long)this.stateTime + GameUtils.frameDelta);
         this.waitTime = (int)((long)this.waitTime - GameUtils.frameDelta);
         if(this.showingMessage) {
            this.messageTime = (int)((long)this.messageTime - GameUtils.frameDelta);
            if(this.messageTime <= 0) {
               this.messageTime = 0;
               this.showingMessage = false;
            }
         }

         int targetX = this.x;
         int targetY = this.y;
         // The enemy waits at a waypoint until waitTime runs out, then heads for the next
         // waypoint, wrapping to 0 after the last.
         if(this.aiMode == 1) {
            if(this.waitTime <= 0) {
               this.moving = true;
               this.waitTime = 0;
               int next;
               if((next = this.pathIndex + 1) >= this.waypoints.length) {
                  next = 0;
               }

               targetX = this.waypoints[next].position[0];
               targetY = this.waypoints[next].position[1];
            } else {
               this.moving = false;
            }
         } else if(this.aiMode == 2) {
            int next;
            if((next = this.pathIndex + 1) >= routes[this.pathRoute].length) {
               next = 0;
            }

            // While standing, it waits for the third value of step next, then moves pathIndex on
            // and heads for the step after that. On a route of 3 steps the targets are step 1,
            // step 2, then step 0 of a newly chosen route.
            if(!this.moving) {
               if(this.stateTime >= routes[this.pathRoute][next][2]) {
                  this.resetFrame();
                  this.moving = true;
                  this.stateTime = 0;
                  ++this.pathIndex;
                  if(this.pathIndex >= routes[this.pathRoute].length - 1) {
                     this.pathIndex = -1;
                     this.pathRoute = GameUtils.randomBelow(routes.length);
                  }

                  targetX = this.waypoints[0].position[0] + routes[this.pathRoute][this.pathIndex + 1][0];
                  targetY = this.waypoints[0].position[1] + routes[this.pathRoute][this.pathIndex + 1][1];
               }
            } else {
               targetX = this.waypoints[0].position[0] + routes[this.pathRoute][next][0];
               targetY = this.waypoints[0].position[1] + routes[this.pathRoute][next][1];
            }
         } else if(this.aiMode == 3) {
            // The target is the hero's position mirrored through the enemy. The enemy stops
            // fleeing at 9/10 of the distance that ends the reaction, so with count 10 it holds
            // still beyond 0.9 times sightRangeSq.
            targetX = this.x + this.x - hero.x;
            targetY = this.y + this.y - hero.y;
            if(distanceSq >= this.sightRangeSq * count * 9 / 100) {
               targetX = this.x;
               targetY = this.y;
            }
         } else if(this.aiMode == 4) {
            targetX = hero.x;
            targetY = hero.y;
         } else if(this.aiMode == 5) {
            targetX = this.lastX;
            targetY = this.lastY;
            // A non-persistent enemy whose saved spot lies outside the camera's viewport jumps
            // straight back instead of walking.
            if(!this.persistent && !camera.isNearViewport(this.lastX, this.lastY, 11, 36)) {
               this.restorePosition();
            }
         }

         int direction;
         // A direction of 8 or more means there is no step to take. Outside modes 0 and 2,
         // stateTime is cleared so that standing time does not pile up into a burst of steps
         // later.
         if((direction = this.directionTo(targetX, targetY)) >= 8 && this.aiMode != 0 && this.aiMode != 2) {
            this.stateTime = 0;
         }

         if(this.aiMode == 0) {
            int offset;
            // A horizontal offset of zero leaves the facing unchanged.
            if((offset = hero.x - this.x) < 0) {
               this.facing = 1;
            } else if(offset > 0) {
               this.facing = 0;
            }
         }

         if(direction < 8) {
            boolean stepping = true;

            // Each step costs its direction's delay. With delay 100, an odd direction costs 100,
            // so 250 ms of stateTime pays for two steps and leaves 50.
            while(this.stateTime >= this.stepDelays[direction] && stepping) {
               short oldX = this.x;
               short oldY = this.y;
               this.step(direction, map);
               if(this.x - oldX < 0) {
                  this.facing = 1;
               } else if(this.x - oldX > 0) {
                  this.facing = 0;
               }

               direction = this.directionTo(targetX, targetY);
               // In mode 2, a step that did not change the position while the target is still
               // unreached moves on to the next route step, so a blocked offset does not stall the
               // route.
               if(this.aiMode == 2 && direction < 8 && oldX == this.x && oldY == this.y) {
                  ++this.pathIndex;
                  if(this.pathIndex >= routes[this.pathRoute].length - 1) {
                     this.pathIndex = -1;
                     this.pathRoute = GameUtils.randomBelow(routes.length);
                  }
               }

               if(direction >= 8) {
                  stepping = false;
                  if(this.aiMode == 1) {
                     // advance to the next waypoint, jumping over those that teleport
                     do {
                        ++this.pathIndex;
                        if(this.pathIndex >= this.waypoints.length) {
                           this.pathIndex = 0;
                        }

                        // Each waypoint passed sets the wait and may start its message. A waypoint
                        // with waitForTrigger moves the enemy onto the following waypoint, and the
                        // loop carries on to that one.
                        this.waitTime = this.waypoints[this.pathIndex].delay;
                        this.showingMessage = this.waypoints[this.pathIndex].showMessage;
                        if(this.showingMessage) {
                           GlyphParser parser;
                           (parser = new GlyphParser()).parse(this.waypoints[this.pathIndex].message, GameController.fontAnimation);
                           // The waypoint text is laid out 110 wide, ready for the bubble drawn in
                           // paint.
                           this.message.layoutAligned(parser, 110, 2, (char)0, 1, GameController.fontAnimation);
                           this.messageTime = this.waypoints[this.pathIndex].messageDuration;
                        }

                        if(this.waypoints[this.pathIndex].waitForTrigger) {
                           int next;
                           if((next = this.pathIndex + 1) >= this.waypoints.length) {
                              next = 0;
                           }

                           this.x = (short)this.waypoints[next].position[0];
                           this.y = (short)this.waypoints[next].position[1];
                        }
                     } while(this.waypoints[this.pathIndex].waitForTrigger);
                  } else if(this.aiMode == 2) {
                     // Arriving at a route step stops the enemy, so the wait for the next step can
                     // begin.
                     this.resetFrame();
                     this.moving = false;
                  } else if(this.aiMode == 5) {
                     this.directionTo(targetX, targetY);
                     // On reaching the saved spot the enemy takes back its saved mode and moving
                     // flag.
                     this.restorePosition();
                  }
               }

               // The delay subtracted is the one for the direction just recomputed toward the
               // target.
               this.stateTime -= this.stepDelays[direction];
            }
         }

         return false;
      }
   }

   /**
    * Fields are read in a fixed order: the three strings, [waypoints], active, [moveType],
    * frameId, frameSet, [delay, sightRange], behaviour, icon, bounty, flipped, level, then four
    * hitbox shorts. The bracketed parts are only read when full is true. On an IOException the
    * error is reported and the values read so far are kept.
    */
   public final void load(DataInputStream stream, boolean full, boolean placeAtStart) {
      try {
         this.name = stream.readUTF();
         this.description = stream.readUTF();
         this.aggroFlag = stream.readUTF();
         // The enemy is aggressive unless the flag is exactly "no". A non-aggressive enemy also
         // has its bounty forced to 0 further down, so it never shows a badge.
         this.aggressive = !this.aggroFlag.equals("no");
         if(full) {
            // Each waypoint record holds x, y, delay, messageDuration, showMessage, the message
            // text and waitForTrigger.
            int waypointCount = stream.readInt();
            this.waypoints = new Waypoint[waypointCount];

            for(int i = 0; i < waypointCount; ++i) {
               this.waypoints[i] = new Waypoint();
               this.waypoints[i].position[0] = stream.readInt();
               this.waypoints[i].position[1] = stream.readInt();
               this.waypoints[i].delay = stream.readInt();
               this.waypoints[i].messageDuration = stream.readInt();
               this.waypoints[i].showMessage = stream.readBoolean();
               this.waypoints[i].message = stream.readUTF();
               this.waypoints[i].waitForTrigger = stream.readBoolean();
            }
         }

         this.active = stream.readBoolean();
         if(full) {
            this.moveType = stream.readInt();
         }

         this.frameId = stream.readInt();
         this.frameSet = stream.readInt();
         if(full) {
            this.delay = stream.readInt();
            this.sightRange = stream.readInt();
         }

         this.behaviour = stream.readInt();
         this.icon = stream.readInt();
         this.bounty = stream.readShort();
         if(!this.aggressive) {
            this.bounty = 0;
         }

         this.flipped = stream.readBoolean();
         this.level = stream.readInt();
         this.hitboxLeft = stream.readShort();
         this.hitboxTop = stream.readShort();
         this.hitboxRight = stream.readShort();
         this.hitboxBottom = stream.readShort();
      } catch (IOException e) {
         GameController.reportError("Can't load enemy", false, true, e);
      }

      if(placeAtStart) {
         // placeAtStart needs waypoint 0, so it depends on waypoints loaded by a full read.
         this.initAt(this.waypoints[0].position[0], this.waypoints[0].position[1]);
      }

   }

   public final void initAt(int x, int y) {
      this.setPosition((short)x, (short)y);
      // moveType 1 becomes standing mode 0 and moveType 0 becomes waypoint mode 1. Any other
      // moveType, such as 2, is used as the mode directly.
      if(this.moveType == 1) {
         this.setMode(0);
      } else if(this.moveType == 0) {
         this.setMode(1);
      } else {
         this.setMode(this.moveType);
      }

      // odd directions use the base delay, even ones a longer one
      int odd = 1;

      int even;
      for(even = 0; odd < 10; odd += 2) {
         this.stepDelays[odd] = this.delay;
      }

      while(even < 10) {
         // Even directions take delay * 1404 / 1000, so delay 100 becomes 140.
         this.stepDelays[even] = this.delay * 1404 / 1000;
         even += 2;
      }

      if(this.moveType == 2) {
         this.pathIndex = -1;
         this.pathRoute = GameUtils.randomBelow(routes.length);
      } else {
         this.pathIndex = 0;
      }

      // The squared sight range is derived only here, so a changed sightRange has no effect until
      // initAt runs again.
      this.sightRangeSq = this.sightRange * this.sightRange;
   }
}
