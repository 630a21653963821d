package droidninja.filepicker;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Stands in for droidninja's FilePickerBuilder (filepicker is served by no registry here):
 * pickFile starts FilePickerActivity for request code 234, which answers with the chosen paths
 * under "SELECTED_DOCS".
 */
public class FilePickerBuilder {
    private int maxCount = Integer.MAX_VALUE;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public void pickFile(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), FilePickerActivity.class);
        intent.putExtra("MAX_COUNT", maxCount);
        fragment.startActivityForResult(intent, 234);
    }
}
