/*
 * Runnable that shows the owner's dim view when mode is 0 and hides it otherwise.
 */
package app.volume.slider

import android.view.View

internal class DimVisibilityTask(private val mode: Int, private val owner: IosVolumeRows) : Runnable {
        override fun run() {
            owner.iosDimView.visibility = if (mode == 0) View.VISIBLE else View.GONE
        }
    }
