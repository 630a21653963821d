/*
 * Shows the teachers as a searchable list with a letter index, and opens the dialer for a tapped
 * teacher. The list is requested with code 23 only while teachers is empty, and the case 23 reply
 * fills and sorts it. Typing switches the adapter between teachers and a filtered list. A tap
 * splits the teacher's phone field on "/" and offers either a confirm dialog or a choice of
 * numbers.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.TeacherData;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.example.sortlistview.SideBar;
import com.example.sortlistview.TeacherListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherContactsFragment extends CommonFragment {
    private static final String TAG = TeacherContactsFragment.class.getSimpleName();

    /**
     * Master list handed to the adapter when it is built; search results are separate lists built
     * from it.
     */
    private ArrayList<TeacherData> teachers = new ArrayList<>();
    private TeacherListAdapter adapter;

    private EditText searchEditText;
    private ProgressBar progressBar;
    private ListView listView;
    private SideBar sideBar;
    private TextView overlayText;
    /**
     * Kept in a field so the dialog's own listeners can dismiss it.
     */
    private Dialog actionDialog;

    /**
     * Matches the name ignoring case, or the phone field against the filter exactly as typed. For
     * example, "138" matches any teacher whose phone field contains 138. A teacher listed twice in
     * teachers is added only once.
     */
    private ArrayList<TeacherData> searchTeachers(String filter) {
        String upperFilter = filter.toUpperCase(Locale.US);

        ArrayList<TeacherData> result = new ArrayList<>();
        for (TeacherData teacher : teachers) {
            String name = teacher.getTeacherName();
            String phoneNum = teacher.getPhoneNum();
            if (name.toUpperCase(Locale.US).contains(upperFilter) ||
                    phoneNum.contains(filter)) {
                if (!result.contains(teacher)) {
                    result.add(teacher);
                }
            }
        }

        return result;
    }

    /**
     * In this method layout child views
     */
    private void layoutViews() {
        adaptView(720, rootView, R.id.search_imageView, 50, 50, 10, 0, 0, 0, 0, 0, 0, 0);
        adaptView(720, rootView, R.id.search_editText, 0, 80, 0, 0, 0, 0, 70, 0, 20, 0);

        adaptTextView(720, rootView, R.id.search_editText, 30, null);
    }

    /**
     * Handles the responses of the requests sent by this fragment.
     */
    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
        try {
            // Only request code 23, the teacher list sent from onCreateView, is handled.
            switch (msg.what) {
                case 23:
                    progressBar.setVisibility(View.GONE);
                    // Error code 10000 takes the success branch; any other code shows the server's
                    // message.
                    if (response.getErrorCode() == 10000) {
                        JSONArray body = JsonUtils.getJsonArray(response.getBody(), "Teachers");
                        if (body != null && body.length() > 0) {

                            for (int index = 0; index < body.length(); index++) {
                                try {
                                    JSONObject jsonObject = body.getJSONObject(index);
                                    TeacherData teacher = new TeacherData(jsonObject);

                                    String firstLetter = teacher.getFirstLetter();
                                    // First letters outside A–Z are grouped under "#" in the side
                                    // index.
                                    if (!firstLetter.matches("[A-Z]")) {
                                        firstLetter = "#";
                                    }
                                    teacher.setSortLetters(firstLetter);
                                    teachers.add(teacher);

                                } catch (JSONException ex) {
                                    Logger.logErrorMessage(TAG, ex.toString());
                                }
                            }

                            // 根据a-z进行排序源数据
                            if (teachers != null && teachers.size() > 0) {
                                Collections.sort(teachers);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        showMessageDialog(response.getErrorMessage());
                    }
                    break;
            }
        } catch (Exception ex) {
            Logger.logErrorMessage(TAG, "handleMessage, " + ex.toString());
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_teacher_contacts, container, false);

        searchEditText = (EditText) findView(R.id.search_editText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box restores the full list; any text gives the adapter a filtered list.
                // The view returns to the top either way.
                String filter = searchEditText.getText().toString();

                if (filter.length() > 0) {
                    ArrayList<TeacherData> foundSet = searchTeachers(filter);
                    adapter.updateList(foundSet);
                } else {
                    adapter.updateList(teachers);
                }

                listView.setSelection(0);
            }
        });

        progressBar = (ProgressBar) findView(R.id.list_progressBar);
        listView = (ListView) findView(R.id.country_lvcountry);
        sideBar = (SideBar) findView(R.id.sidrbar);
        overlayText = (TextView) findView(R.id.dialog);

        sideBar.setTextView(overlayText);
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {

                // -1 means no teacher has that letter, and the list does not scroll.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1)
                {
                    listView.setSelection(position);
                }
            }
        });

        // Created once and kept together with teachers when the view is recreated.
        if (adapter == null) {
            adapter = new TeacherListAdapter(this, teachers, true);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read from the adapter because the position refers to its current list, which may
                // be filtered.
                TeacherData teacher = (TeacherData) adapter.getItem(position);

                final ArrayList<String> phones = new ArrayList<>();         // set of phone numbers
                // A teacher with no phone number gets no dialog.
                if (TextUtils.isEmpty(teacher.getPhoneNum())) {
                    return ;
                }

                String phoneDetail = teacher.getPhoneNum();
                // Several numbers share one field, separated by "/". For example, "123/456" yields
                // two entries and leads to the list dialog below.
                String[] items = phoneDetail.split("/");
                for (int i = 0; i < items.length; ++i) {
                    phones.add(items[i]);
                }

                if (phones.size() == 1) {
                    // A single number gets a confirm dialog showing the name and number.
                    // Confirming opens the dialer through ACTION_DIAL, which fills in the number
                    // without placing the call.
                    actionDialog = showTwoButtonDialog(
                        String.format(getString(R.string.make_call),
                            teacher.getTeacherName(), teacher.getPhoneNum()), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionDialog.dismiss();

                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                Uri data = Uri.parse("tel:" + phones.get(0));
                                intent.setData(data);
                                startActivity(intent);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionDialog.dismiss();
                            }
                        });
                } else {
                    // phones is the list given to the dialog, so the tapped position selects the
                    // matching number.
                    actionDialog = showListDialog(teacher.getTeacherName(), phones,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                actionDialog.dismiss();

                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                Uri data = Uri.parse("tel:" + phones.get(position));
                                intent.setData(data);
                                startActivity(intent);
                            }
                        });
                }
            }
        });

        // A recreated view reuses the loaded list; otherwise the request is sent here and the
        // reply arrives as case 23.
        if (teachers.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);

            ApiClient apiClient = new ApiClient(getActivity());
            apiClient.getTeachers(
                handler, 23, ++requestCount
            );
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // The fragment expects arguments that carry a "Title" string for the title bar.
        Bundle bundle = getArguments();

        String title = bundle.getString("Title");
        setTitleBar(true, title, null);

        layoutViews();

        return rootView;
    }
}
