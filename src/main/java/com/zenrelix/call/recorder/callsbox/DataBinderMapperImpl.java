/*
 * Maps this module's data-binding layout ids, layout tags and binding-variable ids to bindings and
 * names, and chains to two other mappers through collectDependencies. Its own layout tables are
 * empty, so both getDataBinder overloads return null and getLayoutId returns 0, leaving binding
 * creation to the dependent mappers; only the variable-id table holds entries.
 */
package com.zenrelix.call.recorder.callsbox;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

    @Override
    public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent bindingComponent, android.view.View view,  int layoutId)
    {
        // SparseIntArray.get returns 0 for a missing key, and this table has no entries, so the
        // tag check below is skipped.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The map has no entries, so any non-null tag also yields 0.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent bindingComponent, android.view.View[] views,  int layoutId)
    {
        // A null or empty array yields null before views[0] is read, which would otherwise throw.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public java.util.List<DataBinderMapper> collectDependencies() {
        // Capacity 2 matches the two mappers added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.calldorado.android.DataBinderMapperImpl());
        return result;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Ids 0 to 3 give their names; any other id gives null, SparseArray's default for a
        // missing key.
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(4);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "includingz");
            sKeys.put(2, "includus");
            sKeys.put(3, "onClickClass");
        }
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
    }

}
