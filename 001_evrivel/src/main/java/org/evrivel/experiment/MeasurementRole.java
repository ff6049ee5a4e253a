package org.evrivel.experiment;

/** Side of a client/server measurement. */
public enum MeasurementRole {
    CLIENT,
    SERVER
}
