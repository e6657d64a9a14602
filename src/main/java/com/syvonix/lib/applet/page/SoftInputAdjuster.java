/*
 * Keeps page content visible above the on-screen keyboard by padding views instead of letting the
 * window resize. A single static instance puts a global-layout listener on the activity's content
 * view; on each layout pass it measures how much of the content lies below the visible display
 * frame, and when that amount changes it computes the keyboard height and pads either each page's
 * current core layout or the content's first child. onPause removes the listener and clears page
 * padding, and onResume registers it again. The static application field, set on registration,
 * supplies the bar heights used as thresholds, so registration must come before any height is
 * computed.
 */
package com.syvonix.lib.applet.page;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.PageManager;
import com.syvonix.lib.applet.display.DeviceUtilsKt;

public class SoftInputAdjuster {

    private static final String TAG = SoftInputAdjuster.class.getSimpleName();
    /**
     * One instance is shared across activities; it is created lazily by attach, and onPause and
     * onResume do nothing until then.
     */
    private static SoftInputAdjuster instance = null;
    public static Application application;
    private boolean registered = false;
    private View contentView;
    private OnGlobalLayoutListener layoutListener;
    /**
     * Bar offset subtracted from the measured keyboard gap; it is captured when a navigation bar
     * view is found, or taken from the gap whenever no keyboard is showing.
     */
    private static int navBarHeight = 0;

    private SoftInputAdjuster() {

    }

    private void registerLayoutListener(Activity activity) {
        application = activity.getApplication();
        addLayoutListener(activity);
    }

    private int getContentInvisibleHeight(Window window) {
        return computeContentInvisibleHeight(window);
    }

    private int getKeyboardHeight(Window window) {
        return computeKeyboardHeight(window);
    }

    public static void attach(Activity activity) {

        if (instance == null) {
            instance = new SoftInputAdjuster();
        }
        // addLayoutListener returns early when a listener already sits on this activity's content
        // view, so repeated attach calls for one activity add no second listener.
        if (!instance.registered) {
            instance.registerLayoutListener(activity);
        }
    }

