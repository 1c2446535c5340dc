/*
 * Combines a drawn progress dial, with the same geometry as the button variant, with child views
 * for a push request: title, message, status icon, animated check, loading bar, an optional
 * fingerprint tip and an optional enable-push button. The constructors create the children and
 * queue posted runnables that add them, with the message added first so title, icon, check and
 * loading bar can be constrained around it. start fills title, message and max, setProgress
 * advances the arc, setStatus animates the outcome and later shows the icon, and reset clears it
 * all. The top dot is drawn only while both title and message are set and hiddenPoint has not been
 * called.
 */
package com.miterio.idexpert_c.model.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.otp.SettingsFragment;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.PushData;

public class PushProgressView extends ConstraintLayout {
    /**
     * The ring length is progress/max; both are long here, but setProgress narrows progress
     * through int.
     */
    private long max = 30;
    private long progress = 0;
    private int lineColor = Color.rgb(39, 120, 185);
    private final int white = Color.rgb(255, 255, 255);
    private final int shadow = Color.rgb(204, 204, 204);
    private final int black = Color.rgb(0, 0, 0);
    private RectF mRect = new RectF();
    private Context context;
    /**
     * Static and shared by every instance; onDraw resets it to 0.75 on tablets and 1 otherwise
     * before any geometry is computed.
     */
    private static float radiusScale = 1;
    private TextView tvTitle, tvMessage, tvUseFingerTip;
    private ProgressBar pbLoading;
    private CheckView cvStatus;
    private ImageView imgStatus;
    private String title, message;
    /**
     * Set by hiddenPoint and never cleared in this class, reset included.
     */
    private boolean isHiddenPoint = false;
    /**
     * Null until setEnabledPushButton first creates it; the hide and show methods do nothing while
     * it is null.
     */
    private Button btnEnablePush;

    public PushProgressView(Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }

