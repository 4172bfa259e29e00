/*
 * Shows an offer screen for adding home-screen widgets, with a looping demo video and a button
 * that either leaves to the launcher or, where pinning is supported, opens the widget picker.
 * Content is built in setupContent, and the video is set up only after the SurfaceView reports its
 * surface. At that point prepareVideo runs on a worker thread: it loads the bundled clip, sizes
 * the surface to the video panel, then hands back to the UI thread to apply the size and start
 * playback. mMediaPlayer is shared between these steps and onStop, and it is left null whenever
 * preparation fails.
 */
package yo.wallpaper.view;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.DebugLog;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.widgetpicker.WidgetPicker;
import yo.lib.android.BaseActivity;

public class WidgetsOfferActivity extends BaseActivity implements SurfaceHolder.Callback {
 
    private SurfaceView surfaceView;
    private MediaPlayer mMediaPlayer;
    private WidgetPicker offerController;

    public WidgetsOfferActivity() {
        // Passes the host's shared request loader to the base activity.
        super(YoHost.getInstance().requestLoader);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.widgets_offer_layout);

        TextView titleView = (TextView) findViewById(R.id.add_widgets);
        // The title and button labels come from the localized string table, looked up by their
        // English text.
        titleView.setText(rs.lib.calendar.Strings.get("Add YoWindow widgets - watch the weather forecast with comfort"));
        Button okButton = (Button) findViewById(R.id.widgets_offer_ok_button);
        if (okButton == null) {
            DebugLog.failWithMessage("button missing");
            return;
        }
        okButton.setOnClickListener(v -> goHome(v));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Pin requests exist only from API 26 (O), so the version check comes first and guards the
        // AppWidgetManager call.
        boolean isWidgetPinSupported = 
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported();
        if (isWidgetPinSupported) {
            // With pinning available the plain OK button is hidden, and the create-widget button
            // takes its place.
            okButton.setVisibility(View.GONE);
            Button createWidgetButton = findViewById(R.id.create_widget_button);
            createWidgetButton.setVisibility(View.VISIBLE);
            createWidgetButton.setText(rs.lib.calendar.Strings.get("Add widget to Home Screen"));
            createWidgetButton.setOnClickListener(v -> onCreateWidgetClicked(v));
        }

        surfaceView = (SurfaceView) findViewById(R.id.widgets_offer_video_view);
        // Registering this activity as the holder callback is what starts video loading, through
        // surfaceCreated.
        surfaceView.getHolder().addCallback(this);
        offerController = new WidgetPicker(this);

    }

    /**
     * Sends the user to the launcher and closes this screen, instead of returning to whatever
     * opened it.
     */
    private void goHome(View parent) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        finish();
    }
    
    private void onCreateWidgetClicked(View parent) {
        offerController.show2();
    }

    @Override
    protected void onStop() {
        // mMediaPlayer is null before the surface exists or after a failed preparation, so it is
        // checked first. Errors from the player are swallowed, so stopping the activity never
        // throws from here.
        if (mMediaPlayer != null) {
            boolean isPlaying = false;
            try {
                isPlaying = mMediaPlayer.isPlaying();
                if (isPlaying) {
                    mMediaPlayer.release();
                }
            }
            catch(Exception e){
                // ignore
            }
        }
        super.onStop();
    }
    
    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        finish();
    }

    private void prepareVideo() {

        ViewGroup videoPanel = (ViewGroup)findViewById(R.id.video_panel);
        int videoPanelWidth = videoPanel.getWidth();
        int videoPanelHeight = videoPanel.getHeight();

        // The player draws into the SurfaceView's holder, so this must run after surfaceCreated.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDisplay(surfaceView.getHolder());

        AssetFileDescriptor afd;
        try {
            afd = getAssets().openFd("wallpaper_wigets_short.mp4");
        }
        catch (IOException e) {
            DebugLog.failWithMessage(Utils.stackTraceToString(e));
            mMediaPlayer = null;
            return;
        }

        try {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        catch (IOException e) {
            DebugLog.failWithMessage(Utils.stackTraceToString(e));
            mMediaPlayer = null;
            return;
        }

        try {
            mMediaPlayer.prepare();
        }
        catch (IOException e) {
            DebugLog.failWithMessage(Utils.stackTraceToString(e));
            mMediaPlayer = null;
            return;
        }

        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

        {
            View content = findViewById(R.id.root_view);
            int contentWidth = content.getWidth();
            int contentHeight = content.getHeight();
            // The video keeps its aspect ratio and is fitted along the panel's width in portrait
            // or its height in landscape. For example, with a 640x360 video in landscape and a 400
            // px panel height, the width is 400/360*640, giving 711. In portrait with a 300 px
            // panel width, the height is 300/640*360 = 168.75, truncated to 168.
            boolean isPortrait = contentWidth < contentHeight;
            if (!isPortrait) {
                // keep height == videoPanelHeight
                lp.height = videoPanelHeight;
                lp.width = (int)((float)videoPanelHeight / videoHeight * videoWidth);
            }
            else {
                // keep width == videoPanelWidth
                lp.width = videoPanelWidth;
                lp.height = (int)((float)videoPanelWidth / videoWidth * videoHeight);
            }
        }

        // Layout changes and playback start are posted to the UI thread, because this method runs
        // on the thread started in surfaceCreated.
        runOnUiThread(() -> applyVideoLayout(lp));

    }

    private void applyVideoLayout(ViewGroup.LayoutParams lp) {
        surfaceView.setLayoutParams(lp);
        // Looping is set before start, so the clip repeats for as long as the screen is visible.
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    private void startVideoPreparation() {
        prepareVideo();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // prepare the video off the UI thread
        new Thread(() -> startVideoPreparation()
        ).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // nothing to do
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // ignore
    }

}
