/*
 * Fills the row views of the one-to-one messaging screens: conversation list rows, message bubbles
 * inside a thread, box rows, and three kinds of search result rows. Each populate method looks up
 * child views by id, starts an avatar or logo load through the ImageManager singleton, sets texts
 * and visibilities, and usually ends with setSeparatorVisibility. Message bubbles depend on
 * One2oneDetailCellData for facts about neighbouring messages. setOne2oneDetailCommon decides
 * whether the avatar shows, setOne2oneBubbleBackground picks top padding, timestamp and a
 * per-sender drawable, and setOne2oneBubbleCaps flattens the corners where bubbles join. Most
 * optional views are set to VISIBLE in one branch and GONE in the other, so a view filled before
 * carries no stale state.
 */
package com.au.talrevio.tiqbiz.activities.one2one.cells;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.CellHelper;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneAttachment;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.networking.content_downloads.ContentDownloadHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.FileResponseHandlerWithProgress;
import com.au.talrevio.tiqbiz.views.TBTextView;

import java.io.File;

/**
 * Holds only static methods. setSeparatorVisibility, getHighlightedText and
 * getCroppedHighlightedText are not defined here and come from the CellHelper base class.
 */
public class One2oneCellHelper extends CellHelper {

  /**
   * Unread conversations switch all five text views to bold, and read ones switch them back to
   * regular. Both branches are needed because the view may still carry the typeface of the item it
   * showed before.
   */
  public static void populateConversationCell(Context context,
                                              View view,
                                              One2oneConversation conversation,
                                              boolean drawTopSeparator,
                                              boolean drawBottomSeparator,
                                              boolean mustHighlight) {
    ImageView logoImageView = view.findViewById(R.id.logo_image_view);
    ProgressBar logoProgressBar = view.findViewById(R.id.logo_progress);
    ImageManager.getInstance().getUrlImage(context, conversation.getAvatar(), logoImageView, logoProgressBar, false);

    RelativeLayout backgroundLayout = view.findViewById(R.id.background_layout);
    TBTextView accountNameTextView = view.findViewById(R.id.account_name_text_view);
    TBTextView messagePreviewTextView = view.findViewById(R.id.message_preview_text_view);
    TBTextView boxGroupTextView = view.findViewById(R.id.box_group_text_view);
    TBTextView boxAndUserTextView = view.findViewById(R.id.box_and_user_text_view);
    TBTextView timestampTextView = view.findViewById(R.id.timestamp_text_view);
    TextView conversationClosedTextView = view.findViewById(R.id.conversation_closed_text_view);

    // Both cases set a colour, so a row highlighted earlier is reset to transparent when it is
    // filled again without the highlight.
    backgroundLayout.setBackgroundColor(mustHighlight ? context.getResources().getColor(R.color.background_black_alpha_10) :
    context.getResources().getColor(android.R.color.transparent));

    accountNameTextView.setText(conversation.getAccountName());
    timestampTextView.setText(conversation.getUpdatedAtString());

    if (conversation.getUnread()) {
      accountNameTextView.setBoldTypeFace(context);
      messagePreviewTextView.setBoldTypeFace(context);
      boxGroupTextView.setBoldTypeFace(context);
      boxAndUserTextView.setBoldTypeFace(context);
      timestampTextView.setBoldTypeFace(context);
    }
    else {
      accountNameTextView.setRegularTypeFace(context);
      messagePreviewTextView.setRegularTypeFace(context);
      boxGroupTextView.setRegularTypeFace(context);
      boxAndUserTextView.setRegularTypeFace(context);
      timestampTextView.setRegularTypeFace(context);
    }

    // The preview starts at three lines and loses one for each extra line shown above it. With a
    // box group name and a closed conversation it gets one line; with neither it gets three.
    int maxLines = 3;
    if (!TextUtils.isEmpty(conversation.getBoxGroupName())) {
      boxGroupTextView.setText(conversation.getBoxGroupName());
      boxGroupTextView.setVisibility(View.VISIBLE);

      maxLines--;
    }
    else {
      boxGroupTextView.setVisibility(View.GONE);
    }

    // The box name and the latest sender's name are joined with " - " on a single line, whatever
    // the group or closed state.
    boxAndUserTextView.setText(conversation.getBoxName() + " - " + conversation.getLatestMessageUserName());
    if (!conversation.getCanReply()) {
      maxLines--;
      conversationClosedTextView.setVisibility(View.VISIBLE);
    }
    else {
      conversationClosedTextView.setVisibility(View.GONE);
    }
    messagePreviewTextView.setLines(maxLines);
    // Trimming drops leading and trailing whitespace and line breaks, so they do not use up the
    // limited preview lines.
    messagePreviewTextView.setText(conversation.getLatestMessageString(context).trim());

    setSeparatorVisibility(view, drawTopSeparator, drawBottomSeparator);
  }

