/*
 * Collects top-level helpers shared across the app: typed reads from the default shared
 * preferences, colour arithmetic and Palette swatch selection for theming, view margin and
 * visibility tweaks, lazy view lookups, overlay dialogs, and small collection and string shims.
 * Most functions are stateless and independent of one another. isAutoDarkModeEnabled combines a
 * preference with isNightMode, and getAccentColor uses it to pick which accent key to read.
 * showAlertDialog relies on showDialogSafely, which relies on getOverlayWindowType, to show its
 * dialog as an overlay window. The only mutable top-level state is swatchCache, a public nullable
 * field.
 */
@file:JvmName("AppUtilsKt")

package app.crypto

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import app.anim.ActivityViewFinder
import app.anim.ViewColorProvider
import app.anim.ViewDimensionProvider
import app.anim.ViewFinder
import app.anim.ViewFinderFunction
import app.drawable.RoundedDrawableFactory
import app.gradient.PremiumDialogListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welvelia.volume.utils.Lazy
import com.welvelia.volumo.R
import java.io.Closeable
import java.io.Reader
import java.util.Collections
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass

@JvmField
var swatchCache: Palette.Filter? = null

/**
 * Reads the dark accent key only when auto dark mode is on and the system is in night mode. Either
 * key defaults to 0, which as an ARGB colour is fully transparent black.
 */
fun getAccentColor(context: Context) = if (isAutoDarkModeEnabled(context)) getIntPref(context, "color_accent_dark2", 0) else getIntPref(context, "color_accent2", 0)
fun getBooleanPref(context: Context, name: String, defaultValue: Boolean): Boolean =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, defaultValue)

/**
 * STREAM_MUSIC always comes first, followed by the stored ids in the set's iteration order. With
 * no stored set, the result is just [STREAM_MUSIC].
 */
fun getExpandedStreams(context: Context): IntArray {
    var expandedStreams: Set<String>? = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("expanded_streams", null)
    if (expandedStreams == null) {
        return intArrayOf(AudioManager.STREAM_MUSIC)
    }
    // The entry "100" is dropped before the array is sized, so the array has one slot for music
    // plus one per remaining entry. For example, {"100","2","4"} yields [STREAM_MUSIC, 2, 4].
    expandedStreams = expandedStreams.filter { it != "100" }.toSet()
    val expandedIntStreams = IntArray(expandedStreams.size + 1)
    expandedIntStreams[0] = AudioManager.STREAM_MUSIC
    var i = 1
    for (streamStr in expandedStreams) {
        // toInt throws NumberFormatException on any non-numeric entry, and the exception
        // propagates to the caller.
        expandedIntStreams[i] = streamStr.toInt()
        i++
    }
    return expandedIntStreams
}

fun getIntPref(context: Context, name: String, defaultValue: Int) =
    PreferenceManager.getDefaultSharedPreferences(context).getInt(name, defaultValue)

@Suppress("DEPRECATION")
fun getOverlayWindowType() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
} else {
    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
}

fun getStringPref(context: Context, name: String, defaultValue: String?): String? =
    PreferenceManager.getDefaultSharedPreferences(context).getString(name, defaultValue)

/**
 * Index 2 of an HSL array is lightness in 0..1. Values at or below 0.08, or at or above 0.9, count
 * as extreme.
 */
fun isExtremeLightness(hsl: FloatArray) = hsl[2] <= 0.08f || hsl[2] >= 0.9f
/**
 * The color argument is not read; only the HSL array decides the result.
 */
fun isNotExtremeLightness(color: Int, hsl: FloatArray) = !isExtremeLightness(hsl)
/**
 * auto_dark_mode defaults to true, so an unset preference follows the system night mode.
 */
fun isAutoDarkModeEnabled(context: Context) =
    PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_dark_mode", true) && isNightMode(context.resources)

/**
 * calculateLuminance returns relative luminance in 0..1. For example, mid-grey 0xFF808080 gives
 * about 0.22, which counts as dark.
 */
fun isDarkColor(color: Int) = ColorUtils.calculateLuminance(color) <= 0.4f
fun isInCall(manager: AudioManager) = when (manager.mode) {
    // Ringtone mode counts as in call, alongside the two call modes.
    AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION -> true
    else -> false
}

fun isPremiumUser(context: Context): Boolean {
    val signature = PreferenceManager.getDefaultSharedPreferences(context).getInt("premiumSignature", 0)
    // A missing key reads as 0, which lies outside the inclusive range, so the result is false.
    return signature in 119..331
}

fun <T> createLazy(mode: LazyThreadSafetyMode, initializer: () -> T) = lazy(mode, initializer)

fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

