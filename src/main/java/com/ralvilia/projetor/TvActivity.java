/*
 * Plays live TV channels full screen in a VideoView, with a channel pill and a channel guide on
 * the left, all driven by the D-pad. A background thread named "iptv" fills the channel list with
 * Iptv.load, and the result is handed to the main thread. The opening channel comes from the name
 * in the launch intent, else from the index saved under "tv_canal". Every channel change goes
 * through play(), which wraps the index, saves it, starts the stream, refreshes the pill and
 * guide, and reports the channel to App.inst.controller. The shared field current drives the
 * highlighted row, the pill text, whether the guide may close, and what restarts in onResume.
 */
package com.ralvilia.projetor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * App de TV ao vivo: vídeo em tela cheia, legenda do canal atual e guia de
 * canais à esquerda, controlado pelo D-pad.
 */
public class TvActivity extends Activity {

    /** Chave do extra com o nome do canal a abrir. */
    static final String EXTRA_CHANNEL = "canal";
    /** Se a TV está em primeiro plano. */
    static volatile boolean visible;

    /**
     * Runs on the main looper: it fades the pill, closes the guide after a delay and receives the
     * loaded channels, so the views and the list are only touched from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Changed only on the main thread. Adapter positions, current and the saved "tv_canal" value
     * are all indices into this list.
     */
    private final List<Iptv.Channel> channels = new ArrayList<>();

    private VideoView video;
    private ProgressBar spinner;
    private LinearLayout pill; // legenda flutuante do canal atual, some sozinha
    private TextView pillName, pillInfo;
    private LinearLayout panel; // guia + lista, à esquerda
    private ListView list;
    private TextView status;
    private SharedPreferences prefs;

    /**
     * Stays -1 until something plays; while it is -1, hideList and the BACK/right keys leave the
     * guide open.
     */
    private int current = -1; // índice do canal atual
    /**
     * Only one fade timer is ever pending, because showPill removes this callback before posting
     * it again.
     */
    private final Runnable hidePill =
            () -> pill.animate().alpha(0f).setDuration(300).start();

