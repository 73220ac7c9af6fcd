/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.talbevan.alejandra;

public final class OtaLog$$ExternalSyntheticBackport0 { }
