/*
 * Phrases are sent to /api/voz, and each test checks the ok flag and the spoken fala reply
 * together with their effects. Those effects are started activities, music stream volume and mute,
 * and the live TV channel. A two-entry M3U playlist is written into the files directory as
 * iptv_br.m3u. TvActivity is then built from the intent the voice command started. Its chosen
 * channel is read back as tv_canal in the projetor preferences, and its video state is checked
 * across pause and resume.
 */
package com.ralvilia.projetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Voice commands through /api/voz (job 21), down to the live TV they open (job 12). */
public class VoiceTest extends Base {

    /**
     * The phrase is URL-encoded as UTF-8 so spaces and accents survive, and the reply is flattened
     * to the ok flag, a space and fala, such as "true Abrindo Filmes".
     */
    private static String say(String phrase) throws Exception {
        JSONObject r = new JSONObject(get("/api/voz?t=" + pin() + "&s=" + URLEncoder.encode(phrase, "UTF-8")).text());
        return r.getBoolean("ok") + " " + r.getString("fala");
    }

    @Test
    public void voiceCommandsActAndAnswer() throws Exception {
        Fixtures.installApp("com.example.filmes", "Filmes", true);
        startHome();
        // The key service is connected and given a window-state-changed event for the app's own
        // package before any command that reads the screen.
        Fixtures.connectKeyService().onAccessibilityEvent(
                Fixtures.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, App.inst.getPackageName(), null));
        AudioManager audio = (AudioManager) App.inst.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // A blank phrase fails with the not-understood reply.
        assertEquals("false Não entendi. Pode repetir?", say(" "));
        assertEquals("true Abrindo Filmes", say("Abrir Filmes"));
        assertEquals("com.example.filmes", shadowOf(App.inst).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("false Não encontrei Xadrez", say("Xadrez"));
        assertEquals("true Volume em 30%", say("volume 30"));
        // The level is 30% of the stream maximum, rounded; with a maximum of 15, 4.5 rounds to 5.
        assertEquals(Math.round(0.3f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The first mute is not checked; a second mute command must still leave the stream muted,
        // so repeating it does not unmute.
        say("mudo");
        assertEquals("true Som desligado", say("silenciar"));
        assertEquals(true, audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("true Som ligado", say("tirar o mudo"));
        assertEquals(false, audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The question mark is stripped before sending, so only the words reach the command.
        assertEquals("true Na tela: Tela inicial", say("O que está na tela?".replace("?", "")));
        // Channel commands fail while live TV is not open.
        assertEquals("false A TV ao vivo não está aberta", say("próximo canal"));

        File cache = new File(App.inst.getFilesDir(), "iptv_br.m3u");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            // The playlist has two entries, the first with a group title and "(720p)", the second
            // tagged "[Geo-bloqueado]"; "canal jornal" picks the second, saved as tv_canal 1.
            out.write(("#EXTM3U\n#EXTINF:-1 group-title=\"Notícias\",Canal Um (720p)\nhttp://127.0.0.1:9/um.m3u8\n"
                    + "#EXTINF:-1,Jornal 24h [Geo-bloqueado]\nhttp://127.0.0.1:9/jornal.m3u8\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("true Abrindo o canal jornal", say("canal jornal"));
        Intent tv = shadowOf(App.inst).getNextStartedActivity();
        assertEquals(TvActivity.class.getName(), tv.getComponent().getClassName());
        // setup carries the activity through create, start and resume, as launching it would.
        ActivityController<TvActivity> screen = Robolectric.buildActivity(TvActivity.class, tv).setup();
        waitFor(() -> App.inst.getSharedPreferences("projetor", 0).getInt("tv_canal", -1) == 1);
        // A pause without a stop (an overlay shown briefly) stops the video; resuming plays it again.
        ShadowVideoView video = shadowOf((VideoView) views(screen.get().getWindow().getDecorView(), v -> v instanceof VideoView).get(0));
        // Only pause is driven here, with no stop after it.
        screen.pause();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        screen.resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // With two channels, "next" from index 1 wraps to index 0.
        assertEquals("true Próximo canal", say("próximo canal"));
        waitFor(() -> App.inst.getSharedPreferences("projetor", 0).getInt("tv_canal", -1) == 0);
    }
}
