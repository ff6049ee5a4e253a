/*
 * Immutable tick record whose constructor requires positive ids, a non-negative ordered interval
 * and a span equal to end minus start. durationNs picks which of the two stored durations a caller
 * reads.
 */
package org.evrivel.observation;

/** One atomically recorded server tick observation. */
public record ServerTickSample(long sessionId, long sequence, int tickCount,
    long eventStartNs, long eventEndNs, long forgeServerTickEventSpanNs,
    long minecraftRecordedServerTickDurationNs) {
  public ServerTickSample(long sessionId, long sequence, int tickCount,
      long eventStartNs, long eventEndNs, long forgeServerTickEventSpanNs,
      long minecraftRecordedServerTickDurationNs) {
    if (sessionId <= 0) throw new IllegalArgumentException("sessionId must be positive");
    if (sequence <= 0) throw new IllegalArgumentException("sequence must be positive");
    if (eventStartNs < 0 || eventEndNs < eventStartNs)
      throw new IllegalArgumentException("invalid monotonic interval");
    // The span is stored alongside start and end and must match them exactly: start 1000 and end
    // 1500 require a span of 500.
    if (forgeServerTickEventSpanNs != eventEndNs - eventStartNs)
      throw new IllegalArgumentException("Forge span must match the event interval");
    if (minecraftRecordedServerTickDurationNs < 0)
      throw new IllegalArgumentException("Minecraft recorded duration must be non-negative");
    this.sessionId = sessionId;
    this.sequence = sequence;
    this.tickCount = tickCount;
    this.eventStartNs = eventStartNs;
    this.eventEndNs = eventEndNs;
    this.forgeServerTickEventSpanNs = forgeServerTickEventSpanNs;
    this.minecraftRecordedServerTickDurationNs = minecraftRecordedServerTickDurationNs;
  }

  public long durationNs(TickDurationProvenance provenance) {
    if (provenance == null) throw new IllegalArgumentException("provenance is required");
    // FORGE_EVENT_SPAN selects the span; MINECRAFT_RECORDED, the only other constant, selects the
    // recorded duration.
    return provenance == TickDurationProvenance.FORGE_EVENT_SPAN
        ? forgeServerTickEventSpanNs : minecraftRecordedServerTickDurationNs;
  }
}
