/*
 * Fills in the parts of a post cell: the body text, the image strip and the line naming the
 * publish time and target boxes. Body HTML goes through linkifyPostBodyHtml, which parses it,
 * drops trailing line breaks, turns both bare links and HTML anchors into PostTextClickableSpan
 * instances and can cut the text to a preview with a read more link. Image layouts and their
 * heights follow one three-way split on attachment count and orientation, written out in both
 * drawImageAttachmentsView and getImageCellHeight, so the two must be changed together. All
 * methods are static and keep no state between calls.
 */
package com.au.talrevio.tiqbiz.activities.home;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.components.PostImagesComponent;
import com.au.talrevio.tiqbiz.activities.home.views.HtmlListTagHandler;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.dao.PostAttachment;

import java.util.List;

public class PostCellHelper {

    /**
     * Preview length in chars of the linkified body; longer text is cut to exactly this many chars
     * before "... Read more" is appended, so a 300-char body shows as 250 + 13 = 263 chars.
     */
    public static final int BODY_TRUNCATE_LENGTH = 250;

    /**
     * Renders a post body as a clickable preview. The read more link opens the post web view,
     * links take the account colour, and alignment follows the first char of the plain-text body.
     */
    public static void populateBodyTextView(Activity activity, TextView bodyTextView,
                                            Account account, Post post) {
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan, so neither
        // links nor the read more text would respond.
        bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        bodyTextView.setLinkTextColor(account.getColourObj(activity));
        bodyTextView.setText(linkifyPostBodyHtml(activity, post.getBodyForDisplay(activity),
                post, true, PostTextClickableSpan.OnClickType.LOAD_POST_WEB_VIEW));
        // Gravity is chosen from getBodyPlainText, not the displayed HTML, and only its first char
        // decides; e.g. a body starting with a Hebrew letter is right aligned.
        bodyTextView.setGravity(isRightToLeft(post.getBodyPlainText(activity)) ? Gravity.RIGHT : Gravity.LEFT);
    }

