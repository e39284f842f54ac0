/*
 * Shows a full-screen lock view that collects a six-digit code from an on-screen keypad or
 * hardware keys, or shows a fingerprint panel that hands scanning to a supplied action. The
 * constructor builds the whole view tree once. setState then picks the fingerprint panel or the
 * keypad, and showFingerprintState and showPinState only change visibility and texts. Every change to
 * the hidden codeInput, from digit keys, the delete key or onKeyDown, runs one TextWatcher. It
 * redraws the dots and passes the code to codeListener once it reaches six characters. The shared
 * flags inputLocked, fallbackEnabled and scanAvailable gate those entry paths.
 */
package ru.jalsalio.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Until setState is called, both the keypad and the fingerprint panel are visible and
 * fallbackEnabled is false, so hardware digit keys are ignored; callers are expected to call
 * setState before showing the view.
 */
final class PinPadView extends LinearLayout {
    /**
     * Receives the whole code string, and only from the TextWatcher when the length becomes
     * exactly six while input is unlocked.
     */
    private final Consumer<String> codeListener;
    private final Runnable scanAction;
    private final LinearLayout contentLayout;
    private final TextView titleView;
    private final TextView subtitleView;
    /**
     * Package-private so other classes can reach these views; text written into codeInput from
     * outside still goes through the same watcher and dot refresh.
     */
    final TextView statusView;
    final EditText codeInput;
    private final LinearLayout dotsRow;
    private final LinearLayout keypad;
    private final View spacer;
    private final LinearLayout fingerprintPanel;
    private final TextView forgotView;
    /**
     * Runs before the switch to the keypad when the user taps the button tagged "fallback".
     */
    private Runnable fallbackAction;
    /**
     * Gates showPinState, the fallback button's visibility and hardware key entry; when false,
     * showPinState returns without changing anything.
     */
    private boolean fallbackEnabled;
    private boolean scanAvailable;
    /**
     * Blocks the digit keys, delete key, small scanner key, hardware keys and code submission; the
     * large fingerprint image and the retry button do not check it.
     */
    private boolean inputLocked;
    /**
     * Code length seen by the previous refreshDots call, used to tell a newly added digit (pop
     * animation) from a deletion or reset.
     */
    private int filledCount = 0;
    /**
     * Fixed at six to match the code length hard-coded in the loops, the length caps and the
     * submission check.
     */
    private final View[] dots = new View[6];

    PinPadView(Context context, Consumer<String> codeListener, Runnable scanAction, Runnable forgotAction) {
        super(context);
        this.codeListener = codeListener;
        this.scanAction = scanAction;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xFF101713);
        setClickable(true);
        setFocusableInTouchMode(true);

        // fillViewport together with the minimum height set in onSizeChanged lets the content fill
        // the screen, so the weighted spacer can push the footer down, while it still scrolls on
        // short screens.
        ScrollView contentScroll = new ScrollView(context);
        contentScroll.setFillViewport(true);
        contentScroll.setVerticalScrollBarEnabled(false);
        contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(contentScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        FrameLayout contentFrame = new FrameLayout(context);
        contentScroll.addView(contentFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dp(22), dp(20), dp(22), dp(24));
        // Caps the column at 374dp or the screen width; e.g. at density 2.0 the cap is 748px, so a
        // 720px-wide screen uses 720.
        int contentWidth = Math.min(dp(374), getResources().getDisplayMetrics().widthPixels);
        contentFrame.addView(contentLayout, new FrameLayout.LayoutParams(contentWidth, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView shield = new ImageView(context);
        shield.setImageResource(R.drawable.app_logo);
        shield.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shield.setPadding(dp(14), dp(12), dp(14), dp(12));
        shield.setBackground(new ShieldDrawable());
        contentLayout.addView(shield, makeParams(dp(182), dp(72), 0, dp(10)));

        ImageView fingerprintHero = new ImageView(context);
        fingerprintHero.setImageDrawable(new IconDrawable(false, true, 0xFFB4ED65));
        contentLayout.addView(fingerprintHero, makeParams(dp(43), dp(43), 0, dp(11)));

        titleView = createTextView("Введите код-пароль", 23, 0xFFF0F5ED);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setLetterSpacing(-0.02f);
        contentLayout.addView(titleView, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));

        subtitleView = createTextView("Ваши чаты под защитой", 13, 0xFF94A28F);
        contentLayout.addView(subtitleView, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, dp(10), dp(8)));

        statusView = createTextView("Введите 6 цифр", 12, 0xFF94A28F);
        statusView.setMinHeight(dp(30));
        statusView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        contentLayout.addView(statusView, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));

