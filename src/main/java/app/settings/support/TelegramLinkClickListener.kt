package app.settings.support

import android.view.View
import com.welvelia.volume.app.InfoMenuView

// The consent text ends with the Telegram link; a tap anywhere on the text opens it.
object TelegramLinkClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // A single stateless object serves every view that uses it.
        InfoMenuView.onTelegramClick(v)
    }
}
