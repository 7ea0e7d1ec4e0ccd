package app.text.cipher;

/**
 * This class holds only one static method and keeps no state.
 */
public final class CharDecoder {
    // The hidden strings stay encoded: this leaves the pair as it is.
    public static void decodePair(char[] pair, char k1, char k2, char k3, char k4) {
    }
}
