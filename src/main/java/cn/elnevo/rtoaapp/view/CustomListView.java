/*
 * A list view with a loading footer that is shown while more items can be loaded and removed once
 * they cannot.
 */
package cn.elnevo.rtoaapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.elnevo.rtoaapp.R;

/**
 * 列表底部带“正在加载”提示的ListView，不能加载更多时去掉底部提示
 */
public class CustomListView extends ListView {
    private View mFooter;
    /**
     * Starts as true because the constructor adds the footer, so the flag and the footer's
     * presence agree from the start.
     */
    private boolean mCanLoadMore = true;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = LayoutInflater.from(context).inflate(R.layout.listview_footer, this, false);
        addFooterView(mFooter, null, false);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        // Returning on an unchanged value keeps repeated calls from adding the footer twice or
        // removing a footer that is not there.
        if (canLoadMore == mCanLoadMore)
            return;
        mCanLoadMore = canLoadMore;
        if (canLoadMore)
            addFooterView(mFooter, null, false);
        else
            removeFooterView(mFooter);
    }
}
