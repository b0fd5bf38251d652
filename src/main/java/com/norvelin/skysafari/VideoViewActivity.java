/*
 * Plays the video whose URI is in the launching intent's data, in a VideoView that fills the
 * screen, with media controls attached, and starts it once the activity is created.
 */
package com.norvelin.skysafari;

import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewActivity extends CommonActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        VideoView videoView;
        Intent intent;
        
        videoView = new VideoView(this);
        setContentView(videoView);
        
        videoView.setMediaController(new MediaController(this));
        intent = getIntent();
        videoView.setVideoURI(intent.getData());
        videoView.start();
    }
}
