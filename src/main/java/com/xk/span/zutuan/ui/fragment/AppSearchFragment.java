/*
 * Runs the search entry screen. It shows hot keywords taken from a "pidData" extra of the host
 * activity's intent and up to eight past searches kept in a LocalStore named "searchRecord". A
 * search starts from the search button, the Enter key or a tag click. Each one records the term in
 * the history when it is new and opens SearchResultActivity with the term as "key". historyList
 * and recordStore are only set in onVisibilityChanged, and every search path uses them, so
 * searching relies on that callback having run first. The Enter key listener and the text watcher
 * are only attached when the pidData extra is present.
 */
package com.xk.span.zutuan.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ProtocolStringList;
import com.umeng.analytics.MobclickAgent;
import com.xk.span.zutuan.MainApplication;
import com.xk.span.zutuan.R;
import com.xk.span.zutuan.helper.LocalStore;
import com.xk.span.zutuan.common.LazyFragment;
import com.xk.span.zutuan.ui.activity.SearchResultActivity;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import model.Pid;

public class AppSearchFragment extends LazyFragment implements View.OnClickListener {
    protected View rootView;
    protected ImageView searchButton;
    protected EditText searchEdit;
    protected TextView searchNumText;
    protected ImageView deleteButton;
    protected AutoLinearLayout actionbarCenterLayout;
    protected LinearLayout searchLinear;
    protected TagFlowLayout hotFlowLayout;
    protected AutoLinearLayout guessLayout;
    protected TextView searchRecordText;
    protected TagFlowLayout historyFlowLayout;
    protected AutoLinearLayout recordLayout;
    protected LinearLayout clearButton;
    /**
     * In-memory copy of the stored records. It is the list shown by the history tag layout, so
     * every change to it is followed by fillTags to redraw the tags.
     */
    ArrayList<String> historyList;
    public LocalStore recordStore;
    public Pid.PidData pidData;
    public ProtocolStringList hotKeyList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_app_search, null, false);
        bindViews(rootView);
        // Focuses the search field as soon as the view is built, so the keyboard can open with the
        // screen.
        focusEditText(getActivity(), searchEdit);
        return rootView;
    }


    @Override
    protected void onLazyLoad() {
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        // The history is read back from the store each time the fragment becomes visible, so
        // searches made elsewhere appear on return. Both the record area and the clear button are
        // hidden when it is empty.
        if (isVisible) {
            recordStore = new LocalStore(getActivity(), "searchRecord");
            historyList = recordStore.getRecords(getActivity());
            if (historyList.size() > 0) {
                recordLayout.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
            } else {
                recordLayout.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
            }
            fillTags(historyFlowLayout, historyList);
            setTagClickListener(historyFlowLayout, historyList);
        }
    }

    @Override
    public void onClick(View v) {
        // The search button logs a "_appSearch" analytics event before searching with tag "app".
        if (v.getId() == R.id.linear_search) {
            MobclickAgent.onEvent(getActivity(), "_appSearch");
            startSearch("app");
        } else if (v.getId() == R.id.image_delect) {
            searchEdit.setText("");
        } else if (v.getId() == R.id.clearSearch) {
            // Confirming clears both the in-memory list and the stored records and then redraws
            // the empty tag layout. Cancelling does nothing.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setTitle("删除全部历史记录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            historyList.clear();
                            recordStore.clearRecords(getActivity());
                            fillTags(historyFlowLayout, historyList);
                            recordLayout.setVisibility(View.GONE);
                            clearButton.setVisibility(View.GONE);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * The tag is passed on as the "tag" extra; the button calls this with "app".
     */
    public void startSearch(String tag) {
        // The emptiness check, like the key sent on, uses the trimmed text.
        if (searchEdit.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), "请输入商品名称", Toast.LENGTH_SHORT).show();
        } else {
            recordLayout.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            // The duplicate check and the stored record use the untrimmed text, while the "key"
            // sent on is trimmed.
            if (!historyList.contains(searchEdit.getText().toString())) {
                // Caps the history at eight: with eight entries, the one at index 7 is removed
                // before the new term is added.
                if (historyList.size() == 8) {
                    historyList.remove(7);
                }
                recordStore.addRecord(getActivity(), historyList, searchEdit.getText().toString());
                fillTags(historyFlowLayout, historyList);
            }
            Intent intent = new Intent(getActivity(), SearchResultActivity.class);
            intent.putExtra("key", searchEdit.getText().toString().trim());
            intent.putExtra("tag", tag);
            searchEdit.setSelection(searchEdit.length());
            startActivity(intent);
            searchEdit.clearFocus();
        }
    }

    /**
     * SOFT_INPUT_STATE_ALWAYS_VISIBLE asks the window to show the soft keyboard when it gains
     * focus, in addition to focusing the field.
     */
    public void focusEditText(Activity context, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * A new TagAdapter is built on each call, so calling it again after changing the list is what
     * refreshes the tags. Each tag is a TextView inflated from item_guess_flow.
     */
    private void fillTags(final TagFlowLayout flowLayout, final List<String> tags) {
        flowLayout.setAdapter(new TagAdapter<String>(tags) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_guess_flow,
                        flowLayout, false);
                textView.setText(s);
                return textView;
            }
        });
    }

    /**
     * Used for both the hot keyword tags and the history tags. The list passed in is the one that
     * positions index, so it must be the same list given to fillTags for that layout.
     */
    private void setTagClickListener(final TagFlowLayout flowLayout, final List<String> tags) {
        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Puts the tag into the search field and moves the cursor to its end, so the field
                // shows what was searched.
                searchEdit.setText(tags.get(position));
                searchEdit.setSelection(tags.get(position).length());
                recordLayout.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
                if (!historyList.contains(searchEdit.getText().toString())) {
                    if (historyList.size() == 8) {
                        historyList.remove(7);
                    }
                    recordStore.addRecord(getActivity(), historyList, tags.get(position));
                    fillTags(historyFlowLayout, historyList);
                }
                // Unlike the button and Enter paths, a tag click sends no "tag" extra and does not
                // trim the key.
                Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                intent.putExtra("key", tags.get(position));
                startActivity(intent);
                searchEdit.clearFocus();
                return false;
            }
        });
    }

    private void bindViews(View rootView) {
        searchButton = (ImageView) rootView.findViewById(R.id.image_search_btn);
        searchEdit = (EditText) rootView.findViewById(R.id.edit_search);
        searchNumText = (TextView) rootView.findViewById(R.id.text_searchNum);
        deleteButton = (ImageView) rootView.findViewById(R.id.image_delect);
        deleteButton.setOnClickListener(this);
        actionbarCenterLayout = (AutoLinearLayout) rootView.findViewById(R.id.linear_actionbar_center);
        searchLinear = (LinearLayout) rootView.findViewById(R.id.linear_search);
        searchLinear.setOnClickListener(this);
        hotFlowLayout = (TagFlowLayout) rootView.findViewById(R.id.flowlayout);
        guessLayout = (AutoLinearLayout) rootView.findViewById(R.id.layout_guess);
        searchRecordText = (TextView) rootView.findViewById(R.id.searchRecord);
        historyFlowLayout = (TagFlowLayout) rootView.findViewById(R.id.flow_search);
        recordLayout = (AutoLinearLayout) rootView.findViewById(R.id.record);
        clearButton = (LinearLayout) rootView.findViewById(R.id.clearSearch);
        clearButton.setOnClickListener(this);

        // Hot keywords, the Enter key search and the delete-button toggling are all set up only
        // when the host activity's intent carries this extra.
        pidData = (Pid.PidData) getActivity().getIntent().getSerializableExtra("pidData");
        if(pidData != null) {
            hotKeyList = pidData.getHotKeyList();
            fillTags(hotFlowLayout, hotKeyList);
            setTagClickListener(hotFlowLayout, hotKeyList);
            searchEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down half of Enter triggers a search, so one press does not
                    // start two searches. Empty or blank input shows a toast instead.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        MobclickAgent.onEvent(getActivity(), "_appSearch");
                        if (searchEdit.getText().toString().trim().equals("")) {
                            Toast.makeText(MainApplication.appContext, "请输入商品名称", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!historyList.contains(searchEdit.getText().toString())) {
                                if (historyList.size() == 8) {
                                    historyList.remove(7);
                                }
                                recordStore.addRecord(getActivity(), historyList, searchEdit.getText().toString());
                                fillTags(historyFlowLayout, historyList);
                            }
                            Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                            intent.putExtra("key", searchEdit.getText().toString().trim());
                            intent.putExtra("tag", "app");
                            searchEdit.setSelection(searchEdit.length());
                            startActivity(intent);
                            searchEdit.clearFocus();
                        }
                    }
                    // Returning false leaves the key event unconsumed, so the field's normal
                    // handling still runs.
                    return false;
                }
            });
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The delete button shows only while the field holds text. The check uses the
                    // untrimmed text, so spaces alone keep it visible.
                    if (searchEdit.getText().toString().equals("")) {
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }


}