    /**
     * Rebuilds the image strip for a post in one of three shapes, matching getImageCellHeight case
     * by case: one image at full width with a height from its aspect ratio, two non-portrait
     * images stacked vertically, or otherwise a row of up to 3 equal cells (4 on a 10-inch tablet)
     * with a count overlay on the last one.
     */
    public static void drawImageAttachmentsView(Activity activity, LinearLayout imagesLayout,
                                                Post post, int leftMargin) {
        // Views are cleared first so a repeated call on the same layout does not keep image views
        // from an earlier post.
        imagesLayout.removeAllViews();

        List<PostAttachment> imageAttachments = post.getImageAttachments();
        if (imageAttachments.size() == 0) {
            // With no images the strip is hidden and nothing is measured.
            imagesLayout.setVisibility(View.GONE);
            return;
        }
        imagesLayout.setVisibility(View.VISIBLE);

        // On 7-inch tablets and larger the content width is the fixed
        // scroll_view_content_layout_width dimension; on smaller devices it is the full screen
        // width.
        int postContentWidth = DeviceScreenHelper.isAtLeastTablet7(activity) ?
                (int) activity.getResources().getDimension(R.dimen.scroll_view_content_layout_width) :
                DeviceScreenHelper.getScreenWidth(activity);
        // The margin is taken off both sides; e.g. a 1080 px screen with a 48 px margin leaves 984
        // px for images.
        int maxImageWidth = postContentWidth - (leftMargin * 2);
        // One height serves every cell in the strip.
        int imageHeight = getImageCellHeight(activity, imageAttachments, maxImageWidth);

        if (imageAttachments.size() == 1) {
            // Only one image
            // Full-width and height changes depending on the size of the image
            PostImagesComponent imageComponent = new PostImagesComponent(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
            imageComponent.setLayoutParams(layoutParams);
            imagesLayout.addView(imageComponent);

            PostAttachment imageAttachment = imageAttachments.get(0);
            // The attachment's width is converted from dp to px, as getImageCellHeight does. -1 is
            // passed when that is larger than maxImageWidth. Otherwise it is the limit.
            int maxWidth = DeviceScreenHelper.convertDpToPx(activity, imageAttachment.getImageSizeWidth()) > maxImageWidth ? -1 :
                    DeviceScreenHelper.convertDpToPx(activity, imageAttachment.getImageSizeWidth());

            // The single image uses the large endpoint, while the multi-image cases use the medium
            // one.
            imageComponent.downloadImage(imageAttachment.getLargeImageEndPoint(), imageAttachments, 0,
                    maxWidth, imageHeight);

        } else if (imageAttachments.size() == 2 && !imageAttachments.get(0).isPortrait()
                && !imageAttachments.get(1).isPortrait()) {
            // Two non-portrait images
            // LinearLayout with full-width images

            PostAttachment imageAttachment1 = imageAttachments.get(0);
            PostAttachment imageAttachment2 = imageAttachments.get(1);

            // Vertical orientation stacks the two images, each at full width and the shared
            // height.
            imagesLayout.setOrientation(LinearLayout.VERTICAL);

            PostImagesComponent imageComponent1 = new PostImagesComponent(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
            imageComponent1.setLayoutParams(layoutParams);
            imagesLayout.addView(imageComponent1);

            PostImagesComponent imageComponent2 = new PostImagesComponent(activity);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
            imageComponent2.setLayoutParams(layoutParams2);
            imagesLayout.addView(imageComponent2);

            // Each component gets the whole attachment list with its own index, and -1 as the max
            // width.
            imageComponent1.downloadImage(imageAttachment1.getMediumImageEndPoint(), imageAttachments, 0,
                    -1, imageHeight);
            imageComponent2.downloadImage(imageAttachment2.getMediumImageEndPoint(), imageAttachments, 1,
                    -1, imageHeight);

        } else {
            // More than 2 images, or 2 images with a portrait one
            // Show 3 images in a horizontal layout
            // Show 4 if it's a 10" tablet

            imagesLayout.setOrientation(LinearLayout.HORIZONTAL);

            // showCountCell keeps the device cap before it is clamped to the attachment count, so
            // the overlay test compares against the cap; e.g. on a phone with 5 images, 3 cells
            // are shown and the last gets a +2 overlay, while exactly 3 images show 3 cells and no
            // overlay.
            int numImages = DeviceScreenHelper.isAtLeastTablet10(activity) ? 4 : 3;
            int showCountCell = numImages;
            numImages = Math.min(numImages, imageAttachments.size());
            int cellWidth = maxImageWidth / numImages;
            for (int i = 0; i < numImages; i++) {

                PostAttachment imageAttachment = imageAttachments.get(i);
                PostImagesComponent imageComponent = new PostImagesComponent(activity);
                // Width 0 with weight 1 makes the row split its width evenly among the cells.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        0, imageHeight);
                layoutParams.weight = 1;
                imageComponent.setLayoutParams(layoutParams);
                imagesLayout.addView(imageComponent);

                // Handle the last one having the +number overlay if there are
                // more remaining images
                if (imageAttachments.size() > showCountCell && i == numImages - 1) {
                    int remainingCount = imageAttachments.size() - showCountCell;
                    imageComponent.showCountOverlay(remainingCount);
                    RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
                    // The overlay text view is sized to cover the whole cell at the shared height.
                    imageComponent.getOverlayTextView().setLayoutParams(overlayLayoutParams);
                }

                imageComponent.downloadImage(imageAttachment.getMediumImageEndPoint(),
                        imageAttachments, i, -1, imageHeight);
            }
        }
    }

    /**
     * Picks the pixel height used for every image cell, following the same three cases as
     * drawImageAttachmentsView. Returns -1 for an empty list, which that method never passes since
     * it returns early.
     */
    private static int getImageCellHeight(Activity activity, List<PostAttachment> imageAttachments, int maxWidth) {
        if (imageAttachments.size() == 0) {
            return -1;

        } else if (imageAttachments.size() == 1) {
            // Only one image
            // Full-width and height changes depending on the size of the image

            // Cap the height depending on the screen size
            int maxHeight = DeviceScreenHelper.isAtLeastTablet10(activity) ?
                    DeviceScreenHelper.convertDpToPx(activity, 1000) :
                    DeviceScreenHelper.isAtLeastTablet7(activity) ?
                            DeviceScreenHelper.convertDpToPx(activity, 700) :
                            DeviceScreenHelper.convertDpToPx(activity, 500);

            // Height keeps the image's aspect ratio at the width it will be shown: its own width
            // in px, limited by maxWidth. E.g. a 400x300 image at density 2 with maxWidth 984
            // gives width 800, ratio 1.333 and height 600, under the phone cap of 500 dp = 1000
            // px.
            PostAttachment imageAttachment = imageAttachments.get(0);
            float ratio = (float) imageAttachment.getImageSizeWidth() / (float) imageAttachment.getImageSizeHeight();
            int widthMinusMargins = Math.min(DeviceScreenHelper.convertDpToPx(activity,
                    imageAttachment.getImageSizeWidth()), maxWidth);
            int height = (int) (widthMinusMargins / ratio);
            return Math.min(height, maxHeight);

        } else if (imageAttachments.size() == 2 && !imageAttachments.get(0).isPortrait()
                && !imageAttachments.get(1).isPortrait()) {
            // Two non-portrait images
            // LinearLayout with full-width images

            // Cap the height depending on the screen size
            int maxHeight = DeviceScreenHelper.isAtLeastTablet10(activity) ?
                    DeviceScreenHelper.convertDpToPx(activity, 500) :
                    DeviceScreenHelper.isAtLeastTablet7(activity) ?
                            DeviceScreenHelper.convertDpToPx(activity, 350) :
                            DeviceScreenHelper.convertDpToPx(activity, 250);

            PostAttachment imageAttachment1 = imageAttachments.get(0);
            float ratio1 = (float) imageAttachment1.getImageSizeWidth() / (float) imageAttachment1.getImageSizeHeight();

            PostAttachment imageAttachment2 = imageAttachments.get(1);
            float ratio2 = (float) imageAttachment2.getImageSizeWidth() / (float) imageAttachment2.getImageSizeHeight();

            // Dividing each width by its own ratio gives back roughly the image's height, so this
            // is the smaller of the two heights in px, truncated to int; e.g. 600x400 and 800x300
            // give 300 dp, which at density 2 is 600 px and is then capped to 250 dp = 500 px on a
            // phone.
            int height = (int) Math.min(
                    DeviceScreenHelper.convertDpToPx(activity, (int) (imageAttachment1.getImageSizeWidth() / ratio1)),
                    DeviceScreenHelper.convertDpToPx(activity, (int) (imageAttachment2.getImageSizeWidth() / ratio2)));
            return Math.min(height, maxHeight);

        } else {
            // More than 2 images, or 2 images with a portrait one
            // Show 3 images in a horizontal layout
            // Show 4 if it's a 10" tablet

            // Cap the height depending on the screen size
            int maxHeight = DeviceScreenHelper.convertDpToPx(activity,
                    DeviceScreenHelper.isAtLeastTablet7(activity) ? 300 : 200);

            int numImages = DeviceScreenHelper.isAtLeastTablet10(activity) ? 4 : 3;
            numImages = Math.min(numImages, imageAttachments.size());

            // Cells are at most square: maxWidth split across the cells shown. E.g. 984 px over 3
            // cells gives 328, below the phone cap of 200 dp = 400 px at density 2.
            int maxHeightForCells = maxWidth / numImages;
            return Math.min(maxHeight, maxHeightForCells);
        }
    }

    /**
     * Turns post HTML into styled text where links are PostTextClickableSpan instances, and
     * optionally cuts it to BODY_TRUNCATE_LENGTH with a read more link whose span follows
     * onClickType. onClickType only matters when the text is truncated.
     */
    public static Spanned linkifyPostBodyHtml(Activity activity, String html, Post post,
                                              boolean showReadMore, PostTextClickableSpan.OnClickType onClickType) {
        // Parse the HTML, handling list tags with HtmlListTagHandler
        Spanned htmlSpanned = Html.fromHtml(html, null, new HtmlListTagHandler());
        // Trailing newlines are removed before anything else so they do not count toward the
        // truncate length or leave blank space at the end; e.g. "Hi\n\n" becomes "Hi".
        CharSequence trimmedText = trimTrailingLineBreaks(htmlSpanned);

        // Linkify the text and replace the URLSpans it adds with our own clickable spans
        SpannableStringBuilder ssbHtml = new SpannableStringBuilder(
                trimmedText);
        // Only bare web addresses and email addresses are detected; phone numbers and map
        // addresses stay plain text.
        Linkify.addLinks(ssbHtml, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        {
            // Spans are collected into an array first, so removing and adding spans inside the
            // loop does not change what is being walked.
            URLSpan[] urlSpans = ssbHtml.getSpans(0, ssbHtml.length(), URLSpan.class);
            for (URLSpan span : urlSpans) {
                // Get the position, flag, then reset span and add ours
                int start = ssbHtml.getSpanStart(span);
                int end = ssbHtml.getSpanEnd(span);
                int flags = ssbHtml.getSpanFlags(span);
                ssbHtml.removeSpan(span);

                // Each detected link becomes a LOAD_URL span over the same range with the same
                // flags, so taps go through PostTextClickableSpan instead of the URLSpan default
                // of opening an intent.
                PostTextClickableSpan clickableSpan = new PostTextClickableSpan(activity,
                        PostTextClickableSpan.OnClickType.LOAD_URL, null, span.getURL(), null);
                ssbHtml.setSpan(clickableSpan, start, end, flags);
            }
        }

        // Linkify drops the URLSpans from the parsed HTML, so add clickable spans for them again
        SpannableString trimmedSpannable = new SpannableString(trimmedText);
        // Positions are looked up on trimmedSpannable, which carries the spans of trimmedText. A
        // span it does not hold gives -1, and setSpan then throws.
        URLSpan[] urlSpans = htmlSpanned.getSpans(0, trimmedSpannable.length(), URLSpan.class);
        for (URLSpan span : urlSpans) {
            // Any range failure abandons all linking work and returns the parsed HTML as it is,
            // untrimmed and never truncated, even when showReadMore is set.
            try {
                int endAt = trimmedSpannable.getSpanEnd(span);
                int startAt = trimmedSpannable.getSpanStart(span);

                PostTextClickableSpan clickableSpan = new PostTextClickableSpan(activity,
                        PostTextClickableSpan.OnClickType.LOAD_URL, null, span.getURL(), null);
                // Anchor spans are added with flags 0, since the parsed flags are not carried
                // over.
                ssbHtml.setSpan(clickableSpan, startAt, endAt, 0);

            } catch (IndexOutOfBoundsException ex) {
                // Failed to link so just return the span without the clickable spans
                return htmlSpanned;
            }
        }

        // Truncation runs after linking, so link spans within the first BODY_TRUNCATE_LENGTH chars
        // survive the cut: SpannableStringBuilder copies spans into its subsequence.
        if (showReadMore && ssbHtml.length() > BODY_TRUNCATE_LENGTH) {
            // Truncate and add the read more link for text over BODY_TRUNCATE_LENGTH chars
            SpannableStringBuilder truncatedOverviewLinkified = new SpannableStringBuilder(
                    ssbHtml.subSequence(0, BODY_TRUNCATE_LENGTH));

            ClickableSpan span;
            // The click type is matched by its url string; LOAD_URL and EXPAND_BOXES fall through
            // to a plain URLSpan built from their url, which is empty for LOAD_URL.
            if (TextUtils.equals(onClickType.url,
                    PostTextClickableSpan.OnClickType.LOAD_ACCOUNT_NEWSFEED.url)) {
                span = new PostTextClickableSpan(activity,
                        PostTextClickableSpan.OnClickType.LOAD_ACCOUNT_NEWSFEED, post, "", null);
            } else if (TextUtils.equals(onClickType.url,
                    PostTextClickableSpan.OnClickType.LOAD_POST_WEB_VIEW.url)) {
                span = new PostTextClickableSpan(activity,
                        PostTextClickableSpan.OnClickType.LOAD_POST_WEB_VIEW, post, "", null);
            } else {
                // Any other click type opens its url
                span = new URLSpan(onClickType.url);
            }

            SpannableString clickSpan = new SpannableString("... Read more");
            // The span starts after the dots and the space, at index 4, so only "Read more" is
            // clickable.
            clickSpan.setSpan(span, "...".length() + 1,
                    clickSpan.length(), 0);
            truncatedOverviewLinkified.append(clickSpan);
            ssbHtml = truncatedOverviewLinkified;
        }

        return ssbHtml;
    }

    /**
     * Builds the line of publish time and target boxes. Collapsed, it names 4 boxes and, if more
     * remain, appends a clickable "and N other boxes" that calls listener through an EXPAND_BOXES
     * span; expanded, -1 is passed on to getPublishedToBoxesString and no link is added.
     */
    public static Spanned linkifyPostBoxesHtml(Activity activity, Post post,
                                               boolean isExpandedView, final PostTextClickableSpan.OnBoxExpandedListener listener) {
        int numBoxesToShow = isExpandedView ? -1 : 4;
        StringBuilder onlyBoxesSS = new StringBuilder();
        onlyBoxesSS.append(post.getPublishedAtRelativeFormatString() + " " + (char)8226 + " ");
        onlyBoxesSS.append(post.getPublishedToBoxesString(numBoxesToShow));

        // E.g. 6 boxes when collapsed leaves 2, giving "..., and 2 other boxes"; 4 or fewer give 0
        // or less and the plain text is returned.
        int remainingBoxes = isExpandedView ? 0 : post.getPostBoxes().size() - numBoxesToShow;
        if (remainingBoxes <= 0) {
            return new SpannedString(onlyBoxesSS.toString());
        }
        onlyBoxesSS.append(", ");
        // Singular wording is used only when exactly one box remains.
        SpannableString expandBoxes = new SpannableString(remainingBoxes == 1 ?
                "and 1 other box" : "and " + remainingBoxes + " other boxes");
        PostTextClickableSpan expandBoxesSpan = new PostTextClickableSpan(
                activity, PostTextClickableSpan.OnClickType.EXPAND_BOXES, post, "", listener);
        expandBoxes.setSpan(expandBoxesSpan, 0, expandBoxes.length(), 0);
        // concat keeps the span on the expand text, so only that part is clickable.
        return (Spanned) TextUtils.concat(new SpannableString(onlyBoxesSS.toString()),
                expandBoxes);
    }

    /**
     * Reports right-to-left only from the first char, when it lies in U+0590 to U+06FF, the Hebrew
     * and Arabic Unicode blocks; a leading space, digit or Latin letter gives false even for text
     * that is otherwise right-to-left. Empty or null text gives false.
     */
    public static boolean isRightToLeft(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int firstChar = text.charAt(0);
        if (firstChar >= 0x0590 && firstChar <= 0x06FF) {
            return true;
        }
        return false;
    }

    /**
     * Each loop pass strips one '\n'; the empty check inside the loop stops charAt being called on
     * empty text when the input was all newlines, e.g. "\n\n" returns "". Only '\n' is stripped,
     * not '\r' or spaces.
     */
    private static CharSequence trimTrailingLineBreaks(CharSequence text) {
        if (text.length() == 0) {
            return text;
        }

        // Remove the line breaks at the end one by one
        while (text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
            if (text.length() == 0) {
                return "";
            }
        }

        return text;
    }
}
