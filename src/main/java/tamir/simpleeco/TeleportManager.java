package tamir.simpleeco;

/**
 * Teleport module hook; its code is not part of this build, so there is no server state to clear.
 */
public final class TeleportManager {
    private TeleportManager() {
    }

    /**
     * Empty; kept as the same hook as CurrencyManager.clearServerState.
     */
    public static void clearServerState() {
    }
}