/**
 * Tags are capped at 23 characters, Android's tag length limit on older API levels. For example, a
 * class named VolumeService gives "yes-vol-VolumeService", 21 characters, which is kept whole.
 */
fun createLogTag(cls: Class<*>): String {
    var tag = "yes-vol-${cls.simpleName}"
    if (tag.length >= 23) {
        tag = tag.substring(0, 23)
    }
    return tag
}

fun <T> List<T>.lastElement(): T {
    if (isEmpty()) {
        throw NoSuchElementException("List is empty.")
    }
    return get(size - 1)
}

/**
 * The LinkedHashMap keeps insertion order and is pre-sized through mapCapacity. A later pair with
 * an equal key overwrites the earlier value. No pairs returns the shared empty map.
 */
fun <K, V> mapOfPairs(vararg pairs: Pair<K, V>): Map<K, V> = if (pairs.size > 0) pairs.toMap(LinkedHashMap(pairs.size.mapCapacity())) else emptyMap<K, V>()

// Remainder that is shifted into range when the dividend is negative
fun positiveRemainder(value: Int, divisor: Int): Int {
    // For example, value -7 with divisor 3: -7 % 3 is -1, so the result is 2. A zero divisor
    // throws ArithmeticException.
    val remainder = value % divisor
    return if (remainder < 0) remainder + divisor else remainder
}

fun <K, V> MutableMap<in K, in V>.putPairs(pairs: Array<out Pair<K, V>>) {
    for (pair in pairs) {
        put(pair.first, pair.second)
    }
}

/**
 * Uses the system display metrics rather than a Context's, and truncates toward zero. For example,
 * 10 dp at density 2.625 gives 26 px.
 */
fun dpToPx(value: Int) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), Resources.getSystem().displayMetrics).toInt()

fun Reader.readAllText(): String = readText()

fun String.regionMatchesWith(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean =
    regionMatches(thisOffset, other, otherOffset, length, ignoreCase)

/**
 * Splits on every occurrence and rejoins with newValue. For example, "a-b-c" with "-" replaced by
 * "+" gives "a+b+c".
 */
fun String.replaceText(oldValue: String, newValue: String, ignoreCase: Boolean = false): String =
    splitToSequence(oldValue, ignoreCase = ignoreCase).joinToString(separator = newValue)

/**
 * White means no tint: the drawable loads unchanged and cornerRadius is ignored. Any other colour
 * goes through RoundedDrawableFactory.
 */
fun Context.createRoundedDrawable(@DrawableRes resId: Int, @ColorInt color: Int, cornerRadius: Float): Drawable? =
    if (color == Color.WHITE) {
        getDrawable(resId)
    } else {
        RoundedDrawableFactory.create(this, resId, color, cornerRadius)
    }

/**
 * An empty array throws NoSuchElementException, and an array of two or more elements throws
 * IllegalArgumentException.
 */
fun CharArray.singleChar(): Char {
    if (isEmpty()) throw NoSuchElementException("Array is empty.")
    if (size != 1) throw IllegalArgumentException("Array has more than one element.")
    return this[0]
}

/**
 * NONE mode computes the value on first read without synchronisation, so the value must be read
 * from one thread only.
 */
fun lazyIntView(view: View, id: Int) = createLazy(LazyThreadSafetyMode.NONE, ViewColorProvider(view, id))

fun lazyFloatView(view: View, id: Int) = createLazy(LazyThreadSafetyMode.NONE, ViewDimensionProvider(view, id))

fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.putPairsInto(destination: M): M {
    for (pair in this) {
        destination.put(pair.first, pair.second)
    }
    return destination
}

fun <V : View> bindActivityView(activity: Activity, @IdRes id: Int): ReadOnlyProperty<Activity, V> {
    val lazy = Lazy<Activity, V>(ViewFinder(ActivityViewFinder.INSTANCE, id))
    lazy.value = null
    return lazy
}

fun <V : View> lazyChildView(view: View, @IdRes id: Int): ReadOnlyProperty<View, V> {
    val lazy = Lazy<View, V>(ViewFinder(ViewFinderFunction.INSTANCE, id))
    lazy.value = null
    return lazy
}

/**
 * Interpolates each channel, alpha included, linearly: ratio 0 returns color1 and ratio 1 returns
 * color2. Results are truncated, so red 255 and red 0 at ratio 0.5 give 127.
 */
fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
    val inverseRatio = 1f - ratio
    val a = Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio
    val r = Color.red(color1) * inverseRatio + Color.red(color2) * ratio
    val g = Color.green(color1) * inverseRatio + Color.green(color2) * ratio
    val b = Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio
    return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
}

/**
 * Works in CIELAB, so only lightness L changes. L is clamped to 0..100 after the delta is added;
 * for example, L 95 with delta +10 becomes 100.
 */
