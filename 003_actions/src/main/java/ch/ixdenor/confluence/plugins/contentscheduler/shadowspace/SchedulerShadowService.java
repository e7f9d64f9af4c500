package ch.ixdenor.confluence.plugins.contentscheduler.shadowspace;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

/**
 * The shadow space, where scheduled content waits until it gets published.
 */
public class SchedulerShadowService {

    public static final String SHADOW_SPACE_KEY = "CSSHADOW";

    private static final String SHADOW_SPACE_NAME = "Content Scheduler";

    private final SpaceManager spaceManager;

    public SchedulerShadowService(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    /**
     * The shadow space; the first call creates it.
     */
    public synchronized Space getSpace() {
        Space space = spaceManager.getSpace(SHADOW_SPACE_KEY);
        return space != null ? space : spaceManager.createSpace(SHADOW_SPACE_KEY, SHADOW_SPACE_NAME);
    }
}
