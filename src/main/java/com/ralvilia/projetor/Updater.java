/*
 * Checks a signed JSON manifest over HTTPS for a newer app version, then downloads the APK,
 * verifies its SHA-256 and installs it through PackageInstaller. schedule runs check after 90 s
 * and then every 12 h; check runs fetch on the single worker thread, stores the result in
 * available and delivers it to the listener on the main thread. install records its Info and
 * listener in shared volatile fields. The installer's broadcast is handed to onInstallResult,
 * which either launches the user confirmation or cleans up and reports through finishInstall.
 */
package com.ralvilia.projetor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updater {
    static final String VERSION_URL = "https://updates.example/version.json";
    /**
     * The manifest's download url must start with one of these prefixes; allowed checks this once,
     * before any connection is made.
     */
    private static final String[] ALLOWED = {"https://updates.example/","https://github.com/","https://objects.githubusercontent.com/"};
    /**
     * MAX_APK is 30 << 20 = 31,457,280 bytes (30 MiB); CHECK_EVERY_MS is 12 × 3,600,000 =
     * 43,200,000 ms.
     */
    private static final long MAX_APK = 30L << 20, CHECK_EVERY_MS = 12L * 60 * 60 * 1000;
    /**
     * Base64 of an X.509-encoded EC public key, decoded on each call to verify.
     */
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEy1nV0C4Fu6tvsyOuSz/dFB4HYf7Uu9LtU5EI+KsWSUAHDEj9MG2aqUzn78NEz50wszuU6ZSi4yfvDsDbP1KnGA==";
    // The manifest signature covers "package|code|sha256".
    private static final String PKG_PREFIX = "com.ralvilia.projetor|";
    /**
     * One thread runs every check and install job in submission order, so a fetch and a download
     * never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the newer version found by the last check; that check writes null both when the app is
     * up to date and when it fails.
     */
    private static volatile Info available;
    /**
     * Install state is written on the caller's thread and on the worker, and read when the
     * installer result arrives; volatile makes each write visible across those threads.
     */
    private static volatile boolean installing; private static volatile Info installingInfo; private static volatile Listener installListener;

    /**
     * Filled from the manifest; sha256 is lowercased for comparison with the hex digest, and size
     * defaults to 0 when absent.
     */
    static final class Info { int code; String name, url, sha256; long size; }
    /**
     * From check: info without error means a newer version, both null means up to date, and error
     * without info means the check failed. From an install failure, both the Info and a message
     * are passed.
     */
    interface Listener { void onResult(Info info, String error); }

    private Updater() { }

    static Info available() { return available; }

    /**
     * Each call starts its own repeating chain. The next run is queued as soon as check has been
     * started, not after it finishes, and an update is offered only when info is non-null.
     */
    static void schedule(Context c) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                check(c, (info,err)->{ if (info != null) HomeActivity.offerUpdate(info); });
                main.postDelayed(this, CHECK_EVERY_MS);
            }
        }, 90_000);
    }

    static void check(Context c, Listener listener) {
        worker.execute(() -> {
            Info found = null; String error = null;
            try { found = fetch(c); }
            catch (Exception e) { Log.w("Projetor", "nao foi possivel procurar atualizacao", e); error = "Sem conexão com o site de atualização"; }
            // Assigned even on failure, so a stale offer is cleared when a later check fails.
            available = found;
            Info finalFound = found; String finalError = error;
            // The listener always runs on the main thread, even though the work ran on the worker.
            main.post(() -> listener.onResult(finalFound, finalError));
        });
    }

    /**
     * Returns null when the manifest's code is not above the installed version code: with 42
     * installed, a manifest code of 42 gives null and 43 gives the Info. A missing JSON field
     * throws, and check reports that with its generic connection message.
     */
    private static Info fetch(Context c) throws Exception {
        JSONObject j = new JSONObject(new String(get(VERSION_URL,64<<10),StandardCharsets.UTF_8));
        Info i = new Info(); i.code=j.getInt("code"); i.name=j.getString("name"); i.url=j.getString("url"); i.sha256=j.getString("sha256").toLowerCase(Locale.ROOT); i.size=j.optLong("size",0);
        // The signed text is, for example, "com.ralvilia.projetor|42|<sha256>". This ties the version
        // code and hash to this package.
        if (!verify(PKG_PREFIX+i.code+"|"+i.sha256,j.getString("sig"))) throw new SecurityException("version.json sem assinatura valida");
        if (!allowed(i.url)) throw new SecurityException("endereco de download nao permitido: "+i.url);
        return i.code <= c.getPackageManager().getPackageInfo(c.getPackageName(),0).getLongVersionCode() ? null : i;
    }

    /**
     * Verifies an ECDSA signature with SHA-256 over the UTF-8 bytes of msg. A wrong signature
     * returns false; malformed Base64 or an unparseable key throws instead.
     */
    private static boolean verify(String msg, String b64) throws Exception {
        PublicKey k=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY,0)));
        Signature s=Signature.getInstance("SHA256withECDSA"); s.initVerify(k); s.update(msg.getBytes(StandardCharsets.UTF_8));
        return s.verify(Base64.decode(b64,0));
    }

    private static boolean allowed(String u) { for (String p:ALLOWED) if (u.startsWith(p)) return true; return false; }

    /**
     * A second call made while an install is in progress returns at once without calling its
     * listener. installing stays true until finishInstall runs.
     */
    static void install(Context c, Info info, Listener listener) {
        if (installing) return; installing=true; installingInfo=info; installListener=listener;
        // The APK is fully downloaded and its hash checked before any installer session opens. The
        // request code is the session id, so each session gets its own PendingIntent. On failure
        // the file is deleted, a session already created is abandoned, and a SecurityException
        // selects the hash-mismatch message.
        worker.execute(()->{ File f=new File(c.getCacheDir(),"atualizacao.apk"); PackageInstaller.Session s=null; int id=-1; try { download(info,f); PackageInstaller pi=c.getPackageManager().getPackageInstaller(); PackageInstaller.SessionParams p=new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); p.setAppPackageName(c.getPackageName()); p.setSize(f.length()); id=pi.createSession(p); s=pi.openSession(id); try(InputStream in=new FileInputStream(f); OutputStream out=s.openWrite("projetor.apk",0,f.length())){ byte[] b=new byte[65536]; for(int n;(n=in.read(b))>0;) out.write(b,0,n); s.fsync(out); }
        // On Android 12 and later the PendingIntent must be mutable so the installer can add its
        // status extras to the broadcast that reaches UpdateReceiver.
        PendingIntent intent=PendingIntent.getBroadcast(c,id,new Intent(c,UpdateReceiver.class),Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT); s.commit(intent.getIntentSender()); }
        catch(Exception e){ Log.w("Projetor","atualizacao falhou",e); f.delete(); if(id>=0)try{c.getPackageManager().getPackageInstaller().abandonSession(id);}catch(Exception ignored){} finishInstall(e instanceof SecurityException?"O arquivo baixado não confere. Nada foi instalado.":"Não foi possível baixar a atualização"); }
        finally{ if(s!=null)try{s.close();}catch(Exception ignored){} } });
    }

    /**
     * An intent without a status is treated as STATUS_FAILURE. For STATUS_PENDING_USER_ACTION, the
     * APK and the install state are kept while the confirmation activity is started; NEW_TASK is
     * added because c is not necessarily an activity.
     */
    static void onInstallResult(Context c, Intent i) { int st=i.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE);
        if (st==PackageInstaller.STATUS_PENDING_USER_ACTION) { Intent it=i.getParcelableExtra(Intent.EXTRA_INTENT); try{ if(it==null)throw new IllegalStateException("confirmacao ausente"); c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }catch(Exception e){ Log.w("Projetor","nao foi possivel confirmar a atualizacao",e); finishInstall("A atualização precisa de confirmação no projetor"); } return; }
        // Every final status deletes the cached APK. Success calls finishInstall(null), which
        // clears the state but notifies no one; a failure appends the installer's message when one
        // is present.
        new File(c.getCacheDir(),"atualizacao.apk").delete(); if(st==PackageInstaller.STATUS_SUCCESS){ finishInstall(null); return; } String m=i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE); finishInstall(m==null||m.trim().isEmpty()?"Não foi possível instalar a atualização":"Não foi possível instalar a atualização: "+m);
    }

    /**
     * The info and listener are copied to locals before the fields are cleared, so the posted
     * callback still sees them. Without a listener, the message goes to the HUD when the app
     * instance and its controller exist.
     */
    private static void finishInstall(String message){ installing=false; Info info=installingInfo; Listener listener=installListener; installingInfo=null; installListener=null; if(message==null) return; main.post(()->{ if(listener!=null) listener.onResult(info,message); else if(App.inst!=null&&App.inst.controller!=null) App.inst.controller.hud.message(message); }); }

    /**
     * Hashes the bytes while streaming them to the file and aborts with an IOException once the
     * running total passes MAX_APK. The digest is hex-encoded with two lowercase digits per byte
     * (0x0a becomes "0a") and must equal sha256 exactly, otherwise a SecurityException is thrown.
     */
    private static void download(Info i, File out) throws Exception {
        HttpURLConnection c=open(i.url); MessageDigest d=MessageDigest.getInstance("SHA-256");
        try(InputStream in=c.getInputStream(); OutputStream o=new FileOutputStream(out)){ byte[]b=new byte[65536]; long total=0; for(int n;(n=in.read(b))>0;){ total+=n; if(total>MAX_APK) throw new IOException("arquivo grande demais"); d.update(b,0,n); o.write(b,0,n);} }
        finally{ c.disconnect(); } StringBuilder h=new StringBuilder(); for(byte x:d.digest()) h.append(String.format("%02x",x)); if(!h.toString().equals(i.sha256)) throw new SecurityException("SHA-256 diferente");
    }

    /**
     * The size check runs after each write, so up to max plus one 8 KiB chunk is buffered before
     * the IOException.
     */
    private static byte[] get(String url,int max) throws IOException { HttpURLConnection c=open(url); try(InputStream in=c.getInputStream(); ByteArrayOutputStream o=new ByteArrayOutputStream()){ byte[]b=new byte[8192]; for(int n;(n=in.read(b))>0;){o.write(b,0,n); if(o.size()>max) throw new IOException("resposta grande demais");} return o.toByteArray(); } finally{c.disconnect();} }

    // Redirects are followed by hand so that every hop has to stay on HTTPS.
    private static HttpURLConnection open(String url) throws IOException { for(int hop=0; hop<5; hop++){ if(!url.startsWith("https://")) throw new IOException("so HTTPS"); HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(10_000); c.setReadTimeout(30_000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Cache-Control","no-cache"); int s=c.getResponseCode(); if(s>=300&&s<400){ String loc=c.getHeaderField("Location"); c.disconnect(); if(loc==null) throw new IOException("redirecionamento sem destino"); url=new URL(new URL(url),loc).toString(); continue; } if(s!=200){ c.disconnect(); throw new IOException("HTTP "+s);} return c; } throw new IOException("redirecionamentos demais"); }
}
