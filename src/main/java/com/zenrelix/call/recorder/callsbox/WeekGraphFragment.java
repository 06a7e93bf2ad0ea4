package com.zenrelix.call.recorder.callsbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * One page of the week graph. The week offset travels in the arguments so it survives recreation.
 */
public class WeekGraphFragment extends Fragment {

    private int weekOffset;

    Graphview graphView = null;

    /**
     * Create a new instance of WeekGraphFragment, providing the week offset
     * as an argument.
     */
    public static WeekGraphFragment newInstance(int num) {
        WeekGraphFragment f = new WeekGraphFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("weekoffset", num);
        f.setArguments(args);

        return f;
    }

    /**
     * Public empty constructor, needed by the framework when it re-creates the fragment.
     */
    public WeekGraphFragment() {

    }

    /**
     * Reloads this page's week. Valid only after onCreateView has set graphView.
     */
    public void refreshGraph() {
        graphView.loadData(weekOffset);
        graphView.setCallback((Graphview.PointClickListener) getActivity());

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is non-null only for instances made through newInstance.
        weekOffset = getArguments().getInt("weekoffset");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.graph_view, null);
        graphView = (Graphview) v.findViewById(R.id.graph_view);
        graphView.loadData(weekOffset);
        // The host activity must implement Graphview.PointClickListener, or this cast throws
        // ClassCastException.
        graphView.setCallback((Graphview.PointClickListener) getActivity());

        return v;

    }

}
