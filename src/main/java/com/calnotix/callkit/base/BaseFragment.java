package com.calnotix.callkit.base;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.calnotix.callkit.AppResources;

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

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        getActivity().overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onLazyLoad() {

    }

    public interface OnRecyclerItemClickListener {
        public void onItemClick(RecyclerView recyclerView, int position, int viewType);
    }

}
