/*
 * Appends ten JSON lines to a segmented store, runs the same compaction request three times, and
 * checks after each step that reading the store back gives every line in append order. A line
 * appended after consolidation must follow the consolidated ones. The metrics must then report one
 * cold segment and eleven logical lines.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptiveSegmentedJsonlStoreTest {
  @TempDir Path directory;

  @Test
  void compactionAndConsolidationKeepTheLogicalLines() throws IOException {
    Path store = directory.resolve("store.jsonl");
    StringBuilder expected = new StringBuilder();
    for (int i = 0; i < 10; i++) {
      AdaptiveSegmentedJsonlStore.appendLine(store, "{\"n\":" + i + "}");
      expected.append("{\"n\":").append(i).append("}\n");
    }
    // One request is reused for all three calls, yet the results are COMPACTED, COMPACTED, then
    // CONSOLIDATED, so the outcome depends on the store's state and not on the request alone.
    AdaptiveSegmentedJsonlStore.CompactRequest request =
        new AdaptiveSegmentedJsonlStore.CompactRequest(0L, 2, 4, 1, 2, 2, 1);

    assertEquals(AdaptiveSegmentedJsonlStore.CompactStatus.COMPACTED,
        AdaptiveSegmentedJsonlStore.compact(store, request).status());
    assertEquals(expected.toString(), read(store));
    assertEquals(AdaptiveSegmentedJsonlStore.CompactStatus.COMPACTED,
        AdaptiveSegmentedJsonlStore.compact(store, request).status());
    assertEquals(AdaptiveSegmentedJsonlStore.CompactStatus.CONSOLIDATED,
        AdaptiveSegmentedJsonlStore.compact(store, request).status());
    // Appending after consolidation checks that the store still accepts writes and puts the new
    // line after the consolidated content.
    AdaptiveSegmentedJsonlStore.appendLine(store, "{\"n\":10}");
    expected.append("{\"n\":10}\n");

    assertEquals(expected.toString(), read(store));
    AdaptiveSegmentedJsonlStore.Metrics metrics = AdaptiveSegmentedJsonlStore.metrics(store);
    assertEquals(1, metrics.coldSegments());
    assertEquals(11L, metrics.logicalLines());
    assertTrue(AdaptiveSegmentedJsonlStore.exists(store));
  }

  /**
   * Reads the whole logical content through the store's own stream, decodes it as UTF-8, and
   * closes the stream with try-with-resources.
   */
  private static String read(Path store) throws IOException {
    try (InputStream in = AdaptiveSegmentedJsonlStore.openInputStream(store)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
