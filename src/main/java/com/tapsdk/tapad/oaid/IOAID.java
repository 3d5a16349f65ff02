package com.tapsdk.tapad.oaid;

/**
 * An identifier provider. Support is decided only by whether {@link #supported()} throws.
 */
public interface IOAID {

    /**
     * Returns when the provider can be asked; throws otherwise, with the reason as the message.
     */
    void supported() throws Exception;

    /**
     * Asks the provider off the calling thread and answers the getter exactly once.
     */
    void doGet(IGetter getter);

    /**
     * The vendor label used in logs and error messages.
     */
    String getName();
}
