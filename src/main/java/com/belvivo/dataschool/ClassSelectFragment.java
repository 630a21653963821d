/*
 * Lists the classes from the stored school profile and shows an icon on the row whose position
 * equals the saved class index. Tapping a row saves that position as the new class index and
 * redraws the rows. It then asks MainActivity to update and goes back. The selection lives only in
 * AppStorage, and getView reads it again for each row, so a redraw moves the icon.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.util.ArrayList;

public class ClassSelectFragment extends CommonFragment {
    final static private String logTag = ClassSelectFragment.class.getSimpleName();

    ListView classListView;
    /**
     * Created in onCreateView; the row click listener reads this field to refresh the list after a
     * selection.
     */
    ClassAdapter classAdapter = null;

    @Override
    public void onMessageReceived(Message msg, ServerResponse response) {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_selectclass, container, false);
        classListView = (ListView) findView(R.id.classlist);
        // The adapter keeps the profile's class list as given; getCount treats a null list as
        // empty, so the screen then shows no rows.
        classAdapter = new ClassAdapter(getActivity(), AppStorage.getSchoolProfile(getActivity()).getClasses());
        classListView.setAdapter(classAdapter);
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is stored as the class index, so saved indexes line up with
                // positions in the profile's class list; SettingsFragment uses the same index to
                // pick a class.
                AppStorage.saveClassIndex(getActivity(), position);
                // Makes each visible row run getView again, which re-reads the saved index, so the
                // icon moves to the tapped row.
                classAdapter.notifyDataSetChanged();
                MainActivity mainActivity = (MainActivity)getActivity();
                // getActivity returns null once the fragment is detached; the check then skips
                // both the update and the back navigation.
                if (mainActivity != null) {
                    mainActivity.updateInfo();
                    // updateInfo runs before onBackPressed, so the activity refreshes while this
                    // fragment is still shown and only then leaves it.
                    mainActivity.onBackPressed();
                }
            }
        });

        setTitleBar(true, getString(R.string.title_select_class), null);
        return rootView;
    }

    /**
     * Adapter over the class list that reuses row views, keeping each row's ViewHolder in the
     * view's tag.
     */
    private class ClassAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ClassInfo> classes;

        public ClassAdapter(Context context, ArrayList<ClassInfo> classes) {
            inflater = LayoutInflater.from(context);
            this.classes = classes;
        }

        @Override
        public int getCount() {
            if (classes == null) return 0;
            return classes.size();
        }

        @Override
        public Object getItem(int i) {
            return classes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler uses the position, never the id.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Only a newly inflated row is sized and tagged, so the scaling calls run once per row
            // view rather than on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_select_class, viewGroup, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.select_class_title_textView);
                holder.iconView = (ImageView) convertView.findViewById(R.id.select_class_title_imageView);

                // adapt views to the design width
                int designWidth = 720;
                adaptTextView(designWidth, convertView, R.id.select_class_title_textView, 32, null);
                adaptView(designWidth, convertView, R.id.select_class_title_textView, 0, 0, 30, 0, 30, 0, 0, 0, 0, 0);
                adaptView(designWidth, convertView, R.id.select_class_title_imageView, 40, 40, 0, 0, 30, 0, 0, 0, 0, 0);
                // Inflating with the parent and attachToRoot false gives the row layout params
                // from the parent, so getLayoutParams is non-null here; the height is then set to
                // 120 design units scaled against 720.
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                params.height = designToPx(getResources(), 120, designWidth);
                convertView.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ClassInfo classInfo = classes.get(i);
            holder.titleView.setText(classInfo.getClassName());
            // Each row compares its own position with the saved index, so at most one row shows
            // the icon; if the saved index is outside the list, no row shows it.
            holder.iconView.setVisibility(i == AppStorage.getClassIndex(getActivity()) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        public class ViewHolder {
            TextView titleView;
            ImageView iconView;
        }
    }
}
