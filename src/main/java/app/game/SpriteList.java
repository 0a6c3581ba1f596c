/*
 * Doubly linked list of pooled drawables that threads through each item's own poolPrev and
 * poolNext fields. insertSorted and addAll keep it in isInFrontOf order, while append and prepend
 * do no ordering. Because the links live on the items, adding an item overwrites its links, so it
 * must not be in another list at the time. clear hands every item back to its pool.
 */
package app.game;

public final class SpriteList {
   public Actor2 head = null;
   private Actor2 tail = null;
   public int size = 0;

   public final void clear() {
      if(this.head != null) {
         Actor2 node = this.head;
         Actor2 next;

         do {
            // The successor is read before the links are cleared and recycle runs.
            next = node.poolNext;
            node.poolPrev = null;
            node.poolNext = null;
            node.recycle();
         } while((node = next) != null);
      }

      this.head = null;
      this.tail = null;
      this.size = 0;
   }

   public final void append(Actor2 item) {
      item.poolNext = null;
      item.poolPrev = null;
      if(this.tail == null) {
         this.tail = this.head = item;
      } else {
         item.poolPrev = this.tail;
         this.tail.poolNext = item;
         this.tail = item;
      }

      ++this.size;
   }

   public final void prepend(Actor2 item) {
      item.poolNext = null;
      item.poolPrev = null;
      if(this.head == null) {
         this.tail = this.head = item;
      } else {
         item.poolNext = this.head;
         this.head.poolPrev = item;
         this.head = item;
      }

      ++this.size;
   }

   // walks back from the tail and inserts the item after the first node it sorts after
   public final void insertSorted(Actor2 item) {
      // Walks back from the tail. If isInFrontOf is false for equal keys, a new item goes before
      // its equals.
      if(this.tail == null || item.isInFrontOf(this.tail)) {
         this.append(item);
      } else {
         item.poolNext = null;
         item.poolPrev = null;
         Actor2 node = this.tail;

         Actor2 previous;
         do {
            // Reaching the head without finding a node the item sorts after makes the item the new
            // head.
            if((previous = node.poolPrev) == null) {
               this.prepend(item);
               return;
            }
         } while(!item.isInFrontOf(node = previous));

         // The item is spliced in after node. previous is reused to hold node's old successor.
         previous = node.poolNext;
         node.poolNext = item;
         item.poolPrev = node;
         item.poolNext = previous;
         if(previous == null) {
            this.tail = item;
         } else {
            previous.poolPrev = item;
         }

         ++this.size;
      }
   }

   // merges the other sorted list into this one and empties it
   public final void addAll(SpriteList other) {
      if(other.head != null) {
         // An empty list takes over the other's chain and count whole.
         if(this.head == null) {
            this.head = other.head;
            this.tail = other.tail;
            this.size = other.size;
            other.head = null;
            other.tail = null;
            other.size = 0;
         } else {
            Actor2 incoming = other.head;
            Actor2 node = this.head;
            int inserted = 0;

            do {
               // Each incoming item goes before the first node that is in front of it. The walk
               // then resumes from the item just inserted, so both lists must already be sorted.
               if(node.isInFrontOf(incoming)) {
                  Actor2 nextIncoming = incoming.poolNext;
                  Actor2 before = node.poolPrev;
                  node.poolPrev = incoming;
                  incoming.poolNext = node;
                  incoming.poolPrev = before;
                  if(before == null) {
                     this.head = incoming;
                  } else {
                     before.poolNext = incoming;
                  }

                  ++this.size;
                  ++inserted;
                  node = incoming;
                  incoming = nextIncoming;
                  // Once every incoming item is placed, the walk stops and nothing is left to
                  // append.
                  if(nextIncoming == null) {
                     break;
                  }
               }
            } while((node = node.poolNext) != null);

            if(incoming != null) {
               // The leftover incoming items sort after every node, so they are linked on at the
               // tail as a block, keeping their order.
               incoming.poolPrev = this.tail;
               this.tail.poolNext = incoming;
               this.tail = other.tail;
            }

            // inserted was already counted one by one. This adds the rest, so the total is the two
            // old sizes added together.
            this.size += other.size - inserted;
            other.head = null;
            other.tail = null;
            other.size = 0;
         }
      }
   }
}
