/*
 * Builds its list view in code rather than from a layout. The error records arrive as a parcelable
 * list under the MoralQRCodeErrorData class's simple name, are turned into text lines, and fill a
 * plain ArrayAdapter.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvivo.dataschool.data.MoralQRCodeErrorData;

import java.util.ArrayList;

/**
 * Lists the codes the server refused after a moral QR code upload, one line per code: number,
 * error type and teacher name.
 */
public class ErrorListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> lines = new ArrayList<>();
        // The arguments must hold this list: without arguments or without the key, the loop below
        // throws NullPointerException.
        ArrayList<MoralQRCodeErrorData> errors = getArguments().getParcelableArrayList(MoralQRCodeErrorData.class.getSimpleName());
        for (MoralQRCodeErrorData error : errors) {
            // Fields are joined by two spaces. For example, number "7", type "A" and teacher "T"
            // give the line "7  A  T".
            lines.add(error.getNumber() + "  " + error.getType() + "  " + error.getTeacherName());
        }

        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(0xFFFFFFFF);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
        return listView;
    }
}