  /**
   * Sets the avatar first, then fills the cell by message kind. Text gets the filter highlighting,
   * a bubble and copy gestures. An image attachment loads from its endpoint and opens a preview on
   * tap. A PDF attachment shows its name and size and starts a download on tap. The image and PDF
   * checks are separate ifs, and an attachment that is neither gets no content set here.
   */
  public static void populateMessageCell(Activity activity,
                                         View convertView,
                                         final One2oneMessage message,
                                         String filterText,
                                         One2oneDetailCellData data) {
    setOne2oneDetailCommon(activity, convertView, message, data);
    if (!message.isAttachment()) {
      TextView messageTextView = convertView.findViewById(R.id.message_text_view);
      messageTextView.setText(getHighlightedText(activity, message.getMessageText().trim(), filterText));
      setOne2oneBubbleBackground(activity, convertView, messageTextView, message, data);

      // A new listener is made on every fill and holds this message, so a long press always copies
      // the text of the message currently bound to the view.
      MessageTextGestureListeners gestureListeners = new MessageTextGestureListeners(activity, message);
      messageTextView.setOnLongClickListener(gestureListeners);
      messageTextView.setOnTouchListener(gestureListeners);
    }
    else {
      if (message.isAttachmentImage()) {
        ImageView attachmentImageView = convertView.findViewById(R.id.image_view);
        View bubble = convertView.findViewById(R.id.bubble_view);
        ProgressBar attachmentProgress = convertView.findViewById(R.id.image_progress);
        // Attachment images load through getEndPointImage with the attachment endpoint, while
        // avatars use getUrlImage with a full URL.
        ImageManager.getInstance().getEndPointImage(activity, message.getAttachmentEndPoint(), attachmentImageView, attachmentProgress, false);
        setOne2oneBubbleBackground(activity, convertView, bubble, message, data);

        // A button covering the whole bubble handles the tap. It passes the endpoint, the
        // conversation's subject and its box name, with an empty last argument, to the preview
        // screen.
        Button completeBubbleButton = convertView.findViewById(R.id.bubble_button);
        completeBubbleButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent imagePreviewIntent = ImagePreviewActivity.newIntent(activity, message.getAttachmentEndPoint(),
                message.getConversation().getSubject(), message.getConversation().getBoxName(), "");
            ActivityHelper.startActivityWithAnimation(activity, imagePreviewIntent);
          }
        });
      }
      if (message.isAttachmentPdf()) {
        TextView fileNameTextView = convertView.findViewById(R.id.message_text_view);
        TextView fileSizeTextView = convertView.findViewById(R.id.file_size_text_view);
        View bubbleView  = convertView.findViewById(R.id.bubble_background_layout);

        // The first attachment may be null. In that case the name reads "Invalid attachment" and
        // the size is blank; an empty size string is also shown as blank.
        One2oneAttachment attachment = message.getFirstAttachment();
        fileNameTextView.setText(attachment == null ? "Invalid attachment" : attachment.getName());
        fileSizeTextView.setText(attachment == null || TextUtils.isEmpty(attachment.getSize()) ? "" : attachment.getSize());
        setOne2oneBubbleBackground(activity, convertView, bubbleView, message, data);

        Button completeBubbleButton = convertView.findViewById(R.id.bubble_button);
        completeBubbleButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The icon and spinner are looked up when the tap happens. The icon is swapped for the
            // spinner while the download runs.
            final ImageView attachmentImageView = convertView.findViewById(R.id.attachment_image_view);
            final ProgressBar attachmentProgress = convertView.findViewById(R.id.attachment_progress);

            attachmentImageView.setVisibility(View.GONE);
            attachmentProgress.setVisibility(View.VISIBLE);

            ContentDownloadHandler.handlePdfDownloadEndPoint(activity, message.getAttachmentEndPoint(),
                new FileResponseHandlerWithProgress() {
                  @Override
                  public void handleResponse(File file, String errorMessage, boolean noConnection) {
                    // The icon comes back on every response, whether it returned a file, an error
                    // or no connection. The file and error message are not used here.
                    attachmentImageView.setVisibility(View.VISIBLE);
                    attachmentProgress.setVisibility(View.GONE);
                  }

                  // No downloader handle is kept and no progress is shown, so the spinner gets no
                  // updates and the download cannot be cancelled from this cell.
                  @Override
                  public void asyncDownloader(AsyncDownloader asyncDownloader) {

                  }

                  @Override
                  public void progress(long bytesRead, long totalBytes) {

                  }
                });
          }
        });
      }
    }
  }

  /**
   * A message joins the one before it when both have the same sender and the earlier one is not
   * more than five minutes older; joined messages get no top padding instead of 5dp. It joins the
   * next message under the same rule, and then its timestamp is hidden. So only the last bubble of
   * a run shows a time. Example: one sender posts at 10:00, 10:03 and 10:09. The first hides its
   * time, the second shows it because the gap to 10:09 is six minutes, and the third gets 5dp of
   * top padding.
   */
  private static void setOne2oneBubbleBackground(final Context context, View parentView, View bubbleView, One2oneMessage message, One2oneDetailCellData data) {
    final TextView timestampTextView = parentView.findViewById(R.id.timestamp_text_view);

    boolean joinsPreviousMessage = false;
    if (data.isPreviousMessageSameParticipant() && !data.isPreviousMessageOlderThan5Minutes()) {
      joinsPreviousMessage = true;
      setTopPadding(context, parentView, 0);
    }
    else {
      setTopPadding(context, parentView, 5);
    }

    boolean joinsNextMessage = false;
    if (data.isNextMessageSameParticipant() && !data.isNextMessagePostedAfter5Minutes()) {
      joinsNextMessage = true;
      hideTimeStamp(timestampTextView);
    }
    else {
      showTimeStamp(timestampTextView, message, data);
    }

    int backgroundDrawableId;
    int customPressedDrawableId;

    LayerDrawable bubbleCompleteBackgroundDrawable;
    LayerDrawable pressedBackgroundDrawable;

    // Attachments use the "_image" drawables and text uses the "_padding_image" ones. Each
    // drawable is mutated so that changing its corner radii does not alter the shared instance
    // loaded from the same resource.
    if (data.isCurrentMessageSender()) {
      backgroundDrawableId = message.isAttachment() ? R.drawable.background_one2one_sent_image : R.drawable.background_one2one_sent_padding_image;
      customPressedDrawableId = message.isAttachment() ? R.drawable.background_one2one_sent_focused_image : R.drawable.background_one2one_sent_padding_focused_image;

      bubbleCompleteBackgroundDrawable =
          (LayerDrawable) context.getResources().getDrawable(backgroundDrawableId).mutate();
      pressedBackgroundDrawable =
          (LayerDrawable) context.getResources().getDrawable(customPressedDrawableId).mutate();

      // The join flags are passed into the right-hand corner slots here, so sent
      // bubbles flatten their right corners and received bubbles (below) their left ones.
      setOne2oneBubbleCaps(context, bubbleCompleteBackgroundDrawable, false, joinsPreviousMessage, false, joinsNextMessage);
      setOne2oneBubbleCaps(context, pressedBackgroundDrawable, false, joinsPreviousMessage, false, joinsNextMessage);
    }
    else {
      backgroundDrawableId = message.isAttachment() ? R.drawable.background_one2one_received_image : R.drawable.background_one2one_received_padding_image;
      customPressedDrawableId = message.isAttachment() ? R.drawable.background_one2one_received_focused_image : R.drawable.background_one2one_received_padding_focused_image;

      bubbleCompleteBackgroundDrawable =
          (LayerDrawable) context.getResources().getDrawable(backgroundDrawableId).mutate();
      pressedBackgroundDrawable =
          (LayerDrawable) context.getResources().getDrawable(customPressedDrawableId).mutate();

      setOne2oneBubbleCaps(context, bubbleCompleteBackgroundDrawable, joinsPreviousMessage, false, joinsNextMessage, false);
      setOne2oneBubbleCaps(context, pressedBackgroundDrawable, joinsPreviousMessage, false, joinsNextMessage, false);
    }

    // StateListDrawable uses the first state set that matches, so the empty default set must come
    // last. Pressed or focused bubbles show the pressed drawable.
    StateListDrawable bubbleBackground = new StateListDrawable();
    bubbleBackground.addState(new int[]{android.R.attr.state_pressed}, pressedBackgroundDrawable);
    bubbleBackground.addState(new int[]{android.R.attr.state_focused}, pressedBackgroundDrawable);
    bubbleBackground.addState(new int[]{}, bubbleCompleteBackgroundDrawable);
    bubbleView.setBackgroundDrawable(bubbleBackground);
  }

  // A flagged corner gets no radius, so the bubble joins the neighbouring one.
  private static void setOne2oneBubbleCaps(Context context, LayerDrawable bubbleDrawable, boolean flattenLeftTopCorner,
                                          boolean flattenRightTopCorner, boolean flattenLeftBottomCorner,
                                          boolean flattenRightBottomCorner) {
    // The layer with id bubble_item must be a GradientDrawable, or the cast throws. The radii
    // array holds four x/y pairs in the order top-left, top-right, bottom-right, bottom-left,
    // which is why the bottom-right flag comes before the bottom-left one. Unflagged corners get
    // 8dp converted to pixels.
    GradientDrawable gradientDrawable =
        (GradientDrawable) bubbleDrawable.findDrawableByLayerId(R.id.bubble_item);

    float cornerRadius = DeviceScreenHelper.convertDpToPx(context, 8);
    gradientDrawable.setCornerRadii(new float[]{
        flattenLeftTopCorner ? 0 : cornerRadius, flattenLeftTopCorner ? 0 : cornerRadius,
        flattenRightTopCorner ? 0 : cornerRadius, flattenRightTopCorner ? 0 : cornerRadius,
        flattenRightBottomCorner ? 0 : cornerRadius, flattenRightBottomCorner ? 0 : cornerRadius,
        flattenLeftBottomCorner ? 0 : cornerRadius, flattenLeftBottomCorner ? 0 : cornerRadius});
  }

  /**
   * Only received messages touch the avatar. It loads and shows unless the next message joins this
   * one under the same five-minute rule that hides timestamps, so the avatar sits beside the last
   * bubble of a run. For sent messages the avatar views are left as they are.
   */
  private static void setOne2oneDetailCommon(Context context, View convertView, One2oneMessage message, One2oneDetailCellData data) {
    final ImageView logoImageView = convertView.findViewById(R.id.logo_image_view);
    ProgressBar logoProgressBar = convertView.findViewById(R.id.logo_progress);
    if (!data.isCurrentMessageSender()) {
      ImageManager.getInstance().getUrlImage(context, message.getAvatarUrl(), logoImageView, logoProgressBar, false);

      logoImageView.setVisibility(View.VISIBLE);
      if (data.isNextMessageSameParticipant() && !data.isNextMessagePostedAfter5Minutes()) {
        logoImageView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Only the top padding changes, to the dp value converted to pixels; the left, right and bottom
   * padding are kept as they were.
   */
  private static void setTopPadding(Context context, View convertView, int paddingInDp) {
    convertView.setPadding(convertView.getPaddingLeft(),
        DeviceScreenHelper.convertDpToPx(context, paddingInDp),
        convertView.getPaddingRight(),
        convertView.getPaddingBottom());
  }

  /**
   * Received messages prefix the sender's name and a comma to the creation time string; sent
   * messages show the time alone.
   */
  private static void showTimeStamp(TextView timestampTextView, One2oneMessage message, One2oneDetailCellData data) {
    String unparsedTimestamp = message.getCreatedAtString();
    timestampTextView.setText((data.isCurrentMessageSender() ? "" : message.getUserName() + ", ") +
        unparsedTimestamp);
    timestampTextView.setVisibility(View.VISIBLE);
  }

  private static void hideTimeStamp(TextView timestampTextView) {
    timestampTextView.setVisibility(View.GONE);
  }


  /**
   * When the box group is not empty it is put before the box name with a line break. Both lines
   * then go through a single highlighting call with the filter text.
   */
  public static void populateBoxCell(Context context,
                                     View view,
                                     BoxJsonDao box,
                                     String filterText,
                                     boolean drawTopSeparator,
                                     boolean drawBottomSeparator) {
    ImageView logoImageView = view.findViewById(R.id.logo_image_view);
    ProgressBar spinner = view.findViewById(R.id.logo_progress);
    ImageManager.getInstance().getEndPointImage(context, box.getLogoEndPoint(context), logoImageView, spinner, false);

    TextView accountNameTextView = view.findViewById(R.id.account_name_text_view);
    TextView boxNameTextView = view.findViewById(R.id.box_name_text_view);

    accountNameTextView.setText(getHighlightedText(context, box.getAccountName(), filterText));
    boxNameTextView.setText(getHighlightedText(context, (!TextUtils.isEmpty(box.getBoxGroup()) ? box.getBoxGroup() + "\n" : "") + box.getName(), filterText));

    setSeparatorVisibility(view, drawTopSeparator, drawBottomSeparator);
  }

  /**
   * Callbacks for taps on the content_button of search result cells. The populate methods do not
   * check for null, so the listener passed to them must not be null when a tap arrives.
   */
  public interface SearchCellListener {
    void onConversationCellClicked(One2oneConversation conversation);
    void onMessageCellClicked(One2oneMessage message);
  }

  /**
   * Unlike populateConversationCell, this has no preview, no bold state and no line counting. The
   * account and group names use the cropped highlighting, the box and user line uses the uncropped
   * one, and a tap reports the conversation.
   */
  public static void populateSearchConversationCell(Context context,
                                                    View view,
                                                    final One2oneConversation conversation,
                                                    String filterText,
                                                    boolean drawTopSeparator,
                                                    boolean drawBottomSeparator,
                                                    final SearchCellListener listener) {
    ImageView logoImageView = view.findViewById(R.id.logo_image_view);
    ProgressBar logoProgressBar = view.findViewById(R.id.logo_progress);
    ImageManager.getInstance().getUrlImage(context, conversation.getAvatar(), logoImageView, logoProgressBar, false);

    TextView accountNameTextView = view.findViewById(R.id.account_name_text_view);
    TextView boxGroupTextView = view.findViewById(R.id.box_group_text_view);
    TextView boxAndUserTextView = view.findViewById(R.id.box_and_user_text_view);
    TextView timestampTextView = view.findViewById(R.id.timestamp_text_view);
    TextView conversationClosedTextView = view.findViewById(R.id.conversation_closed_text_view);

    accountNameTextView.setText(getCroppedHighlightedText(context, conversation.getAccountName(), filterText));
    timestampTextView.setText(conversation.getUpdatedAtString());

    if (!TextUtils.isEmpty(conversation.getBoxGroupName())) {
      boxGroupTextView.setText(getCroppedHighlightedText(context, conversation.getBoxGroupName(), filterText));
      boxGroupTextView.setVisibility(View.VISIBLE);
    }
    else {
      boxGroupTextView.setVisibility(View.GONE);
    }

    boxAndUserTextView.setText(getHighlightedText(context, conversation.getBoxName() + " - " + conversation.getLatestMessageUserName(), filterText));

    if (!conversation.getCanReply()) {
      conversationClosedTextView.setVisibility(View.VISIBLE);
    }
    else {
      conversationClosedTextView.setVisibility(View.GONE);
    }

    Button clickableContentButton = view.findViewById(R.id.content_button);
    clickableContentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onConversationCellClicked(conversation);
      }
    });

    setSeparatorVisibility(view, drawTopSeparator, drawBottomSeparator);
  }

  /**
   * The avatar, account, group and box lines come from the message's conversation. The timestamp
   * is the message's own creation time, and the preview is the message text with the filter
   * applied. The preview lines are counted as in populateConversationCell, and a tap reports the
   * message.
   */
  public static void populateSearchMessageCell(Context context,
                                          View view,
                                          final One2oneMessage message,
                                          String filterText,
                                          boolean drawTopSeparator,
                                          boolean drawBottomSeparator,
                                          final SearchCellListener listener) {
    One2oneConversation conversation = message.getConversation();

    ImageView logoImageView = view.findViewById(R.id.logo_image_view);
    ProgressBar logoProgressBar = view.findViewById(R.id.logo_progress);
    ImageManager.getInstance().getUrlImage(context, conversation.getAvatar(), logoImageView, logoProgressBar, false);

    TextView accountNameTextView = view.findViewById(R.id.account_name_text_view);
    TextView messagePreviewTextView = view.findViewById(R.id.message_preview_text_view);
    TextView boxGroupTextView = view.findViewById(R.id.box_group_text_view);
    TextView boxAndUserTextView = view.findViewById(R.id.box_and_user_text_view);
    TextView timestampTextView = view.findViewById(R.id.timestamp_text_view);
    TextView conversationClosedTextView = view.findViewById(R.id.conversation_closed_text_view);

    accountNameTextView.setText(conversation.getAccountName());
    timestampTextView.setText(message.getCreatedAtString());

    int maxLines = 3;
    if (!TextUtils.isEmpty(conversation.getBoxGroupName())) {
      boxGroupTextView.setText(conversation.getBoxGroupName());
      boxGroupTextView.setVisibility(View.VISIBLE);

      maxLines--;
    }
    else {
      boxGroupTextView.setVisibility(View.GONE);
    }

    boxAndUserTextView.setText(conversation.getBoxName() + " - " + conversation.getLatestMessageUserName());
    if (!conversation.getCanReply()) {
      maxLines--;
      conversationClosedTextView.setVisibility(View.VISIBLE);
    }
    else {
      conversationClosedTextView.setVisibility(View.GONE);
    }
    messagePreviewTextView.setLines(maxLines);
    messagePreviewTextView.setText(getCroppedHighlightedText(context, message.getMessageText().trim(), filterText));

    Button clickableContentButton = view.findViewById(R.id.content_button);
    clickableContentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onMessageCellClicked(message);
      }
    });

    setSeparatorVisibility(view, drawTopSeparator, drawBottomSeparator);
  }

  /**
   * Laid out like the message search cell, but the preview shows the conversation subject with the
   * filter applied, and a tap reports the conversation.
   */
  public static void populateSearchSubjectCell(Context context,
                                               View view,
                                               final One2oneConversation conversation,
                                               String filterText,
                                               boolean drawTopSeparator,
                                               boolean drawBottomSeparator,
                                               final SearchCellListener listener) {

    ImageView logoImageView = view.findViewById(R.id.logo_image_view);
    ProgressBar logoProgressBar = view.findViewById(R.id.logo_progress);
    ImageManager.getInstance().getUrlImage(context, conversation.getAvatar(), logoImageView, logoProgressBar, false);

    TextView accountNameTextView = view.findViewById(R.id.account_name_text_view);
    TextView messagePreviewTextView = view.findViewById(R.id.message_preview_text_view);
    TextView boxGroupTextView = view.findViewById(R.id.box_group_text_view);
    TextView boxAndUserTextView = view.findViewById(R.id.box_and_user_text_view);
    TextView timestampTextView = view.findViewById(R.id.timestamp_text_view);
    TextView conversationClosedTextView = view.findViewById(R.id.conversation_closed_text_view);

    accountNameTextView.setText(conversation.getAccountName());
    timestampTextView.setText(conversation.getUpdatedAtString());

    int maxLines = 3;
    if (!TextUtils.isEmpty(conversation.getBoxGroupName())) {
      boxGroupTextView.setText(conversation.getBoxGroupName());
      boxGroupTextView.setVisibility(View.VISIBLE);

      maxLines--;
    }
    else {
      boxGroupTextView.setVisibility(View.GONE);
    }

    boxAndUserTextView.setText(conversation.getBoxName() + " - " + conversation.getLatestMessageUserName());
    if (!conversation.getCanReply()) {
      maxLines--;
      conversationClosedTextView.setVisibility(View.VISIBLE);
    }
    else {
      conversationClosedTextView.setVisibility(View.GONE);
    }
    messagePreviewTextView.setLines(maxLines);
    messagePreviewTextView.setText(getCroppedHighlightedText(context, conversation.getSubject(), filterText));

    Button clickableContentButton = view.findViewById(R.id.content_button);
    clickableContentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onConversationCellClicked(conversation);
      }
    });

    setSeparatorVisibility(view, drawTopSeparator, drawBottomSeparator);
  }

  /**
   * A long press opens a dialog with one "Copy text" item, which puts the trimmed message text on
   * the clipboard. The touch listener then swallows the finger release that ends the long press.
   */
  private static class MessageTextGestureListeners implements View.OnLongClickListener, View.OnTouchListener {

    private final Activity activity;
    private final One2oneMessage message;

    /**
     * Set by onLongClick and cleared on the next ACTION_DOWN, or when the ACTION_UP that follows
     * the long press is consumed.
     */
    private boolean isLongClick;

    private MessageTextGestureListeners(Activity activity, One2oneMessage message) {
      this.activity = activity;
      this.message = message;
    }

    @Override
    public boolean onLongClick(View v) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setItems(new String[]{"Copy text"}, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData value = ClipData.newPlainText("ChatApp chat message", message.getMessageText().trim());
          clipboard.setPrimaryClip(value);
        }
      }).show();

      isLongClick = true;
      // Returning false reports the long click as not consumed. The release is handled by the
      // isLongClick flag in onTouch instead.
      return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Returning true for the release after a long press keeps it from reaching the view's own
      // touch handling, so it is not also treated as a tap.
      if (event.getAction() == MotionEvent.ACTION_UP && isLongClick) {
        isLongClick = false;
        return true;
      }
      else if (event.getAction() == MotionEvent.ACTION_DOWN) {
        isLongClick = false;
      }

      // All other events are passed to the view's own handler and its result is returned, so
      // normal touch handling, including long-press detection, keeps working.
      return v.onTouchEvent(event);
    }
  }
}
