package com.tapsdk.tapad.internal;

/**
 * Supplies an ionia window key and a trigger correlation id.
 */
public interface IoniaPlaybackSource {
    String ioniaWindowKey();
    String ioniaTriggerCorrelationId();
}
