/*
 * A VideoView that keeps the offered width and, unless the offered space is taller than a 1080 by
 * 1920 frame, takes its height from that ratio. playVideo loads a URI, starts playback, then
 * registers listeners that turn looping off once the player is prepared and absorb every playback
 * error.
 */
package com.jalderio.h5;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * 自定义videoview播放视频
 */

public class CustomizeVideo extends VideoView {

    public CustomizeVideo(Context context) {
        super(context);
    }

    public CustomizeVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizeVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //下面五行为规范视频格式，屏幕两侧铺满
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        float aspectRatio = height / (float) width;
        // Example: 1080 by 1800 gives a ratio of 1.67, below 1.78, so the height becomes 1920 and
        // the view is taller than offered; 1080 by 2400 gives 2.22 and keeps the offered size.
        if (aspectRatio > (1920f / 1080f)) {
            setMeasuredDimension(width, height);
        } else {
            float idealHeight = 1920f * width / 1080f;
            setMeasuredDimension(width, (int) idealHeight);
        }
    }

    public void playVideo(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri can not be null");
        }

        setVideoURI(uri);
        start();
        this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //设置为不循环播放
                mp.setLooping(false);
            }
        });

        this.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and no completion callback follows.
                return true;
            }
        });
    }
}
