package app2;

import java.io.IOException;

public final class TileArray {
    public TileArray(final Section[] sections) {
        this.items = sections;
    }
    
    /**
     * Makes a new array of new sections. values gets its own int array. Nested objects go through
     * their own copy methods. A null nested field stays null.
     */
    public final TileArray copy() throws IOException {
        final Section[] sections = new Section[this.items.length];
        for (int i = 0; i < sections.length; ++i) {
            final Section source = this.items[i];
            final Section copy = new Section(null);
            copy.type = source.type;
            copy.id = source.id;
            copy.x = source.x;
            copy.y = source.y;
            copy.flags = source.flags;
            copy.config = (source.config == null) ? null : source.config.copy();
            copy.delay = source.delay;
            if (source.values == null) {
                copy.values = null;
            }
            else {
                copy.values = new int[source.values.length];
                System.arraycopy(source.values, 0, copy.values, 0, source.values.length);
            }
            copy.count = source.count;
            copy.target = (source.target == null) ? null : source.target.copy(null);
            copy.unit = (source.unit == null) ? null : source.unit.copy(new Unit(null));
            copy.duration = source.duration;
            copy.extraConfig = (source.extraConfig == null) ? null : source.extraConfig.copy();
            sections[i] = copy;
        }
        return new TileArray(sections);
    }
    
    /**
     * Calls battle.handleCommand, in array order, for every section whose type maps to the
     * requested group. Passing -1 visits every type not listed in the switch.
     */
    public final void visitByType(final Battle battle, final int type) {
        for (int i = 0; i < this.items.length; ++i) {
            final Section section = this.items[i];
            // Map the section type to its group
            int n;
            // Groups: types 0 and 1 map to 1, types 5 and 12 map to 3, types 6 and 7 map to 0. Any
            // other type maps to -1.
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
            if (n == type) {
                battle.handleCommand(section);
            }
        }
    }
    
    public final Section[] items;
}
