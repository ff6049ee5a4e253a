/*
 * Binds one review item identity to one absolute file path, and allows deleting that file only
 * when the caller presents an item with the same identity.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Capability to remove exactly one reviewed file. */
public final class ReviewedGcArtifactHandle {
  private final GcReviewItemIdentity item;
  private final Path target;
  private final String mutationTarget;
  public ReviewedGcArtifactHandle(GcReviewItemIdentity item, Path target) {
    if (item == null || target == null || target.getFileName() == null) {
      throw new IllegalArgumentException("exact item/file required");
    }
    this.item = item;
    this.target = target.toAbsolutePath().normalize();
    // Checked at construction against the normalized path; a path that does not exist yet still
    // passes.
    if (Files.isDirectory(this.target) || Files.isSymbolicLink(this.target)) {
      throw new IllegalArgumentException("GC target must be a non-symlink file");
    }
    mutationTarget = "exact-artifact:" + item.identity() + "|" + this.target;
  }
  public GcReviewItemIdentity item() { return item; }
  public Path target() { return target; }
  public String mutationTarget() { return mutationTarget; }
  public boolean exists() { return Files.isRegularFile(target,LinkOption.NOFOLLOW_LINKS); }
  boolean removeExact(GcReviewItemIdentity expected) throws IOException {
    // The directory and symlink checks run again at deletion time, and deleteIfExists returns
    // false when the file is already gone.
    if (!item.identity().equals(expected.identity()) || Files.isDirectory(target) || Files.isSymbolicLink(target)) {
      throw new IOException("exact GC capability mismatch");
    }
    return Files.deleteIfExists(target);
  }
}
