package com.callalix.app.ui.mediabrowser;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * AudioTrack for the player tests, playing at its sample rate by the looper clock. Robolectric's
 * counts every byte written as played at once, so ExoPlayer's renderer runs through a clip far
 * ahead of the player's own position, how far depending on the machine's speed; once it has
 * drained what is loaded (at the clip's end, where the viewer's player loops and loads it again),
 * the player waits for data that its load control never fetches, and stays buffering.
 */
@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedFrames;
    private long playingSinceMs = -1;

    @Override
    @Implementation
    protected void play() {
        super.play();
        playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        playedFrames = head();
        playingSinceMs = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedFrames = 0;
        if (playingSinceMs >= 0) {
            playingSinceMs = SystemClock.uptimeMillis();
        }
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    /** The frames played: those the clock allows since play(), of those written. */
    private long head() {
        long playing = playingSinceMs < 0 ? 0 : (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
        return Math.min(playedFrames + playing, super.getPlaybackHeadPosition());
    }
}
