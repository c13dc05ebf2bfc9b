/*
 * Drives one capture from a draggable overlay window. onStartCommand goes foreground, keeps the
 * projection grant and asks WindowOverlayPresenter to start the overlay, and onStartOverlay
 * inflates and adds the window that setLayout then wires. A tap hides the buttons, opens a
 * MediaProjection after 200 ms and mirrors the display into an ImageReader. ImageAvailListener
 * hands a bitmap and file path to stopScreenshot, which stops the projection, previews, notifies
 * and requests a media scan. Stopping the projection fires MediaProjectionStopCallback to free the
 * display and reader; stopThisService posts stopSelf, and onDestroy removes the window.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.model.Constants;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.presenter.WindowOverlayPresenter;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.presenter.view.WindowOverlayView;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.control.ImageAvailListener;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.control.ScreenshotNotificationUtil;

import java.io.File;

/**
 * Floating overlay button that captures one screen frame through MediaProjection, saves it as a
 * PNG, previews it, posts a share/delete notification, and then stops.
 */
public class ScreenshotService extends Service implements WindowOverlayView {

    private static final String TAG = "ScreenService";

    /**
     * Full display size in pixels and its density, filled by setSize just before each capture; the
     * ImageReader and virtual display are both sized from them.
     */
    private int width, height, density;
    private int mediaResultCode;
    private Intent mediaData;
    /**
     * Static, so one projection is shared by every instance; stopScreenshot, stopThisService and
     * the stop callback all read it.
     */
    private static MediaProjection mediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;

    private LinearLayout layoutButton;
    private ImageView imageViewPreview;

    /**
     * Usable window size from reloadWindowView, used as the bounds the overlay is clamped to while
     * dragged.
     */
    private int windowWidth, windowHeight;
    /**
     * Two-element x, y arrays: startPosition is the raw touch point of the first move of a drag,
     * viewPosition the window's x and y when the long press began.
     */
    private int[] startPosition, viewPosition;
    /**
     * isMove is set by a long press and routes touches to dragging until ACTION_UP; moveCount
     * stays zero until the first move event of a drag records startPosition.
     */
    private int moveCount;
    private boolean isMove;

    private WindowOverlayPresenter windowOverlayPresenter;
    private WindowManager windowManager;
    private View windowView;