    // Pads the current page cores (or the content child) by the keyboard height whenever the visible frame changes.
    private void addLayoutListener(final Activity activity) {
        // A listener bound to another activity's content view is removed first, so at most one
        // listener is active.
        if (layoutListener != null) {
            if (this.contentView == activity.getWindow().findViewById(android.R.id.content)) {
                return;
            }
            unregister();
        }
        final Window window = activity.getWindow();
        // Only the ADJUST_RESIZE bit is cleared, so the window no longer shrinks for the keyboard
        // and the padding below does that job.
        window.setSoftInputMode(window.getAttributes().softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final FrameLayout contentView = window.findViewById(android.R.id.content);
        final View childOfContent = contentView.getChildAt(0);
        // The child's bottom padding at registration is kept as a base and added to the keyboard
        // height, so padding the child does not lose its original value.
        final int heightDiff = childOfContent.getPaddingBottom();
        // One-element array so the anonymous listener can update the last seen value; starting
        // from the current height means nothing is padded until it changes.
        final int[] usableHeight = {getContentInvisibleHeight(window)};
        layoutListener = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int contentInvisibleHeight = SoftInputAdjuster.this.getContentInvisibleHeight(window);
                // Layout passes fire often, so work is done only when the hidden height actually
                // changed.
                if (usableHeight[0] != contentInvisibleHeight) {
                    int keyboardHeight = SoftInputAdjuster.this.getKeyboardHeight(window);
                    if (activity instanceof FinAppHomeActivity) {
                        PageManager pageManager = ((FinAppHomeActivity) activity).finAppletContainer.getPageManager();
                        if (pageManager != null) {
                            ViewGroup finAppletContainer = pageManager.getPageContainer();
                            int childCount = finAppletContainer.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                // Every child of the page container is cast to PageInfo; a child
                                // of another type would throw here.
                                PageInfo childAt = (PageInfo) finAppletContainer.getChildAt(i);
                                if (childAt == null) continue;
                                PageCore pageCore = childAt.getCurrentPageCore();
                                if (pageCore != null) {
                                    int[] ints = {0, 0};
                                    childAt.getLocationInWindow(ints);
                                    int PageInfoWindowTopLoc = ints[1];
                                    int PageInfoHeight = childAt.getMeasuredHeight();
                                    int PageInfoWindowBottomLoc = PageInfoWindowTopLoc + PageInfoHeight;

                                    pageCore.getLocationInWindow(ints);
                                    int pageCoreWindowTopLoc = ints[1];
                                    int pageCoreHeight = pageCore.getMeasuredHeight();
                                    int pageCoreWindowBottomLoc = pageCoreWindowTopLoc + pageCoreHeight;

                                    // Only the part of the keyboard that reaches past the space
                                    // below the core is padded. Example: page bottom 2000 and core
                                    // bottom 1900 give space 100; a keyboard of 800 gives padding
                                    // 700, while one of 80 gives max(-20, 0) = 0.
                                    int spaceFromPageCoreToPageInfo = PageInfoWindowBottomLoc - pageCoreWindowBottomLoc;
                                    int newPadding = Math.max(keyboardHeight - spaceFromPageCoreToPageInfo, 0);
                                    View htmlWebLayout = pageCore.htmlWebLayout;
                                    htmlWebLayout.setPadding(htmlWebLayout.getPaddingLeft(), htmlWebLayout.getPaddingTop(), htmlWebLayout.getPaddingRight(), newPadding);
                                }
                            }
                        }
                    } else {
                        // Other activities have no page container, so the content's first child is
                        // padded by keyboard height plus its original padding.
                        childOfContent.setPadding(childOfContent.getPaddingLeft(),
                                childOfContent.getPaddingTop(), childOfContent.getPaddingRight(), keyboardHeight + heightDiff);
                    }

                    // Stored only after padding, so the next change is measured against the state
                    // just applied.
                    usableHeight[0] = contentInvisibleHeight;
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        this.contentView = contentView;
    }

    /**
     * Detects a navigation bar by scanning the decor view's direct children for one whose resource
     * entry name is navigationBarBackground; children without an id, or whose id has no resource
     * entry, are skipped.
     */
    public static boolean hasNavigationBar(Window window) {
        ViewGroup rootView = ((ViewGroup) window.getDecorView());
        if (rootView != null) {
            for (int i = 0; i < rootView.getChildCount(); i++) {
                rootView.getChildAt(i).getContext().getPackageName();
                if (rootView.getChildAt(i).getId() != View.NO_ID) {
                    String entryName;
                    try {
                        entryName = rootView.getContext().getResources().getResourceEntryName(rootView.getChildAt(i).getId());
                    } catch (Resources.NotFoundException e) {
                        continue;
                    }
                    if ("navigationBarBackground".equals(entryName)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Returns the gap between the content bottom and the visible frame bottom only if it exceeds
     * status plus navigation bar height; smaller gaps count as 0. Example: with bars of 60 and 130
     * the threshold is 190, so a gap of 900 returns 900 and a gap of 130 returns 0.
     */
    private int computeContentInvisibleHeight(Window window) {
        View content = window.findViewById(android.R.id.content);
        if (content == null) return 0;
        Rect outRect = new Rect();
        content.getWindowVisibleDisplayFrame(outRect);
        Log.d("KeyboardUtils", "getContentViewInvisibleHeight: " + (content.getBottom() - outRect.bottom));
        int contentInvisibleHeight = Math.abs(content.getBottom() - outRect.bottom);
        return contentInvisibleHeight > (DeviceUtilsKt.getStatusBarHeightInPixel(application) + DeviceUtilsKt.getNavigationBarHeightInPixel(application)) ? contentInvisibleHeight : 0;
    }

    private int computeKeyboardHeight(Window window) {
        int naviHeight = DeviceUtilsKt.getNavigationBarHeightInPixel(application);
        // The offset is filled in only while still 0 and only if a navigation bar view exists.
        if (navBarHeight == 0) {
            if (hasNavigationBar(window)) {
                navBarHeight = naviHeight;
            }
        }
        View decorView = window.getDecorView();
        Rect outRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(outRect);
        // Measured against the decor view rather than the content. Example: with bars of 60 and
        // 130 and navBarHeight 130, a gap of 930 returns 800; a gap of 130 returns 0 and sets
        // navBarHeight to 130.
        int keyboardHeight = Math.abs(decorView.getBottom() - outRect.bottom);
        // Below the threshold no keyboard is shown; the gap is remembered as the bar offset.
        return keyboardHeight > (DeviceUtilsKt.getStatusBarHeightInPixel(application) + naviHeight) ? keyboardHeight - navBarHeight : (navBarHeight = keyboardHeight) * 0;
    }

    /**
     * Flips keyboard visibility through the input method service, and does nothing if that service
     * is unavailable.
     */
    public static void toggleSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The listener is removed only when both it and its view are set; clearing both lets the next
     * addLayoutListener start fresh and read the padding base again.
     */
    public void unregister() {
        FinAppTrace.d(TAG, "unregister");
        if (contentView != null && layoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            contentView = null;
            layoutListener = null;
        }
        registered = false;
    }

    /**
     * After removing the listener, each page's core layout gets its bottom padding reset to 0, so
     * no page stays shifted while the keyboard is no longer tracked.
     */
    public static void onPause(FinAppHomeActivity activity) {
        SoftInputAdjuster adjuster = instance;
        FinAppTrace.e(TAG, "pause:" + adjuster);
        if (adjuster != null) {
            adjuster.unregister();

            PageManager pageManager = activity.finAppletContainer.getPageManager();
            if (pageManager == null) return;
            ViewGroup finAppletContainer = pageManager.getPageContainer();
            int childCount = finAppletContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                PageInfo childAt = (PageInfo) finAppletContainer.getChildAt(i);
                if (childAt == null) continue;
                PageCore pageCore = childAt.getCurrentPageCore();
                if (pageCore != null) {
                    View htmlWebLayout = pageCore.htmlWebLayout;
                    htmlWebLayout.setPadding(htmlWebLayout.getPaddingLeft(), htmlWebLayout.getPaddingTop(), htmlWebLayout.getPaddingRight(), 0);
                }
            }
        }
    }

    /**
     * Registers again with the resumed activity; since unregister cleared the listener, this reads
     * a new padding base and hidden height.
     */
    public static void onResume(FinAppHomeActivity activity) {
        SoftInputAdjuster adjuster = instance;
        FinAppTrace.e(TAG, "resume:" + adjuster);
        if (adjuster != null && !adjuster.registered) {
            adjuster.registerLayoutListener(activity);
        }
    }
}
