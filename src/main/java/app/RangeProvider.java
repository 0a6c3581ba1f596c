/*
 * Reports a two-value span that overlays compare against their height.
 */
package app;

public interface RangeProvider {
   void fillRange(int[] range);
}
