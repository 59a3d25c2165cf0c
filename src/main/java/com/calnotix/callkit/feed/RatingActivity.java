/*
 * Shows a paged list of evaluations received by the user whose id arrives in the "user_id" intent
 * extra. Pull-to-refresh and the initial posted load call loadEvaluations with DOWN, which
 * replaces the list. Scrolling to the last row while the wrapper reports more pages calls it with
 * UP, which appends. The loading flag and the single-slot pendingRequests array are shared by the
 * scroll listener, the request callback and onDestroy, so scrolling starts no new page while one
 * is pending.
 */
package com.calnotix.callkit.feed;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.LoadMoreWrapperAdapter;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.LiveEvaluateInfo;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class RatingActivity extends BaseActivity {


    private EvaluateAdapter evaluationStore;
    private RecyclerView recyclerView;
    private LoadMoreWrapperAdapter adapter;
    private String userId;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the page request in flight, so a new load can dispose the previous one and onDestroy
     * can dispose whatever remains.
     */
    private final Disposable[] pendingRequests = new Disposable[1];
    /**
     * Starts true so the scroll listener cannot trigger an UP load before the first DOWN load
     * returns; onResult clears it.
     */
    private boolean loading = true;

    /**
     * Loads one page of up to 10 evaluations. DOWN reloads from the start with lastTime -1. UP
     * continues from the target_time of the last loaded item.
     */
    private void loadEvaluations(final SlipType type) {
        long lastTime = -1;
        if (type == SlipType.UP) {
            // For UP the cursor is the target_time of the last item evaluationStore holds, so the
            // next page continues after it.
            LiveEvaluateInfo lastItem = evaluationStore.getItems().get(evaluationStore.getItems().size() - 1);
            if (lastItem != null) {
                lastTime = lastItem.target_time;
            }
        }
        loading = true;

        // Disposing any earlier request first keeps a stale page from arriving after the newer one
        // and mixing with it.
        if (pendingRequests[0] != null) {
            pendingRequests[0].dispose();
        }
        pendingRequests[0] = ResponseObserver.applySchedulers(DataService.API.getEvaluations(lastTime, userId, type, 10))
                .subscribeWith(new ResponseObserver<RespInfo<List<LiveEvaluateInfo>, Object>>() {
                    @Override
                    protected void onResult(RespInfo<List<LiveEvaluateInfo>, Object> respInfo, ResultCode code) {
                        // Cleared on every result, errors included, so scrolling can try again
                        // later; the slot is nulled because this request is finished.
                        loading = false;
                        pendingRequests[0] = null;
                        refreshLayout.setRefreshing(false);
                        if (respInfo != null) {
                            if (respInfo.data != null && respInfo.data.result != null) {
                                // An empty result is treated as the end of the data: for DOWN it
                                // clears the list, for UP it only marks that there are no more
                                // pages.
                                if (respInfo.data.result.size() > 0) {
                                    showEvaluations(type, respInfo.data.result);
                                } else {
                                    onNoEvaluations(type);
                                }
                            } else {
                                // A response without a result list shows the server's message; a
                                // null response shows the generic server error string.
                                showToast(respInfo.message);
                            }
                        } else {
                            showToast(getString(R.string.server_error_msg));
                        }
                    }
                });
    }

    private void showEvaluations(SlipType type, final List<LiveEvaluateInfo> evaluations) {
        if (type == SlipType.DOWN) {
            evaluationStore.replaceItems(evaluations);
            // A fresh first page resets the wrapper's load state so paging can resume after an
            // earlier setNoMore.
            adapter.resetLoadState();
            refreshLayout.setRefreshing(false);
        } else {
            // The append is posted to the RecyclerView so it runs on a later main-loop turn rather
            // than during the current layout or scroll pass.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    evaluationStore.appendItems(evaluations);
                }
            });
        }
    }

    /**
     * 没有更多历史记录
     */
    private void onNoEvaluations(SlipType type) {
        if (type == SlipType.DOWN) {
            evaluationStore.clear();
            adapter.setNoMore();
            refreshLayout.setRefreshing(false);
        } else {
            adapter.setNoMore();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_rating);
        recyclerView = findViewById(R.id.rv);
        setToolbarTitle("收到的评价");
        userId = getIntent().getStringExtra("user_id");
        // Without a user id there is nothing to query, so the activity closes before any list,
        // adapter or request is set up.
        if (TextUtils.isEmpty(userId)) {
            finish();
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward or zero scroll deltas count; for example, with 11 items in the
                // wrapper, an UP load starts when position 10 is the last visible one.
                if (dy >= 0) {
                    if (!loading && adapter.hasMore()) {
                        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int lastVisiblePos = manager.findLastVisibleItemPosition();
                        if (lastVisiblePos == adapter.getItemCount() - 1) {
                            loadEvaluations(SlipType.UP);
                        }
                    }
                }

            }
        });
        evaluationStore = new EvaluateAdapter(new OnChildClickListener() {
            @Override
            public void onChildClick(View childView, int groupPosition, int childPosition, Object childData) {
            }
        });
        adapter = new LoadMoreWrapperAdapter(evaluationStore);
        recyclerView.setAdapter(adapter);
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvaluations(SlipType.DOWN);
            }
        });
        // Posted so the refresh spinner is set once the layout is attached; the initial DOWN load
        // then runs with the spinner showing.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadEvaluations(SlipType.DOWN);
            }
        });
        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        for (Disposable disposable : pendingRequests) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        super.onDestroy();
    }

    public void showToast(String msg) {
        ToastUtils.showToast(this, msg, Toast.LENGTH_SHORT);
    }
}
