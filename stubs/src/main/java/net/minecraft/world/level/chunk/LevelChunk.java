// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final LevelChunkSection[] sections;
    private volatile boolean unsaved;

    public LevelChunk(int sectionCount) {
        this.sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
    }

    /** getSections */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    /** setUnsaved */
    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
