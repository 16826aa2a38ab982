/*
 * Serializable base for diagnostic snapshots, each reporting when its data last changed.
 */
package com.lormelia.pie.diagnostics;

import java.io.Serializable;

public interface DiagnosticData extends Serializable {
    public long getLastModifiedTime();
}
