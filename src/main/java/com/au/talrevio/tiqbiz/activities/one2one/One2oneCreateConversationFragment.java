/*
 * Header for starting a new conversation. A search field reports each keystroke to a listener so
 * the host can search boxes. When the host calls setSelectedBox, the search field is swapped for a
 * summary of that box and a subject field. The clear button reverses the swap and tells the
 * listener. The public setters and getters use view fields assigned in onActivityCreated, so they
 * must only be called after it has run.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;

public class One2oneCreateConversationFragment extends Fragment {

    private LinearLayout createConversationLayout;
    private EditText inputEditText;

    private LinearLayout selectedBoxLayout;
    private TextView selectedAccountNameTextView;
    private TextView selectedBoxNameTextView;
    private ImageButton clearSelectedImageButton;

    private LinearLayout subjectLayout;
    private EditText subjectEditText;
    private View subjectSeparator;

    private BoxJsonDao box;

    /**
     * The text watchers skip a null listener, but onClearSelectedBoxClicked calls it without a
     * check. A listener must therefore be set before the clear button can be pressed.
     */
    private CreateConversationFragmentListener listener;

    public void setListener(CreateConversationFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_one2one_create_conversation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout's root must be a LinearLayout or this cast throws. Hiding this root in
        // setConversationFragmentVisible hides the whole header.
        createConversationLayout = (LinearLayout) getView();

        inputEditText = getView().findViewById(R.id.input_edit_text);

        selectedBoxLayout = getView().findViewById(R.id.selected_box_layout);
        selectedAccountNameTextView = getView().findViewById(R.id.selected_account_name_text_view);
        selectedBoxNameTextView = getView().findViewById(R.id.selected_box_name_text_view);
        clearSelectedImageButton = getView().findViewById(R.id.clear_selected_image_button);
        clearSelectedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearSelectedBoxClicked();
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // The listener gets the full current text on every change, not just the
                    // changed range.
                    listener.onCreateConversationEditTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });

        subjectLayout = getView().findViewById(R.id.subject_layout);
        subjectEditText = getView().findViewById(R.id.subject_edit_text);
        subjectSeparator = getView().findViewById(R.id.subject_separator);

        // Subject edits are forwarded the same way. getSubject also lets the host read the subject
        // on demand.
        subjectEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (listener != null) {
                    listener.onSubjectEditTextChanged(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do nothing
            }
        });
    }

    public void setConversationFragmentVisible(boolean visible) {
        createConversationLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Selecting a box does not call the listener back. The search text stays in inputEditText
     * while it is hidden, so clearing the box shows the earlier query again.
     */
    public void setSelectedBox(BoxJsonDao box) {
        this.box = box;

        inputEditText.setVisibility(View.GONE);
        selectedBoxLayout.setVisibility(View.VISIBLE);
        clearSelectedImageButton.setVisibility(View.VISIBLE);
        subjectLayout.setVisibility(View.VISIBLE);
        subjectSeparator.setVisibility(View.VISIBLE);
        // box must be non-null, since its account and box names are read straight away.
        selectedAccountNameTextView.setText(box.getAccountName());
        selectedBoxNameTextView.setText(box.getName());
    }

    public BoxJsonDao getSelectedBox() {
        return box;
    }

    public String getSubject() {
        // An empty subject yields "" and anything else is returned unchanged. For example, a field
        // containing "Excursion" returns "Excursion".
        return TextUtils.isEmpty(subjectEditText.getText().toString()) ? "" :
                subjectEditText.getText().toString();
    }

    private void onClearSelectedBoxClicked() {
        // Nulling the box makes getSelectedBox return null, so the host can tell that no box is
        // chosen.
        box = null;

        inputEditText.setVisibility(View.VISIBLE);
        selectedBoxLayout.setVisibility(View.GONE);
        clearSelectedImageButton.setVisibility(View.GONE);
        subjectLayout.setVisibility(View.GONE);
        subjectSeparator.setVisibility(View.GONE);

        listener.onCreateConversationEditTextCleared();
    }

    public interface CreateConversationFragmentListener {
        void onCreateConversationEditTextCleared();

        void onCreateConversationEditTextChanged(String text);

        void onSubjectEditTextChanged(String text);
    }
}
