/*
 * Plays a list of tracks with MediaPlayer as a foreground service and keeps a custom notification
 * with previous, play, pause, next and close buttons in step with playback. onStartCommand takes
 * the track list, start index and source kind, broadcasts the start, posts the notification
 * through noti and prepares a new player asynchronously. changeTrack and onCompletion repeat that
 * path for another index, picking a random index when the source is "main". Notification buttons
 * send broadcasts that the receiver registered in onCreate turns into pauseTrack or changeTrack
 * calls before it reposts notification 5. Playback state lives in static fields, and bound clients
 * reach the instance through PlayerBinder to toggle, seek and read position and duration.
 */
package com.quaroza.mp3streaming.anittajbalvinmusica;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

/**
 * Service that handles media playback and the player notification with its
 * previous, play, pause, next and close controls.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Broadcast by changeTrack with SELECT, TRACKID and LYRICS extras; unlike the NOTIFY_ actions
     * it has no package prefix and is not in the receiver's filter.
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * The action strings join the base name with no separator, e.g. NOTIFY_NEXT is
     * "com.quaroza.mp3streaming.anittajbalvinmusica.PlayerServicemusicplayer.next". The
     * receiver compares actions with equals, so setListeners and the filter in onCreate must
     * keep using these same constants.
     */
    public static final String INTENT_BASE_NAME = "com.quaroza.mp3streaming.anittajbalvinmusica.PlayerService";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    /**
     * URL or path passed to setDataSource for the current track; spaces become %20 except for
     * offline sources, so "a b.mp3" becomes "a%20b.mp3".
     */
    public static String track_url_start;
    /**
     * Index into songArray of the track being played; the next, previous and completion steps keep
     * it in 0..size-1 by wrapping or by drawing a random index below size.
     */
    public static int currentSelected;
    /**
     * Replaced by a new instance on each track start and set to null after release; pauseTrack
     * checks for null, but mPausePlay, seekPosition and currentPositions assume a player exists.
     */
    public static MediaPlayer mediaPlayer = null;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static String trackID;
    public static String currentActivity;
    /**
     * Duration in milliseconds, written only by the prepared listeners, so it holds 0 before the
     * first preparation and the previous track's value until the new one is prepared.
     */
    public static int durt = 0;
    /**
     * Sent by onStartCommand with only the SELECT extra.
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    /**
     * Sent by onCompletion with SELECT and TRACKID but no LYRICS.
     */
    public static final String ACTION_PLAY_COMPLETED = "com.quaroza.mp3streaming.anittajbalvinmusica.PlayerService.ACTION_PLAY_COMPLETED";
    /**
     * Both are assigned by noti; the receiver dereferences not without a null check, so it relies
     * on noti having run in onStartCommand before any button broadcast arrives.
     */
    RemoteViews contentView;
    NotificationCompat.Builder not;
    final IBinder mBinder = new PlayerBinder();
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // NOTIFY_PLAY and NOTIFY_PAUSE both call pauseTrack, which toggles according to
            // whether the player is playing; the two branches differ only in which button they
            // show afterwards.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                String songName = songArray.get(currentSelected).getTrackName();
                not.getContentView().setTextViewText(R.id.player_song_name, songName);

                // The builder's content view is the same RemoteViews object noti built, so the
                // changes above reach the notification, and reusing id 5 replaces the posted
                // notification instead of adding another.
                startForeground(5, not.build());

            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                String songName = songArray.get(currentSelected).getTrackName();
                not.getContentView().setTextViewText(R.id.player_song_name, songName);

                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps forward: with three tracks index 2 goes to 0 and index 1 goes to 2.
                // changeTrack may swap the index for a random one on main lists, which is why the
                // name is read back from currentSelected afterwards.
                if (currentSelected == (songArray.size()) - 1) {
                    currentSelected = 0;
                } else {
                    ++currentSelected;
                }

                changeTrack(currentSelected);

                String songName = songArray.get(currentSelected).getTrackName();
                not.getContentView().setTextViewText(R.id.player_song_name, songName);

                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process, not only the service, so lifecycle callbacks such as
                // onDestroy are not reached on this path.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Wraps backward: index 0 goes to the last index, e.g. 2 for three tracks.
                if (currentSelected == 0) {
                    currentSelected = (songArray.size()) - 1;
                } else {
                    --currentSelected;
                }
                changeTrack(currentSelected);

                String songName = songArray.get(currentSelected).getTrackName();
                not.getContentView().setTextViewText(R.id.player_song_name, songName);

                startForeground(5, not.build());
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();

        if (mp == mediaPlayer) mediaPlayer.start();
    }

    /**
     * Expects extras SONGS (a serialized ArrayList of ItemListTrack), SELECTED (0 when absent) and
     * ACTIVITY; a missing SONGS or ACTIVITY throws before playback is set up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes any earlier foreground notification before noti posts one for the new list.
        stopForeground(true);
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        // noti also assigns not, which the receiver, changeTrack and onCompletion depend on.
        noti(songArray, currentSelected);

        // Stops and frees a player left from an earlier start command so that only one instance
        // plays.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {

                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; playback begins and durt is set only when the
                // listener below fires, and a source that setDataSource rejects lands in the catch
                // with nothing playing.
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it, which matters because the intent's extras are read without checks.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay, passing the current position so resuming continues in
     * place, then shows the pausse image while playing or playys while paused on PreviewActivity's
     * static button when it exists. Does nothing when no player exists.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {

            Drawable drawable = null;
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Stops and releases the old player before creating the new one, so tracks never overlap.
     * Listeners should take the index from the ACTION_PLAY_CHANGE broadcast rather than from pos,
     * because a main list replaces pos.
     */
    public void changeTrack(int pos) {
        currentSelected = pos;
        // Tracks started from the main list are played in random order
        if (currentActivity.equals("main")) {
            // nextInt(size) yields 0..size-1; with 5 tracks any of 0 to 4 may come up, including
            // the track just played.
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        // SELECT, TRACKID and LYRICS all describe currentSelected, the track actually played.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        if (mediaPlayer != null) {

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(PlayerService.this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The notification is rebuilt for the new track, with its tap intent and the pause button
        // shown, only if noti has already built one.
        if (not != null) {
            noti(songArray, currentSelected);
        }
    }

    /**
     * Returns true when it has just started playback and false when it paused. Seeking to pos
     * first means a caller passing the current position resumes in place, while another value
     * jumps there.
     */
    public boolean mPausePlay(int pos) {
        boolean started;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            started = false;
        } else {
            mediaPlayer.seekTo(pos);
            mediaPlayer.start();
            started = true;
        }
        return started;
    }

    /**
     * Always resumes after seeking, so a paused track starts playing; requires a non-null player.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns the cached value instead of asking the player, so it works while no player is
     * prepared.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Throws NullPointerException when no player exists, for example after onDestroy.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advances like NOTIFY_NEXT, wrapping after the last track, then repeats the changeTrack steps
     * inline, except that it broadcasts ACTION_PLAY_COMPLETED and refreshes the notification
     * before replacing the player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == (songArray.size()) - 1) {
            currentSelected = 0;
        } else {
            ++currentSelected;
        }
        // Tracks started from the main list are played in random order
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline"))
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        else
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        // As in changeTrack, SELECT is the index actually being played.
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        if (not != null) noti(songArray, currentSelected);
        if (mediaPlayer != null) {

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Unlike the other teardown paths, it calls stop only when the player is playing.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Unregisters the receiver that onCreate registered, so the service no longer
        // receives notification button broadcasts after it is destroyed.
        if (playerReceiver != null) unregisterReceiver(playerReceiver);

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the five NOTIFY_ actions reach playerReceiver; the ACTION_PLAY_ broadcasts this
        // service sends are not matched.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);

        registerReceiver(playerReceiver, intentFilter);
    }

    /**
     * Inflates a fresh RemoteViews from the layout each call, so button visibility set by the
     * receiver returns to the layout's defaults; tapping opens PreviewActivity with the track's
     * index, lyrics and NOTI set to "notification".
     */
    public void noti(ArrayList<ItemListTrack> songs, int pos) {
        Intent smallIntent = new Intent(this, PreviewActivity.class);
        smallIntent.putExtra("SELECT", pos);
        smallIntent.putExtra("LYRICS", songs.get(pos).getTrackLyrics());
        smallIntent.putExtra("NOTI", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap opens the latest track rather than the first one posted.
        PendingIntent smallMainIntent = PendingIntent.getActivity(getApplicationContext(),
                0, smallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext()
                .getPackageName(), R.layout.player_small_notification);

        not = new NotificationCompat.Builder(PlayerService.this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songs.get(pos).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(smallMainIntent).setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name, songs.get(pos).getTrackName());
        setListeners(contentView);
        // Posting in the foreground with id 5 keeps the service in the foreground and replaces any
        // earlier notification with that id.
        startForeground(5, not.build());
    }

    /**
     * All five PendingIntents share request code 0 yet stay distinct because their actions differ;
     * each click becomes a broadcast that playerReceiver handles.
     */
    public void setListeners(RemoteViews views) {
        try {
            PendingIntent prevIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PREVIOUS), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_previous, prevIntent);

            PendingIntent closeIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_CLOSE), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_close, closeIntent);

            PendingIntent pauseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_pause, pauseIntent);

            PendingIntent nextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_next, nextIntent);

            PendingIntent playIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(NOTIFY_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_play, playIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Class used for the client Binder. Clients in the same process get the
     * service instance directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            // Return this instance so clients can call public methods
            return PlayerService.this;
        }
    }

}
