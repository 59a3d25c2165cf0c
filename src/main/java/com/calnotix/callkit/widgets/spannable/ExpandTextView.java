/*
 * Shows a text folded to at most six laid-out lines, ending it with a tappable … 全文 that expands
 * it to the full text ending in a tappable 收起. setText stores the full text and resets the fold.
 * onMeasure refolds whenever the available text width changes, and fold lays the text out with
 * StaticLayout at that width to decide what to show. The toggle span flips expanded and refolds,
 * and sets a flag that makes performClick swallow the same tap so the view's own click listener
 * does not run.
 */
package com.calnotix.callkit.widgets.spannable;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.calnotix.callkit.R;

/**
 * 超过 MAX_LINES 行的文字折叠显示，末尾加“全文”，展开后末尾为“收起”。点击其他位置仍走自身的点击监听。
 */
public class ExpandTextView extends TextView {
    private static final int MAX_LINES = 6;

    /**
     * The text as last given to setText; fold always starts from it, because what super holds may
     * be a cut copy with a toggle appended.
     */
    private CharSequence fullText;
    private boolean expanded;
    private boolean toggleClicked;
    /**
     * Text width the fold was last computed for; 0 makes the next measure refold.
     */
    private int foldWidth;

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ClickableSpan only receives taps under a link movement method; the transparent
        // highlight hides the pressed-span background.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * New text starts folded.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        fullText = text;
        expanded = false;
        foldWidth = 0;
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compound padding is removed because StaticLayout needs the width available to the text
        // itself.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (fullText != null && width > 0 && width != foldWidth) {
            foldWidth = width;
            fold();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private StaticLayout layout(CharSequence text) {
        return new StaticLayout(text, getPaint(), foldWidth, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }

    private void fold() {
        CharSequence shown = fullText;
        StaticLayout full = layout(fullText);
        if (full.getLineCount() > MAX_LINES) {
            if (expanded) {
                shown = withToggle(fullText, "  收起");
            } else {
                // Drops characters from the end of the last shown line until the toggle fits on it.
                int end = full.getLineEnd(MAX_LINES - 1);
                do {
                    // Example: if the sixth line ends at character 200, the first pass tries the
                    // first 200 characters plus the toggle, then 199, then 198, until the result
                    // fits in six lines or end reaches 0.
                    shown = withToggle(fullText.subSequence(0, end), "… 全文");
                    end--;
                } while (end > 0 && layout(shown).getLineCount() > MAX_LINES);
            }
        }
        // super.setText bypasses this class's override, so fullText, expanded and foldWidth
        // survive the refold.
        super.setText(shown, BufferType.SPANNABLE);
    }

    private CharSequence withToggle(CharSequence text, String toggle) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // A fold that ends at a line break would put the toggle on a line of its own.
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.delete(builder.length() - 1, builder.length());
        }
        // The span covers the toggle word, not the two characters before it.
        int start = builder.length() + 2;
        // With … 全文 the ellipsis and the space stay plain and only 全文 is spanned; with 收起 the two
        // leading spaces stay plain.
        builder.append(toggle);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Read by performClick; it only stops the listener when the span handles the tap
                // before performClick runs for it.
                toggleClicked = true;
                expanded = !expanded;
                // Refolds at the current foldWidth without waiting for a new measure.
                fold();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.callkit_text_light));
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * A tap on 全文/收起 only toggles; it does not reach the click listener.
     */
    @Override
    public boolean performClick() {
        if (toggleClicked) {
            toggleClicked = false;
            return true;
        }
        return super.performClick();
    }
}
