/* Sustituto (stubs/) de la excepción de ARCore: el dato del frame (p. ej. la profundidad) aún no está. */
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException(String detalle) {
        super(detalle);
    }
}
