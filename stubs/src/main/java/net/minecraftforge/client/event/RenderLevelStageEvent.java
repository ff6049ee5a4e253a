// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    /** Stages are compared by identity. */
    public static class Stage {
        public static final Stage AFTER_SKY = new Stage();

        private Stage() {
        }
    }
}
