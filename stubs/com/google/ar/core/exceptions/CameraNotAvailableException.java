/* Sustituto (stubs/) de la excepción de ARCore: la cámara no está disponible (la sala del sustituto siempre la tiene). */
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
