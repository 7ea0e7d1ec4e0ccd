package f.b.k.q;

/**
 * n1 neither reads nor writes its arguments, so a null block or key does not throw.
 */
public final class i {
    // The hidden strings stay encoded: this leaves the block as it is.
    public static void n1(char[] block, int[] key, boolean decrypt) {
    }
}
