/*
 * Search screen for one-to-one conversations. Every change to the input text reruns three database
 * queries: conversations whose account, box or box group name matches, conversations whose subject
 * matches, and messages whose text matches inside non-deleted conversations. The results are
 * written straight into the adapter's three lists, followed by one redraw. The adapter lays the
 * lists out as one flat list in three sections with sticky headers. It caps the first two sections
 * at five rows each and shows a single no-results row when text is entered but nothing matched.
 * Taps on result rows come back through the cell listener callbacks and open the detail screen.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.one2one.cells.One2oneCellHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class One2oneSearchActivity extends TBActivity implements One2oneCellHelper.SearchCellListener {
    private EditText inputEditText;
    private ListViewAdapterListener listViewAdapterListener;

    public One2oneSearchActivity() {
        super(true, true, true);
    }

    public static Intent newIntent(Context callingContext) {
        return new Intent(callingContext, One2oneSearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one2one_search);

        showBackAnimations = true;

        setupAppBar();

        inputEditText = findViewById(R.id.input_edit_text);
        // Runs on every character change, including deleting back to an empty field, so results
        // always follow the current text.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextChanged(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        StickyListHeadersListView listView = findViewById(R.id.search_list_view);
        // The adapter starts with three empty lists and an empty field, so the list shows zero
        // rows until the first search runs.
        listViewAdapterListener = new ListViewAdapterListener();
        listView.setAdapter(listViewAdapterListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().logScreenName("One2one Search Screen");
    }

    private void onSearchTextChanged(String searchString) {
        // Wraps the text for a substring match, for example "ab" becomes "%ab%". An empty field
        // gives "%%", which SQL LIKE matches against any non-null value, so clearing the text
        // lists rows again instead of showing nothing.
        searchString = "%" + searchString + "%";
        searchString = searchString.toLowerCase();

        try {
            // Most recently updated first, limited to non-deleted conversations where any one of
            // the three name columns matches.
            Where<One2oneConversation, Long> query = One2oneConversation.getDao().queryBuilder().orderBy("updatedAt", false).where();
            query.and(
                query.eq("deleted", false),
                query.or(
                    query.like("accountName", searchString),
                    query.like("boxName", searchString),
                    query.like("boxGroupName", searchString)
                )
            );
            listViewAdapterListener.conversations = query.query();
        } catch (SQLException ex) {
            // On failure the earlier search's results are emptied, so stale rows from a previous
            // query are not shown under the new text.
            listViewAdapterListener.conversations.clear();
        }

        try {
            // Has no ordering clause, so subject matches come back in whatever order the database
            // returns them.
            listViewAdapterListener.subjects = One2oneConversation.getDao().queryBuilder().where().eq("deleted", false).and().like("subject", searchString).query();
        } catch (SQLException ex) {
            listViewAdapterListener.subjects.clear();
        }

        try {
            // This builder is joined into the message query below, which limits messages to those
            // whose conversation is not deleted.
            QueryBuilder<One2oneConversation, Long> conversationQueryBuilder = One2oneConversation.getDao().queryBuilder();
            conversationQueryBuilder.where().eq("deleted", false);

            listViewAdapterListener.messages = One2oneMessage.getDao().queryBuilder().orderBy("createdAt", false).join(conversationQueryBuilder).where().like("messageText", searchString).query();

            // Do this to ensure we're up to date
            for (One2oneMessage message : listViewAdapterListener.messages) {
                // Reloads each message's conversation from the database, so the cells and the tap
                // handler read its current fields.
                One2oneConversation.getDao().refresh(message.getConversation());
            }
        } catch (SQLException ex) {
            listViewAdapterListener.messages.clear();
        }

        // Runs only after all three lists have been reassigned or cleared, so the list redraws
        // once per search.
        listViewAdapterListener.notifyDataSetChanged();
    }

    //
    // Back button
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard before the superclass handles the home button.
        if (item.getItemId() == android.R.id.home) {
            ViewHelper.hideSoftKeyboard(this);
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // Click handlers from search results
    //

    @Override
    public void onConversationCellClicked(final One2oneConversation conversation) {
        // A conversation tap passes -1 as the message id and an empty search string, unlike a
        // message tap.
        ActivityHelper.startActivityWithAnimation(this, One2oneDetailActivity.newIntent(this, conversation.getId(), -1L, "", true, One2oneSearchActivity.class.getName()));
    }

    @Override
    public void onMessageCellClicked(One2oneMessage message) {
        // Passes the message id and the raw field text, not the "%"-wrapped pattern used in the
        // queries.
        ActivityHelper.startActivityWithAnimation(this, One2oneDetailActivity.newIntent(this, message.getConversation().getId(), message.getId(), inputEditText.getText().toString(), true, One2oneSearchActivity.class.getName()));
    }

    //
    // ListViewAdapterListener
    //

    public class ListViewAdapterListener extends BaseAdapter implements StickyListHeadersAdapter {
        /**
         * The activity reassigns these three lists wholesale on each search, which is why they are
         * public and not final.
         */
        public List<One2oneConversation> conversations = new ArrayList<>();
        public List<One2oneConversation> subjects = new ArrayList<>();
        public List<One2oneMessage> messages = new ArrayList<>();

        /**
         * These constants serve as view type ids and also as the view tags that getView checks
         * before reusing a cell.
         */
        private static final int NO_RESULTS_VIEW_TYPE = 0;
        private static final int CONVERSATION_VIEW_TYPE = 1;
        private static final int SUBJECT_VIEW_TYPE = 2;
        private static final int MESSAGE_VIEW_TYPE = 3;

        /**
         * Only conversations and subjects are capped; every message match is shown.
         */
        private static final int MAX_CONVERSATIONS = 5;
        private static final int MAX_SUBJECTS = 5;

        private boolean noResults() {
            // True only when the field has text and all three lists are empty. With an empty field
            // and empty lists, getCount returns 0 rather than a single row.
            return !TextUtils.isEmpty(inputEditText.getText()) && conversations.size() + messages.size() + subjects.size() == 0;
        }

        @Override
        public int getCount() {
            // For example, 7 conversations, 2 subjects and 10 messages give 5 + 2 + 10 = 17 rows.
            return noResults() ? 1 : Math.min(MAX_CONVERSATIONS, conversations.size()) + Math.min(MAX_SUBJECTS, subjects.size()) + messages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same section bounds as getCount. With 7/2/10 results, positions 0–4 are
            // conversations, 5–6 subjects and 7–16 messages.
            if (noResults()) {
                return NO_RESULTS_VIEW_TYPE;
            } else if (position < Math.min(MAX_CONVERSATIONS, conversations.size())) {
                return CONVERSATION_VIEW_TYPE;
            } else if (position < Math.min(MAX_CONVERSATIONS, conversations.size()) + Math.min(MAX_SUBJECTS, subjects.size())) {
                return SUBJECT_VIEW_TYPE;
            }
            return MESSAGE_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover all four type ids, 0 to 3, that getItemViewType can return.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case NO_RESULTS_VIEW_TYPE:
                    // A recycled view is reused only if its tag matches this type. Otherwise a
                    // fresh layout is inflated, because the list may hand over a cell of another
                    // type.
                    if (!ViewHelper.convertViewHasTag(convertView, NO_RESULTS_VIEW_TYPE)) {
                        convertView = getLayoutInflater().inflate(R.layout.cell_no_results, parent, false);
                        convertView.setTag(NO_RESULTS_VIEW_TYPE);
                    }
                    break;

                case CONVERSATION_VIEW_TYPE:
                    if (!ViewHelper.convertViewHasTag(convertView, CONVERSATION_VIEW_TYPE)) {
                        convertView = getLayoutInflater().inflate(R.layout.cell_one2one_search_conversation, parent, false);
                        convertView.setTag(CONVERSATION_VIEW_TYPE);
                    }

                    // The conversation section starts at row 0, so the position indexes the list
                    // directly. The two flags mark the first and last visible row of the capped
                    // section.
                    One2oneCellHelper.populateSearchConversationCell(One2oneSearchActivity.this, convertView, conversations.get(position), inputEditText.getText().toString(), position == 0, position == Math.min(MAX_CONVERSATIONS, conversations.size()) - 1, One2oneSearchActivity.this);
                    break;

                case SUBJECT_VIEW_TYPE: {
                    if (!ViewHelper.convertViewHasTag(convertView, SUBJECT_VIEW_TYPE)) {
                        // Subject rows reuse the message cell layout but carry their own tag, so
                        // they are not mixed up with message rows when recycled.
                        convertView = getLayoutInflater().inflate(R.layout.cell_one2one_search_message, parent, false);
                        convertView.setTag(SUBJECT_VIEW_TYPE);
                    }

                    // Subtracts the conversation rows shown. In the 7/2/10 example, position 5
                    // maps to subjects index 0.
                    int pos = position - Math.min(MAX_CONVERSATIONS, conversations.size());

                    One2oneCellHelper.populateSearchSubjectCell(One2oneSearchActivity.this, convertView, subjects.get(pos), inputEditText.getText().toString(), pos == 0, pos == Math.min(MAX_SUBJECTS, subjects.size()) - 1, One2oneSearchActivity.this);
                    break;
                }

                case MESSAGE_VIEW_TYPE: {
                    if (!ViewHelper.convertViewHasTag(convertView, MESSAGE_VIEW_TYPE)) {
                        convertView = getLayoutInflater().inflate(R.layout.cell_one2one_search_message, parent, false);
                        convertView.setTag(MESSAGE_VIEW_TYPE);
                    }

                    // Subtracts both capped sections. In the 7/2/10 example, position 7 maps to
                    // messages index 0.
                    int pos = position - Math.min(MAX_CONVERSATIONS, conversations.size()) - Math.min(MAX_SUBJECTS, subjects.size());

                    // The last-row flag uses the full message count because this section is not
                    // capped.
                    One2oneCellHelper.populateSearchMessageCell(One2oneSearchActivity.this, convertView, messages.get(pos), inputEditText.getText().toString(), pos == 0, pos == messages.size() - 1, One2oneSearchActivity.this);
                    break;
                }

                default:
                    // Cannot be reached, since getItemViewType returns only the four handled
                    // types.
                    return null;
            }

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Returns 0, 1 or 2 for the conversation, subject and message sections, using the same
            // bounds as getItemViewType. For the no-results row, both caps are 0, so it falls into
            // section 2.
            if (position < Math.min(MAX_CONVERSATIONS, conversations.size())) {
                return 0L;
            } else if (position < Math.min(MAX_CONVERSATIONS, conversations.size()) + Math.min(MAX_SUBJECTS, subjects.size())) {
                return 1L;
            }
            return 2L;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // There is one header layout for all sections, so any non-null recycled header is
                // reused without a tag check.
                convertView = getLayoutInflater().inflate(R.layout.cell_one2one_search_section_header, parent, false);
            }

            TextView headerTextView = convertView.findViewById(R.id.header_text_view);
            // Hidden while the no-results row is shown, so that row does not appear under a
            // "MESSAGES" label.
            headerTextView.setVisibility(noResults() ? View.GONE : View.VISIBLE);

            if (getHeaderId(position) == 0L) {
                headerTextView.setText("CONVERSATIONS");
            } else if (getHeaderId(position) == 1L) {
                headerTextView.setText("SUBJECTS");
            } else {
                headerTextView.setText("MESSAGES");
            }

            return convertView;
        }
    }
}
