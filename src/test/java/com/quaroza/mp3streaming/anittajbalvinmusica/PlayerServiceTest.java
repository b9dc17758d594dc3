/*
 * PlayerService keeps its player, duration and selected index in static fields, and
 * PreviewActivity keeps its button static, so resetStatics clears them before every test. Each
 * test builds a track list with tracks, starts the service with start, then presses notification
 * buttons or advances the main looper's clock. It then checks the outcome in four places: sent
 * broadcasts, the foreground notification's views and tap intent, the static player's data source
 * and state, and the binder's getters.
 */
package com.quaroza.mp3streaming.anittajbalvinmusica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts PlayerService as Android does, under Robolectric, and drives it through its notification,
 * its player and its binder. ShadowMediaPlayer stands in for the device's player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Length in milliseconds that every registered track reports; the track-end test idles just
     * past it.
     */
    private static final int DURATION = 180000;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Statics outlive a test in the same JVM, so a player left playing by an earlier test could
     * decide an isPlaying assertion.
     */
    @Before
    public void resetStatics() {
        PlayerService.mediaPlayer = null;
        PlayerService.durt = 0;
        PreviewActivity.playPauseButton = null;
    }

    private static ArrayList<ItemListTrack> tracks(int count, String location) {
        ArrayList<ItemListTrack> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String url = location + "song " + i + ".mp3";
            list.add(new ItemListTrack("id" + i, "Song " + i, url, "lyrics " + i));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace(" ", "%20")), new MediaInfo(DURATION, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
        }
        return list;
    }

    /**
     * SELECTED is omitted when null so one test can check the default index; ACTIVITY carries the
     * mode string each test exercises.
     */
    private static Intent startIntent(ArrayList<ItemListTrack> songs, Integer selected, String activity) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerService.class);
        intent.putExtra("SONGS", songs);
        if (selected != null) intent.putExtra("SELECTED", selected);
        intent.putExtra("ACTIVITY", activity);
        return intent;
    }

    private static ServiceController<PlayerService> start(Intent intent) {
        // create followed by startCommand with flags 0 and startId 1 matches a normal start; idle
        // then runs work the service posted to the main looper before anything is asserted.
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private static PlayerService start(int count, Integer selected, String activity) {
        return start(startIntent(tracks(count, "http://music.test/"), selected, activity)).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown notification's layout, as the system would inflate it. */
    private View notificationView(PlayerService service) {
        // Every notification read first checks that the service is in the foreground under
        // notification id 5.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Applying the RemoteViews gives a real view tree, so visibility and clicks can be checked
        // on it.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String shownName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    /** Taps a notification button, which sends that button's own PendingIntent. */
    private void press(PlayerService service, int button) {
        // idle afterwards lets the service handle what the click sent before the test reads state.
        notificationView(service).findViewById(button).performClick();
        idle();
    }

    /** The intent that tapping the shown notification opens. */
    private static Intent tapIntent(PlayerService service) {
        // Reads the Intent inside the contentIntent PendingIntent without sending it.
        return shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest first so a test sees the latest broadcast of an action after several
        // presses; returns null when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private static DataSource playedSource() {
        return shadowOf(PlayerService.mediaPlayer).getDataSource();
    }

    private static int createdFrom(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysSelectedTrackInForeground() {
        PlayerService service = start(4, 2, "search");

        // SELECTED 2 must be echoed in the start broadcast, and a streaming track is expected to
        // be played with its space encoded as %20.
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals("Song 2", shownName(service));
        assertEquals(DataSource.toDataSource("http://music.test/song%202.mp3"), playedSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(DURATION, service.maxDurations());
    }

    @Test
    public void offlineKeepsStoredPathAndMissingSelectedMeansFirst() {
        // A path containing a space and no SELECTED: offline mode must pass the raw path, and a
        // missing index must mean track 0.
        start(startIntent(tracks(3, "/sdcard/My Music/"), null, "offline"));

        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(DataSource.toDataSource("/sdcard/My Music/song 0.mp3"), playedSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void pauseAndPlayFromNotificationResumeWherePaused() {
        PlayerService service = start(4, 2, "search");
        // Setting the static button lets the test see pauseTrack change its icon without opening
        // PreviewActivity.
        PreviewActivity.playPauseButton = new ImageButton(app);
        // Advancing the clock 60 s moves the shadow player to 60000 ms, so the position read after
        // resuming shows playback continued rather than restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        press(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        View shown = notificationView(service);
        assertEquals(View.GONE, shown.findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.playys, createdFrom(PreviewActivity.playPauseButton));

        press(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        shown = notificationView(service);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.pausse, createdFrom(PreviewActivity.playPauseButton));
        assertEquals(60000, service.currentPositions());

        // After pause then next, the pause button must be visible again, so a paused state does
        // not carry over to the next track.
        press(service, R.id.player_pause);
        press(service, R.id.player_next);
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void nextFromNotificationAdvancesAndWrapsToFirst() {
        PlayerService service = start(4, 2, "search");

        press(service, R.id.player_next);
        // From 2 of 4, next gives 3; the following press wraps to 0, and the broadcast, source,
        // shown name and tap intent must all agree on track 0.
        assertEquals(3, PlayerService.currentSelected);

        press(service, R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals(DataSource.toDataSource("http://music.test/song%200.mp3"), playedSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 0", shownName(service));
        assertEquals(0, tapIntent(service).getIntExtra("SELECT", -1));
        assertEquals("lyrics 0", tapIntent(service).getStringExtra("LYRICS"));
    }

    @Test
    public void previousFromNotificationStepsBackAndWrapsToLast() {
        PlayerService service = start(4, 1, "search");

        // From 1, previous gives 0, then a second press wraps from 0 to the last index, 3.
        press(service, R.id.player_previous);
        assertEquals(0, PlayerService.currentSelected);

        press(service, R.id.player_previous);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(3, change.getIntExtra("SELECT", -1));
        assertEquals("id3", change.getStringExtra("TRACKID"));
        assertEquals(DataSource.toDataSource("http://music.test/song%203.mp3"), playedSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 3", shownName(service));
    }

    @Test
    public void mainModeAnnouncesTheRandomTrackItPlays() {
        PlayerService service = start(4, 0, "main");
        // Main mode picks the next index at random, so each of eight presses checks only that the
        // announced index is in range and matches currentSelected, the id, the lyrics and the
        // shown name.
        for (int press = 0; press < 8; press++) {
            press(service, R.id.player_next);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertTrue(select >= 0 && select < 4);
            assertEquals(PlayerService.currentSelected, select);
            assertEquals("id" + select, change.getStringExtra("TRACKID"));
            assertEquals("lyrics " + select, change.getStringExtra("LYRICS"));
            assertEquals("Song " + select, shownName(service));
        }
    }

    @Test
    public void closeFromNotificationEndsTheProcess() {
        PlayerService service = start(2, 0, "search");
        SecurityManager old = System.getSecurityManager();
        final Integer[] status = new Integer[1];
        // System.exit cannot be observed directly, so a temporary SecurityManager records the exit
        // code and throws instead. Its empty checkPermission lets every other operation through.
        // The finally block restores the previous manager so later tests are unaffected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            press(service, R.id.player_close);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(Integer.valueOf(0), status[0]);
    }

    @Test
    public void trackEndPlaysNextAndWrapsToFirst() {
        PlayerService service = start(3, 2, "search");

        // One millisecond past the track length lets the shadow player complete; from index 2 of 3
        // the service must wrap to 0 and announce it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertEquals(DataSource.toDataSource("http://music.test/song%200.mp3"), playedSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(0, tapIntent(service).getIntExtra("SELECT", -1));
    }

    @Test
    public void boundClientChangesPausesAndSeeks() {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                startIntent(tracks(3, "http://music.test/"), 0, "search")).create().startCommand(0, 1);
        // The service is reached through its binder, as a bound client would reach it.
        PlayerService service = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();

        service.changeTrack(2);
        idle();
        assertEquals(DataSource.toDataSource("http://music.test/song%202.mp3"), playedSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(DURATION, service.maxDurations());

        // mPausePlay returns the resulting playing state: false after pausing, true after
        // resuming.
        assertFalse(service.mPausePlay(0));
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(service.mPausePlay(0));
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        // After seeking to 30000 ms and idling, playback must continue and report that position.
        service.seekPosition(30000);
        idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(30000, service.currentPositions());
    }

    @Test
    public void notificationOpensPreviewThatDrivesThePlayer() {
        PlayerService service = start(3, 1, "search");
        // Registers this service's binder so PreviewActivity's bindService connects to the
        // instance the test started.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(new Intent()));

        Intent opened = tapIntent(service);
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("notification", opened.getStringExtra("NOTI"));

        // idle after setup delivers onServiceConnected, so playerService is set before the first
        // click.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        idle();
        assertEquals("lyrics 1", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
        ImageButton button = preview.findViewById(R.id.preview_play_pause);
        assertEquals(R.mipmap.pausse, createdFrom(button));

        // Each click goes through pauseTrack, which must both toggle the player and swap the
        // static button's icon.
        button.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, createdFrom(button));

        button.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, createdFrom(button));
    }

    @Test
    public void destroyReleasesPlayerAndStopsListening() {
        ServiceController<PlayerService> controller = start(startIntent(tracks(3, "http://music.test/"), 1, "search"));
        MediaPlayer player = PlayerService.mediaPlayer;

        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // A NOTIFY_NEXT broadcast after destroy must leave the index at 1 and send no change
        // broadcast.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
        idle();
        assertEquals(1, PlayerService.currentSelected);
        assertNull(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE));
    }

    @Test
    public void secondStartReplacesPlayerAndListensOnce() {
        ArrayList<ItemListTrack> songs = tracks(4, "http://music.test/");
        ServiceController<PlayerService> controller = start(startIntent(songs, 2, "search"));
        MediaPlayer first = PlayerService.mediaPlayer;

        // A second start with the same list must stop the first player; one next press must then
        // move 2 to 3, which fails if the press is handled twice.
        controller.withIntent(startIntent(songs, 2, "search")).startCommand(0, 2);
        idle();
        assertFalse(first.isPlaying());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        press(controller.get(), R.id.player_next);
        assertEquals(3, PlayerService.currentSelected);
    }

    @Test
    public void unopenableTrackLeavesServiceRunning() {
        ArrayList<ItemListTrack> songs = tracks(2, "http://music.test/");
        // Opening track 0 throws IOException; the service must still show its notification so that
        // next can play track 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://music.test/song%200.mp3"), new IOException("unreachable"));
        PlayerService service = start(startIntent(songs, 0, "search")).get();

        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 0", shownName(service));

        press(service, R.id.player_next);
        assertEquals(DataSource.toDataSource("http://music.test/song%201.mp3"), playedSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }
}
