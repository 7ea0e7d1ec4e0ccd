/*
 * Read-only access to a keyed node: its keys, and per key its child nodes, string or string list.
 */
package app.accessibility;

import java.util.List;
import java.util.Set;

public interface TreeNode {
    Set<String> keys();

    List<TreeNode> children(String key);

    boolean hasKey(String key);

    String getString(String key);

    List<String> getList(String key);
}
