/*
 * Stand-in for Google Play services, a part of a device that is not here: a plain replacement
 * written for this app from its callers.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames and hands each frame's result to its Processor. A camera source
 * calls receiveFrame for every preview frame, on its own thread, and release when it stops.
 */
public abstract class Detector<T> {

    private volatile Processor<T> processor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        /** The items found in one frame, possibly none. */
        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    /** The items found in the frame, keyed from 0. */
    protected abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** The decoder runs in this process, so a detector can always work. */
    public boolean isOperational() {
        return true;
    }

    /** Detects in the frame and hands the result, empty or not, to the processor if one is set. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<>(items));
        }
    }

    /** Releases and drops the processor; frames received afterwards are still detected in. */
    public void release() {
        Processor<T> current = processor;
        processor = null;
        if (current != null) {
            current.release();
        }
    }
}
