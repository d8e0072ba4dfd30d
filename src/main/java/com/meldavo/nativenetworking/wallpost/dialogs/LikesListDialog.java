/*
 * Shows, in a dialog, the attendees whose UUIDs are given, as a list of names with a Close button.
 * The attendees are looked up through AttendeeQueries, either in the constructor or, after the
 * system re-creates the dialog, from the UUIDs saved in its arguments. They are then handed to a
 * LikesAdapter in a vertical list.
 */
package com.meldavo.nativenetworking.wallpost.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;

import java.util.ArrayList;
import java.util.List;

public class LikesListDialog extends DialogFragment {

    private TextView title;
    private RecyclerView locationListView;
    private LikesAdapter adapter;
    private List<Attendee> attendees;

    public LikesListDialog(List<String> uuids) {
        attendees = AttendeeQueries.getInstance(getContext()).getAllAttendeesWithUuids(uuids);
        // Kept in the arguments too, for the dialog that the system re-creates.
        Bundle arguments = new Bundle();
        // The list is copied into an ArrayList because a Bundle stores string lists as ArrayList.
        // A null list stays null.
        arguments.putStringArrayList("uuids", uuids != null ? new ArrayList<>(uuids) : null);
        setArguments(arguments);
    }

    /**
     * Used by the system on re-creation. The attendees stay null until onCreateView looks them up.
     */
    public LikesListDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A null list marks a re-created dialog, so the attendees are looked up again from the
        // saved UUIDs.
        if (attendees == null) {
            attendees = AttendeeQueries.getInstance(getContext()).getAllAttendeesWithUuids(getArguments().getStringArrayList("uuids"));
        }
        View view = inflater.inflate(R.layout.likes_list_layout, container,false);

        title = view.findViewById(R.id.likes_list_title);
        title.setText(LocalizationManager.getString("liked_by"));

        Button close = view.findViewById(R.id.likes_list_cancel);
        close.setText(LocalizationManager.getString("close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LikesListDialog.this.dismiss();
            }
        });

        adapter = new LikesAdapter(attendees);
        locationListView = view.findViewById(R.id.likes_list_recycler_view);
        locationListView.setAdapter(adapter);
        // A default LinearLayoutManager lays the rows out vertically, one per attendee.
        locationListView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }
}
