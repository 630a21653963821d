/*
 * Lets the user pick a teacher from a searchable, letter-indexed list and returns the choice to
 * the calling activity as a result. The AttendanceData and the teacher list arrive in the
 * arguments. Typing filters the list, the side bar jumps to a letter, and tapping a row writes the
 * teacher's name into the AttendanceData. Without a position argument that data is returned at
 * once. With one, the school's classes decide whether a class name is appended directly or chosen
 * from a dialog before the activity finishes with RESULT_OK.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.TeacherData;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.example.sortlistview.SideBar;
import com.example.sortlistview.TeacherListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class TeacherPickFragment extends CommonFragment {

	private ArrayList<TeacherData> filterTeachers(String filter) {
		// Matches a substring of the teacher name regardless of case. Both sides are uppercased
		// with Locale.US so the result does not depend on the device locale; for example "an"
		// matches both "Dan" and "ANNA".
		filter = filter.toUpperCase(Locale.US);
		ArrayList<TeacherData> teachers = new ArrayList<TeacherData>();
		for (TeacherData teacher : this.teachers) {
			// contains relies on TeacherData equality, so an entry equal to one already kept is
			// skipped. Each check scans the results gathered so far.
			if (teacher.getTeacherName().toUpperCase(Locale.US).contains(filter) && !teachers.contains(teacher)) {
				teachers.add(teacher);
			}
		}
		return teachers;
	}

	@Override
	public void onMessageReceived(Message msg, ServerResponse sr) {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	private ListView listView;
	private SideBar sideBar;
	private TextView letterDialogTextView;
	private EditText searchEditText;
	private TeacherListAdapter adapter;
	/**
	 * Class-choice dialog. It is nulled once a class is picked, so later taps on the closing
	 * dialog do nothing.
	 */
	private Dialog popupDialog;
	private AttendanceData attendanceData = null;
	/**
	 * Full unfiltered list from the arguments; it is given back to the adapter when the search box
	 * is emptied.
	 */
	private ArrayList<TeacherData> teachers = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_teacher_pick, container, false);
		searchEditText = (EditText) findView(R.id.search_editText);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String filter = searchEditText.getText().toString();
				// Empty text shows the full list again instead of filtering.
				if (filter.length() > 0) {
					ArrayList<TeacherData> filteredTeachers = filterTeachers(filter);
					adapter.updateList(filteredTeachers);
				} else {
					adapter.updateList(teachers);
				}
				// Scrolls back to the top after every change, since the old position may not exist
				// in the new list.
				listView.setSelection(0);

			}
		});
		listView = (ListView) findView(R.id.country_lvcountry);
		sideBar = (SideBar) findView(R.id.sidrbar);
		letterDialogTextView = (TextView) findView(R.id.dialog);
		sideBar.setTextView(letterDialogTextView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no section starts with that letter, so the list stays where it is.
				if (position != -1) {
					listView.setSelection(position);
				}

			}
		});

		Bundle args = getArguments();

		// Both values are keyed by their class's simple name, so callers must use the same keys.
		attendanceData = args.getParcelable(AttendanceData.class.getSimpleName());
		teachers = args.getParcelableArrayList(TeacherData.class.getSimpleName());

		// Created only on the first onCreateView; a recreated view reuses the adapter with
		// whatever list it already holds.
		if (adapter == null)
			adapter = new TeacherListAdapter(this, teachers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				hideSoftKeyboard();
				// Index i refers to the adapter's current list, which may be filtered, not to
				// teachers.
				TeacherData teacher = (TeacherData) adapter.getItem(i);
				attendanceData.setSelectedValue(teacher.getTeacherName());
				// Is -1 when no position argument was passed; in that case only the AttendanceData
				// goes back.
				final int position = getArguments().getInt("position", -1);
				if (position == -1) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putParcelable(AttendanceData.class.getSimpleName(), attendanceData);
					intent.putExtras(bundle);
					getActivity().setResult(Activity.RESULT_OK, intent);
				} else {
					final ArrayList<ClassInfo> classes = AppStorage.getSchoolProfile(getActivity()).getClasses();
					// With more than one class, the choice is left to a dialog. Zero or one class,
					// or no class list, is handled in the else branch without asking.
					if (classes != null && classes.size() > 1) {
						ArrayList<String> list = new ArrayList<String>();
						for (ClassInfo classInfo : classes) {
							list.add(classInfo.getClassName());
						}
						popupDialog = showListDialog(getString(R.string.title_select_class), list, new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
								if (popupDialog == null)
									return;
								popupDialog.dismiss();
								popupDialog = null;
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// The selected value is the teacher name at this point, so the
								// result reads teacher then class; "Wang" and "Class 2" give "Wang
								// Class 2".
								attendanceData.setSelectedValue(String.format("%s %s", attendanceData.getSelectedValue(), classes.get(i).getClassName()));
								bundle.putParcelable(AttendanceData.class.getSimpleName(), attendanceData);
								bundle.putInt("position", position);
								// The date argument is passed through only when it is present and
								// non-zero.
								long today = getArguments().getLong("date", 0);
								if (today != 0) {
									bundle.putLong("date", today);
								}
								intent.putExtras(bundle);
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
							}
						});
						// The activity finishes once a class is picked in the dialog
						return;
					} else {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// With a single class its name is appended; with none, the bare teacher
						// name is returned.
						if (classes != null && classes.size() == 1) {
							attendanceData.setSelectedValue(String.format("%s %s", teacher.getTeacherName(), classes.get(0).getClassName()));
						}
						bundle.putParcelable(AttendanceData.class.getSimpleName(), attendanceData);
						bundle.putInt("position", position);
						long today = getArguments().getLong("date", 0);
						if (today != 0) {
							bundle.putLong("date", today);
						}
						intent.putExtras(bundle);
						getActivity().setResult(Activity.RESULT_OK, intent);
					}
				}
				// Reached in the no-position case and the zero-or-one-class case; the dialog case
				// returned above.
				getActivity().finish();
			}
		});

		// The title comes from the AttendanceData item, so the arguments must include that data.
		setTitleBar(true, attendanceData.getItemName(), null);
		setupLayout();

		return rootView;
	}

	private void setupLayout() {
		// Must run after rootView is inflated, because each call looks its view up under rootView.
		adaptView(720, rootView, R.id.search_imageView, 50, 50, 10, 0, 0, 0, 0, 0, 0, 0);
		adaptView(720, rootView, R.id.search_editText, 0, 80, 0, 0, 0, 0, 70, 0, 20, 0);
		adaptTextView(720, rootView, R.id.search_editText, 30, null);
	}
}
