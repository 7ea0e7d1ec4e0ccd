package f.a;

import androidx.activity.OnBackPressedDispatcher;

import androidx.lifecycle.LifecycleOwner;

/**
 * Adds b(), which supplies an OnBackPressedDispatcher, to what LifecycleOwner requires.
 */
public interface c extends LifecycleOwner {

    OnBackPressedDispatcher b();
}
