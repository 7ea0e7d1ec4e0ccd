/*
 * Value object holding a button's icon, click runnable and accessibility text, with field-wise
 * equality, hashing and a readable string form.
 */
package app.crypto;

import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class MediaAction {

    public final Drawable drawable;
    public final Runnable action;
    public final CharSequence contentDescription;

    public MediaAction(Drawable drawable, Runnable action, CharSequence contentDescription) {
        this.drawable = drawable;
        this.action = action;
        this.contentDescription = contentDescription;
    }

    @Override
    public boolean equals(Object o) {
        // Check instance
        if (this == o) {
            return true;
        }
        // Check null && class
        if (!(o instanceof MediaAction)) {
            return false;
        }

        // Equal only when all three fields match through Objects.equals, so null matches null; the
        // runnable is compared by its own equals.
        MediaAction other = (MediaAction) o;
        // Compare values
        return Objects.equals(drawable, other.drawable) && Objects.equals(action, other.action) && Objects.equals(contentDescription, other.contentDescription);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal actions always hash alike.
        return Objects.hash(drawable, action, contentDescription);
    }

    @NotNull
    @Override
    public String toString() {
        return "MediaAction(drawable=" + drawable + ", action=" + action + ", contentDescription=" + contentDescription + ")";
    }
}
