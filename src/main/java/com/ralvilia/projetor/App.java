/*
 * Holds the process-wide state. onCreate publishes the instance in inst and builds the single
 * Controller and a WebServer on port 8080. startKeepAlive starts the server, the update schedule
 * and the home claim, and does so only once. testInternet runs the download measurement on a
 * background thread, and internetTest names the thread whose result counts, so cancelInternetTest
 * or a newer test makes an older thread drop its result.
 */
package com.ralvilia.projetor;

import android.app.Application;

import java.io.IOException;

/**
 * The process: creates the shared Controller and the web server, and runs the internet speed
 * test for the home screen's gauge.
 */
public class App extends Application {
    static App inst;
    Controller controller;
    WebServer server;
    volatile boolean testingInternet;
    private boolean started;
    private volatile Thread internetTest;

    @Override public void onCreate() {
        super.onCreate();
        // Other classes, such as KeyService and AppsActivity, reach the controller through inst.
        inst = this;
        Ui.init(this);
        controller = new Controller(this);
        server = new WebServer(this, controller, 8080);
    }

    /** Called by every home screen; only the first call starts the server and the checks. */
    void startKeepAlive() {
        // started only ever turns true, so later home screens never start the server twice.
        if (started) return;
        started = true;
        server.start();
        Updater.schedule(this);
        Sistema.claimHomeOnce(this);
    }

    /** Measures the download speed in the background; refresh is a test the user asked for. */
    void testInternet(boolean refresh) {
        if (!InternetSpeed.shouldTest(Prefs.showHardware(this), testingInternet, refresh,
                Prefs.downloadCheckedMillis(this), System.currentTimeMillis())) return;
        // The flag is raised before the first refresh so the gauge can show a test in progress; a
        // null announcement means nothing is spoken.
        testingInternet = true;
        HomeActivity.refreshInternet(null);
        Thread test = new Thread(() -> {
            int kbps;
            try {
                kbps = InternetSpeed.measureKbps();
            } catch (IOException e) {
                kbps = -1;
            }
            // A cancelled test (InterruptedIOException) or one replaced meanwhile leaves no result.
            if (internetTest != Thread.currentThread()) return;
            // The speed is saved before testingInternet is cleared, so the refresh below reads the
            // new value.
            Prefs.setDownload(this, kbps, System.currentTimeMillis());
            testingInternet = false;
            internetTest = null;
            String announcement = !refresh ? null : kbps < 0
                    ? "Não foi possível medir a internet. Verifique a conexão."
                    : "Download: " + UsageRing.speedText(kbps) + " Mbps";
            HomeActivity.refreshInternet(announcement);
        }, "internet");
        // Published before start so the identity check at the end of the thread recognises this
        // thread as the current test.
        internetTest = test;
        test.start();
    }

    void cancelInternetTest() {
        Thread test = internetTest;
        internetTest = null;
        if (test != null) test.interrupt();
        testingInternet = false;
    }
}
