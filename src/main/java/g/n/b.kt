/*
 * Implements a coroutine context as a left-leaning chain, where each node holds one element and
 * the rest of the context on its left, and the innermost left is a single Element. Lookups walk
 * from the newest element leftward, fold visits elements oldest first, and minusKey rebuilds only
 * the nodes above the removed element. Two chains are equal when they have the same size and every
 * element of one is found by key in the other, in any order.
 */
package g.n

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

public class b(
    private val left: CoroutineContext,
    private val element: CoroutineContext.Element
) : CoroutineContext, Serializable {

    // Counts the elements in this chain
    private fun size(): Int {
        var cur: b = this
        // Starts at 2 because the last node holds its own element and the Element on its left;
        // each further node adds one, so b(b(x, y), z) gives 3.
        var size = 2
        while (true) {
            cur = (cur.left as? b) ?: return size
            size++
        }
    }

    private fun contains(element: CoroutineContext.Element): Boolean =
        get(element.key) == element

    private fun containsAll(context: b): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is b) {
                cur = next
            } else {
                // The end of the chain is cast to a single Element.
                return contains(next as CoroutineContext.Element)
            }
        }
    }

    private fun contains(context: b): Boolean = size() == context.size() && containsAll(context)

    override fun equals(other: Any?): Boolean {
        return this === other || other is b && other.contains(this)
    }

    override fun hashCode(): Int {
        return left.hashCode() + element.hashCode()
    }


    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        return operation(left.fold(initial, operation), element)
    }

    /**
     * Newer elements are checked first, so the match nearest the right end wins.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is b) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // If this node's element matches, dropping it leaves just left. Otherwise the removal is
        // pushed left, and this node is reused when nothing changed or collapses to its element
        // when the left becomes empty.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> b(newLeft, element)
        }
    }

    /**
     * Since fold goes oldest first, elements print left to right, e.g. [A, B].
     */
    override fun toString(): String =
        "[" + fold("", { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        }) + "]"
}
