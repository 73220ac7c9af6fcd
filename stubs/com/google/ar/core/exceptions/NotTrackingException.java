/* Sustituto (stubs/) de la excepción de ARCore: la operación pide tracking y el aparato no lo tiene. */
package com.google.ar.core.exceptions;

public class NotTrackingException extends IllegalStateException {
    public NotTrackingException(String detalle) {
        super(detalle);
    }
}