    public PushProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr); this.context = context;
        initViews(context);
    }

    public PushProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    private Paint createPaint(int strokeWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    private void drawBackground(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(white);
        paint.setShadowLayer(16, 0, 1, shadow);

        //取得距離
        int radius = (int) ((getShort() / 2) * 0.83 * radiusScale);
        //圓心為畫面中央
        int center = getWidth() / 2;
        //畫一個圓形
        canvas.drawCircle(center, getHeight() / 2, radius, paint);
    }

    private void drawPoint(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(lineColor);

        int point = (int) (35 * radiusScale);
        canvas.drawCircle((int) mRect.centerX(), (int) mRect.top, point, paint);
    }

    private void drawProgress(Canvas canvas) {
        Paint paint = createPaint(30);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Sweeps counter-clockwise from 12 o'clock: progress 10 of max 30 gives -120 degrees.
        canvas.drawArc(mRect, 270, ((float) progress / max) * -360, false, paint);
    }

    private void drawProgressPath(Canvas canvas) {
        Paint paint = createPaint(5);
        canvas.drawArc(mRect, 0, 360, false, paint);
    }

    /**
     * Converts dp to px with rounding: a density of 2.75 turns 50 dp into 137.5 + 0.5 = 138 px.
     */
    private int getDpSize(int size) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (size * scale + 0.5f);
    }

    /**
     * 初始化推播進度說明文字
     */
    private void initMessage() {
        // Posted, so the work runs later on the UI thread; because initViews posts this before the
        // other init runnables, tvMessage is already a child when they constrain views to its id.
        post(() -> {
            tvMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvMessage.setTextSize(16);
            tvMessage.setTypeface(null, Typeface.BOLD);
            tvMessage.setTextColor(black);

            addView(tvMessage);

            ConstraintSet set = new ConstraintSet();

            // Cloning copies the current children's constraints, so applyTo keeps the existing
            // layout and only adds these connections.
            set.clone(this);

            set.connect(tvMessage.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);

            set.connect(tvMessage.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);

            set.connect(tvMessage.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP);

            set.connect(tvMessage.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM);

            // Constrained on all four sides with bias 0.5, the message sits centred in the layout.
            set.setVerticalBias(tvMessage.getId(), 0.5F);

            set.applyTo(this);
        });
    }

    private void initRect() {
        //計算mRect的幾何範圍，目的是要取得一個正方形
        int min = (int) ((getShort() - 80) * radiusScale);
        //取得中間位置
        int left = (getWidth() - min) / 2;
        int top = (getHeight() - min) / 2;

        mRect.set(left, top, left + min, top + min);
    }

    /**
     * 初始化ComponentView
     *
     * @param context 上下文
     */
    private void initViews(Context context) {
        // Each child gets a generated id because ConstraintSet connections are keyed by view id.
        tvTitle = new TextView(context);
        tvTitle.setId(generateViewId());
        tvMessage = new TextView(context);
        tvMessage.setId(generateViewId());
        imgStatus = new ImageView(context);
        imgStatus.setId(generateViewId());
        cvStatus = new CheckView(context);
        cvStatus.setId(generateViewId());
        tvUseFingerTip = new TextView(context);
        tvUseFingerTip.setId(generateViewId());
        // The horizontal style makes the bar a flat line; showLoading toggles its indeterminate
        // mode.
        pbLoading = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        pbLoading.setId(generateViewId());

        // The order of these calls fixes the order of the posted runnables, and initMessage must
        // come first.
        initMessage();
        initTitle();
        initStatus();
        initCheckView();
        initLoading();
    }

    /**
     * "confirm" and "cancel" each have their own icon, and any other string uses the default; a
     * null status throws, because a switch on a String calls hashCode.
     */
    private void setRecordImage(String status) {
        int iconId;
        switch (status) {
            case "confirm":
                iconId = R.drawable.twelve;
                break;
            case "cancel":
                iconId = R.drawable.eleven;
                break;
            default:
                iconId = R.drawable.thirteen;
                break;
        }
        imgStatus.setImageResource(iconId);
    }

    /**
     * 清除標語
     */
    public void cleanFingerTip() {
        // Hides the tip but keeps it as a child; only reset removes it.
        tvUseFingerTip.setText("");
        tvUseFingerTip.setVisibility(GONE);
        // A transparent colour resource clears the status icon without removing the ImageView.
        imgStatus.setImageResource(android.R.color.transparent);
    }

    public String getMessage() {
        return message;
    }

    /**
     * The subtraction cancels, so the result equals this view's own height; the parent must be a
     * non-null ViewGroup.
     */
    public int getParentHeight() {
        ViewGroup parent = (ViewGroup) getParent();
        int parentHeight = parent.getHeight();
        return parentHeight - (parentHeight - this.getHeight());
    }

    public int getParentWidth() {
        ViewGroup parent = (ViewGroup) getParent();
        int parentWidth = parent.getWidth();
        return parentWidth - (parentWidth - this.getWidth());
    }

    public long getProgress() {
        return progress;
    }

    /**
     * Returns the smaller side, e.g. 1080x600 gives 600; the dial's radii and square derive from
     * it.
     */
    public int getShort() {
        int width = getParentWidth();
        int height = getParentHeight();

        if (width > height)
            return height;

        return width;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 隱藏Point
     */
    public void hiddenPoint() {
        isHiddenPoint = true;
    }

    public void hideEnablePushButton() {
        // INVISIBLE keeps the button's layout space, and disabling it makes it ignore clicks.
        if (btnEnablePush != null) {
            btnEnablePush.setVisibility(INVISIBLE);
            btnEnablePush.setEnabled(false);
        }
    }

    /**
     * 初始化打勾圖示
     */
    public void initCheckView() {
        post(() -> {
            addView(cvStatus);
            // Sizing happens after addView because the layout params exist only then; the check is
            // a 50 dp square.
            cvStatus.getLayoutParams().height = getDpSize(50);
            cvStatus.getLayoutParams().width = getDpSize(50);

            ConstraintSet set = new ConstraintSet();

            set.clone(this);

            set.connect(cvStatus.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);

            set.connect(cvStatus.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);

            // The check, status icon and loading bar share this same anchor 20 px below the
            // message, so they overlap and their visibility decides which one shows.
            set.connect(cvStatus.getId(), ConstraintSet.TOP, tvMessage.getId(), ConstraintSet.BOTTOM);

            set.setMargin(cvStatus.getId(), ConstraintSet.TOP, 20);

            set.applyTo(this);
        });
    }

    /**
     * 初始化LoadingBar
     */
    public void initLoading() {
        post(() -> {
            addView(pbLoading);
            // Starts hidden; showLoading(true) makes it visible.
            pbLoading.setVisibility(GONE);
            pbLoading.setIndeterminate(false);
            pbLoading.getLayoutParams().width = getDpSize(100);

            ConstraintSet set = new ConstraintSet();

            set.clone(this);

            set.connect(pbLoading.getId(), ConstraintSet.START, getId(), ConstraintSet.START);

            set.connect(pbLoading.getId(), ConstraintSet.END, getId(), ConstraintSet.END);

            set.connect(pbLoading.getId(), ConstraintSet.TOP, tvMessage.getId(), ConstraintSet.BOTTOM);

            set.setMargin(pbLoading.getId(), ConstraintSet.TOP, 20);

            set.applyTo(this);
        });
    }

    /**
     * 初始化推播狀態圖像
     */
    public void initStatus() {
        post(() -> {
            addView(imgStatus);
            imgStatus.getLayoutParams().height = getDpSize(50);
            imgStatus.getLayoutParams().width = getDpSize(50);

            ConstraintSet set = new ConstraintSet();

            set.clone(this);

            set.connect(imgStatus.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);

            set.connect(imgStatus.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);

            set.connect(imgStatus.getId(), ConstraintSet.TOP, tvMessage.getId(), ConstraintSet.BOTTOM);

            set.setMargin(imgStatus.getId(), ConstraintSet.TOP, 20);

            set.applyTo(this);
        });
    }

    /**
     * 初始化推播訊息標題
     */
    public void initTitle() {
        post(() -> {
            tvTitle.setTextSize(16);
            tvTitle.setTypeface(null, Typeface.BOLD);

            addView(tvTitle);

            ConstraintSet set = new ConstraintSet();

            set.clone(this);

            set.connect(tvTitle.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);

            set.connect(tvTitle.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);

            // The title hangs above the message with a 20 px gap.
            set.connect(tvTitle.getId(), ConstraintSet.BOTTOM, tvMessage.getId(), ConstraintSet.TOP);

            set.setMargin(tvTitle.getId(), ConstraintSet.BOTTOM, 20);

            set.applyTo(this);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The scale is set first so that initRect and every radius in this frame use it.
        if (SettingsFragment.isTablet(context)) radiusScale = (float) 0.75;
        else radiusScale = 1;

        // mRect is rebuilt every frame from the current size before the ring and dot read it.
        initRect();

        drawBackground(canvas);
        drawProgressPath(canvas);
        //有值才畫
        if (title != null && message != null && !isHiddenPoint)
            drawPoint(canvas);
        drawProgress(canvas);

        // Children are drawn after onDraw, so the texts and icons appear over the dial.
        super.onDraw(canvas);
    }

    /**
     * The flag only chooses between VISIBLE and INVISIBLE for the status icon; INVISIBLE keeps its
     * layout space.
     */
    public void recordStatus(boolean focusable) {
        if (focusable)
            imgStatus.setVisibility(VISIBLE);
        else
            imgStatus.setVisibility(INVISIBLE);
    }

    /**
     * 重置推播狀態，清空所有相關訊息
     */
    public void reset() {
        // Clears the check, the texts and the fields that onDraw tests, so the dot and arc vanish
        // on the next draw.
        cvStatus.uncheck();

        tvTitle.setText(null);
        tvMessage.setText(null);
        // Removing the tip view lets a later start with tip true add it again; addView on a view
        // that already has a parent throws.
        removeView(tvUseFingerTip);

        title = null;
        message = null;
        progress = 0;

        showLoading(false);
        // postInvalidate schedules the redraw that shows the empty ring now that progress is 0 and
        // title and message are null.
        postInvalidate();
        hideEnablePushButton();
    }

    /**
     * 建立並顯示啟用推播的按鈕
     */
    public void setEnabledPushButton(int id, OnClickListener onClickListener) {
        // Any previous button is removed first, so repeated calls leave a single button.
        if (btnEnablePush != null) {
            removeView(btnEnablePush);
            btnEnablePush = null;
        }
        btnEnablePush = new Button(getContext());
        btnEnablePush.setId(generateViewId());
        btnEnablePush.setTextColor(getContext().getColor(R.color.colorThree));
        btnEnablePush.setBackground(null);
        addView(btnEnablePush);

        // id is a string resource id for the button text.
        btnEnablePush.setText(id);
        btnEnablePush.setVisibility(VISIBLE);
        btnEnablePush.setEnabled(true);
        btnEnablePush.setOnClickListener(onClickListener);
        imgStatus.setImageResource(android.R.color.transparent);
        // The title is hidden and the icon cleared so the button stands alone under the message.
        tvTitle.setVisibility(INVISIBLE);
        ConstraintSet set = new ConstraintSet();

        set.clone(this);

        set.connect(btnEnablePush.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);

        set.connect(btnEnablePush.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);

        set.connect(btnEnablePush.getId(), ConstraintSet.TOP, tvMessage.getId(), ConstraintSet.BOTTOM);

        // Bound between the message and the bottom edge, a bias of 0.3 places it nearer the
        // message.
        set.connect(btnEnablePush.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM);

        set.setVerticalBias(btnEnablePush.getId(), 0.3F);

        set.applyTo(this);
    }

    /**
     * 設置標語
     *
     * @param fingerTip 標語
     */
    public void setFingerTip(String fingerTip) {
        // Only sets the text; visibility and placement come from start and cleanFingerTip.
        tvUseFingerTip.setText(fingerTip);
    }

    /**
     * 設置最大值
     *
     * @param max 最大值
     */
    public void setMax(long max) {
        this.max = max;
    }

    /**
     * 設置說明文字
     *
     * @param msg 說明文字
     */
    public void setMessage(String msg) {
        // Stored as well as shown, because onDraw checks the field when deciding whether to draw
        // the dot.
        message = msg;
        tvMessage.setText(message);
    }

    /**
     * 設置進度
     *
     * @param progress 進度
     */
    public void setProgress(long progress) {
        // Narrowed to int before storing, so values outside the int range wrap; invalidate must be
        // called on the UI thread.
        this.progress = (int) progress;
        invalidate();
    }

    /**
     * 設置推播狀態
     *
     * @param status 推播狀態
     */
    public void setStatus(String status, CheckHandler handler) {
        // The check animation starts at once; 1500 ms later the record icon appears and
        // handler.done runs. new Handler() binds to the calling thread's Looper, so the caller
        // needs one, and handler must be non-null.
        showCheck(status);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRecordImage(status);
                recordStatus(true);
                handler.done();
            }
        }, 1500);
    }

    /**
     * 設置標題
     *
     * @param title 標題
     */
    public void setTitle(String title) {
        this.title = title;
        tvTitle.setText(this.title);
        tvTitle.setVisibility(VISIBLE);
    }

    /**
     * 展示打勾動畫
     *
     * @param status 點擊狀態
     */
    public void showCheck(String status) {
        int color;
        // Any status other than "confirm" gets colorTwo and checkNo; a null status throws.
        if (status.equals("confirm")) {
            color = getResources().getColor(R.color.colorFive, null);
            cvStatus.changePaintColor(color);
            cvStatus.checkYes();
        } else {
            color = getResources().getColor(R.color.colorTwo, null);
            cvStatus.changePaintColor(color);
            cvStatus.checkNo();
        }
    }

    public void showEnablePushButton() {
        if (btnEnablePush != null) {
            btnEnablePush.setVisibility(VISIBLE);
            btnEnablePush.setEnabled(true);
        }
    }

    /**
     * 是否顯示LoadingBar
     *
     * @param show 是否顯示
     */
    public void showLoading(Boolean show) {
        // The Boolean is unboxed, so null throws; indeterminate mode is switched together with
        // visibility.
        if (show) {
            pbLoading.setVisibility(VISIBLE);
            pbLoading.setIndeterminate(true);
        } else {
            pbLoading.setVisibility(GONE);
            pbLoading.setIndeterminate(false);
        }
    }

    public void showNoPush() {
        // Re-applies the centred message constraints from initMessage and shows the no-push text;
        // the title and message fields stay unchanged.
        ConstraintSet set = new ConstraintSet();

        set.clone(this);

        set.connect(tvMessage.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);

        set.connect(tvMessage.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);

        set.connect(tvMessage.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP);

        set.connect(tvMessage.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM);

        set.setVerticalBias(tvMessage.getId(), 0.5F);

        set.applyTo(this);

        tvMessage.setText(R.string.no_push_message);
    }

    /**
     * 設置歷史紀錄狀態
     *
     * @param push        PushData
     * @param showMessage 是否顯示訊息視窗
     */
    public void showRecord(PushData push, boolean showMessage) {
        // Only the views change; the title and message fields are untouched, so the dot test in
        // onDraw is unaffected.
        tvTitle.setVisibility(VISIBLE);

        tvMessage.setText(push.getLocalize(getContext(), false));

        // Handled requests get a per-outcome colour, fixed title and icon, plus a toast when
        // showMessage is set; any other status shows the push's own title in colorOne with no
        // toast. getStatus must not return null.
        if (push.getStatus().equals("confirm")) {
            if (showMessage)
                Toast.makeText(context, context.getText(R.string.push_handled_toast), Toast.LENGTH_SHORT).show();

            tvTitle.setTextColor(getResources().getColor(R.color.colorFive, null));
            tvTitle.setText(R.string.push_confirmed_title);
            imgStatus.setImageResource(R.drawable.twelve);
        } else if (push.getStatus().equals("cancel")) {
            if (showMessage)
                Toast.makeText(context, context.getText(R.string.push_handled_toast), Toast.LENGTH_SHORT).show();

            tvTitle.setTextColor(getResources().getColor(R.color.colorTwo, null));
            tvTitle.setText(R.string.push_cancelled_title);
            imgStatus.setImageResource(R.drawable.eleven);
        } else {
            tvTitle.setTextColor(getResources().getColor(R.color.colorOne, null));
            tvTitle.setText(push.getTitle(getContext()));
            imgStatus.setImageResource(R.drawable.thirteen);
        }
    }

    public void start(String title, String message, long max, boolean tip) {
        // With tip, the fingerprint hint is added below the status icon; reset must have removed
        // it before another start with tip true.
        if (tip) {
            imgStatus.setImageResource(R.drawable.drawableSix);
            tvUseFingerTip.setText(R.string.use_finger_tip);
            tvUseFingerTip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvUseFingerTip.setVisibility(VISIBLE);
            addView(tvUseFingerTip);

            ConstraintSet set = new ConstraintSet();

            set.clone(this);
            set.connect(tvUseFingerTip.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START);
            set.connect(tvUseFingerTip.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END);
            set.connect(tvUseFingerTip.getId(), ConstraintSet.TOP, imgStatus.getId(), ConstraintSet.BOTTOM);

            set.applyTo(this);
        }

        // Setting title and message here makes both non-null, which lets onDraw draw the top dot
        // unless it was hidden.
        setTitle(title);
        setMessage(message);
        setMax(max);
    }

    /**
     * Callback that setStatus runs once the delayed status icon is shown.
     */
    public interface CheckHandler {
        void done();
    }
}
