package f.a;

import androidx.activity.OnBackPressedDispatcher;

import f.m.h;

/**
 * Adds b(), which supplies an OnBackPressedDispatcher, to what h requires.
 */
public interface c extends h {

    OnBackPressedDispatcher b();
}
