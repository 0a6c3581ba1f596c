package app.game;

/**
 * A doubly linked list that keeps its links on the actors. An actor can belong to only one list at
 * a time.
 */
public final class SpriteList {
   public Actor2 head = null;
   private Actor2 tail = null;
   public int size = 0;

   public final void clear() {
      // Reads next before unlinking each node, then hands it back through recycle(); the list is
      // empty afterwards.
      if(this.head != null) {
         Actor2 node = this.head;
         Actor2 next;

         do {
            next = node.next;
            node.prev = null;
            node.next = null;
            node.recycle();
         } while((node = next) != null);
      }

      this.head = null;
      this.tail = null;
      this.size = 0;
   }

   public final void append(Actor2 item) {
      // Clears the item's old links, so an item still in another list would corrupt that list.
      item.next = null;
      item.prev = null;
      if(this.tail == null) {
         this.tail = this.head = item;
      } else {
         item.prev = this.tail;
         this.tail.next = item;
         this.tail = item;
      }

      ++this.size;
   }

   public final void prepend(Actor2 item) {
      item.next = null;
      item.prev = null;
      if(this.head == null) {
         this.tail = this.head = item;
      } else {
         item.next = this.head;
         this.head.prev = item;
         this.head = item;
      }

      ++this.size;
   }

   // walks back from the tail and inserts the item after the first node it sorts after
   public final void insertSorted(Actor2 item) {
      // Walks back from the tail. If sortsAfter is false for equal keys, a new item goes before
      // its equals.
      if(this.tail == null || item.sortsAfter(this.tail)) {
         this.append(item);
      } else {
         item.next = null;
         item.prev = null;
         Actor2 node = this.tail;

         Actor2 previous;
         do {
            if((previous = node.prev) == null) {
               // prepend() does its own size count, so the return skips the increment below.
               this.prepend(item);
               return;
            }
         } while(!item.sortsAfter(node = previous));

         previous = node.next;
         node.next = item;
         item.prev = node;
         item.next = previous;
         if(previous == null) {
            this.tail = item;
         } else {
            previous.prev = item;
         }

         ++this.size;
      }
   }

   // merges the other sorted list into this one and empties it
   public final void addAll(SpriteList other) {
      if(other.head != null) {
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
               // Both lists must already be sorted. Each incoming item goes before the first node
               // that sorts after it, and the walk then resumes from that item.
               if(node.sortsAfter(incoming)) {
                  // Saved first because linking the incoming item overwrites its next.
                  Actor2 nextIncoming = incoming.next;
                  Actor2 before = node.prev;
                  node.prev = incoming;
                  incoming.next = node;
                  incoming.prev = before;
                  if(before == null) {
                     this.head = incoming;
                  } else {
                     before.next = incoming;
                  }

                  ++this.size;
                  ++inserted;
                  node = incoming;
                  incoming = nextIncoming;
                  if(nextIncoming == null) {
                     break;
                  }
               }
            } while((node = node.next) != null);

            if(incoming != null) {
               // Items left over sort after everything here, so they are joined on as one block.
               incoming.prev = this.tail;
               this.tail.next = incoming;
               this.tail = other.tail;
            }

            // The block added the rest of other's items. With 5 incoming and 3 placed in the loop,
            // the size grows by 3 and then by 2.
            this.size += other.size - inserted;
            other.head = null;
            other.tail = null;
            other.size = 0;
         }
      }
   }
}
