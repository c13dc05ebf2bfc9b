package com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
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
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.activity.ImageViewerActivity;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.activity.ScreenshotActivity;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.data.MediaData;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.presenter.WindowOverlayPresenter;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.presenter.view.WindowOverlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Floating overlay button that captures one screen frame through MediaProjection, saves it as a
 * PNG, previews it, and posts a share/delete notification.
 */
public class ScreenshotService extends Service implements WindowOverlayView {

    private static final String TAG = "ScreenService";

    private int width, height, density;
    private int mediaResultCode;
    private Intent mediaData;
    /**
     * Static, so the projection outlives this instance and is stopped again in stopThisService().
     */
    private static MediaProjection mediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;

    private LinearLayout layoutButton;
    private ImageView imageViewPreview;

    private int windowWidth, windowHeight;
    private int[] startPosition, viewPosition;
    private int moveCount;
    private boolean isMove;

    private WindowOverlayPresenter windowOverlayPresenter;
    private WindowManager windowManager;
    private View windowView;

    public ScreenshotService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Reads the projection grant left in MediaData; the values are only used later, when a
            // capture starts.
            mediaResultCode = MediaData.RESULT_CODE;
            mediaData = MediaData.DATA;
        } catch (Exception e) {
            stopThisService();
        }
        isMove = false;
        startPosition = new int[2];
        viewPosition = new int[2];
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The presenter is created once; later starts only rebind the listeners on the existing
        // overlay view.
        if (windowOverlayPresenter == null) {
            windowOverlayPresenter = new WindowOverlayPresenter(this);
            // setLayout() needs windowView, which onStartOverlay() inflates, so it runs only when
            // the overlay start reports success.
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
        initWindowView((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public void onObtainingPermissionOverlayWindow() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Removes and re-adds the overlay so windowWidth and windowHeight match the new
        // orientation; the position resets to 0,0.
        reloadWindowView(false, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A long press arms drag mode and records the overlay's current position as the drag origin.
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
            // Returning false lets the touch stream continue into touchListener.
            return false;
        }
    };

    /**
     * While drag mode is on, moves follow the finger, clamped inside the screen; ACTION_UP ends
     * the drag.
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
                    // The first ACTION_MOVE after the long press records the finger's raw start
                    // point, so the offset begins at zero.
                    if (moveCount == 0) {
                        startPosition[0] = (int) event.getRawX();
                        startPosition[1] = (int) event.getRawY();
                        moveCount++;
                    }
                    // New position is the finger's offset from its start added to the saved view
                    // position; with a start of 300, a finger at 340 and a saved x of 100, x is
                    // 140.
                    int x = (int) (event.getRawX() - startPosition[0]) + viewPosition[0];
                    int y = (int) (event.getRawY() - startPosition[1]) + viewPosition[1];
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) windowView.getLayoutParams();
                    // Clamping keeps the whole button on screen; left and top are checked first,
                    // so a view wider than the window ends at a negative edge.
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
                // Consuming every event while dragging keeps the click handlers from firing.
                return true;
            }
            return false;
        }
    };

    /**
     * Binds the overlay's buttons; windowView must already be inflated.
     */
    private void setLayout() {
        layoutButton = (LinearLayout) windowView.findViewById(R.id.layoutScreenshotButton);
        if (layoutButton.getVisibility() == View.GONE)
            layoutButton.setVisibility(View.VISIBLE);
        ImageView imageViewCancel = (ImageView) windowView.findViewById(R.id.imageViewScreenshotCancel);
        imageViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopThisService();
            }
        });
        ImageView imageViewScreenshot = (ImageView) windowView.findViewById(R.id.imageViewScreenshot);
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
        // Both buttons share the listeners, so either one can drag the overlay.
        imageViewCancel.setOnLongClickListener(longClickListener);
        imageViewCancel.setOnTouchListener(touchListener);
        imageViewScreenshot.setOnLongClickListener(longClickListener);
        imageViewScreenshot.setOnTouchListener(touchListener);
        imageViewPreview = (ImageView) windowView.findViewById(R.id.imageViewScreenshotPreview);
        imageViewPreview.setVisibility(View.GONE);
    }

    /**
     * Hides the button first; the 200 ms delay gives it time to disappear so it is left out of the
     * captured frame.
     */
    private void startScreenshot() {
        try {
            layoutButton.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // Each capture gets a new projection from the stored grant; stopScreenshot()
                    // stops it once the frame is handled.
                    mediaProjection = projectionManager.getMediaProjection(mediaResultCode, mediaData);
                    mediaProjection.registerCallback(new MediaProjectionStopCallback(), null);
                    createVirtualDisplay();
                }
            }, 200);
        } catch (Exception e) {
            stopThisService();
        }
    }

    /**
     * Ends one capture: stopping the projection fires MediaProjectionStopCallback, which frees the
     * display and reader.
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
                // end restores it.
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
            if (bitmap != null) {
                try {
                    showNotification(bitmap, path);
                } catch (Exception e) {}
            }
            // Asks the media scanner to index the saved file.
            try {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(new File(path));
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } catch (Exception e) {}
        }
    }

    private void stopThisService() {
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
        } catch (Exception e) {}
        // stopSelf() is posted so the current callback finishes before the service is destroyed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
    }

    /**
     * getRealSize() includes the system bars, so the capture covers the whole physical screen.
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
        // RGBA_8888 with a buffer of two images; the virtual display mirrors the screen at full
        // size and density into the reader's surface.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);
        mVirtualDisplay = mediaProjection.createVirtualDisplay(getString(R.string.others_screenshot),
                width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                mImageReader.getSurface(), null, null);
    }

    @Override
    public void onDestroy() {
        // Detaches the overlay so the window does not outlive the service.
        if (windowManager != null)
            windowManager.removeView(windowView);
        windowView = null;
        super.onDestroy();
    }

    private void initWindowView(LayoutInflater inflater) {
        windowView = inflater.inflate(R.layout.view_screenshot_button, null);
        reloadWindowView(true, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * When isInit is false the view is removed first, since WindowManager will not add a view that
     * is already attached.
     */
    private void reloadWindowView(boolean isInit, int size, int x, int y) {
        Point point = new Point();
        // getSize() leaves out the system bars; these bounds clamp dragging.
        windowManager.getDefaultDisplay().getSize(point);
        windowWidth = point.x;
        windowHeight = point.y;
        if (!isInit)
            windowManager.removeView(windowView);
        windowManager.addView(windowView, getWindowViewLayoutParams(size, x, y));
    }

    /**
     * The overlay grows to MATCH_PARENT so the preview can fill the screen, keeping the button's x
     * and y for when it shrinks back.
     */
    private void showPreview(Bitmap bitmap) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) windowView.getLayoutParams();
        reloadWindowView(false, WindowManager.LayoutParams.MATCH_PARENT, layoutParams.x, layoutParams.y);
        imageViewPreview.setImageBitmap(bitmap);
        imageViewPreview.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_screenshot);
        // 120 ms scale animation, then 400 ms hold before stopPreview().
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
                    // If posting fails, the preview is closed right away; if that also fails, the
                    // service stops.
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
     * Undoes showPreview(): clears the bitmap, shrinks the overlay back to WRAP_CONTENT at the
     * same spot, and shows the button.
     */
    private void stopPreview() {
        imageViewPreview.clearAnimation();
        imageViewPreview.setImageBitmap(null);
        imageViewPreview.setVisibility(View.GONE);
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) windowView.getLayoutParams();
        reloadWindowView(false, WindowManager.LayoutParams.WRAP_CONTENT, layoutParams.x, layoutParams.y);
        layoutButton.setVisibility(View.VISIBLE);
    }

    private void showNotification(Bitmap bitmap, String path) {
        Intent imageViewerIntent = new Intent(getApplicationContext(), ImageViewerActivity.class);
        imageViewerIntent.putExtra("PATH", path);
        imageViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes the viewer intent carry the newest path.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, imageViewerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action actionShare = new NotificationCompat.Action.Builder(R.drawable.ic_share_white_24dp,
                getString(R.string.share),
                getSharePendingIntent(path)).build();

        NotificationCompat.Action actionRemove = new NotificationCompat.Action.Builder(R.drawable.ic_delete_white_24dp,
                getString(R.string.delete),
                getDeletePendingIntent(path)).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_wallpaper_black_24dp)
                .setContentTitle(getString(R.string.screenshot_notification_title))
                .setContentText(getString(R.string.screenshot_notification_text))
                .setLargeIcon(bitmap)
                .setContentIntent(pendingIntent)
                .addAction(actionShare)
                .addAction(actionRemove)
                .setShowWhen(true)
                .setWhen(new Date().getTime());
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 45265 replaces the previous screenshot notification; ImageDeleteService cancels it by
        // the same id.
        notificationManager.notify(45265, notification);
    }

    private PendingIntent getSharePendingIntent(String path) {
        Intent shareIntent = new Intent(getApplicationContext(), ScreenshotActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", 1);
        bundle.putString("PATH", path);
        shareIntent.putExtras(bundle);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 1 and 2 keep the share and delete intents separate; FLAG_ONE_SHOT lets
        // each fire once.
        return PendingIntent.getActivity(getApplicationContext(), 1,
                shareIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getDeletePendingIntent(String path) {
        Intent deleteIntent = new Intent(getApplicationContext(), ImageDeleteService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", 2);
        bundle.putString("PATH", path);
        deleteIntent.putExtras(bundle);
        return PendingIntent.getService(getApplicationContext(), 2,
                deleteIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    private WindowManager.LayoutParams getWindowViewLayoutParams(int size, int x, int y) {
        // Width and height both take size; TYPE_SYSTEM_ERROR draws above other apps, and the flags
        // keep focus and outside touches with the app below.
        WindowManager.LayoutParams windowViewLayoutParams = new WindowManager.LayoutParams(
                size, size, x, y,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        // START|TOP makes x and y offsets from the top-left corner, matching the drag clamping.
        windowViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
        return windowViewLayoutParams;
    }

    /**
     * Target is Pictures/Screenshots, named from the time to the second, such as
     * Screenshot_20240101-120000.png; two captures in one second get the same name.
     */
    private String getFilePath() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + File.separator + "Screenshots");
        if (!file.exists() && !file.mkdirs()) {
            // fall back to the pictures directory itself
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .getAbsolutePath());
        }
        // Locale.US keeps the digits in ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String date = dateFormat.format(new Date());
        String fileName = "Screenshot_" + date + ".png";
        return file.getAbsolutePath() + File.separator + fileName;
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        /**
         * Only the first frame is handled; later frames arriving before the projection stops are
         * ignored.
         */
        private boolean isInit = true;

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            if (isInit) {
                isInit = false;
                Image image = null;
                FileOutputStream fileOutputStream = null;
                Bitmap bitmap = null;
                String path = "";
                try {
                    image = imageReader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows may be padded: at width 1080 with pixelStride 4 and rowStride 4352,
                        // the padding is 32 bytes, or 8 extra pixels.
                        int rowPadding = rowStride - pixelStride * width;
                        // The padded bitmap matches the buffer layout for copyPixelsFromBuffer;
                        // the crop below drops the padding columns.
                        Bitmap temp = Bitmap.createBitmap(width + (rowPadding / pixelStride), height, Bitmap.Config.ARGB_8888);
                        temp.copyPixelsFromBuffer(buffer);
                        bitmap = Bitmap.createBitmap(temp, 0, 0, width, height);
                        temp.recycle();
                        path = getFilePath();
                        fileOutputStream = new FileOutputStream(path);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (fileOutputStream != null)
                            fileOutputStream.close();
                        if (image != null)
                            image.close();
                    } catch (Exception e) {}
                    try {
                        // Runs even on failure, so the button comes back when there is no bitmap.
                        stopScreenshot(bitmap, path);
                    } catch (Exception e) {}
                }
            }
        }
    }


    /**
     * Runs after stopScreenshot() or stopThisService() stops the projection: frees the virtual
     * display and detaches the reader listener.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {

        @Override
        public void onStop() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mVirtualDisplay != null)
                            mVirtualDisplay.release();
                        if (mImageReader != null)
                            mImageReader.setOnImageAvailableListener(null, null);
                        if (mediaProjection != null) {
                            mediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }
}
