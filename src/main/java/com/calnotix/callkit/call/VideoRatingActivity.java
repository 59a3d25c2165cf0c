/*
 * Lets the user rate a finished call and posts the rating through DataService.evaluate. The intent
 * must carry "user_id"; without it the screen closes at once, before any layout is set. The submit
 * button stays disabled while the request runs, and the screen closes only when the server reports
 * success.
 */
package com.calnotix.callkit.call;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.R;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * After a charged call: stars and a few words about the "user_id" peer of the "channel" call.
 */
public class VideoRatingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String userId = getIntent().getStringExtra("user_id");
        final String channel = getIntent().getStringExtra("channel");
        if (TextUtils.isEmpty(userId)) {
            finish();
            return;
        }
        setContentView(R.layout.callkit_activity_video_rating);
        setToolbarTitle("评价本次通话");
        final RatingBar ratingBar = findViewById(R.id.rating);
        final EditText contentEdit = findViewById(R.id.et);
        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A rating of zero means no star was chosen, so nothing is sent.
                if (ratingBar.getRating() <= 0) {
                    ToastUtils.showToast(VideoRatingActivity.this, "请先选择星级", Toast.LENGTH_SHORT);
                    return;
                }
                Map<String, Object> evaluation = new HashMap<>();
                evaluation.put("user_id", userId);
                evaluation.put("channel", channel);
                // The float rating is sent as text, so 4 stars becomes "4.0"; channel is null when
                // the intent lacks it.
                evaluation.put("star_level", String.valueOf(ratingBar.getRating()));
                // Surrounding whitespace is trimmed; an empty comment is still sent.
                evaluation.put("content", contentEdit.getText().toString().trim());
                v.setEnabled(false);
                ResponseObserver.applySchedulers(DataService.API.evaluate(evaluation))
                        .subscribe(new ResponseObserver<RespInfo<Boolean, Object>>() {
                            @Override
                            protected void onResult(RespInfo<Boolean, Object> result, ResultCode code) {
                                // Re-enabled on every outcome, so a failed request can be retried.
                                v.setEnabled(true);
                                // Success needs a true result flag inside data; a null response,
                                // null data or false all take the error branch.
                                if (result != null && result.data != null && Boolean.TRUE.equals(result.data.result)) {
                                    ToastUtils.showToast(VideoRatingActivity.this, "评价成功", Toast.LENGTH_SHORT);
                                    finish();
                                } else {
                                    // Uses the server's message and falls back to the network
                                    // error text when there is none.
                                    ToastUtils.showToast(VideoRatingActivity.this, result != null && result.message != null
                                            ? result.message : getString(R.string.network_error_msg), Toast.LENGTH_SHORT);
                                }
                            }
                        });
            }
        });
    }
}
