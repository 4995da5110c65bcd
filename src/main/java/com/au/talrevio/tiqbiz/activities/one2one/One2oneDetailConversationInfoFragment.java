/*
 * Shows a conversation's subject, account, box group and box in a panel whose visibility can be
 * toggled. setConversation must be called before onActivityCreated for the texts to be filled in,
 * or the views keep their inflated content. A global layout listener records the panel height
 * after each layout pass, and getHeight reports it, so it returns 0 until the first measurement.
 * toggleVisibility flips the panel between visible and gone, and conversationInfoShown records the
 * state.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;

public class One2oneDetailConversationInfoFragment extends Fragment {

    private One2oneConversation conversation;
    /**
     * It starts false, so the first toggleVisibility call makes the panel visible, whatever
     * visibility the layout set.
     */
    private boolean conversationInfoShown;
    private LinearLayout conversationInfoLayout;
    private int fragmentHeight = 0;

    public void setConversation(One2oneConversation conversation) {
        this.conversation = conversation;
    }

    public boolean isConversationInfoShown() {
        return conversationInfoShown;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one2one_detail_conversation_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout's root view must be a LinearLayout for this cast to hold.
        conversationInfoLayout = (LinearLayout) getView();

        // The listener is never removed, so fragmentHeight is refreshed after every layout of the
        // tree, not just the first.
        conversationInfoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Posting defers the read until the current layout pass has finished, so getHeight
                // returns the laid-out size.
                conversationInfoLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Here you can get the size :)
                        fragmentHeight = conversationInfoLayout.getHeight();
                    }
                });
            }
        });

        if (conversation != null) {
            TextView subjectTextView = getView().findViewById(R.id.conversation_info_subject_text_view);
            TextView accountTextView = getView().findViewById(R.id.conversation_info_account_text_view);
            LinearLayout boxGroupLayout = getView().findViewById(R.id.conversation_info_box_group_layout);
            TextView boxGroupTextView = getView().findViewById(R.id.conversation_info_box_group_text_view);
            TextView boxTextView = getView().findViewById(R.id.conversation_info_box_text_view);
            subjectTextView.setText(conversation.getSubject());
            accountTextView.setText(conversation.getAccountName());
            boxGroupTextView.setText(conversation.getBoxGroupName());
            boxTextView.setText(conversation.getBoxName());

            // Hide box group layout if empty
            boxGroupLayout.setVisibility(TextUtils.isEmpty(conversation.getBoxGroupName()) ? View.GONE : View.VISIBLE);
        }
    }
    public int getHeight() {
        return fragmentHeight;
    }

    /**
     * It uses conversationInfoLayout, so it must not be called before onActivityCreated.
     */
    public void toggleVisibility() {

        // Show or hide conversation info
        conversationInfoLayout.setVisibility(conversationInfoShown ? View.GONE : View.VISIBLE);
        conversationInfoShown = !conversationInfoShown;
    }


}
