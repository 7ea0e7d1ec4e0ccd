/*
 * Info menu layout whose children 1 to 6 get click handlers once inflated. Three come from
 * support-package listeners; the others open external links through openUrl or show an app alert
 * dialog. Child 0 gets none. The feedback and store helpers start their intents through the view's
 * context.
 */
package com.welvelia.volume.app;

import app.crypto.AppUtilsKt;
import app.settings.support.InfoMenuDismissListener;
import app.settings.support.InfoMenuOpenListener;
import app.settings.support.InfoMenuSelectListener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvelia.volumo.R;

public class InfoMenuView extends LinearLayout {


    public InfoMenuView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Opens the same fixed link as child 4.
     */
    public static void onTelegramClick(View view) {
        openUrl(view.getContext(), "https://t.me/example_user");
    }

    /**
     * If no installed app can handle the view intent, the call silently does nothing.
     */
    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException unused) {
        }
    }

    /**
     * The subject gains a " | Pro" suffix for premium users, and the body ends with the Android
     * release and a fixed app version. Without any email app, a short toast is shown instead of
     * the chooser.
     */
    public void sendFeedbackEmail(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject) + (AppUtilsKt.isPremiumUser(mContext) ? " | Pro" : ""));
        intent.putExtra(Intent.EXTRA_TEXT, "\n \n Android " + Build.VERSION.RELEASE + " | 3.3.1");
        try {
            mContext.startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email_chooser_title)));
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the store app's market scheme first and falls back to the web listing. The fallback
     * launch sits outside the try, so its ActivityNotFoundException reaches the caller.
     */
    public void openStoreListing(View view) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
        }
    }

    /**
     * Needs at least seven children; a missing index makes getChildAt return null and the
     * setOnClickListener call fail.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(1).setOnClickListener(new InfoMenuSelectListener(this));
        getChildAt(2).setOnClickListener(InfoMenuOpenListener.INSTANCE);
        getChildAt(3).setOnClickListener(new InfoMenuDismissListener(this));
        getChildAt(4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(view.getContext(), "https://t.me/example_user");
            }
        });
        getChildAt(5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(view.getContext(), "https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
            }
        });
        getChildAt(6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtilsKt.showAlertDialog(view.getContext());
            }
        });
    }
}
