/*
 * Sustituto (stubs/) de com.google.ar.core.Config de ARCore, con sus firmas: la configuración
 * de la sesión que el sustituto respeta (profundidad y qué planos busca).
 */
package com.google.ar.core;

public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC, RAW_DEPTH_ONLY }

    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }

    DepthMode depthMode = DepthMode.DISABLED;
    PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;

    public Config(Session session) {
    }

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }
}
