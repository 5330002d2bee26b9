/*
 * Turns one spoken phrase into a Controller action and a short reply to speak. The plain form of
 * the phrase is tried against, in order: a volume level, volume up or down, fixed commands, a
 * channel, and finally an app name with an optional open verb. Replies quote the phrase as said,
 * so the user's accents are kept.
 */
package com.ralvilia.projetor;

import android.content.Context;

/** Comandos de voz do celular (/api/voz), com uma resposta curta para ser falada. */
final class Voice {

    static final class Result {
        final boolean ok;
        final String speech;

        Result(boolean ok, String speech) {
            this.ok = ok;
            this.speech = speech;
        }
    }

    private final Context ctx;
    private final Controller ctl;

    Voice(Context ctx, Controller ctl) {
        this.ctx = ctx;
        this.ctl = ctl;
    }

    Result run(String phrase) {
        // Matching uses the plain form, so "Próximo Canal" matches "proximo canal".
        String p = Apps.plain(phrase);
        if (p.isEmpty()) return new Result(false, "Não entendi. Pode repetir?");
        // The phrase as said, for the replies; only spaces are tidied.
        String said = phrase.trim().replaceAll("\\s+", " ");
        if (p.matches("volume \\d+%?")) {
            // Strips everything but digits: "volume 40%" gives 40.
            int level = Integer.parseInt(p.replaceAll("\\D", ""));
            ctl.setVolume(level);
            return new Result(true, "Volume em " + level + "%");
        }
        if (p.matches("(aumentar|subir)( o)? volume")) {
            ctl.volume("up");
            return new Result(true, "Volume aumentado");
        }
        if (p.matches("(abaixar|diminuir)( o)? volume")) {
            ctl.volume("down");
            return new Result(true, "Volume diminuído");
        }
        switch (p) {
            case "mudo":
            case "silenciar":
                // The mute command is sent only when isMuted shows the state must change, so
                // saying "mudo" twice leaves the sound off.
                if (!ctl.isMuted()) ctl.volume("mute");
                return new Result(true, "Som desligado");
            case "tirar o mudo":
            case "ativar o som":
                if (ctl.isMuted()) ctl.volume("mute");
                return new Result(true, "Som ligado");
            case "pausar":
            case "continuar":
                return new Result(ctl.key("playpause"), "Ok");
            case "voltar":
                return new Result(ctl.key("back"), "Voltando");
            case "desligar":
                return new Result(ctl.key("power"), "Desligando");
            case "proximo canal":
            case "canal anterior":
                // Channel keys act only on live TV, which needs this app on screen and TvActivity
                // visible.
                if (!ctx.getPackageName().equals(ctl.screenApp()) || !TvActivity.visible)
                    return new Result(false, "A TV ao vivo não está aberta");
                boolean next = p.equals("proximo canal");
                // "Next channel" maps to the up key and "previous channel" to the down key.
                return new Result(ctl.key(next ? "up" : "down"), next ? "Próximo canal" : "Canal anterior");
            case "o que esta na tela":
            case "onde estou":
                return new Result(true, "Na tela: " + ctl.screenName());
            default:
                break;
        }
        if (p.startsWith("canal ")) {
            // The channel name is taken from the phrase as said, after the first space: "Canal
            // Esportes 2" asks for "Esportes 2".
            String channel = said.substring(said.indexOf(' ') + 1);
            return ctl.openChannel(channel) ? new Result(true, "Abrindo o canal " + channel)
                    : new Result(false, "Não consegui abrir a TV ao vivo");
        }
        // An opening verb is dropped from the phrase as said: "Abrir Filmes Já" asks openApp for
        // "Filmes Já". A phrase without one is taken whole as the app name.
        String app = p.matches("(abrir|abre|abra) .+") ? said.substring(said.indexOf(' ') + 1) : said;
        return ctl.openApp(app) ? new Result(true, "Abrindo " + app) : new Result(false, "Não encontrei " + app);
    }
}
