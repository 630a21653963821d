package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.belvivo.dataschool.yizhouxiaoxue.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Stands in for droidninja's FilePickerActivity (filepicker is served by no registry here): lists
 * the files on external storage, lets the user check up to "MAX_COUNT" of them, and returns their
 * paths under "SELECTED_DOCS" with RESULT_OK.
 */
public class FilePickerActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_picker);
        final int maxCount = getIntent().getIntExtra("MAX_COUNT", Integer.MAX_VALUE);
        // Every file under external storage whose name does not start with a dot is listed,
        // whereas the library's document picker lists only files of its supported document types.
        addFiles(Environment.getExternalStorageDirectory());
        Collections.sort(paths);
        ArrayList<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        final GridView grid = (GridView) findViewById(R.id.stub_grid);
        grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        grid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (grid.getCheckedItemCount() > maxCount) {
                    grid.setItemChecked(position, false);
                }
            }
        });
        findViewById(R.id.stub_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                SparseBooleanArray checked = grid.getCheckedItemPositions();
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(paths.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", selected));
                finish();
            }
        });
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                addFiles(file);
            } else {
                paths.add(file.getPath());
            }
        }
    }
}
