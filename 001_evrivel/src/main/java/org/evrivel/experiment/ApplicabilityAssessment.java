/*
 * Holds an applicability classification together with the dimension matches it was derived from,
 * and refuses any pairing where the two disagree. Callers normally use from, which derives the
 * classification and passes it to the canonical constructor. The constructor derives it again and
 * compares, so a record built directly can never carry a hand-picked classification.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;

/** Applicability result whose classification is derived deterministically from its dimension matches. */
public record ApplicabilityAssessment(
    ApplicabilityClassification classification, List<DimensionMatch> dimensions) {

  public ApplicabilityAssessment {
    if (classification == null) {
      throw new IllegalArgumentException("classification is required");
    }
    if (dimensions == null || dimensions.isEmpty()) {
      throw new IllegalArgumentException("dimensions must not be empty");
    }
    // Stores an unmodifiable copy, so later edits to the caller's list cannot change an assessment
    // that has already been verified.
    dimensions = List.copyOf(dimensions);
    if (dimensions.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("dimensions must not contain null");
    }
    var derived = derive(dimensions);
    if (classification != derived) {
      throw new IllegalArgumentException("classification must equal deterministic dimension result " + derived);
    }
  }

  public static ApplicabilityAssessment from(List<DimensionMatch> dimensions) {
    if (dimensions == null) {
      throw new IllegalArgumentException("dimensions are required");
    }
    return new ApplicabilityAssessment(derive(dimensions), dimensions);
  }

  /**
   * Checks run from most to least severe, and the first one that hits wins: a critical MISMATCH
   * gives MISMATCH, then a critical UNKNOWN gives UNKNOWN, then any PARTIAL or non-critical
   * MISMATCH gives PARTIAL, and then all EXACT gives EXACT. Anything left, such as EXACT plus a
   * non-critical UNKNOWN, becomes STRONG_MATCH.
   */
  private static ApplicabilityClassification derive(List<DimensionMatch> dimensions) {
    if (dimensions.isEmpty()) {
      throw new IllegalArgumentException("dimensions must not be empty");
    }
    if (dimensions.stream()
        .anyMatch(
            match ->
                match != null
                    && match.critical()
                    && match.status() == DimensionMatch.Status.MISMATCH)) {
      return ApplicabilityClassification.MISMATCH;
    }
    if (dimensions.stream()
        .anyMatch(
            match ->
                match != null
                    && match.critical()
                    && match.status() == DimensionMatch.Status.UNKNOWN)) {
      return ApplicabilityClassification.UNKNOWN;
    }
    if (dimensions.stream()
        .anyMatch(
            match ->
                match != null
                    && (match.status() == DimensionMatch.Status.PARTIAL
                        || match.status() == DimensionMatch.Status.MISMATCH))) {
      return ApplicabilityClassification.PARTIAL;
    }
    if (dimensions.stream()
        .allMatch(match -> match != null && match.status() == DimensionMatch.Status.EXACT)) {
      return ApplicabilityClassification.EXACT;
    }
    return ApplicabilityClassification.STRONG_MATCH;
  }
}
