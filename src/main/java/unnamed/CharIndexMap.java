package unnamed;

import java.util.Hashtable;

/**
 * Maps a character to its glyph frame; characters without a glyph get frame 0.
 */
public final class CharIndexMap {

    private final Hashtable indexes;

    public CharIndexMap(int capacity) {
        indexes = new Hashtable(capacity);
    }

    public void put(char c, int index) {
        indexes.put(new Character(c), new Integer(index));
    }

    public int get(char c) {
        Integer index = (Integer) indexes.get(new Character(c));
        return index == null ? 0 : index.intValue();
    }
}
