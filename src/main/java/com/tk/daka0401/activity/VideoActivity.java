/*
 * Plays a video whose address comes from the "video" intent extra, and closes at once when that
 * extra is missing or empty. The VideoView gets a media controller. Once the player is prepared,
 * its size is set to fit MyApp.width by MyApp.height while keeping the video's aspect ratio. The
 * screen closes when playback finishes or the back button is tapped.
 */
package com.tk.daka0401.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;

//传递视频链接地址就可以了
public class VideoActivity extends BaseActivity implements View.OnClickListener{
    VideoView videoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        String video = null;
        Intent intent = getIntent();
        if (intent != null) {
            video = intent.getStringExtra("video");
        }
        // Returning right after finish keeps the rest of the setup from running with an empty
        // address.
        if (TextUtils.isEmpty(video)) {
            finish();
            return;
        }
        Log.e("VideoActivity", "video:" + video);
        findViewById(R.id.back_btn).setOnClickListener(this);
        // 获取VideoView引用
        Uri uri = Uri.parse(video);
        videoView = findViewById(R.id.videoView);
        //显示控制条
        videoView.setMediaController(new MediaController(this));
        //播放完成监听
        videoView.setOnCompletionListener(new VideoPlayerOnCompletionListener());

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                float videoWidth = mediaPlayer.getVideoWidth();
                float videoHeight = mediaPlayer.getVideoHeight();
                float videoRatio = (videoWidth / videoHeight);
                float screenRatio = ((float) MyApp.width / MyApp.height);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                // A video proportionally wider than MyApp.width by MyApp.height fills the width;
                // otherwise it fills the height. For example, with 1080 by 1920 (ratio 0.5625), a
                // 1920 by 1080 video (ratio about 1.78) gets 1080 by 607. A 720 by 1280 video has
                // the same 0.5625 ratio, so it gets 1080 by 1920.
                if (videoRatio > screenRatio) {
                    lp.width = MyApp.width;
                    lp.height = (int) (MyApp.width / videoRatio);
                } else {
                    lp.width = (int) (videoRatio * MyApp.height);
                    lp.height = MyApp.height;
                }
                videoView.setLayoutParams(lp);
            }
        });

        // 设置播放资源位置
        videoView.setVideoURI(uri);
        // 开始播放
        videoView.start();

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * 播放完成监听
     */
    class VideoPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener{
        @Override
        public void onCompletion(MediaPlayer mp) {
            finish();
        }
    }


}
