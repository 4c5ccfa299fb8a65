package com.lanrilor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;

import java.util.function.BooleanSupplier;

/** The JS side of a promise that a module method settles: prints the outcome and keeps it. */
public final class JsPromise implements Promise {
    /**
     * Which module method this promise belongs to; it only labels the printed outcome.
     */
    private final String call;
    public volatile boolean settled;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    public JsPromise(String call) {
        this.call = call;
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        System.out.println(call + " resolved: " + value);
        // Set last: a thread that reads settled as true then also sees the value, code and message
        // written above.
        settled = true;
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
        System.out.println(call + " rejected: " + code + " " + message);
        settled = true;
    }

    /** Runs the main looper, where the module posts its UI work, until the promise is settled. */
    public JsPromise await() throws InterruptedException {
        idleUntil(() -> settled);
        return this;
    }

    /** Runs the main looper while the module's own threads work, for up to ten seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of at least 10 ms each is about ten seconds. On timeout it returns without
        // throwing, so callers must check the outcome themselves.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
