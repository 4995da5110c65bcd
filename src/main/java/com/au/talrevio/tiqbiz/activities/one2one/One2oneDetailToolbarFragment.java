/*
 * Bottom input bar of the conversation detail screen, made up of a text field, an attach button, a
 * send button and a progress spinner. Clicks and focus changes go to the listener given through
 * setListener, which must be set before the user can interact. The send button's tint shows
 * whether the required text is present: the message alone, or the message and the subject when a
 * create-conversation fragment is attached. The visibility and closed flags take effect only when
 * updateLayout runs, which onActivityCreated does once. Methods that touch views need
 * onActivityCreated to have run.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.views.TBEditText;

public class One2oneDetailToolbarFragment extends Fragment {

    public interface One2oneDetailToolbarFragmentListener {
        void onToolbarAttachButtonClicked(View view);
        void onToolbarSendButtonClicked(View view);
        void scrollToBottom();
    }

    private One2oneDetailToolbarFragmentListener listener;
    private TBEditText inputEditText;
    /**
     * Both flags are read only by updateLayout, so changing them after the view exists needs
     * another updateLayout call.
     */
    private boolean toolbarVisible = true;
    private boolean conversationClosed = false;
    private ImageButton sendImageButton;
    private ProgressBar sendProgress;
    /**
     * When this fragment is set, a non-empty subject is also required before the send button turns
     * green.
     */
    private One2oneCreateConversationFragment createConversationFragment;

    public void setListener(One2oneDetailToolbarFragmentListener listener) {
        this.listener = listener;
    }

    public void setCreateConversationFragment(One2oneCreateConversationFragment createConversationFragment) {
        this.createConversationFragment = createConversationFragment;
    }

    public void setConversationClosed() {
        conversationClosed = true;
    }

    public void setToolbarVisible(boolean toolbarVisible) {
        this.toolbarVisible = toolbarVisible;
    }

    public TBEditText getInputEditText() {
        return inputEditText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_one2one_detail_toolbar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sendImageButton = getView().findViewById(R.id.send_button);
        sendProgress = getView().findViewById(R.id.send_process);

        // This runs before inputEditText is assigned, which works only because updateLayout does
        // not touch the text field.
        updateLayout();

        inputEditText = getView().findViewById(R.id.input_edit_text);

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The tint is recalculated on every text change. Edits to the subject do not
                // trigger it, which is why the public updateSendButtonEnabled exists.
                updateSendButtonEnabled(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // This fires both when the field gains focus and when it loses focus.
                listener.scrollToBottom();
            }
        });

        inputEditText.setOnBackPressListener(new TBEditText.OnBackPressListener() {
            @Override
            public void onBackPressed() {
                // Clearing focus here also triggers the focus listener above, so the list scrolls
                // to the bottom.
                if (inputEditText.hasFocus()) {
                    inputEditText.clearFocus();
                }
            }
        });

        ImageButton attachImageButton = getView().findViewById(R.id.attach_image_button);
        attachImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onToolbarAttachButtonClicked(view);
            }
        });

        // This is the same view as sendImageButton, since both are looked up by the same id.
        ImageButton sendButton = getView().findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onToolbarSendButtonClicked(view);
            }
        });
    }

    public void updateSendButtonEnabled() {
        updateSendButtonEnabled(inputEditText.getText());
    }

    private void updateSendButtonEnabled(CharSequence s) {
        if (areAllRequiredFieldsPopulated(s)) {
            // Only the colour changes: the button stays clickable, so the listener's send handler
            // has to check the input itself.
            sendImageButton.setColorFilter(getResources().getColor(R.color.tiqbiz_green));
        }
        else {
            sendImageButton.setColorFilter(getResources().getColor(R.color.text_light_grey));
        }
    }

    private boolean areAllRequiredFieldsPopulated(CharSequence s) {

        if (createConversationFragment == null) {
            // For example, "hi" with no create fragment gives true. With a create fragment whose
            // subject is empty, the result is false.
            return TextUtils.isEmpty(s.toString()) == false;
        }

        return TextUtils.isEmpty(s.toString()) == false &&
        TextUtils.isEmpty(createConversationFragment.getSubject()) == false;
    }

    public void updateLayout() {

        getView().setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);

        // The closed state hides the input container and shows a label instead, and nothing here
        // reverses it.
        if (conversationClosed) {
            TextView conversationClosedTextView = getView().findViewById(R.id.conversation_closed_text_view);
            conversationClosedTextView.setVisibility(View.VISIBLE);
            conversationClosedTextView.setText("No response required");
            getView().findViewById(R.id.toolbar_container_layout).setVisibility(View.GONE);
        }
    }

    public void setMessageSending(boolean sending) {

        // The spinner takes the send button's place while sending, so the user cannot press send
        // again.
        if (sending) {
            sendProgress.setVisibility(View.VISIBLE);
            sendImageButton.setVisibility(View.GONE);
        }
        else {
            sendProgress.setVisibility(View.GONE);
            sendImageButton.setVisibility(View.VISIBLE);
        }
    }
}
