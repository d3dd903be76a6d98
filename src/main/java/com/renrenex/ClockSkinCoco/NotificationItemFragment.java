/*
 * Shows one status bar notification as a page. newInstance makes sure the posting app's icon is in
 * the notification's extras, then stores the notification in the fragment arguments. onCreateView
 * reads it back to fill the icon, title, text and an optional picture. A touch listener on the
 * root drives a horizontal SwipeDismissTouchListener that always moves the content view, and a
 * finished swipe sends a cancel broadcast carrying the notification key. The fragment never
 * removes its own page, so onHidden resets a content view left swiped away once the page leaves
 * the screen.
 */
package com.renrenex.ClockSkinCoco;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One notification page. A horizontal swipe dismisses it: NotificationService then cancels the
 * notification by its key.
 */
public class NotificationItemFragment extends Fragment {
    private static final String LOG_TAG = "Coco Notification";
    /**
     * Set in onCreateView and read by the swipe callback and by onHidden; null until the view has
     * been created.
     */
    private View contentView;

    /**
     * Puts the posting app's icon into the notification extras as "app_icon" (read back by
     * NotificationRegistry.getAppIcon) unless it is already there.
     */
    public static NotificationItemFragment newInstance(StatusBarNotification sbn, Context context) {
        // The icon goes into these extras before the notification is put into the arguments, so
        // onCreateView looks it up under the same key.
        Bundle extras = sbn.getNotification().extras;
        if (NotificationRegistry.getAppIcon(extras) == null) {
            try {
                Drawable icon = context.getPackageManager().getApplicationIcon(sbn.getPackageName());
                // Drawn at the icon's intrinsic size; setBounds is required because a drawable
                // paints only inside its bounds, which are empty by default.
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                icon.draw(new Canvas(bitmap));
                extras.putParcelable("app_icon", bitmap);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that can't be found leaves the extras without an app icon, so
                // onCreateView shows a null bitmap unless there is a large icon.
                Log.d(LOG_TAG, "no app icon for " + sbn.getPackageName());
            }
        }
        NotificationItemFragment fragment = new NotificationItemFragment();
        Bundle args = new Bundle();
        args.putParcelable("sbn", sbn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final StatusBarNotification sbn = getArguments().getParcelable("sbn");
        Bundle extras = sbn.getNotification().extras;
        View root = inflater.inflate(R.layout.notification_item, container, false);
        contentView = root.findViewById(R.id.content);

        // The notification's own large icon comes first; the posting app's icon is only the
        // fallback.
        Bitmap icon = NotificationRegistry.getLargeIcon(extras);
        if (icon == null) {
            icon = NotificationRegistry.getAppIcon(extras);
        }
        ((ImageView) root.findViewById(R.id.icon)).setImageBitmap(icon);
        ((TextView) root.findViewById(R.id.title)).setText(NotificationRegistry.getTitle(extras));
        // Multi-line content wins over the single text: lines {"Hi", "Bye"} show as "Hi\nBye".
        CharSequence[] lines = NotificationRegistry.getTextLines(extras);
        ((TextView) root.findViewById(R.id.text)).setText(lines != null ? TextUtils.join("\n", lines) : NotificationRegistry.getText(extras));
        Bitmap picture = NotificationRegistry.getPicture(extras);
        // Without a picture the picture view keeps the visibility the layout gives it.
        if (picture != null) {
            ImageView pictureView = root.findViewById(R.id.picture);
            pictureView.setImageBitmap(picture);
            pictureView.setVisibility(View.VISIBLE);
        }

        // The root stays in place and feeds the listener; only the content moves, so the touch
        // coordinates are not shifted by the swipe.
        final SwipeDismissTouchListener swipeListener = new SwipeDismissTouchListener(LinearLayout.HORIZONTAL,
                new SwipeDismissTouchListener.SwipeDismissCallback() {
                    @Override
                    public View findTouchedView(MotionEvent ev) {
                        // Always the content view, wherever on the page the touch landed.
                        return contentView;
                    }

                    @Override
                    public boolean isDismissable(View targetView) {
                        // A notification that is not clearable can't be swiped away.
                        return sbn.isClearable();
                    }

                    @Override
                    public View getContentView(View targetView) {
                        return targetView;
                    }

                    @Override
                    public void onSwipeStart(View targetView) {
                        // Keeps the vertical pager from taking over the swipe.
                        targetView.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    @Override
                    public void dismissView(View targetView) {
                        // Only broadcasts the cancel request with the notification key; the
                        // fragment does not remove its page here.
                        Intent intent = new Intent("com.renrenex.watchapp.NOTIFICATION_LISTENER.CANCEL");
                        intent.putExtra("key", sbn.getKey());
                        WatchApp.getInstance().sendBroadcast(intent);
                    }

                    @Override
                    public void restoreView(View targetView) {
                        // The listener animates the content back itself.
                    }
                }, 1f, ViewConfiguration.get(inflater.getContext()).getScaledTouchSlop());
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // onTouchEvent takes the events once a swipe has started; until then (and to end
                // the gesture) onInterceptTouchEvent tracks them.
                boolean swiping = swipeListener.onTouchEvent(ev);
                // Example: while onTouchEvent reports no swipe, every event also goes to
                // onInterceptTouchEvent; ACTION_UP and ACTION_CANCEL reach both even mid-swipe, so
                // both paths see the gesture end.
                if (!swiping || ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    swipeListener.onInterceptTouchEvent(ev);
                }
                // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture
                // coming here, since a view that refuses the down event receives no further events
                // of that gesture.
                return true;
            }
        });
        return root;
    }

    /**
     * Called when the page scrolls off screen: puts back a content left swiped away.
     */
    public void onHidden() {
        // Null before onCreateView has run.
        if (contentView != null) {
            contentView.setTranslationX(0);
            contentView.setAlpha(1);
        }
    }
}
