package unnamed;

/**
 * The font's character table: the character at index i is frame i of every font sprite.
 */
public final class CharData {
    public static final char[] chars = " 0123456789abcdefghijklmnopqrstuvwxyz.,!?-XO".toCharArray();
}
