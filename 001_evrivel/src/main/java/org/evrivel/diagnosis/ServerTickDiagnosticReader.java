package org.evrivel.diagnosis;

import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickSnapshot;

public final class ServerTickDiagnosticReader {
  private ServerTickDiagnosticReader() {}

  public static ServerTickSnapshot retainedSnapshot(ServerTickMonitor monitor, Object server) {
    if (monitor == null || server == null) throw new IllegalArgumentException("monitor and server are required");
    // Probe past the newest sequence to learn the retained range, then read everything still retained.
    ServerTickSnapshot bounds = monitor.snapshotSince(server, Long.MAX_VALUE);
    if (bounds == null) return null;
    // The cursor sits one below the oldest retained sequence and is never negative. For example, a
    // first available sequence of 42 gives 41, and 0 or 1 gives 0.
    long retainedCursor = bounds.firstAvailableSequence() <= 1L ? 0L : bounds.firstAvailableSequence() - 1L;
    return monitor.snapshotSince(server, retainedCursor);
  }
}
