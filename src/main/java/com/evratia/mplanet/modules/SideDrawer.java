/*
 * Hosts a right-side menu web view around the activity's content. It moves the window's decor
 * content into an above layer and adds a behind layer holding the menu, whose scrollX is animated
 * with a Scroller. ScrollX 0 shows the menu, and scrollX equal to minus the menu's measured width
 * moves it off screen and counts as closed. onMeasure records that width, and computeScroll steps
 * each animation and hides the menu once it is closed. Touches drive the drag handler only while
 * the menu is visible, and the constructor starts a close animation, so the menu slides away at
 * startup.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.evratia.mplanet.bridge.ScriptBridge;
import com.evratia.mplanet.common.ComWebView;

import org.json.JSONObject;

public class SideDrawer extends FrameLayout {
    private final Window mWindow;
    
    /**
     * Receives the activity's original content view in the constructor.
     */
    private final ViewGroup mAboveView;
    
    /**
     * Its scrollX is the single state behind open, closed and dragging.
     */
    private final BehindLinearLayout mBehindView;
    
    private Rect mRightPaddingRect;
    private View mRightBehindView;
    private final LinearLayout mRightBehindBase;
    /**
     * Set in onMeasure; it is 0 until the first measure pass, so before then isClosed holds only
     * at scrollX 0.
     */
    private int mRightBehindViewWidth;
    /**
     * ACTION_DOWN records x and allows a drag unless the menu is fully closed. ACTION_MOVE scrolls
     * by the finger's movement, clamped to the range from -width to 0. ACTION_UP animates to open
     * or closed depending on the direction of the last move.
     */
    private DragAction mRightDragAction = new DragAction() {
        public boolean onTouchEvent(MotionEvent ev) {
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            
            switch(action) {
                case MotionEvent.ACTION_DOWN: {
                    float x = ev.getX();
                    mRightDragAction.mLastMotionX = x;
                    mRightDragAction.mDraggable = mBehindView.getScrollX() != (-mRightBehindViewWidth);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!mRightDragAction.mDraggable) break;
                    
                    final float x = ev.getX();
                    // Negated so that moving the finger right gives a negative dx, which scrolls
                    // toward -width, the closed side.
                    final float dx = -(x - mRightDragAction.mLastMotionX);
                    final int scrollX = mBehindView.getScrollX();
                    mRightDragAction.mOpening = x < mRightDragAction.mLastMotionX;
                    mRightDragAction.mLastMotionX = x;

                    // With width 600 and scrollX -100, a 150 px move to the left gives dx 150 and
                    // rdx 50; because rdx is above 0, the layer is pinned at 0 (fully open)
                    // instead of going past it.
                    final float rdx = scrollX + dx;
                    if (rdx > 0) {
                        mBehindView.scrollTo(0, 0);
                    } else if (rdx > -mRightBehindViewWidth) {
                        mBehindView.scrollBy((int) dx, 0);
                    } else {
                        mBehindView.scrollTo(-mRightBehindViewWidth, 0);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (!mRightDragAction.mDraggable) break;
                    
                    final int oldX = mBehindView.getScrollX();
                    
                    int dx;
                    // A last move to the left snaps open to 0, and anything else snaps closed. For
                    // example, with oldX -200 and width 600, closing uses dx = -600 + 200 = -400.
                    if (mRightDragAction.mOpening) {
                        dx = -oldX;
                    } else {
                        dx = -mRightBehindViewWidth - oldX;
                    }
                    
                    mScroller.startScroll(oldX, 0, dx, 0, mDurationRight);
                    invalidate();
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
    };

    private int mDurationLeft;
    private int mDurationRight;

    private Scroller mScroller;

    private abstract class DragAction {
        private float mLastMotionX = 0;
        private boolean mOpening = false;
        private boolean mDraggable = false;

        public abstract boolean onTouchEvent(MotionEvent ev);
    }

    public SideDrawer(Activity act) {
        // Uses a decelerating interpolator with factor 0.9 and a 180 ms duration.
        this(act, new DecelerateInterpolator(0.9f), 180);
    }

    public SideDrawer(Activity act, Interpolator interpolator, int duration) {
        super(act.getApplicationContext());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Used only for the startup close animation below.
        int deviceWidth = displayMetrics.widthPixels;

        Context context = act.getApplicationContext();
        
        mDurationLeft = duration;
        mDurationRight = duration;

        mWindow = act.getWindow();
        mScroller = new Scroller(context, interpolator);
        mBehindView = new BehindLinearLayout(context);
        mBehindView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehindView.setOrientation(LinearLayout.HORIZONTAL);

        mBehindView.setBackgroundColor(Color.TRANSPARENT);

        mRightBehindBase = new BehindLinearLayout(context);
        mRightBehindBase.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mBehindView.addView(mRightBehindBase, llp);

        mAboveView = new FrameLayout(context);
        mAboveView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAboveView.setBackgroundColor(Color.TRANSPARENT);

        // Move the window's content under this drawer
        final ViewGroup decor = (ViewGroup) mWindow.getDecorView();
        final ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);

        // The child must leave the decor before it can join another parent; the decor's background
        // is copied onto it so the content keeps the window background.
        decor.removeView(decorChild);
        decorChild.setBackgroundDrawable(decor.getBackground());
        mAboveView.addView(decorChild);
        // The drawer takes the child's place in the decor. Because FrameLayout draws later
        // children on top, the behind layer added second is drawn over the content layer.
        decor.addView(this);
        this.requestLayout();
        addView(mAboveView);
        addView(mBehindView);
        
        RelativeLayout.LayoutParams rlps;
        rlps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        JSONObject jsonObject = new JSONObject();
        // The menu web view gets an empty JSON object and a ScriptBridge exposed as "android", and
        // loads sidemenu.html from the app's assets.
        ComWebView rightSideMenuView = new ComWebView(act, jsonObject);
        
        ScriptBridge rightScriptBridge = new ScriptBridge(act, rightSideMenuView);
        rightSideMenuView.addJavascriptInterface(rightScriptBridge, "android");
        rightSideMenuView.setBackgroundColor(Color.TRANSPARENT);
        rightSideMenuView.loadUrl("file:///android_asset/www/sidemenu.html");
        mRightBehindBase.addView(rightSideMenuView, rlps);

        // Starts at scrollX 0 (open) and moves by -deviceWidth. computeScroll hides the menu at
        // the end only if that position equals minus the measured menu width.
        mScroller.startScroll(0, 0, -deviceWidth, 0, mDurationRight);
        invalidate();
    }
    
    /**
     * Returns the right behind view.
     */
    public View getRightBehindView() {
        // The menu web view is the only child ever added to the base.
        return mRightBehindBase.getChildAt(0);
    }
    public void setScrollInterpolator(Interpolator interpolator) {
        // computeScroll steps only the current Scroller, so an animation running on the replaced
        // one stops being stepped.
        mScroller = new Scroller(getContext(), interpolator);
    }
    public void setAnimationDuration(int duration) {
        setAnimationDurationLeft(duration);
        setAnimationDurationRight(duration);
    }
    public void setAnimationDurationLeft(int duration) {
        mDurationLeft = duration;
    }
    public void setAnimationDurationRight(int duration) {
        mDurationRight = duration;
    }
    /**
     * Calls the page's pageInit with an empty string instead of reloading the URL.
     */
    public void reloadBehindView(){
        ((WebView) getRightBehindView()).loadUrl("javascript:pageInit('');");
    }
    
    public void closeRightSide() {
        final int oldX = mBehindView.getScrollX();
        // Animates from the current position to -width, whatever the starting point.
        mScroller.startScroll(oldX, 0, -mRightBehindViewWidth - oldX, 0, mDurationRight);
        invalidate();
    }

    public void openRightSide() {
        mRightBehindBase.setVisibility(View.VISIBLE);
        final int oldX = mBehindView.getScrollX();
        // The shift is always one full width, so it ends at 0 only when it starts from the closed
        // position -width.
        mScroller.startScroll(oldX, 0, mRightBehindViewWidth, 0, mDurationRight);
        invalidate();
    }
    
    public void toggleDrawer() {
        toggleRightDrawer();
    }

    public void toggleRightDrawer() {
        // Only exactly -width counts as closed, so a partly open menu is closed by a toggle.
        if (isClosed()) {
            openRightSide();
        } else {
            closeRightSide();
        }
    }
    public boolean isClosed() {
        return mBehindView != null
                && mBehindView.getScrollX() == -mRightBehindViewWidth;
    }
    private boolean isRightSideOpened() {
        // Visibility stands for the opened state: openRightSide sets VISIBLE and computeScroll
        // sets GONE once the menu is closed.
        return mRightBehindBase.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Read again on every measure pass, so the closed position follows the menu's current
        // measured width.
        mRightBehindViewWidth = mRightBehindBase.getMeasuredWidth();
        
        final ViewGroup decor = (ViewGroup) mWindow.getDecorView();
        final Rect r = new Rect();
        decor.getWindowVisibleDisplayFrame(r);
    }
    
    @Override
    public void computeScroll() {
        // Each frame moves the behind layer to the scroller's position and invalidates, which
        // brings another computeScroll until the animation ends.
        if (mScroller.computeScrollOffset()) {
            mBehindView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        } else {
            // Once the layer is idle at the closed position, the menu becomes GONE, which turns
            // isRightSideOpened false and stops drag handling.
            if (mBehindView.getScrollX() == (-mRightBehindViewWidth)) {
                mRightBehindBase.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach this view are always consumed; while the menu is hidden they are
        // simply ignored.
        if (isRightSideOpened()){
            return mRightDragAction.onTouchEvent(ev);
        }
        return true;
    }
    
    @SuppressLint("ViewConstructor")
    private class BehindLinearLayout extends LinearLayout {

        public BehindLinearLayout(Context context) {
            super(context);
        }

        public void fitDisplay(Rect insets) {
            // Pads the outer mBehindView rather than this instance, then requests layout on this
            // instance.
            mBehindView.setPadding(insets.left, insets.top, 0, 0);
            requestLayout();
        }
    }

    @SuppressLint("ViewConstructor")
    private class OverlayView extends View {
        private static final float CLICK_RANGE = 3.0f;

        private float mDownX;
        private float mDownY;
        private OnClickListener mClickListener;

        public OverlayView(Context context) {
            super(context);
        }

        @Override
        public void setOnClickListener(OnClickListener listener) {
            mClickListener = listener;
            super.setOnClickListener(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Changes the event in place, so the y read below is already 0 and the vertical part
            // of the click check always passes.
            ev.setLocation(ev.getX(), 0);
            SideDrawer.this.onTouchEvent(ev);

            final int action = ev.getAction() & MotionEvent.ACTION_MASK;
            final float x = ev.getX();
            final float y = ev.getY();
            if (action == MotionEvent.ACTION_DOWN) {
                mDownX = x;
                mDownY = y;
            } else if (action == MotionEvent.ACTION_UP) {
                if (mClickListener != null && Math.abs(mDownX - x) < CLICK_RANGE
                        && Math.abs(mDownY - y) < CLICK_RANGE) {
                    mClickListener.onClick(this);
                }
            }
            return true;
        }
    }
}