fun adjustLightness(color: Int, lightnessDelta: Int): Int {
    val lab = DoubleArray(3)
    ColorUtils.colorToLAB(color, lab)
    lab[0] = max(min(100.0, lab[0] + lightnessDelta), 0.0)
    return ColorUtils.LABToColor(lab[0], lab[1], lab[2])
}


/**
 * With no earlier failure, a close exception propagates. Otherwise that exception is attached to
 * cause as suppressed, so the original error stays primary. The inequality check avoids
 * self-suppression, which addSuppressed rejects with IllegalArgumentException.
 */
fun closeWithSuppressed(closeable: Closeable, cause: Throwable?) {
    if (cause == null) {
        closeable.close()
    } else {
        try {
            closeable.close()
        } catch (closeException: Throwable) {
            if (cause != closeException) cause.addSuppressed(closeException)
        }
    }
}

fun IntArray.containsValue(value: Int) = indexOf(value) >= 0

// Advances a multiply-with-carry style generator by one step over four 16-bit lanes
fun multiplyWithCarry(state: CharArray, carry: CharArray, index: Int) {
    // Reads the state lane at index mod 4 and the carry lane at (index+2) mod 4, then writes both
    // arrays at (index+3) mod 4. Both arrays need at least four elements. Products stay within
    // Int: 65535*32718+65535 is about 2.144 billion.
    val product = state[index % 4].code * 32718
    val carryIndex = (index + 2) % 4
    val next = ((product + carry[carryIndex].code) % 65535).toChar()
    val targetIndex = (index + 3) % 4
    carry[targetIndex] = ((state[targetIndex].code * 32718 + carry[carryIndex].code) / 65535).toChar()
    // This write must come after the carry line, which still reads the old value of this lane.
    state[targetIndex] = next
}

/**
 * Both the uppercase and lowercase forms are compared, because some characters match in only one
 * case direction.
 */
fun charsEqual(first: Char, second: Char, ignoreCase: Boolean): Boolean {
    if (first == second) return true
    if (!ignoreCase) return false
    if (first.uppercaseChar() == second.uppercaseChar()) return true
    return first.lowercaseChar() == second.lowercaseChar()
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.javaObjectType(): Class<T> {
    val jClass = java
    if (!jClass.isPrimitive) return jClass
    @Suppress("kotlin:S1192")
    return when (jClass.name) {
        "boolean" -> Boolean::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "short" -> Short::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "double" -> Double::class.javaObjectType
        "void" -> Void::class.java
        else -> jClass
    } as Class<T>
}

/**
 * Masking uiMode to the night bits keeps the other mode flags out of the comparison.
 */
fun isNightMode(resources: Resources) = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
fun isSamsungDevice() = try {
    // The static field is read by reflection, and any failure, such as the field being absent,
    // yields false. Otherwise the result is true when the field value is at least 90000.
    Build.VERSION::class.java.getDeclaredField("SEM_PLATFORM_INT").getInt(null) - 90000 >= 0
} catch (e: Throwable) {
    false
}

@Suppress("DEPRECATION")
fun setupSystemBars(activity: Activity) {
    val navigationColor = activity.resources.getColor(R.color.x1237)
    // A white navigation colour requests dark system-bar icons. From API 26 both light flags are
    // set; on API 23–25 only the status flag is set; below 23 the status bar is recoloured
    // instead. Assigning systemUiVisibility replaces any flags set earlier.
    if (navigationColor == Color.WHITE) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.window.decorView.systemUiVisibility = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0) or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            activity.window.statusBarColor = activity.resources.getColor(R.color.i1057)
        }
    }
    // navigationBarColor is applied only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        activity.window.navigationBarColor = navigationColor
    }
}

/**
 * An empty collection gives 0..-1, an empty range.
 */
fun Collection<*>.indicesOf() = IntRange(0, size - 1)

/**
 * Keeps the same elements in reverse order. For example, 0..10 step 3 (last 9) becomes 9 downTo 0
 * step 3.
 */
fun IntProgression.reversedRange() = IntProgression.fromClosedRange(last, first, -step)
/**
 * Tries the vibrant pair first, then the muted pair, then the dominant swatch, and finally
 * defaultColor.
 */
