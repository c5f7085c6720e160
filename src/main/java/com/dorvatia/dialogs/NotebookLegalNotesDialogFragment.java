package com.dorvatia.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvatia.R;

/**
 * Shows the legal notes from the account creation screen. The text is set in the layout; the close
 * icon dismisses it.
 */
public class NotebookLegalNotesDialogFragment extends ClosableDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_legal_notes, null);
    }
}
