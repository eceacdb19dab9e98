package unnamed;

/**
 * Callback interface for receiving text updates.
 */
public interface TextCallback {
    /**
     * Message text and status text arrive through separate methods.
     */
    public void onMessage(String message);

    public void onStatus(String message);
}
