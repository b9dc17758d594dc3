/*
 * Shows the lyrics passed in the LYRICS extra, plus one button that toggles playback through a
 * bound PlayerService. onCreate sets the button's first icon from the service's static player,
 * then binds the service. A click before the binding arrives does nothing, because playerService
 * is still null. onDestroy releases the same connection that onCreate bound.
 */
package com.quaroza.mp3streaming.anittajbalvinmusica;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Screen that the player notification opens with SELECT, LYRICS and NOTI. It shows the lyrics and
 * a play/pause button that drives the running PlayerService.
 */
public class PreviewActivity extends Activity {

    // PlayerService.pauseTrack sets this button's icon while the screen is open.
    public static ImageButton playPauseButton;
    /**
     * Set only by onServiceConnected and cleared on disconnect, which is why the click handler
     * checks it for null.
     */
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        playPauseButton = findViewById(R.id.preview_play_pause);
        // Reads the static player directly, so the icon is right before the bind completes; a null
        // player counts as not playing.
        boolean playing = PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
        playPauseButton.setImageResource(playing ? R.mipmap.pausse : R.mipmap.playys);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) playerService.pauseTrack();
            }
        });
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate; the connection field is final, so the same
        // object is unbound.
        unbindService(connection);
        super.onDestroy();
    }
}
