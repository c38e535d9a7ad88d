package com.peldedex.android.med.map;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.peldedex.android.med.R;

/**
 * Base of the map's info panel: a header with the title and description of the selected place,
 * and a list of trxs under it. Subclasses lay the panel out and size it.
 */
public abstract class MapInfoFragment extends Fragment {

    /**
     * Told where the panel sits, so the map can keep its content clear of it.
     */
    public interface Callback {
        void onInfoSizeChanged(int left, int top, int right, int bottom);
    }

    private static final Callback sDummyCallback = new Callback() {
        @Override
        public void onInfoSizeChanged(int left, int top, int right, int bottom) {
        }
    };

    protected Callback mCallback = sDummyCallback;

    protected ListView mList;
    private View mHeader;
    private TextView mTitle;
    private TextView mSubtitle;
    private SimpleCursorAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // the map fragment holding this panel listens to its size
        if (getParentFragment() instanceof Callback) {
            mCallback = (Callback) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = sDummyCallback;
    }

    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
        View root = inflater.inflate(layout, container, false);
        mHeader = root.findViewById(R.id.info_header);
        mTitle = (TextView) root.findViewById(R.id.info_title);
        mSubtitle = (TextView) root.findViewById(R.id.info_subtitle);
        mList = (ListView) root.findViewById(R.id.list);
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[]{"trx_title"}, new int[]{android.R.id.text1}, 0);
        mList.setAdapter(mAdapter);
        return root;
    }

    /**
     * Shows the header alone, on the given colour.
     */
    public void showTitleOnly(int color, String title, String desc) {
        setHeader(color, title, desc);
        mList.setVisibility(View.GONE);
    }

    protected void onTrxLoadingFailed(String message) {
        setHeader(Color.WHITE, message, null);
        mList.setVisibility(View.GONE);
    }

    protected void onTrxsLoaded(String tags, Cursor c) {
        setHeader(Color.WHITE, tags, null);
        mAdapter.swapCursor(c);
        mList.setVisibility(View.VISIBLE);
    }

    protected void onRoomSubtitleLoaded(String room, int color, String longDesc) {
        setHeader(color, room, longDesc);
        mList.setVisibility(View.GONE);
    }

    private void setHeader(int color, String title, String desc) {
        mHeader.setBackgroundColor(color);
        mTitle.setText(title);
        mSubtitle.setText(desc);
        mSubtitle.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
    }

    public abstract void hide();

    public abstract boolean isExpanded();

    public abstract void minimize();
}
