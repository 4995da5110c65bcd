/*
 * Fills one notification cell from a TBNotification. It starts the logo image load, builds the
 * title line with the poster name in bold dark text, and picks the type icon and timestamp. It
 * also tints the background by read state. It only looks up views by id and sets them, so it can
 * be called again on a recycled cell.
 */
package com.au.talrevio.tiqbiz.activities.notifications;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostCellHelper;
import com.au.talrevio.tiqbiz.model.dao.TBNotification;
import com.au.talrevio.tiqbiz.networking.ImageManager;

public class NotificationCellHelper {
    public static void populateNotificationCell(Activity activity, View cell, TBNotification notification) {
        ImageView logoImageView = cell.findViewById(R.id.logo_image_view);
        ProgressBar logoProgressBar = cell.findViewById(R.id.logo_progress);
        TextView titleTextView = cell.findViewById(R.id.body_text_view);
        ImageView notificationTypeImageView = cell.findViewById(R.id.notification_type_image_view);
        TextView timestampTextView = cell.findViewById(R.id.timestamp_text_view);

        // ImageManager loads the logo into the image view, and the progress bar is passed along
        // with it.
        ImageManager.getInstance().getUrlImage(activity, notification.getLogo(), logoImageView, logoProgressBar, false);

        SpannableStringBuilder titleText;
        // The plain title decides the text direction. For right-to-left text the poster goes on
        // its own line and the text is right aligned; otherwise poster and title share one line,
        // left aligned.
        if (PostCellHelper.isRightToLeft(notification.getTitlePlainText(activity))) {
            titleTextView.setGravity(Gravity.RIGHT);
            titleText = new SpannableStringBuilder(notification.getPoster() + "\n" + notification.getTitleForDisplay(activity));
        }
        else {
            titleTextView.setGravity(Gravity.LEFT);
            titleText = new SpannableStringBuilder(notification.getPoster() + " " + notification.getTitleForDisplay(activity));
        }
        StyleSpan postedByBoldSpan = new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#1A1A1A"));
        // Both spans cover only the poster prefix. A five-letter poster name spans characters 0 to
        // 5, and the title after it keeps the view's own style.
        titleText.setSpan(postedByBoldSpan, 0, notification.getPoster().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        titleText.setSpan(colorSpan, 0, notification.getPoster().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        titleTextView.setText(titleText);

        // Only TEXT notifications get the post icon; every other type gets the calendar icon.
        notificationTypeImageView.setImageResource(
                notification.getNotificationType() == TBNotification.NotificationType.TEXT ?
                R.drawable.notification_type_post :
                R.drawable.notification_type_calendar);

        timestampTextView.setText(notification.getPublishedAtString());

        // Unread rows get the green tint and read rows get white, so marking a row read shows on
        // the next bind.
        cell.setBackgroundColor(notification.getRead() ?
                activity.getResources().getColor(android.R.color.white) :
                activity.getResources().getColor(R.color.tiqbiz_green_alpha_10));
    }
}
