/*
 * Tracks which chat page is open and whether it is idle, searching or connected, and turns
 * horizontal swipes into start/next or stop actions. open resets the phase and the swipe cooldown,
 * while begin and connected do nothing on the home page.
 */
package com.gardario.app;

final class ChatFlow {
    enum Page { HOME, TEXT, VIDEO }
    enum Phase { IDLE, SEARCHING, CONNECTED }
    enum Swipe { NONE, START_OR_NEXT, STOP }
    Page page = Page.HOME;
    Phase phase = Phase.IDLE;
    private long lastSwipe = Long.MIN_VALUE;

    void open(boolean video) { page = video ? Page.VIDEO : Page.TEXT; phase = Phase.IDLE; lastSwipe = Long.MIN_VALUE; }
    void home() { page = Page.HOME; phase = Phase.IDLE; }
    void begin() { if (page != Page.HOME) phase = Phase.SEARCHING; }
    void connected() { if (page != Page.HOME) phase = Phase.CONNECTED; }
    void stop() { phase = Phase.IDLE; }
    boolean running() { return phase != Phase.IDLE; }
    boolean preferencesVisible() { return page != Page.HOME && !running(); }
    boolean cameraPreview() { return page == Page.VIDEO; }

    // Horizontal, fast enough and not too soon after the previous swipe.
    Swipe swipe(float dx, float dy, long duration, long now) {
        if (page == Page.HOME || duration < 0 || duration > 1200) return Swipe.NONE;
        // dx=100 with dy=50 passes (100 ≥ 72 and 100 ≥ 70), while dy=80 fails because 112 exceeds
        // 100.
        if (Math.abs(dx) < 72f || Math.abs(dx) < Math.abs(dy) * 1.4f) return Swipe.NONE;
        if (lastSwipe != Long.MIN_VALUE && now - lastSwipe < 600) return Swipe.NONE;
        // A left swipe only means stop, so it is ignored while idle and does not start the
        // cooldown.
        if (dx < 0 && !running()) return Swipe.NONE;
        lastSwipe = now;
        return dx > 0 ? Swipe.START_OR_NEXT : Swipe.STOP;
    }
}
