/*
 * Answers questions about one message in a thread list for the bubble code: whether the signed-in
 * user sent it, whether the messages before and after share its sender and fall within five
 * minutes, and which of six layouts fits it. It keeps the list reference, the index and the user
 * info, and looks everything up on each call, so the position must be a valid index in the list.
 */
package com.au.talrevio.tiqbiz.activities.one2one.cells;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;

import java.util.List;

public class One2oneDetailCellData {

  private final List<One2oneMessage> messages;
  private final int position;
  private final UserInfo userInfo;

  public One2oneDetailCellData(List<One2oneMessage> messages,
                               int position,
                               UserInfo userInfo) {
    this.messages = messages;
    this.position = position;
    this.userInfo = userInfo;
  }

  /**
   * The message's Long user id is compared with the user info's string id parsed as a long. A
   * non-numeric string throws NumberFormatException.
   */
  public boolean isCurrentMessageSender() {
    return messages.get(position).getUserId().longValue() == Long.parseLong(userInfo.getUserId());
  }

  /**
   * The first message has no predecessor, so the answer is false and the bubble starts a new
   * group.
   */
  public boolean isPreviousMessageSameParticipant() {
    if (position == 0) {
      return false;
    }
    else {
      return messages.get(position - 1).getUserId().longValue() == messages.get(position).getUserId().longValue();
    }
  }

  public boolean isNextMessageSameParticipant() {
    if (position == messages.size() - 1) {
      return false;
    }
    else {
      return messages.get(position + 1).getUserId().longValue() == messages.get(position).getUserId().longValue();
    }
  }

  /**
   * The check is strict: at exactly five minutes apart it gives false. For example, a message at
   * 10:05 after one at 10:00 gives 10:00 isAfter 10:00, which is false, so the two still join.
   */
  public boolean isPreviousMessageOlderThan5Minutes() {
    if (position == 0) {
      return false;
    }
    else {
      One2oneMessage previousMessage = messages.get(position - 1);
      return messages.get(position).getCreatedAtLocalDateTime().minusMinutes(5).isAfter(previousMessage.getCreatedAtLocalDateTime());
    }
  }

  public boolean isNextMessagePostedAfter5Minutes() {
    if (position == messages.size() - 1) {
      return false;
    }
    else {
      One2oneMessage nextMessage = messages.get(position + 1);
      return messages.get(position).getCreatedAtLocalDateTime().plusMinutes(5).isBefore(nextMessage.getCreatedAtLocalDateTime());
    }
  }

  /**
   * Each of the six combinations of sender side and content kind gets a distinct number from 0 to
   * 5 and a layout resource.
   */
  public enum CellViewType {
    SENT_TEXT       (0, R.layout.cell_one2one_detail_sent_text),
    SENT_IMAGE      (1, R.layout.cell_one2one_detail_sent_image),
    SENT_PDF        (2, R.layout.cell_one2one_detail_sent_pdf),
    RECEIVED_TEXT   (3, R.layout.cell_one2one_detail_received_text),
    RECEIVED_IMAGE  (4, R.layout.cell_one2one_detail_received_image),
    RECEIVED_PDF    (5, R.layout.cell_one2one_detail_received_pdf);

    public final int type;
    public final int resId;

    CellViewType(int type, int resId) {
      this.type = type;
      this.resId = resId;
    }
  }

  /**
   * Attachments that are neither images nor PDFs fall through to the text layouts.
   */
  public CellViewType getViewType() {
    One2oneMessage message = messages.get(position);

    if (message.isAttachment()) {
      if (message.isAttachmentImage()) {
        return isCurrentMessageSender() ? CellViewType.SENT_IMAGE : CellViewType.RECEIVED_IMAGE;
      }
      if (message.isAttachmentPdf()) {
        return isCurrentMessageSender() ? CellViewType.SENT_PDF : CellViewType.RECEIVED_PDF;
      }
    }

    return isCurrentMessageSender() ? CellViewType.SENT_TEXT : CellViewType.RECEIVED_TEXT;
  }
}
