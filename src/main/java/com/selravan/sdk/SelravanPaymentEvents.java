/*
 * Fans payment outcome callbacks out to registered listeners. SelravanAndroidSdk reads a result
 * from an intent and calls one of the four dispatch methods on the singleton. Each dispatch method
 * loops over every listener in registration order on the caller's thread. The listener list is
 * static and copy-on-write, so each loop walks a snapshot, and adding or removing a listener
 * during dispatch does not change the current pass.
 */
package com.selravan.sdk;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches payment outcome events to registered listeners. Your class can implement
 * SelravanPaymentEventListener and register itself using `addEventListener(SelravanPaymentEventListener)`.
 * <p>
 * Make sure to remove event listeners using `removeEventListener(SelravanPaymentEventListener)` to
 * avoid memory leaks
 *
 * @see SelravanAndroidSdk#tryGrabSelravanPaymentOutcomeFromIntent(android.content.Intent)
 */
public class SelravanPaymentEvents {
    private static final SelravanPaymentEvents _self = new SelravanPaymentEvents();
    /**
     * Duplicates are allowed: a listener added twice is called twice, and each remove call drops
     * one occurrence.
     */
    private static final CopyOnWriteArrayList<SelravanPaymentEventListener> _listeners = new CopyOnWriteArrayList<>();

    private SelravanPaymentEvents() {
    }

    public static SelravanPaymentEvents getInstance() {
        return _self;
    }

    public static void addEventListener(SelravanPaymentEventListener listener) {
        _listeners.add(listener);
    }

    public static void removeEventListener(SelravanPaymentEventListener listener) {
        _listeners.remove(listener);
    }

    /**
     * A listener that throws ends the loop, so listeners after it miss this event.
     */
    public void onCompletePayment(String selravanPaymentId) {
        for (SelravanPaymentEventListener listener : _listeners) {
            listener.onCompletePayment(selravanPaymentId);
        }
    }

    public void onCancelPayment(String selravanPaymentId) {
        for (SelravanPaymentEventListener listener : _listeners) {
            listener.onCancelPayment(selravanPaymentId);
        }
    }

    public void onErrorFromGamePaymentHandlerServer(String selravanPaymentId) {
        for (SelravanPaymentEventListener listener : _listeners) {
            listener.onErrorFromGamePaymentHandlerServer(selravanPaymentId);
        }
    }

    public void onGenericPaymentFailure(String selravanPaymentId, String reason) {
        for (SelravanPaymentEventListener listener : _listeners) {
            listener.onGenericPaymentFailure(selravanPaymentId, reason);
        }
    }

    /**
     * Implementations receive exactly one of these calls per payment outcome read from an intent.
     */
    public interface SelravanPaymentEventListener extends EventListener {
        void onCompletePayment(String selravanPaymentId);

        void onCancelPayment(String selravanPaymentId);

        void onErrorFromGamePaymentHandlerServer(String selravanPaymentId);

        void onGenericPaymentFailure(String selravanPaymentId, String reason);
    }
}
