/*
 * Shows a bottom sheet grid of gifts with the user's balance, lets the user select one gift, and
 * reports send, top-up, low-balance and close events to a GiftMenuListener. The selection is kept
 * in three places that must stay in step: selectedPosition, selectedGift and each GiftInfo's
 * isChecked flag, which the adapter draws. show() builds a fresh sheet each time, and dismissing
 * the sheet clears every flag and both selection fields. setGifts and setBalance can be called
 * before the sheet is shown or while it is open.
 */
package com.calnotix.callkit.call.gift;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.util.ToastUtils;

import java.util.Iterator;
import java.util.List;

public class GiftDialog implements View.OnClickListener {

    private final Context context;

    private BottomSheetDialog dialog;

    private final GiftAdapter adapter;
    private final GiftMenuListener listener;

    /**
     * -1 means no row is selected; otherwise this is the adapter position of the single checked
     * gift.
     */
    private int selectedPosition = -1;
    private GiftInfo selectedGift;

    private long balance;

    RecyclerView recyclerView;
    TextView balanceView;

    public GiftDialog(Context context, GiftMenuListener listener) {
        this.context = context;
        this.listener = listener;
        this.adapter = new GiftAdapter(new OnChildClickListener() {
            @Override
            public void onChildClick(View v, int parentPosition, int childPosition, Object state) {
                // Tapping the selected row unchecks it; tapping another row first unchecks the old
                // row and then checks the new one. The order matters because toggleGift refreshes
                // the row at selectedPosition. For example, with row 2 selected and row 5 tapped,
                // row 2 is toggled and refreshed, then selectedPosition becomes 5 and row 5 is
                // toggled and refreshed.
                GiftInfo info = (GiftInfo) adapter.getItem(parentPosition);
                if (selectedPosition == parentPosition) {
                    toggleGift(info);
                    selectedPosition = -1;
                } else {
                    if (selectedPosition != - 1) {
                        toggleGift((GiftInfo) adapter.getItem(selectedPosition));
                    }
                    selectedPosition = parentPosition;
                    toggleGift(info);
                }
            }
        }, false);
        this.balance = UserInfo.MINE.total_balance;
    }

    /**
     * Keeps selectedGift equal to the gift whose flag is now true, or null once that gift is
     * unchecked.
     */
    private void toggleGift(GiftInfo info) {
        if (info != null) {
            info.toggle();
            if (info.isChecked) {
                selectedGift = info;
            } else {
                selectedGift = null;
            }
            adapter.notifyItemChanged(selectedPosition);
        }
    }

    private void initRecycler() {
        balanceView.setText(String.valueOf(balance));
        recyclerView.setLayoutManager(
                new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
    }

    public void setBalance(long balance) {
        this.balance = balance;
        // When the sheet is not showing, only the field changes; initRecycler writes the value to
        // the view at the next show().
        if (dialog != null && dialog.isShowing()) {
            balanceView.setText(String.valueOf(balance));
        }
    }

    public void setGifts(List<GiftInfo> gifts) {
        adapter.replaceItems(gifts);
    }

    public boolean isEmpty() {
        return adapter.getItemCount() == 0;
    }

    public void show() {
        // Dismisses any sheet already open, which fires its dismiss listener, before a new view is
        // built.
        dismiss();

        dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(
                R.layout.callkit_gifts_menu, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView = view.findViewById(R.id.rv);
        balanceView = view.findViewById(R.id.tv_rest_money);
        view.findViewById(R.id.tv_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_top_up).setOnClickListener(this);
        initRecycler();
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onClosed();
                // Resets the check flags on the shared GiftInfo objects so the next show() starts
                // with nothing selected.
                if (adapter.getItemCount() > 0) {
                    Iterator iterator = adapter.getItems().iterator();
                    while (iterator.hasNext()) {
                        ((GiftInfo) iterator.next()).isChecked = false;
                    }
                }
                selectedPosition = -1;
                selectedGift = null;
            }
        });
        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        selectedGift = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_confirm) {
            if (selectedGift == null) {
                ToastUtils.showToast(context, "请至少选择一种礼物", Toast.LENGTH_SHORT);
            } else if (selectedGift.price > balance) {
                listener.onInsufficientBalance();
            } else {
                selectedGift.count = 1;
                listener.onSend(selectedGift);
            }
        } else if (id == R.id.btn_top_up) {
            listener.onTopUp();
        }
    }

    public interface GiftMenuListener {
        void onSend(GiftInfo gift);
        void onClosed();
        void onTopUp();
        void onInsufficientBalance();
    }
}
