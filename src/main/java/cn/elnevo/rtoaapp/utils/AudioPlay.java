/*
 * Plays app sounds through two static players. A SoundPool holds the ok and err clips that
 * initSound preloads, and one shared MediaPlayer plays audio given by URI. The MediaPlayer is
 * created on first use and reset for each new URI. An isPause flag records when pause left it
 * resumable, so stop and resume act only on playing or paused audio. release frees the player, and
 * the next playSound builds a new one.
 */
package cn.elnevo.rtoaapp.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import cn.elnevo.rtoaapp.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioPlay {

    private static MediaPlayer mMediaPlayer;
    private static boolean isPause = false;
    private static String runningUri;
    private static SoundPool mSoundPool;
    private static Map<Integer, Integer> soundMap;

    public static void initSound(Context context) {
        SoundPool.Builder builder = new SoundPool.Builder();
        // With one stream, only one clip can sound at a time.
        builder.setMaxStreams(1);
        mSoundPool = builder.build();
        soundMap = new HashMap<>();
        // Keys are raw resource ids and values are SoundPool sample ids, so callers pass R.raw.ok
        // or R.raw.err to playSound; loading is asynchronous, so an immediate play may be silent.
        soundMap.put(R.raw.ok, mSoundPool.load(context, R.raw.ok, 1));
        soundMap.put(R.raw.err, mSoundPool.load(context, R.raw.err, 1));
    }

    public static void playSound(int soundId) {
        // initSound must run first, because soundMap is null until then; ids it did not load are
        // ignored.
        Integer soundPoolId = soundMap.get(soundId);
        if (soundPoolId != null) {
            mSoundPool.play(soundPoolId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * 播放指定 uri 的音频
     *
     * @param context
     * @param uri 音频地址
     * @param listener 播放完成监听
     */
    public static void playSound(final Context context, String uri, MediaPlayer.OnCompletionListener listener) {

        // Recorded before loading, so getRunningUri reports this URI even if preparation fails.
        runningUri = uri;

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Reset returns the player to idle so the next playSound can set a new source;
                    // returning false lets the completion listener run as well.
                    mMediaPlayer.reset();
                    return false;
                }
            });
        } else {
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(listener);
            Uri listenUri = Uri.parse(uri);
            mMediaPlayer.setDataSource(context, listenUri);
            // prepare blocks the calling thread until the source is ready; an IOException from
            // loading is only printed, and nothing plays.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    public static void stop() {
        // A paused player is stopped too, and the flag cleared so a later resume does nothing.
        if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || isPause)) mMediaPlayer.stop();
        isPause = false;
    }

    public static void resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public static String getRunningUri() {
        return runningUri;
    }

    public static boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

}
