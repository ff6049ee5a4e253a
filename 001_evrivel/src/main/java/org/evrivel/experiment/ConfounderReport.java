/*
 * Read-only set of findings keyed by confounder kind; hasTriggered is true when any stored finding
 * fired.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class ConfounderReport {
    private final Map<ConfounderKind, ConfounderFinding> findings;

    public ConfounderReport(Map<ConfounderKind, ConfounderFinding> findings) {
        EnumMap<ConfounderKind, ConfounderFinding> copy =
                new EnumMap<>(ConfounderKind.class);
        // A null map yields an empty report; copying into an EnumMap means later edits to the
        // caller's map do not show through.
        if (findings != null) copy.putAll(findings);
        this.findings = Collections.unmodifiableMap(copy);
    }

    public ConfounderFinding finding(ConfounderKind kind) {
        // Returns null for a kind that was never recorded.
        return findings.get(kind);
    }

    public Map<ConfounderKind, ConfounderFinding> findings() { return findings; }

    public boolean hasTriggered() {
        return findings.values().stream().anyMatch(ConfounderFinding::triggered);
    }
}
