/*
 * Shows a user's profile details from a UserInfo passed in the arguments: call state, price, call
 * durations, rating, and industry and character tags. onCreate reads the user, onViewCreated looks
 * up the views and calls bindUser, and setUser rebinds when the fragment is added. Tapping the
 * call area sends guests to recharge. Otherwise it calls the user when the live status is 0, first
 * through a fee reminder dialog if AccountStore asks for one.
 */
package com.calnotix.callkit.feed;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.util.SpanUtil;
import com.calnotix.callkit.util.TimeUtils;

public class UserInfoFragment extends BaseFragment {
    TextView callStateView;
    TextView durationView;
    RatingBar ratingBar;
    LinearLayout industryLayout;
    View industryFrame;
    View callFrame;
    View characterFrame;
    TextView priceView;
    /**
     * Text size for the price spans, read from the x40 dimension in onViewCreated.
     */
    int priceTextSize;
    LinearLayout characterLayout;
    private UserInfo user;
    private Dialog feeDialog;
    private LayoutInflater inflater;

    public static UserInfoFragment newInstance(UserInfo user) {
        UserInfoFragment fragment = new UserInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the views, priceTextSize and inflater set in onViewCreated, and a non-null user. The
     * call frame is shown only when user.live exists.
     */
    private void bindUser() {
        if (user.live != null) {
            callFrame.setVisibility(View.VISIBLE);
            CallActions.setCallStateView(callStateView, user.live.live_status);
            String label = getString(R.string.callkit_fee_standard, user.live.fee_standard);
            SpannableString spannableString = SpanUtil.createPriceSpan(getResources(), label, priceTextSize);
            priceView.setText(spannableString);
            durationView.setText(TimeUtils.formatChineseDuration(user.live.durations));
            ratingBar.setRating(user.star);
            ((View)callStateView.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserInfo.MINE.isGuest()) {
                        CallActions.dispatchRecharge(getActivity());
                    } else {
                        if (user.live.live_status == 0) {
                            if (AccountStore.shouldShowFeeReminder(getContext())) {
                                showFeeDialog(user);
                            } else {
                                CallActions.callUser(getActivity(), user);
                            }
                        }
                    }
                }
            });
        } else {
            callFrame.setVisibility(View.GONE);
        }
        if (user.labels != null) {
            if (user.labels.industry != null && user.labels.industry.size() > 0) {
                industryFrame.setVisibility(View.VISIBLE);
                // Old tags are removed first, so rebinding after setUser does not duplicate them.
                industryLayout.removeAllViews();
                for (String tag : user.labels.industry) {
                    TextView tagText = (TextView) inflater.inflate(R.layout.callkit_userpage_industry, industryLayout, false);
                    tagText.setText(tag);
                    industryLayout.addView(tagText);
                }
            } else {
                industryFrame.setVisibility(View.GONE);
            }

            if (user.labels.character != null && user.labels.character.size() > 0) {
                characterFrame.setVisibility(View.VISIBLE);
                characterLayout.removeAllViews();
                for (String tag : user.labels.character) {
                    TextView tagText = (TextView) inflater.inflate(R.layout.callkit_userpage_character, characterLayout, false);
                    tagText.setText(tag);
                    characterLayout.addView(tagText);
                }
            } else {
                characterFrame.setVisibility(View.GONE);
            }
        } else {
            // With no labels at all, both tag sections are hidden.
            characterFrame.setVisibility(View.GONE);
            industryFrame.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is built once and reused. The ok listener and the hint are set again on every
     * show so they refer to the user passed this time.
     */
    private void showFeeDialog(final UserInfo user) {
        if (feeDialog == null) {
            feeDialog = new Dialog(getContext(), R.style.Theme_Dialog);
            feeDialog.setContentView(R.layout.callkit_dialog_call_fee);
            feeDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feeDialog.dismiss();
                }
            });
        }
        feeDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActions.callUser(getActivity(), user);
                // Checking the box turns off future reminders, so later taps call directly.
                if (((CheckBox) feeDialog.findViewById(R.id.cb)).isChecked()) {
                    AccountStore.setShowFeeReminder(getContext(), false);
                }
                feeDialog.dismiss();
            }
        });
        TextView hint = feeDialog.findViewById(R.id.hint);
        String label = getString(R.string.callkit_call_fee_prompt, user.live.fee_standard);
        SpannableString spannableString = SpanUtil.createPriceSpan(getResources(), label, priceTextSize);
        hint.setText(spannableString);
        feeDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_fragment_user, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            user = args.getParcelable("user");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callStateView = view.findViewById(R.id.tv_call_state);
        durationView = view.findViewById(R.id.tv_duration);
        ratingBar = view.findViewById(R.id.rating);
        industryLayout = view.findViewById(R.id.linear_industry);
        characterLayout = view.findViewById(R.id.linear_character);
        industryFrame = view.findViewById(R.id.frame_industry);
        callFrame = view.findViewById(R.id.frame_call);
        characterFrame = view.findViewById(R.id.frame_character);
        priceView = view.findViewById(R.id.tv_price);
        // Must be set before bindUser, which uses it for the price span.
        priceTextSize = (int) getResources().getDimension(R.dimen.x40);
        view.findViewById(R.id.group_rating).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating group opens the rating screen for this user's id.
                startActivity(new Intent(getContext(), RatingActivity.class).putExtra("user_id", user.user_id));
            }
        });
        // bindUser runs last because it needs every view above and the inflater.
        inflater = LayoutInflater.from(getContext());
        bindUser();
    }

    /**
     * The root of this page's layout is what scrolls.
     */
    @Override
    public View getScrollableView() {
        return getView();
    }

    /**
     * Stores the user in the arguments too. The view is rebound right away only when isAdded()
     * returns true; otherwise onViewCreated binds it later.
     */
    public void setUser(UserInfo user) {
        this.user = user;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable("user", user);
        if (isAdded()) {
            bindUser();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Logs a page event each time the page becomes visible.
            EventLogger.logEvent("sdk_user_info");
        }
    }
}