    /**
     * Reads channels and current directly, so notifyDataSetChanged must follow any change to
     * either; loadChannels and play both call it.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return channels.size(); }
        @Override public Object getItem(int position) { return channels.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the layout built below: child 0 is the number and child 1 is a
            // column holding the name and then the group. The binding code after this block
            // depends on that order.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = Ui.row(TvActivity.this);
                row.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
                TextView num = Ui.text(TvActivity.this, "", 13, Ui.w600, 0xFF98989D);
                num.setMinWidth(Ui.dp(34));
                row.addView(num);
                LinearLayout col = Ui.col(TvActivity.this);
                TextView name = Ui.text(TvActivity.this, "", 16, Ui.w600, 0xFFFFFFFF);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                TextView group = Ui.text(TvActivity.this, "", 12, Ui.w400, 0xFF98989D);
                col.addView(name);
                LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(-2, -2);
                g.topMargin = Ui.dp(2);
                col.addView(group, g);
                row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            }
            Iptv.Channel c = channels.get(position);
            ((TextView) row.getChildAt(0)).setText(String.valueOf(position + 1));
            LinearLayout col = (LinearLayout) row.getChildAt(1);
            TextView name = (TextView) col.getChildAt(0);
            name.setText(c.name);
            // The playing channel is tinted blue. Every other row is reset to white, because
            // recycled rows may still carry the blue.
            name.setTextColor(position == current ? 0xFF0A84FF : 0xFFFFFFFF);
            TextView group = (TextView) col.getChildAt(1);
            group.setText(c.group);
            // Channels without a group hide the second line instead of leaving it empty.
            group.setVisibility(c.group.isEmpty() ? View.GONE : View.VISIBLE);
            return row;
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("projetor", MODE_PRIVATE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnPreparedListener(mp -> {
            spinner.setVisibility(View.GONE);
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        });
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog; the guide opens so the user can pick another channel.
        video.setOnErrorListener((mp, what, extra) -> {
            spinner.setVisibility(View.GONE);
            showPill(currentName(), "Canal indisponível agora · escolha outro");
            showList();
            return true;
        });
        // The spinner follows buffering: it shows on BUFFERING_START and hides on BUFFERING_END or
        // on the first rendered frame. Returning false lets default handling continue.
        video.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) spinner.setVisibility(View.VISIBLE);
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                    || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                spinner.setVisibility(View.GONE);
            return false;
        });

        spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        root.addView(spinner, new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44), Gravity.CENTER));

        // Legenda do canal: topo esquerda, discreta, sem roubar a cena.
        pill = Ui.col(this);
        pill.setPadding(Ui.dp(22), Ui.dp(14), Ui.dp(26), Ui.dp(14));
        GradientDrawable pillBg = Ui.round(0xE62C2C2E, 22);
        pillBg.setStroke(Ui.dp(1), 0x26FFFFFF);
        pill.setBackground(pillBg);
        pillName = Ui.text(this, "", 22, Ui.w700, 0xFFFFFFFF);
        pillInfo = Ui.text(this, "", 13, Ui.w500, 0xFFB0B0B5);
        pill.addView(pillName);
        LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(-2, -2);
        pi.topMargin = Ui.dp(4);
        pill.addView(pillInfo, pi);
        // The pill stays invisible until showPill sets alpha to 1.
        pill.setAlpha(0f);
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.START);
        pillLp.leftMargin = pillLp.topMargin = Ui.dp(40);
        root.addView(pill, pillLp);

        // Guia de canais: painel à esquerda, some pouco depois de escolher.
        panel = Ui.col(this);
        panel.setPadding(Ui.dp(24), Ui.dp(28), Ui.dp(16), Ui.dp(20));
        GradientDrawable grad = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xF0101014, 0xD8101014});
        panel.setBackground(grad);
        TextView guide = Ui.text(this, "TV ao vivo", 26, Ui.w700, 0xFFFFFFFF);
        panel.addView(guide);
        status = Ui.text(this, "Carregando canais…", 13, Ui.w500, 0xFF98989D);
        LinearLayout.LayoutParams si = new LinearLayout.LayoutParams(-2, -2);
        si.topMargin = Ui.dp(6);
        si.bottomMargin = Ui.dp(14);
        panel.addView(status, si);

        list = new ListView(this);
        list.setDivider(null);
        list.setSelector(Ui.round(0x332C2C2E, 14));
        list.setDrawSelectorOnTop(false);
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            play(position);
            // The guide closes 900 ms after a click rather than at once.
            handler.postDelayed(this::hideList, 900);
        });
        // Zero height with weight 1 makes the list fill the panel's height left below the title
        // and status.
        panel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        root.addView(panel, new FrameLayout.LayoutParams(
                Ui.dp(440), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(root);

        loadChannels();
    }

    private void loadChannels() {
        new Thread(() -> {
            // Loading runs off the main thread; only the post below touches the views.
            List<Iptv.Channel> got = Iptv.load(this);
            handler.post(() -> {
                // The screen was left while loading: nothing plays, is saved or is reported.
                if (isFinishing() || isDestroyed()) return;
                channels.clear();
                channels.addAll(got);
                adapter.notifyDataSetChanged();
                if (channels.isEmpty()) {
                    status.setText("Não foi possível carregar os canais. Verifique a internet.");
                    spinner.setVisibility(View.GONE);
                    return;
                }
                status.setText(channels.size() + " canais abertos · iptv-org");
                // The channel named in the intent comes first. If no channel matches, the saved
                // index is clamped to the list: a saved 57 with 40 channels becomes 39, and a
                // missing value (-1) stays -1, which leaves the guide open with nothing playing.
                int target = find(getIntent().getStringExtra(EXTRA_CHANNEL));
                if (target < 0) target = Math.min(prefs.getInt("tv_canal", -1),
                        channels.size() - 1);
                if (target >= 0) {
                    play(target);
                    hideList();
                } else {
                    spinner.setVisibility(View.GONE);
                    showList();
                }
            });
        }, "iptv").start();
    }

    /**
     * Runs two passes over the names after Apps.plain and with spaces removed. A prefix match
     * anywhere in the list wins over an earlier channel that only contains the query; the contains
     * pass runs only if no name starts with it.
     */
    private int find(String query) {
        if (query == null || query.trim().isEmpty()) return -1;
        String q = Apps.plain(query).replace(" ", "");
        for (int i = 0; i < channels.size(); i++) {
            String n = Apps.plain(channels.get(i).name).replace(" ", "");
            if (n.startsWith(q)) return i;
        }
        for (int i = 0; i < channels.size(); i++) {
            String n = Apps.plain(channels.get(i).name).replace(" ", "");
            if (n.contains(q)) return i;
        }
        return -1;
    }

