package org.evrivel.experiment;

/** Three-state comparability outcome; INSUFFICIENT maps to an unknown experiment verdict. */
public enum ComparabilityStatus { VALID, INVALID, INSUFFICIENT }