    public ScreenshotService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from O, so it goes to the foreground at once.
        startForeground(Constants.Notification.ID_SERVICE_SCREENSHOT, getForegroundNotification());
        try {
            // Reads the projection grant that ScreenshotActivity sends; the values are only used
            // later, when a capture starts.
            mediaResultCode = intent.getIntExtra(Constants.Extras.ScreenshotExtras.EXTRA_INTEGER_RESULT_CODE, 0);
            mediaData = intent.getParcelableExtra(Constants.Extras.ScreenshotExtras.EXTRA_PARCELABLE_INTENT_DATA);
        } catch (Exception e) {
            stopThisService();
        }
        // Drag state is reset on each start.
        isMove = false;
        startPosition = new int[2];
        viewPosition = new int[2];
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The presenter is made once; on later starts the existing window is only rewired by
        // setLayout.
        if (windowOverlayPresenter == null) {
            windowOverlayPresenter = new WindowOverlayPresenter(this);
            if (windowOverlayPresenter.startOverlayWindowService(this)) {
                setLayout();
            }
        } else
            setLayout();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStartOverlay() {
        // WindowOverlayView callback; creates windowView, which setLayout depends on.
        initWindowView((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public void onObtainingPermissionOverlayWindow() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-reads the window bounds after a rotation or other change and re-adds the window at
        // WRAP_CONTENT, placed back at 0, 0.
        reloadWindowView(false, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A long press on either icon enters drag mode: a 50 ms vibration, the window's current x and
     * y saved as the drag origin, and the move background. Returning false leaves the long press
     * unconsumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    } catch (Exception e) {}
                }
            });
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) windowView.getLayoutParams();
            viewPosition[0] = layoutParams.x;
            viewPosition[1] = layoutParams.y;
            moveCount = 0;
            layoutButton.setBackgroundResource(R.drawable.shape_screenshot_button_move);
            isMove = true;
            return false;
        }
    };

    /**
     * While isMove is set, every touch is consumed and moves the window. Otherwise it returns
     * false so taps and long presses reach the view.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isMove) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    moveCount = 0;
                    layoutButton.setBackgroundResource(R.drawable.shape_screenshot_button_root);
                    isMove = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The first move event only records the start point, so its offset is zero.
                    if (moveCount == 0) {
                        startPosition[0] = (int) event.getRawX();
                        startPosition[1] = (int) event.getRawY();
                        moveCount++;
                    }
                    // New position is the finger's offset added to the origin: with viewPosition
                    // (100, 200), a first move at raw (500, 800) and a later move at (530, 790), x
                    // = 130 and y = 190.
                    int x = (int) (event.getRawX() - startPosition[0]) + viewPosition[0];
                    int y = (int) (event.getRawY() - startPosition[1]) + viewPosition[1];
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) windowView.getLayoutParams();
                    // Clamps so the whole window stays inside windowWidth by windowHeight; x and y
                    // are the left and top edges because of the START|TOP gravity.
                    if (x <= 0)
                        x = 0;
                    if (x >= windowWidth - windowView.getWidth())
                        x = windowWidth - windowView.getWidth();
                    if (y <= 0)
                        y = 0;
                    if (y >= windowHeight - windowView.getHeight())
                        y = windowHeight - windowView.getHeight();
                    layoutParams.x = x;
                    layoutParams.y = y;
                    windowManager.updateViewLayout(windowView, layoutParams);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Requires windowView from initWindowView. Shows the button row again, tints both icons white,
     * wires cancel to stopThisService and the capture icon to startScreenshot, gives both icons
     * the drag listeners, and hides the preview.
     */
    private void setLayout() {
        layoutButton = windowView.findViewById(R.id.layoutScreenshotButton);
        if (layoutButton.getVisibility() == View.GONE)
            layoutButton.setVisibility(View.VISIBLE);
        ImageView imageViewCancel = windowView.findViewById(R.id.imageViewScreenshotCancel);
        imageViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopThisService();
            }
        });
        ImageView imageViewScreenshot = windowView.findViewById(R.id.imageViewScreenshot);
        Drawable imageCancel = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_black_24dp);
        layoutButton.setBackgroundResource(R.drawable.shape_screenshot_button_root);
        imageCancel.setTint(Color.WHITE);
        Drawable imageScreenshot = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_wallpaper_black_24dp);
        imageScreenshot.setTint(Color.WHITE);
        imageViewCancel.setImageDrawable(imageCancel);
        imageViewScreenshot.setImageDrawable(imageScreenshot);
        imageViewScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScreenshot();
            }
        });
        imageViewCancel.setOnLongClickListener(longClickListener);
        imageViewCancel.setOnTouchListener(touchListener);
        imageViewScreenshot.setOnLongClickListener(longClickListener);
        imageViewScreenshot.setOnTouchListener(touchListener);
        imageViewPreview = windowView.findViewById(R.id.imageViewScreenshotPreview);
        imageViewPreview.setVisibility(View.GONE);
    }

    private void startScreenshot() {
        try {
            // The row is hidden first, and the 200 ms delay lets it leave the screen before
            // mirroring begins.
            layoutButton.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    mediaProjection = projectionManager.getMediaProjection(mediaResultCode, mediaData);
                    // The callback frees the virtual display and reader once the projection stops.
                    mediaProjection.registerCallback(new MediaProjectionStopCallback(), null);
                    // Mirroring uses the result code and Intent stored by onStartCommand.
                    createVirtualDisplay();
                }
            }, 200);
        } catch (Exception e) {
            stopThisService();
        }
    }

    /**
     * Result path from ImageAvailListener: stopping the projection ends the capture and fires
     * MediaProjectionStopCallback. The finally block runs even if stop throws.
     */
    private void stopScreenshot(Bitmap bitmap, String path) {
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
        } catch (Exception e) {
        } finally {
            do {
                // With no bitmap, the button is shown again right away; with one, the preview's
                // end stops the service.
                if (bitmap == null) {
                    try {
                        layoutButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {}
                    break;
                }
                try {
                    showPreview(bitmap);
                } catch (Exception e) {}
            } while (false);
            // The notification is posted only when a bitmap exists.
            if (bitmap != null) {
                try {
                    showNotification(bitmap, path);
                } catch (Exception e) {}
            }
            // Asks the media scanner to index the file at path; any failure, including a null
            // path, is ignored.
            try {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(path));
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } catch (Exception e) {}
        }
    }

    /**
     * Stopping the projection fires the stop callback. stopSelf is posted so it runs after the
     * current callback returns, and onDestroy then removes the window.
     */
    private void stopThisService() {
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
        } catch (Exception e) {}
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
    }

    /**
     * getRealSize gives the full display including system bars, unlike the getSize bounds in
     * reloadWindowView, so the capture covers the whole screen.
     */
    private void setSize() {
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        width = point.x;
        height = point.y;
        density = getResources().getDisplayMetrics().densityDpi;
    }

    private void createVirtualDisplay() {
        setSize();
        // Full-size RGBA_8888 reader holding up to two images; the listener is given the same size
        // as a Point.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageAvailListener(getApplicationContext(), new Point(width, height), new ImageAvailListener.OnImageAvailListener() {
            @Override
            public void onScreenshoted(Bitmap bitmap, String path) {
                stopScreenshot(bitmap, path);
            }
        }), null);
        // Mirrors the screen onto the reader's surface at the same size and density; frames then
        // reach the listener set above.
        mVirtualDisplay = mediaProjection.createVirtualDisplay(getString(R.string.others_screenshot),
                width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                mImageReader.getSurface(), null, null);
    }

    @Override
    public void onDestroy() {
        if (windowManager != null)
            windowManager.removeView(windowView);
        // The reference is dropped once the view is removed.
        windowView = null;
        super.onDestroy();
    }

    private void initWindowView(LayoutInflater inflater) {
        windowView = inflater.inflate(R.layout.view_screenshot_button, null);
        reloadWindowView(true, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * Refreshes the drag bounds, then adds the window. It first removes the window unless this is
     * the initial add, since WindowManager rejects adding a view twice. size sets both width and
     * height, and x, y the position.
     */
    private void reloadWindowView(boolean isInit, int size, int x, int y) {
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        windowWidth = point.x;
        windowHeight = point.y;
        if (!isInit)
            windowManager.removeView(windowView);
        windowManager.addView(windowView, getWindowViewLayoutParams(size, x, y));
    }

    /**
     * The overlay grows to MATCH_PARENT so the preview can fill the screen.
     */
    private void showPreview(Bitmap bitmap) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) windowView.getLayoutParams();
        // Keeps the current x, y while switching to MATCH_PARENT.
        reloadWindowView(false, WindowManager.LayoutParams.MATCH_PARENT, layoutParams.x, layoutParams.y);
        imageViewPreview.setImageBitmap(bitmap);
        imageViewPreview.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_screenshot);
        // The scale runs 120 ms and stopPreview follows 400 ms after it ends, so the preview shows
        // for about 520 ms.
        animation.setDuration(120);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopPreview();
                        }
                    }, 400);
                } catch (Exception e) {
                    // If posting fails, the preview ends at once, and if that fails too the
                    // service is stopped directly.
                    try {
                        stopPreview();
                    } catch (Exception e1) {
                        stopThisService();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        imageViewPreview.startAnimation(animation);
    }

    /**
     * Ends showPreview(): clears the bitmap; the screenshot is saved and reported, so the service
     * is done.
     */
    private void stopPreview() {
        imageViewPreview.clearAnimation();
        // Drops the view's reference to the bitmap.
        imageViewPreview.setImageBitmap(null);
        imageViewPreview.setVisibility(View.GONE);
        stopThisService();
    }

    private void showNotification(Bitmap bitmap, String path) {
        // Uses the application context rather than the service's.
        ScreenshotNotificationUtil.INSTANCE.showScreenshotNotification(getApplicationContext(), bitmap, path);
    }

    private Notification getForegroundNotification() {
        // The channel is made on O and later; creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(Constants.Notification.CHANNEL_FOREGROUND_SERVICE,
                    getString(R.string.description_notification_foreground_service), NotificationManager.IMPORTANCE_LOW));
        }
        // Low-importance notification with icon and title only, required by startForeground on
        // each start.
        return new NotificationCompat.Builder(getApplicationContext(), Constants.Notification.CHANNEL_FOREGROUND_SERVICE)
                .setSmallIcon(R.drawable.ic_wallpaper_black_24dp)
                .setContentTitle(getString(R.string.others_screenshot))
                .build();
    }

    private WindowManager.LayoutParams getWindowViewLayoutParams(int size, int x, int y) {
        // Width and height both take size; TYPE_APPLICATION_OVERLAY (TYPE_SYSTEM_ERROR before O)
        // draws above other apps, and the flags keep focus and outside touches with the app below.
        WindowManager.LayoutParams windowViewLayoutParams = new WindowManager.LayoutParams(
                size, size, x, y,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        // x and y count from the top-left corner, matching the clamping in touchListener.
        windowViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
        return windowViewLayoutParams;
    }

    /**
     * Runs after stopScreenshot() or stopThisService() stops the projection: frees the virtual
     * display, detaches the reader listener and closes the reader.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {

        @Override
        public void onStop() {
            // Cleanup is posted and each step is null-checked. Errors are ignored so a partly
            // built capture still releases what exists. The reader listener is detached before
            // close so no late frame reaches stopScreenshot.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mVirtualDisplay != null)
                            mVirtualDisplay.release();
                        if (mImageReader != null) {
                            mImageReader.setOnImageAvailableListener(null, null);
                            mImageReader.close();
                        }
                        if (mediaProjection != null) {
                            // Unregistering detaches this callback from the shared projection.
                            mediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }
}