fun selectSwatchColor(
    moreVibrant: Palette.Swatch?,
    vibrant: Palette.Swatch?,
    moreMuted: Palette.Swatch?,
    muted: Palette.Swatch?,
    dominant: Palette.Swatch?,
    defaultColor: Int
): Int {
    var colorSwatch: Palette.Swatch? = null

    val moreVibrantUsable = moreVibrant.isUsableSwatch
    val vibrantUsable = vibrant.isUsableSwatch
    if (moreVibrantUsable && vibrantUsable) {
        // When both vibrant swatches are usable, vibrant wins only if it has more pixels. For
        // example, populations 300 and 600 give ratio 0.5, so vibrant is chosen; equal populations
        // keep moreVibrant.
        val populationRatio = moreVibrant!!.population.toFloat() / vibrant!!.population
        colorSwatch = if (populationRatio < 1f) vibrant else moreVibrant
    } else if (moreVibrantUsable) {
        colorSwatch = moreVibrant
    } else if (vibrantUsable) {
        colorSwatch = vibrant
    }

    if (colorSwatch == null) {
        val mutedUsable = muted.isUsableSwatch
        val moreMutedUsable = moreMuted.isUsableSwatch
        if (mutedUsable && moreMutedUsable) {
            val mutedSaturation = muted!!.hsl[1]
            // Muted wins when its population relative to moreMuted, scaled by its own saturation,
            // exceeds moreMuted's saturation. For example, populations 400 and 200 with
            // saturations 0.3 and 0.5 give 2*0.3=0.6, which beats 0.5, so muted is chosen.
            colorSwatch = if ((muted.population.toFloat() / moreMuted!!.population * mutedSaturation) > moreMuted.hsl[1]) {
                muted
            } else {
                moreMuted
            }
        } else if (mutedUsable) {
            colorSwatch = muted
        } else if (moreMutedUsable) {
            colorSwatch = moreMuted
        }
    }

    return if (colorSwatch != null) {
        if (dominant === colorSwatch) {
            colorSwatch.rgb
        } else if (colorSwatch.population.toFloat() / dominant!!.population < 0.01f && dominant.hsl[1] > 0.19f) {
            dominant.rgb
        } else {
            colorSwatch.rgb
        }
    } else if (dominant.isUsableSwatch) {
        dominant!!.rgb
    } else {
        defaultColor
    }
}

// Usable when its population exceeds 0.2% of 22500
val Palette.Swatch?.isUsableSwatch: Boolean
    get() = this != null && population / 22500.0f > 0.002

/**
 * The cast is unchecked, so a view whose params are not MarginLayoutParams throws
 * ClassCastException; the same holds for the end and top setters. The field change takes effect on
 * the next layout pass.
 */
fun setBottomMargin(view: View, bottomMargin: Int) {
    val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.bottomMargin = bottomMargin
}

fun setEndMargin(view: View, newMargin: Int) {
    val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.marginEnd = newMargin
}

fun setTopMargin(view: View, newMargin: Int) {
    val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.topMargin = newMargin
}

fun <T> toSetOf(vararg elements: T): Set<T> = if (elements.size > 0) elements.toSet() else emptySet<T>()
/**
 * Null views are ignored. An INVISIBLE view asked to hide stays INVISIBLE, because only a change
 * in the VISIBLE state triggers a write.
 */
fun View?.setVisibleOrGone(visible: Boolean) {
    if (this == null) return
    if ((visibility == View.VISIBLE) != visible) visibility = if (visible) View.VISIBLE else View.GONE
}

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun String.startsWith(prefix: String, ignoreCase: Boolean = false) =
    if (!ignoreCase) (this as java.lang.String).startsWith(prefix) else regionMatchesWith(0, prefix, 0, prefix.length, ignoreCase)

fun AlertDialog.Builder.showDialogSafely(): Boolean {
    // The window type is set to the overlay type before show. Any throwable from show, such as a
    // window token failure, is caught and reported as false.
    val dialog: Dialog = create()
    dialog.window!!.setType(getOverlayWindowType())
    return try {
        dialog.show()
        true
    } catch (e: Throwable) {
        false
    }
}

fun showAlertDialog(context: Context) {

    val listener = PremiumDialogListener(context)
    val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.u2970))
    builder.setTitle(R.string.m2747)
    builder.setMessage(R.string.b2746)
    builder.setPositiveButton(android.R.string.ok, listener)
    // When the dialog cannot be shown, the listener's onClick is called directly with a null
    // dialog and button 0, so the listener still runs once.
    if (!builder.showDialogSafely()) listener.onClick(null, 0)
}


/**
 * Gives a HashMap capacity that holds this many entries under the 0.75 load factor without
 * resizing. For example, 6 gives 6/0.75+1 = 9. Counts below 3 just add one, and huge counts give
 * Int.MAX_VALUE.
 */
fun Int.mapCapacity(): Int = when {
    this < 0 -> this
    this < 3 -> this + 1
    this < 1073741824 -> (this / .75f + 1.0f).toInt()
    else -> Integer.MAX_VALUE
}

/**
 * Converts degrees to radians before calling sin, then narrows to Float. For example, 30 gives
 * about 0.5.
 */
fun sinDegrees(degrees: Double) = sin(Math.toRadians(degrees)).toFloat()
