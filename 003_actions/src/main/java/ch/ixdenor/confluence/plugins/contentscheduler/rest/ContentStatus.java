package ch.ixdenor.confluence.plugins.contentscheduler.rest;

/**
 * Where a scheduled content item stands: held back in the shadow space, or live in its target space.
 */
public enum ContentStatus {
    SCHEDULED,
    LIVE;

    public static boolean isNotLive(ContentStatus status) {
        return status != LIVE;
    }
}
