/*
 * A checked exception that only wraps a cause. NodeAgent.main catches it, prints the stack trace
 * and exits with status 1.
 */
package com.esri.arcgis.portal;

/** Error raised by the node agent, its plugins and its observers. */
public class NodeAgentException extends Exception {
    private static final long serialVersionUID = 1L;

    public NodeAgentException(Throwable cause) {
        super(cause);
    }
}
