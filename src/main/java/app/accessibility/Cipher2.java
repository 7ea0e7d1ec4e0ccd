/*
 * Empty class marked as a PrefsHolder; it declares no members.
 */
package app.accessibility;

public class Cipher2 implements PrefsHolder {
}
