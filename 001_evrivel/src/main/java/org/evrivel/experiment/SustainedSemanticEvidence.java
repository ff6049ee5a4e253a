package org.evrivel.experiment;

import org.evrivel.SustainedRuntimeController;

/** Evidence that reports a sustained-runtime semantic status. */
public interface SustainedSemanticEvidence {
  /**
   * The semantic status of this evidence, expressed in the sustained-runtime controller's status
   * type.
   */
  SustainedRuntimeController.SemanticStatus semanticStatus();
}
