/*
 * Lists the four overall outcomes an experiment can resolve to.
 */
package org.evrivel.experiment;

public enum ExperimentVerdict { ACCEPT, REJECT, INCONCLUSIVE, ABORTED }
