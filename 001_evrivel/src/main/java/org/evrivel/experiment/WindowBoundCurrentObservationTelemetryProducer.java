/*
 * Implements the authority's Source by reading four telemetry providers, one each for correctness,
 * safety, rollback and recovery. For one key, snapshot reads all four in order, and capture takes
 * two snapshots. An observation is reported only when both snapshots are equal and every record is
 * bound to the requested key and its own dimension with a matching content hash; otherwise capture
 * returns null. Levels are mapped to authority States, with rollback and recovery using a health
 * mapping. Missing providers or null telemetry become NOT_VERIFIED placeholders, which still pass
 * validation.
 */
package org.evrivel.experiment;

public final class WindowBoundCurrentObservationTelemetryProducer
   implements WindowBoundCurrentOutcomeAuthority.Source {

   /**
    * Any provider may be null; read then substitutes a NOT_VERIFIED placeholder for that dimension
    * instead of failing.
    */
   private final WindowBoundCurrentObservationTelemetryProducer.Provider correctness;
   private final WindowBoundCurrentObservationTelemetryProducer.Provider safety;
   private final WindowBoundCurrentObservationTelemetryProducer.Provider rollback;
   private final WindowBoundCurrentObservationTelemetryProducer.Provider recovery;

   public WindowBoundCurrentObservationTelemetryProducer(
      WindowBoundCurrentObservationTelemetryProducer.Provider correctness,
      WindowBoundCurrentObservationTelemetryProducer.Provider safety,
      WindowBoundCurrentObservationTelemetryProducer.Provider rollback,
      WindowBoundCurrentObservationTelemetryProducer.Provider recovery
   ) {
      this.correctness = correctness;
      this.safety = safety;
      this.rollback = rollback;
      this.recovery = recovery;
   }

   @Override
   public WindowBoundCurrentOutcomeAuthority.CurrentObservation capture(WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
      // The authority treats a null observation as unavailable and returns CURRENT_PARTIAL.
      if (key == null) {
         return null;
      } else {
         // read every provider twice; only an unchanged, key-bound snapshot is reported
         WindowBoundCurrentObservationTelemetryProducer.Snapshot first = this.snapshot(key);
         WindowBoundCurrentObservationTelemetryProducer.Snapshot second = this.snapshot(key);
         // Snapshot equality is record equality over all four Telemetry records, hash identities
         // included, so any field change between the two reads discards the capture. Reported
         // observations are always marked AO_OWNED, and null evidence identities are reported as
         // empty strings.
         return first.equals(second) && first.valid(key)
            ? new WindowBoundCurrentOutcomeAuthority.CurrentObservation(
               key,
               correctness(first.correctness()),
               safety(first.safety()),
               health(first.rollback()),
               health(first.recovery()),
               evidence(first.correctness()),
               evidence(first.safety()),
               evidence(first.rollback()),
               evidence(first.recovery()),
               WindowBoundCurrentOutcomeAuthority.Ownership.AO_OWNED
            )
            : null;
      }
   }

   private WindowBoundCurrentObservationTelemetryProducer.Snapshot snapshot(
      WindowBoundCurrentOutcomeAuthority.CaptureKey key
   ) {
      return new WindowBoundCurrentObservationTelemetryProducer.Snapshot(
         read(this.correctness, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.CORRECTNESS),
         read(this.safety, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.SAFETY),
         read(this.rollback, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.ROLLBACK),
         read(this.recovery, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.RECOVERY)
      );
   }

   /**
    * A null provider or a null return becomes a placeholder with NOT_VERIFIED, empty evidence and
    * no proof, built through create so that its hash matches. A provider may return telemetry for
    * another key or dimension; Snapshot.valid rejects it later. Provider exceptions are not
    * caught.
    */
   private static WindowBoundCurrentObservationTelemetryProducer.Telemetry read(
      WindowBoundCurrentObservationTelemetryProducer.Provider provider,
      WindowBoundCurrentOutcomeAuthority.CaptureKey key,
      WindowBoundCurrentObservationTelemetryProducer.Dimension dimension
   ) {
      if (provider == null) {
         return WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
            dimension, key, WindowBoundCurrentObservationTelemetryProducer.Level.NOT_VERIFIED, "", false
         );
      } else {
         WindowBoundCurrentObservationTelemetryProducer.Telemetry t = provider.capture(key);
         return t == null
            ? WindowBoundCurrentObservationTelemetryProducer.Telemetry.create(
               dimension, key, WindowBoundCurrentObservationTelemetryProducer.Level.NOT_VERIFIED, "", false
            )
            : t;
      }
   }

   /**
    * currentPositiveProof matters only at POSITIVE_VERIFIED, where it chooses between PASS and
    * NOT_VERIFIED. NEGATIVE_VERIFIED maps to FAIL. AVAILABLE_ONLY and NOT_VERIFIED fall to the
    * default, NOT_VERIFIED.
    */
   private static WindowBoundCurrentOutcomeAuthority.State correctness(
      WindowBoundCurrentObservationTelemetryProducer.Telemetry telemetry
   ) {
      return switch (telemetry.level()) {
         case POSITIVE_VERIFIED -> telemetry.currentPositiveProof()
            ? WindowBoundCurrentOutcomeAuthority.State.PASS
            : WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED;
         case NEGATIVE_VERIFIED -> WindowBoundCurrentOutcomeAuthority.State.FAIL;
         case UNAVAILABLE -> WindowBoundCurrentOutcomeAuthority.State.UNAVAILABLE;
         default -> WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED;
      };
   }

   private static WindowBoundCurrentOutcomeAuthority.State safety(
      WindowBoundCurrentObservationTelemetryProducer.Telemetry telemetry
   ) {
      // Safety shares the correctness mapping, so it only ever yields PASS, FAIL, UNAVAILABLE or
      // NOT_VERIFIED.
      return correctness(telemetry);
   }

   /**
    * The switch has no default and covers all five levels; adding a Level constant makes this
    * switch fail to compile until it is mapped. AVAILABLE_ONLY maps to AVAILABLE, which the
    * authority does not count toward completeness, since that needs HEALTHY.
    */
   private static WindowBoundCurrentOutcomeAuthority.State health(
      WindowBoundCurrentObservationTelemetryProducer.Telemetry telemetry
   ) {
      return switch (telemetry.level()) {
         case POSITIVE_VERIFIED -> telemetry.currentPositiveProof()
            ? WindowBoundCurrentOutcomeAuthority.State.HEALTHY
            : WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED;
         case NEGATIVE_VERIFIED -> WindowBoundCurrentOutcomeAuthority.State.UNHEALTHY;
         case UNAVAILABLE -> WindowBoundCurrentOutcomeAuthority.State.UNAVAILABLE;
         case AVAILABLE_ONLY -> WindowBoundCurrentOutcomeAuthority.State.AVAILABLE;
         case NOT_VERIFIED -> WindowBoundCurrentOutcomeAuthority.State.NOT_VERIFIED;
      };
   }

   private static String evidence(WindowBoundCurrentObservationTelemetryProducer.Telemetry t) {
      return t.evidenceIdentity() == null ? "" : t.evidenceIdentity();
   }

   /**
    * Objects.toString renders null as "null", so placeholders and null evidence still hash. The
    * key contributes its record toString, so every one of its components affects the identity.
    */
   private static String id(
      WindowBoundCurrentObservationTelemetryProducer.Dimension dimension,
      WindowBoundCurrentOutcomeAuthority.CaptureKey key,
      WindowBoundCurrentObservationTelemetryProducer.Level level,
      String evidence,
      boolean proof
   ) {
      return "sha256:" + ContractValues.sha256(
         java.util.Objects.toString(dimension)
            + "|"
            + java.util.Objects.toString(key)
            + "|"
            + java.util.Objects.toString(level)
            + "|"
            + java.util.Objects.toString(evidence)
            + "|"
            + proof
      );
   }

   /**
    * Tags each record with its slot, so Snapshot.valid can reject, for example, rollback telemetry
    * returned by the safety provider.
    */
   public static enum Dimension {
      CORRECTNESS,
      SAFETY,
      ROLLBACK,
      RECOVERY;
   }

   public static enum Level {
      POSITIVE_VERIFIED,
      NEGATIVE_VERIFIED,
      AVAILABLE_ONLY,
      NOT_VERIFIED,
      UNAVAILABLE;
   }

   /**
    * Holds one read of all four providers, in constructor order; record equals compares the four
    * records component by component.
    */
   private static record Snapshot(
      WindowBoundCurrentObservationTelemetryProducer.Telemetry correctness,
      WindowBoundCurrentObservationTelemetryProducer.Telemetry safety,
      WindowBoundCurrentObservationTelemetryProducer.Telemetry rollback,
      WindowBoundCurrentObservationTelemetryProducer.Telemetry recovery
   ) {
      boolean valid(WindowBoundCurrentOutcomeAuthority.CaptureKey key) {
         return valid(this.correctness, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.CORRECTNESS)
            && valid(this.safety, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.SAFETY)
            && valid(this.rollback, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.ROLLBACK)
            && valid(this.recovery, key, WindowBoundCurrentObservationTelemetryProducer.Dimension.RECOVERY);
      }

      /**
       * A record is valid only if it is non-null, in its own dimension slot, keyed to exactly the
       * requested key, and its stored identity equals a fresh hash of its other five fields.
       */
      private static boolean valid(
         WindowBoundCurrentObservationTelemetryProducer.Telemetry t,
         WindowBoundCurrentOutcomeAuthority.CaptureKey key,
         WindowBoundCurrentObservationTelemetryProducer.Dimension dimension
      ) {
         return t != null && t.dimension() == dimension && key.equals(t.key()) && t.identity().equals(
            WindowBoundCurrentObservationTelemetryProducer.id(
               t.dimension(), t.key(), t.level(), t.evidenceIdentity(), t.currentPositiveProof()
            )
         );
      }
   }

   /**
    * identity is the hash over the other five components. The compact constructor rejects any
    * record whose identity does not match, so create is the usual way to build one.
    */
   public static record Telemetry(
      WindowBoundCurrentObservationTelemetryProducer.Dimension dimension,
      WindowBoundCurrentOutcomeAuthority.CaptureKey key,
      WindowBoundCurrentObservationTelemetryProducer.Level level,
      String evidenceIdentity,
      boolean currentPositiveProof,
      String identity
   ) {
      public Telemetry {
         String expected = WindowBoundCurrentObservationTelemetryProducer.id(
            dimension, key, level, evidenceIdentity, currentPositiveProof
         );
         // The hash is computed before the null checks, which works because id tolerates nulls.
         // Dimension, key and level must be non-null, while evidenceIdentity may be null.
         if (dimension == null || key == null || level == null || !expected.equals(identity)) {
            throw new IllegalArgumentException("current telemetry mismatch");
         }
      }

      public static WindowBoundCurrentObservationTelemetryProducer.Telemetry create(
         WindowBoundCurrentObservationTelemetryProducer.Dimension dimension,
         WindowBoundCurrentOutcomeAuthority.CaptureKey key,
         WindowBoundCurrentObservationTelemetryProducer.Level level,
         String evidenceIdentity,
         boolean currentPositiveProof
      ) {
         return new WindowBoundCurrentObservationTelemetryProducer.Telemetry(
            dimension,
            key,
            level,
            evidenceIdentity,
            currentPositiveProof,
            WindowBoundCurrentObservationTelemetryProducer.id(
               dimension, key, level, evidenceIdentity, currentPositiveProof
            )
         );
      }
   }

   /**
    * Returning null is allowed and is read as NOT_VERIFIED for that dimension.
    */
   public interface Provider {
      WindowBoundCurrentObservationTelemetryProducer.Telemetry capture(WindowBoundCurrentOutcomeAuthority.CaptureKey key);
   }
}
