/*
 * Marker interface with no members; Cipher2 implements it.
 */
package app.accessibility;

public interface PrefsHolder {
}