        // The EditText is never shown and works only as the digit buffer that all input paths
        // append to or trim.
        codeInput = new EditText(context);
        // Not saved, so a restored view starts with an empty code; autofill is excluded for the
        // same field.
        codeInput.setSaveEnabled(false);
        codeInput.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        codeInput.setVisibility(GONE);
        contentLayout.addView(codeInput, new LayoutParams(0, 0));

        dotsRow = new LinearLayout(context);
        dotsRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < 6; i++) {
            View dot = new View(context);
            dots[i] = dot;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(11), dp(11));
            params.setMargins(dp(8), 0, dp(8), 0);
            dotsRow.addView(dot, params);
        }
        contentLayout.addView(dotsRow, makeParams(LayoutParams.MATCH_PARENT, dp(42), 0, dp(10)));

        keypad = new LinearLayout(context);
        keypad.setOrientation(LinearLayout.VERTICAL);
        // Builds a 4x3 grid. row*3+column+1 gives 1..9 for rows 0-2, and 10, 11, 12 for row 3,
        // which the branches turn into the scanner key, digit 0 and the delete key.
        for (int row = 0; row < 4; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setGravity(Gravity.CENTER);
            for (int column = 0; column < 3; column++) {
                int digit = row * 3 + column + 1;
                View key;
                if (digit <= 9) {
                    key = createDigitKey(digit);
                } else if (column == 0) {
                    key = createScannerKey(true);
                    key.setContentDescription("Открыть сканер отпечатка");
                    key.setOnClickListener(v -> {
                        // The small scanner key works only when input is unlocked and setState
                        // reported a scanner.
                        if (!inputLocked && scanAvailable && scanAction != null) scanAction.run();
                    });
                } else if (column == 1) {
                    key = createDigitKey(0);
                } else {
                    key = createScannerKey(false);
                    key.setContentDescription("Удалить цифру");
                    key.setOnClickListener(v -> {
                        if (!inputLocked && codeInput.length() > 0) {
                            // Trims one character through setText, which fires the watcher, so the
                            // dots and filledCount update the same way as for typing.
                            codeInput.setText(codeInput.getText().toString().substring(0, codeInput.length() - 1));
                        }
                    });
                }
                // Zero width with weight 1 splits each row into three equal columns, each 66dp
                // high.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(66), 1f);
                params.setMargins(dp(3), dp(3), dp(3), dp(3));
                rowLayout.addView(key, params);
            }
            keypad.addView(rowLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        contentLayout.addView(keypad, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));

        spacer = new View(context);
        // Weight 1 makes this view take the leftover height, pushing the fingerprint panel and
        // footer toward the bottom; showPinState hides it.
        contentLayout.addView(spacer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        fingerprintPanel = new LinearLayout(context);
        fingerprintPanel.setOrientation(LinearLayout.VERTICAL);
        fingerprintPanel.setGravity(Gravity.CENTER);
        TextView fingerprintHint = createTextView(
                "Коснитесь сканера отпечатка\nна вашем телефоне", 12, 0xFF94A28F);
        fingerprintPanel.addView(fingerprintHint, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, dp(17)));

        ImageView largeFingerprint = new ImageView(context);
        largeFingerprint.setImageDrawable(new IconDrawable(true, false, 0xFFB4ED65));
        largeFingerprint.setPadding(dp(27), dp(27), dp(27), dp(27));
        largeFingerprint.setBackground(createKeyBackground(true));
        attachPressAnimation(largeFingerprint);
        largeFingerprint.setContentDescription("Открыть системный сканер отпечатка");
        // Unlike the small scanner key, this runs scanAction without checking inputLocked or
        // scanAvailable.
        largeFingerprint.setOnClickListener(v -> {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (scanAction != null) scanAction.run();
        });
        fingerprintPanel.addView(largeFingerprint, makeParams(dp(124), dp(124), 0, dp(8)));

        LinearLayout authActions = new LinearLayout(context);
        authActions.setGravity(Gravity.CENTER);
        Button retryAuth = createButton("Повторить запрос", 0xFF94A28F);
        retryAuth.setTextSize(11);
        retryAuth.setPaintFlags(retryAuth.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        retryAuth.setOnClickListener(v -> {
            if (scanAction != null) scanAction.run();
        });
        authActions.addView(retryAuth, makeParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), 0, 0));
        authActions.addView(new Space(context), new LinearLayout.LayoutParams(dp(20), 1));
        Button useFallback = createButton("Ввести код-пароль", 0xFF94A28F);
        useFallback.setTextSize(11);
        useFallback.setPaintFlags(useFallback.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The tag lets showFingerprintState find this button with findViewWithTag to show or hide it.
        useFallback.setTag("fallback");
        // fallbackAction runs first; showPinState then switches to the keypad only if
        // fallbackEnabled is set.
        useFallback.setOnClickListener(v -> {
            if (fallbackAction != null) fallbackAction.run();
            showPinState();
        });
        authActions.addView(useFallback, makeParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), 0, 0));
        fingerprintPanel.addView(authActions, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, dp(6), 0));
        contentLayout.addView(fingerprintPanel, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));

        forgotView = createTextView("Забыли код-пароль?", 12, 0xFF94A28F);
        forgotView.setMinHeight(dp(44));
        forgotView.setGravity(Gravity.CENTER);
        forgotView.setOnClickListener(v -> {
            if (forgotAction != null) forgotAction.run();
        });
        contentLayout.addView(forgotView, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, dp(16), 0));

        TextView securityNote = createTextView("Защищено на этом устройстве", 10, 0xFF64745C);
        contentLayout.addView(securityNote, makeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, dp(12), 0));

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshDots();
                // Fires only at exactly six characters. The length caps stop a seventh digit, and
                // if input is locked when the sixth arrives, that code is not submitted and stays
                // in the buffer.
                if (s.length() == 6 && !inputLocked && PinPadView.this.codeListener != null) {
                    PinPadView.this.codeListener.accept(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Draws six empty dots and sets the initial description before any input.
        refreshDots();
    }

    private TextView createTextView(String text, int sp, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    private void attachPressAnimation(View view) {
        // The listener only animates and returns false, so the view's own click handling and
        // ripple still run.
        view.setOnTouchListener((target, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Only views whose image is an IconDrawable restart the tracing; buttons only
                // scale.
                if (target instanceof ImageView && ((ImageView) target).getDrawable() instanceof IconDrawable) {
                    ((IconDrawable) ((ImageView) target).getDrawable()).startAnimation();
                }
                target.animate().scaleX(0.93f).scaleY(0.93f).setDuration(75).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                target.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
            }
            return false;
        });
    }

    /**
     * Strokes one of three outlines in a 48x48 unit space scaled to its bounds. lockIcon selects
     * the padlock, animating selects the fingerprint ridges, and neither selects the outline with
     * a cross used on the delete key. Only the fingerprint version animates.
     */
    static final class IconDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final boolean animating;
        private final boolean lockIcon;
        /**
         * Starts at 1 so the icon is drawn in full until startAnimation runs.
         */
        private float progress = 1f;
        private ValueAnimator animator;

        IconDrawable(boolean animating, boolean lockIcon, int color) {
            this.animating = animating;
            this.lockIcon = lockIcon;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void startAnimation() {
            if (!animating) return;
            // Cancelling the running animator before starting a new one keeps two animators from
            // fighting over progress on repeated presses.
            if (animator != null) animator.cancel();
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(520);
            animator.setInterpolator(new DecelerateInterpolator(1.3f));
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                invalidateSelf();
            });
            animator.start();
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Maps the 48-unit drawing space onto the bounds; e.g. 96x96px bounds scale every
            // coordinate by 2.
            canvas.scale(getBounds().width() / 48f, getBounds().height() / 48f);
            Path path = new Path();
            if (lockIcon) {
                canvas.drawRoundRect(12, 21, 36, 43, 4, 4, paint);
                path.moveTo(16, 21);
                path.lineTo(16, 14);
                path.cubicTo(16, 3, 32, 3, 32, 14);
                path.lineTo(32, 21);
                path.moveTo(24, 29);
                path.lineTo(24, 34);
            } else if (animating) {
                path.moveTo(10, 18); path.cubicTo(14, 6, 34, 6, 38, 19);
                path.moveTo(6, 23); path.cubicTo(6, -2, 42, -2, 42, 23);
                path.moveTo(15, 21); path.cubicTo(15, 10, 33, 10, 33, 22); path.cubicTo(33, 32, 31, 37, 27, 43);
                path.moveTo(10, 25); path.cubicTo(10, 33, 9, 37, 6, 42);
                path.moveTo(15, 26); path.cubicTo(15, 34, 14, 39, 12, 44);
                path.moveTo(20, 22); path.cubicTo(20, 17, 28, 17, 28, 22); path.cubicTo(28, 32, 27, 37, 23, 43);
                path.moveTo(21, 27); path.cubicTo(21, 33, 20, 39, 18, 43);
                path.moveTo(38, 25); path.cubicTo(38, 30, 37, 35, 35, 40);
            } else {
                path.moveTo(17, 10); path.lineTo(40, 10); path.lineTo(44, 14); path.lineTo(44, 34);
                path.lineTo(40, 38); path.lineTo(17, 38); path.lineTo(3, 24); path.close();
                path.moveTo(23, 18); path.lineTo(35, 30);
                path.moveTo(35, 18); path.lineTo(23, 30);
            }
            // The full path is drawn once progress reaches 1, and also for icons that do not
            // animate.
            if (animating && progress < 1f) {
                // Trace each contour progressively, later contours slightly delayed
                PathMeasure measure = new PathMeasure(path, false);
                Path segment = new Path();
                int contour = 0;
                do {
                    // Each contour gets its own traced fraction, with later contours slightly
                    // behind. At progress 0.5, contour 0 shows 0.675 of its length and contour 3
                    // shows 0.675-0.105=0.57. Contour 0 completes once progress passes about 0.74,
                    // and values are clamped to 0..1.
                    float local = Math.max(0f, Math.min(1f, progress * 1.35f - contour * 0.035f));
                    // startWithMoveTo true keeps each contour's piece separate inside the one
                    // segment path instead of joining them with lines.
                    measure.getSegment(0, measure.getLength() * local, segment, true);
                    contour++;
                } while (measure.nextContour());
                canvas.drawPath(segment, paint);
            } else {
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Translucent because only strokes are drawn over a clear background.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private View createScannerKey(boolean fingerprint) {
        ImageView key = new ImageView(getContext());
        key.setImageDrawable(new IconDrawable(fingerprint, false, fingerprint ? 0xFFB4ED65 : 0xFF94A28F));
        key.setPadding(dp(24), dp(20), dp(24), dp(20));
        key.setBackground(createKeyBackground(false));
        attachPressAnimation(key);
        return key;
    }

    /**
     * Draws the logo backing: a rounded rectangle with top corner radii of 38% and bottom radii of
     * 67% of its height, filled with a three-stop vertical gradient and outlined by a two-colour
     * gradient stroke.
     */
    static final class ShieldDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The rectangle is inset 1-2px from the bounds so the 1.5px stroke is not clipped at
            // the edges.
            RectF rect = new RectF(bounds.left + 1, bounds.top + 2, bounds.right - 1, bounds.bottom - 1);
            float height = rect.height();
            Path path = new Path();
            float top = height * 0.38f;
            float bottom = height * 0.67f;
            // The radii array holds x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so the first four values use the top radius and the last four the
            // bottom one.
            path.addRoundRect(rect, new float[]{top, top, top, top, bottom, bottom, bottom, bottom},
                    Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    new int[]{0xFF080E0A, 0xFF18231A, 0xFF111912},
                    new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    0xFF2B3B2C, 0xFF080D09, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
            // Clears the shader so the shared paint does not keep the last gradient between draws.
            paint.setShader(null);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; e.g. 11dp at density 2.75 gives 30.25, stored as
        // 30.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private View createDigitKey(int digit) {
        Button button = createButton(String.valueOf(digit), 0xFFF0F5ED);
        button.setTextSize(28);
        button.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        button.setBackground(createKeyBackground(false));
        attachPressAnimation(button);
        button.setOnClickListener(v -> {
            // Appends only while fewer than six digits are present, and the haptic tick is given
            // only when the digit is accepted.
            if (!inputLocked && codeInput.length() < 6) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                codeInput.append(String.valueOf(digit));
            }
        });
        return button;
    }

    /**
     * Sets only top and bottom margins; the side spacing comes from the content padding.
     */
    private LinearLayout.LayoutParams makeParams(int width, int height, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(0, top, 0, bottom);
        return params;
    }

    /**
     * Removes the default minimum sizes, padding, state-list animator and background so the button
     * sizes to its text and shows as plain text.
     */
    private Button createButton(String text, int color) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * Resets the status colour on every text change. This is why showError clears the code before
     * setting its warning colour; reversing those steps would have the clear undo the colour.
     */
    private void refreshDots() {
        statusView.setTextColor(0xFF94A28F);
        int count = codeInput.length();
        for (int i = 0; i < 6; i++) {
            // Builds a new oval for each dot: filled and green-stroked for entered digits, hollow
            // with a dim stroke for the rest.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i < count ? 0xFFB4ED65 : 0x00000000);
            dot.setStroke(dp(1), i < count ? 0xFFB4ED65 : 0xFF52644B);
            dots[i].setBackground(dot);
            // Only the dot at index count-1 pops, and only when the length grew. E.g. going from 2
            // to 3 digits animates dot 2 to 1.4x and then 1.1x, while a deletion falls to the else
            // branch.
            if (i == count - 1 && count > filledCount) {
                // Newly entered digit: pop up, then settle to the filled size
                View target = dots[i];
                target.animate().scaleX(1.4f).scaleY(1.4f).setDuration(75).withEndAction(() ->
                        target.animate().scaleX(1.1f).scaleY(1.1f).setDuration(120).start()).start();
            } else {
                // Filled dots settle at 1.1x and empty ones at 1x, so a deleted digit's dot
                // shrinks back.
                dots[i].animate().scaleX(i < count ? 1.1f : 1f)
                        .scaleY(i < count ? 1.1f : 1f).setDuration(100).start();
            }
        }
        // Stored after the loop so the comparison above always uses the previous length.
        filledCount = count;
        dotsRow.setContentDescription("Введено " + count + " из 6 цифр");
    }

    /**
     * The ripple is clipped to the white rounded mask. Keys get a clear 24dp-corner surface, and
     * the fingerprint variant gets a filled 70dp-corner surface with a 1dp stroke.
     */
    private Drawable createKeyBackground(boolean fingerprint) {
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(fingerprint ? 0xFF15200F : 0x00000000);
        surface.setCornerRadius(dp(fingerprint ? 70 : 24));
        if (fingerprint) surface.setStroke(dp(1), 0xFF405633);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(dp(fingerprint ? 70 : 24));
        return new RippleDrawable(ColorStateList.valueOf(0x33B4ED65), surface, mask);
    }

    /**
     * Switches to the fingerprint layout and shows the spacer. The tagged fallback button appears
     * only when fallbackEnabled is set, and the forgot link takes its place otherwise, so exactly
     * one of the two is shown.
     */
    void showFingerprintState() {
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        spacer.setVisibility(View.VISIBLE);
        titleView.setTextSize(30);
        titleView.setText("С возвращением");
        subtitleView.setText("Рады снова вас видеть");
        statusView.setText("Отпечаток пальца");
        dotsRow.setVisibility(GONE);
        keypad.setVisibility(GONE);
        fingerprintPanel.setVisibility(VISIBLE);
        View deviceFallback = fingerprintPanel.findViewWithTag("fallback");
        deviceFallback.setVisibility(fallbackEnabled ? VISIBLE : GONE);
        forgotView.setText("Не удаётся войти?");
        forgotView.setVisibility(fallbackEnabled ? GONE : VISIBLE);
    }

    void showPinState() {
        // Without fallback the view stays in its current layout; so setState with neither scanner
        // nor fallback leaves the layout as it was.
        if (!fallbackEnabled) return;
        contentLayout.setGravity(Gravity.CENTER);
        spacer.setVisibility(GONE);
        titleView.setTextSize(23);
        forgotView.setVisibility(VISIBLE);
        titleView.setText("Введите код-пароль");
        subtitleView.setText("Ваши чаты под защитой");
        statusView.setText("Введите 6 цифр");
        dotsRow.setVisibility(VISIBLE);
        keypad.setVisibility(VISIBLE);
        fingerprintPanel.setVisibility(GONE);
        forgotView.setText("Забыли код-пароль?");
        // Child 0 of the last row is the small scanner key. INVISIBLE rather than GONE keeps its
        // slot, so 0 and delete stay in their columns.
        LinearLayout lastRow = (LinearLayout) keypad.getChildAt(3);
        lastRow.getChildAt(0).setVisibility(scanAvailable ? VISIBLE : INVISIBLE);
    }

    void setTitles(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    /**
     * Dims the whole keypad while locked; the flag itself is what blocks input.
     */
    void setInputLocked(boolean locked) {
        inputLocked = locked;
        keypad.setAlpha(locked ? 0.45f : 1f);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys count only in the keypad layout with fallback on and input unlocked;
        // anything else goes to the default handling.
        if (fallbackEnabled && !inputLocked && keypad.getVisibility() == VISIBLE) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && codeInput.length() < 6) {
                // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
                // digit; the six-digit cap matches the on-screen keys.
                codeInput.append(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL && codeInput.length() > 0) {
                codeInput.setText(codeInput.getText().toString().substring(0, codeInput.length() - 1));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (contentLayout != null) {
            // Makes the column at least as tall as this view, so the weighted spacer has height to
            // fill inside the ScrollView.
            contentLayout.setMinimumHeight(h);
        }
    }

    /**
     * The flags are set before clearing and switching because showFingerprintState and showPinState
     * read them. Clearing first runs the watcher with an empty code, resetting the dots and the
     * status colour.
     */
    void setState(boolean fallbackAvailable, boolean scannerAvailable) {
        fallbackEnabled = fallbackAvailable;
        scanAvailable = scannerAvailable;
        codeInput.setText("");
        if (scannerAvailable) showFingerprintState();
        else showPinState();
    }

    void showError(String message) {
        // Clearing also resets filledCount through refreshDots, so the next digit pops from the
        // first dot.
        codeInput.setText("");
        statusView.setTextColor(0xFFE6AC93);
        statusView.setText(message);
        // REJECT is available from API 30; older versions fall back to the long-press pattern.
        performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS);
        // Shakes the dots left 5dp, right 5dp and back to 0 over about 200ms, each step started
        // from the previous step's end action.
        dotsRow.animate().translationX(dp(-5)).setDuration(60).withEndAction(() ->
                dotsRow.animate().translationX(dp(5)).setDuration(70).withEndAction(() ->
                        dotsRow.animate().translationX(0).setDuration(70).start()).start()).start();
    }

    void setForgotLabel(String label) {
        forgotView.setText(label);
    }

    /**
     * Only stored here; it runs when the user taps the fallback button, before the keypad is
     * shown.
     */
    void setFallbackAction(Runnable action) {
        fallbackAction = action;
    }
}