    private void play(int index) {
        if (channels.isEmpty()) return;
        // Wraps around both ends: with 50 channels, play(-1) gives (−1+50)%50 = 49 and play(50)
        // gives 0. Only indices from −size up are wrapped correctly, which covers the current±1
        // sent by the keys.
        current = (index + channels.size()) % channels.size();
        // Saved so that the next launch without a channel name reopens here.
        prefs.edit().putInt("tv_canal", current).apply();
        Iptv.Channel c = channels.get(current);
        spinner.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.parse(c.url));
        video.start();
        adapter.notifyDataSetChanged();
        // Scrolls so that up to three rows stay above the current one instead of pinning it to the
        // top edge.
        list.setSelection(Math.max(0, current - 3));
        // The info line is the 1-based number plus the group, e.g. index 4 in group "News" gives
        // "5 · News".
        showPill(c.name, (current + 1) + (c.group.isEmpty() ? "" : " · " + c.group));
        // Avisa o controlador do que está na tela.
        App.inst.controller.onScreen(getPackageName(), c.name);
        App.inst.controller.watch("tv.aovivo", c.name);
    }

    private String currentName() {
        return current >= 0 && current < channels.size() ? channels.get(current).name : "TV ao vivo";
    }

    private void showPill(String name, String info) {
        pillName.setText(name);
        pillInfo.setText(info);
        // Cancels any running fade and shows the pill at once, so a fade already in progress
        // cannot hide the new text.
        pill.animate().cancel();
        pill.setAlpha(1f);
        handler.removeCallbacks(hidePill);
        handler.postDelayed(hidePill, 3500);
    }

    private boolean listVisible() { return panel.getVisibility() == View.VISIBLE; }

    private void showList() {
        panel.setVisibility(View.VISIBLE);
        // Reset to 0 so the 180 ms fade-in always starts from transparent, even after hideList.
        panel.setAlpha(0f);
        panel.animate().alpha(1f).setDuration(180).start();
        list.requestFocus();
        if (current >= 0) list.setSelection(current);
    }

    private void hideList() {
        if (current < 0) return; // nenhum canal tocando, o guia fica aberto
        // GONE is set only when the fade ends, and focus moves to the video so the list no longer
        // takes the D-pad keys.
        panel.animate().alpha(0f).setDuration(180).withEndAction(
                () -> panel.setVisibility(View.GONE)).start();
        video.requestFocus();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // With the guide open, only BACK and right are taken here, and only when a channel plays;
        // every other key goes to the list.
        if (listVisible()) {
            // BACK ou seta para a direita fecham o guia quando há canal tocando.
            if ((code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                                 && current >= 0) {
                hideList();
                return true;
            }
            // As demais teclas navegam pela lista.
            return super.onKeyDown(code, event);
        }
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            // Up and channel-up go to the next number, down and channel-down to the previous one;
            // play wraps at both ends.
            case KeyEvent.KEYCODE_CHANNEL_UP: play(current + 1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: play(current - 1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                showList();
                return true;
            default:
                return super.onKeyDown(code, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Before any channel plays, currentName reports "TV ao vivo".
        App.inst.controller.onScreen(getPackageName(), currentName());
        // onPause stopped playback; the current channel starts again whether or not the screen was
        // stopped in between.
        if (current >= 0) play(current);
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        video.stopPlayback(); // não continua tocando em segundo plano
        // Ends the report that play started with watch().
        App.inst.controller.stopWatch();
    }

    @Override
    protected void onNewIntent(Intent intent) { // outro canal pedido com a tela já aberta
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the new channel name.
        setIntent(intent);
        int target = find(intent.getStringExtra(EXTRA_CHANNEL));
        // A missing or unmatched name leaves the current channel and the guide as they are.
        if (target >= 0) {
            play(target);
            hideList();
        }
    }
}
