package com.calnotix.callkit.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calnotix.callkit.R;

/**
 * Applies the same slide transition as BaseActivity, through the host activity.
 */
public abstract class BaseFragment extends Fragment {

    protected OnRecyclerItemClickListener itemClickListener;

    /**
     * Dropped silently if the fragment is detached or the host does not implement
     * OnViewEventListener.
     */
    public void dispatchViewEvent(int eventType, Object data) {
        if (getActivity() instanceof OnViewEventListener)
            ((OnViewEventListener) getActivity()).onViewEvent(eventType, data);
    }

    /**
     * The host activity as a Context; null while the fragment is not attached.
     */
    public Context getHostContext() {
        return getActivity();
    }

    /**
     * The view that scrolls inside this page, for a host that coordinates scrolling with it. Null
     * here; pages that have one override this.
     */
    public View getScrollableView() {
        return null;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onLazyLoad() {

    }

    public interface OnRecyclerItemClickListener {
        public void onItemClick(RecyclerView recyclerView, int position, int viewType);

        public void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

}
