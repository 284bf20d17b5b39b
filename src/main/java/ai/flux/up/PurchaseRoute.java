package ai.flux.up;

/**
 * The bot commands that open the ruble payment choice on the server.
 */
final class PurchaseRoute {
    private PurchaseRoute() {}

    static String plan(String id, int months) { return "/buy plan " + id + " " + months; }
    static String limits(String key, int count) { return "/buy limits " + key + " " + count; }
}
