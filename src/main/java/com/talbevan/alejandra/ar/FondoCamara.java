package com.talbevan.alejandra.ar;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * La imagen de la cámara de fondo: ARCore la escribe en una textura externa (OES) y aquí se pinta
 * a pantalla completa, sin profundidad, antes de los overlays. Hilo del GL.
 */
final class FondoCamara {

    /** Rectángulo a pantalla completa en coordenadas de dispositivo, como tira de triángulos. */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private static final String VERTEX =
            "attribute vec2 a_Pos;\n"
                    + "attribute vec2 a_Tex;\n"
                    + "varying vec2 v_Tex;\n"
                    + "void main() { gl_Position = vec4(a_Pos, 0.0, 1.0); v_Tex = a_Tex; }";

    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "uniform samplerExternalOES u_Tex;\n"
                    + "varying vec2 v_Tex;\n"
                    + "void main() { gl_FragColor = texture2D(u_Tex, v_Tex); }";

    private final float[] uv = new float[8];
    private final FloatBuffer quad = buffer(8), texCoords = buffer(8);
    private int textura = -1, program, posAttrib, texAttrib;

    private static FloatBuffer buffer(int n) {
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Textura donde ARCore deja la imagen (Session.setCameraTextureName). */
    int textura() {
        return textura;
    }

    /** Textura y programa del contexto nuevo. */
    void createOnGlThread() {
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        textura = t[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textura);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        int vs = GlOverlayRenderer.compile(GLES20.GL_VERTEX_SHADER, VERTEX);
        int fs = GlOverlayRenderer.compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        posAttrib = GLES20.glGetAttribLocation(program, "a_Pos");
        texAttrib = GLES20.glGetAttribLocation(program, "a_Tex");
        ((Buffer) quad.put(QUAD)).position(0);
    }

    /** Pinta la imagen del frame; las coordenadas de textura se rehacen cuando cambia la geometría de la vista. */
    void draw(Frame frame) {
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, QUAD,
                    Coordinates2d.TEXTURE_NORMALIZED, uv);
            ((Buffer) texCoords.put(uv)).position(0);
        }
        // Sin imagen de cámara todavía (timestamp 0) no hay nada que pintar.
        if (frame.getTimestamp() == 0) return;
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textura);
        GLES20.glVertexAttribPointer(posAttrib, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(texAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(posAttrib);
        GLES20.glEnableVertexAttribArray(texAttrib);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(posAttrib);
        GLES20.glDisableVertexAttribArray(texAttrib);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }
}
