/*
 * Wraps an array of Section entries. It can deep-copy them and can pass the sections of one type
 * group to a Battle. copy() rebuilds every Section field by field, duplicating nested objects and
 * arrays. visitByType() maps each section's type to a group number and forwards only the matching
 * sections, in array order.
 */
package app2;

import java.io.IOException;

public final class TileArray {
    public TileArray(final Section[] sections) {
        this.items = sections;
    }
    
    public final TileArray copy() throws IOException {
        // Every entry must be non-null, because each source field is read without a check.
        final Section[] sections = new Section[this.items.length];
        for (int i = 0; i < sections.length; ++i) {
            final Section source = this.items[i];
            // Each copy starts from a blank Section and then receives every field, so nested
            // objects are duplicated rather than shared.
            final Section copy = new Section(null);
            copy.type = source.type;
            copy.unitId = source.unitId;
            copy.targetId = source.targetId;
            copy.targetX = source.targetX;
            copy.targetY = source.targetY;
            copy.ability = (source.ability == null) ? null : source.ability.copy();
            copy.removedKind = source.removedKind;
            if (source.removedUnits == null) {
                copy.removedUnits = null;
            }
            else {
                // A new array is made for the removed units; null stays null.
                copy.removedUnits = new int[source.removedUnits.length];
                System.arraycopy(source.removedUnits, 0, copy.removedUnits, 0, source.removedUnits.length);
            }
            copy.index = source.index;
            copy.progress = (source.progress == null) ? null : source.progress.copy(null);
            // The unit is copied into a fresh blank Unit, the same way LevelConfig copies its
            // units.
            copy.unit = (source.unit == null) ? null : source.unit.copy(new Unit(null));
            copy.entryKind = source.entryKind;
            copy.entry = (source.entry == null) ? null : source.entry.copy();
            sections[i] = copy;
        }
        return new TileArray(sections);
    }
    
    public final void visitByType(final Battle battle, final int type) {
        for (int i = 0; i < this.items.length; ++i) {
            final Section section = this.items[i];
            // Map the section type to its group
            int n;
            // Types 0 and 1 form group 1, types 5 and 12 group 3, and types 6 and 7 group 0. Any
            // other type maps to -1. For example, a section of type 12 is handled when type is 3.
            switch (section.type) {
                case 0:
                case 1: {
                    n = 1;
                    break;
                }
                case 5:
                case 12: {
                    n = 3;
                    break;
                }
                case 6:
                case 7: {
                    n = 0;
                    break;
                }
                default: {
                    n = -1;
                    break;
                }
            }
            // Passing -1 forwards every section whose type has no group.
            if (n == type) {
                battle.handleCommand(section);
            }
        }
    }
    
    /**
     * The array is kept as passed in, so outside changes to it are visible here.
     */
    public final Section[] items;
}
