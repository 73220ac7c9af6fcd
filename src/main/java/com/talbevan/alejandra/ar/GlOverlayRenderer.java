package com.talbevan.alejandra.ar;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renderizador nativo de los overlays sobre OpenGL ES 2.0.
 *
 * <p>Dos mallas estáticas van en VBO (triángulos y líneas); el resto se vuelca
 * en cada frame a un buffer directo reutilizado. Todo se mezcla con el alfa
 * global y se ilumina con dos luces.
 */
class GlOverlayRenderer {

    // x,y,z + nx,ny,nz (normal) + r,g,b,a = 10 floats por vértice.
    private static final int FLOATS = ArGeometry.FLOATS_POR_VERTICE;
    /**
     * Stride in bytes: 10 floats × 4 = 40. The attribute offsets 0, 12 and 24 bytes are floats 0,
     * 3 and 6 of each vertex.
     */
    private static final int STRIDE = FLOATS * 4;

    /**
     * Used only when VERTEX fails to compile. The 0.25 test treats normals shorter than 0.5 as
     * absent, so those vertices keep their colour unlit. Light reaches 0.40 + 0.38 + 0.34 = 1.12
     * at most. abs() lights both faces alike, since culling is off in draw().
     */
    private static final String VERTEX_BASICO =
            "uniform mat4 u_MVP;\n"
                    + "uniform vec3 u_L1;\n"
                    + "uniform vec3 u_L2;\n"
                    + "attribute vec3 a_Pos;\n"
                    + "attribute vec3 a_Nor;\n"
                    + "attribute vec4 a_Col;\n"
                    + "varying vec4 v_Col;\n"
                    + "void main() {\n"
                    + "  gl_Position = u_MVP * vec4(a_Pos, 1.0);\n"
                    + "  float l = 1.0;\n"
                    + "  if (dot(a_Nor, a_Nor) > 0.25) {\n"
                    + "    l = 0.40 + 0.38 * abs(dot(a_Nor, u_L1)) + 0.34 * abs(dot(a_Nor, u_L2));\n"
                    + "  }\n"
                    + "  v_Col = vec4(a_Col.rgb * l, a_Col.a);\n"
                    + "}";

    /**
     * Difusa con dos luces más un reflejo de entorno (cielo/suelo y brillo hacia
     * u_L1) que da el aspecto metálico. Los vértices sin normal (longitud casi
     * cero) conservan su color. La variante "BASICO" queda de reserva por si la
     * GPU no compila esta.
     */
    private static final String VERTEX =
            "uniform mat4 u_MVP;\n"
                    + "uniform vec3 u_L1;\n"
                    + "uniform vec3 u_L2;\n"
                    + "attribute vec3 a_Pos;\n"
                    + "attribute vec3 a_Nor;\n"
                    + "attribute vec4 a_Col;\n"
                    + "varying vec4 v_Col;\n"
                    + "void main() {\n"
                    + "  gl_Position = u_MVP * vec4(a_Pos, 1.0);\n"
                    + "  vec3 rgb = a_Col.rgb;\n"
                    + "  if (dot(a_Nor, a_Nor) > 0.25) {\n"
                    + "    float l = 0.40 + 0.38 * abs(dot(a_Nor, u_L1)) + 0.34 * abs(dot(a_Nor, u_L2));\n"
                    + "    vec3 v = normalize(u_L2);\n"
                    + "    vec3 n = a_Nor;\n"
                    + "    if (dot(n, v) < 0.0) n = -n;\n"
                    + "    vec3 r = 2.0 * dot(n, v) * n - v;\n"
                    + "    float sky = smoothstep(-0.25, 0.6, r.y);\n"
                    + "    vec3 env = mix(vec3(0.20, 0.21, 0.23), vec3(0.80, 0.86, 0.95), sky)"
                    + " + vec3(0.35) * pow(max(dot(r, u_L1), 0.0), 8.0);\n"
                    + "    float sat = max(rgb.r, max(rgb.g, rgb.b)) - min(rgb.r, min(rgb.g, rgb.b));\n"
                    // la parte metalica se reduce en los colores saturados.
                    + "    float k = clamp(1.0 - sat * 3.0, 0.0, 1.0) * 0.45;\n"
                    + "    rgb = rgb * l * (1.0 - k) + env * (rgb * 1.2 + vec3(0.12)) * k;\n"
                    + "  }\n"
                    + "  v_Col = vec4(rgb, a_Col.a);\n"
                    + "}";

    // u_Alpha multiplica el alfa de salida.
    private static final String FRAGMENT =
            "precision mediump float;\n"
                    + "uniform float u_Alpha;\n"
                    + "varying vec4 v_Col;\n"
                    + "void main() { gl_FragColor = vec4(v_Col.rgb, v_Col.a * u_Alpha); }";

    // Dirección fija de la primera luz (u_L1).
    private static final float[] LUZ_CIELO = {0.3535f, 0.8586f, 0.3939f};

    // Opacidad global 0-1 (u_Alpha); 1 = sin cambios.
    private volatile float alfa = 1f;

    /**
     * These ids belong to the context of the last createOnGlThread() and are fetched again on
     * every new context.
     */
    private int program;
    private int posAttrib, norAttrib, colAttrib;
    private int mvpUniform, l1Uniform, l2Uniform, alphaUniform;
    private FloatBuffer buffer;
    /**
     * Stays false until linking succeeds and every attribute and required uniform is found. draw()
     * and subirMaterial() do nothing while it is false.
     */
    private boolean ok = false;
    // VBO estáticos: 0 = triángulos, 1 = líneas. vboVertices guarda los vértices
    // de cada uno (0 = vacío, no se pinta).
    private final int[] vbo = new int[2];
    /**
     * Reset to 0 on every new context, so vbo() never draws with buffer ids from an earlier
     * context until subirMaterial() runs again.
     */
    private final int[] vboVertices = new int[2];
    // Se incrementa con cada contexto GL nuevo.
    private int generacion = 0;

    boolean isOk() {
        return ok;
    }

    /** Opacidad global, acotada a 0-1. */
    void setAlfa(float a) {
        // Values outside 0-1 are clamped, e.g. 1.5 -> 1 and -0.2 -> 0.
        alfa = Math.max(0f, Math.min(1f, a));
    }

    /**
     * Changes on every createOnGlThread(). A different value means the static VBOs are empty and
     * must be uploaded again.
     */
    int generacion() {
        return generacion;
    }

    /**
     * Crea el programa, localiza atributos y uniformes y genera los VBO sobre el
     * hilo del GL, con cada contexto nuevo.
     */
    void createOnGlThread() {
        // Cleared first, so a failed compile or link leaves the renderer inert instead of using
        // ids from the previous context.
        ok = false;
        generacion++;
        // Los ids de buffer anteriores se olvidan (no se borran).
        vbo[0] = vbo[1] = 0;
        vboVertices[0] = vboVertices[1] = 0;
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX);
        if (vs == 0) {
            // Reserva: shader basico sin reflejo metalico.
            ArLog.d("GL: el shader metalico no compila; se usa el basico");
            vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_BASICO);
        }
        // The fragment shader has no fallback. If it fails, the renderer stays disabled.
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT);
        if (vs == 0 || fs == 0) return; // compile() ya lo registro
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] link = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link, 0);
        if (link[0] == 0) {
            ArLog.d("GL error al enlazar el programa: " + GLES20.glGetProgramInfoLog(program));
            return;
        }
        posAttrib = GLES20.glGetAttribLocation(program, "a_Pos");
        norAttrib = GLES20.glGetAttribLocation(program, "a_Nor");
        colAttrib = GLES20.glGetAttribLocation(program, "a_Col");
        mvpUniform = GLES20.glGetUniformLocation(program, "u_MVP");
        l1Uniform = GLES20.glGetUniformLocation(program, "u_L1");
        l2Uniform = GLES20.glGetUniformLocation(program, "u_L2");
        // Not part of ok. draw() skips setting it when the location is -1.
        alphaUniform = GLES20.glGetUniformLocation(program, "u_Alpha"); // -1 = sin uniform
        ok = posAttrib >= 0 && norAttrib >= 0 && colAttrib >= 0 && mvpUniform >= 0 && l1Uniform >= 0 && l2Uniform >= 0;
        // Buffers are generated only on success, so vbo stays {0, 0} otherwise.
        if (ok) GLES20.glGenBuffers(2, vbo, 0);
        // Diagnostico: muestras MSAA del framebuffer.
        int[] sc = new int[1];
        // Only logged; the sample count does not change any drawing.
        GLES20.glGetIntegerv(GLES20.GL_SAMPLES, sc, 0);
        ArLog.d("GL renderer nativo " + (ok ? "listo" : "NO disponible (atributos)")
                + " samples=" + sc[0]);
    }

    static int compile(int type, String src) {
        int sh = GLES20.glCreateShader(type);
        GLES20.glShaderSource(sh, src);
        GLES20.glCompileShader(sh);
        int[] status = new int[1];
        GLES20.glGetShaderiv(sh, GLES20.GL_COMPILE_STATUS, status, 0);
        // Returns 0 on failure. GL never uses 0 as a shader name, so callers take it as the
        // failure marker.
        if (status[0] == 0) {
            ArLog.d("GL error al compilar shader: " + GLES20.glGetShaderInfoLog(sh));
            GLES20.glDeleteShader(sh);
            return 0;
        }
        return sh;
    }

    /** Sube las dos geometrías estáticas a sus VBO (llamar en el hilo del GL). */
    void subirMaterial(ArGeometry.MeshBuilder tris, ArGeometry.MeshBuilder lineas) {
        if (!ok) return;
        subirVbo(0, tris);
        subirVbo(1, lineas);
    }

    private void subirVbo(int id, ArGeometry.MeshBuilder m) {
        // The count is stored before the empty check, so an empty mesh records 0 and vbo() skips
        // it.
        vboVertices[id] = m.vertices();
        if (m.n == 0) return;
        // m.n counts floats, not vertices: 3 vertices = 30 floats = 120 bytes.
        FloatBuffer b = ByteBuffer.allocateDirect(m.n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(m.d, 0, m.n);
        ((Buffer) b).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[id]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, m.n * 4, b, GLES20.GL_STATIC_DRAW);
        // Unbound so the client-memory pointers in dinamico() are not read as offsets into this
        // VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Pinta en este orden: {@code fondo} (triángulos) y {@code lineasFondo}
     * (líneas) sin prueba de profundidad; después, con profundidad y
     * desplazamiento de polígonos, los triángulos del VBO 0 y {@code ocluido};
     * las líneas del VBO 1 sin escribir profundidad; y por último
     * {@code encima} sin prueba de profundidad.
     * mvp: matriz de proyección; luz: dirección de la segunda luz (u_L2).
     */
    void draw(float[] mvp, float[] luz, ArGeometry.MeshBuilder fondo, ArGeometry.MeshBuilder lineasFondo,
              ArGeometry.MeshBuilder ocluido, ArGeometry.MeshBuilder encima) {
        if (!ok) return;
        GLES20.glUseProgram(program);
        // Column-major 4×4 matrix, not transposed.
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0);
        GLES20.glUniform3f(l1Uniform, LUZ_CIELO[0], LUZ_CIELO[1], LUZ_CIELO[2]);
        GLES20.glUniform3f(l2Uniform, luz[0], luz[1], luz[2]);
        if (alphaUniform >= 0) GLES20.glUniform1f(alphaUniform, alfa);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // Only depth is cleared. The colour buffer keeps whatever was drawn before.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(posAttrib);
        GLES20.glEnableVertexAttribArray(norAttrib);
        GLES20.glEnableVertexAttribArray(colAttrib);
        // Fondo: sin prueba ni escritura de profundidad.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        dinamico(fondo, GLES20.GL_TRIANGLES);
        GLES20.glLineWidth(3f);
        dinamico(lineasFondo, GLES20.GL_LINES);
        // Geometría ocluida: prueba y escritura de profundidad, con desplazamiento
        // de polígonos para que las líneas queden por delante de las caras.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // LEQUAL lets later geometry at exactly the same depth still pass.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
        // Pushes filled triangles slightly back, so the VBO 1 lines at the same depth win the
        // LEQUAL test. The offset applies to fills, not to lines.
        GLES20.glPolygonOffset(1f, 1f);
        vbo(0, GLES20.GL_TRIANGLES);
        dinamico(ocluido, GLES20.GL_TRIANGLES);
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        // Líneas del VBO 1: con prueba de profundidad pero sin escribirla.
        GLES20.glDepthMask(false);
        GLES20.glLineWidth(2f);
        vbo(1, GLES20.GL_LINES);
        // Encima de todo.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        dinamico(encima, GLES20.GL_TRIANGLES);
        // Restores blend off and depth test and write on for whatever draws after this renderer.
        GLES20.glDisableVertexAttribArray(posAttrib);
        GLES20.glDisableVertexAttribArray(norAttrib);
        GLES20.glDisableVertexAttribArray(colAttrib);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    // Enlaza el vertex buffer `id` y dibuja su array entero (no-op si esta vacío).
    private void vbo(int id, int modo) {
        if (vboVertices[id] == 0) return;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[id]);
        GLES20.glVertexAttribPointer(posAttrib, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glVertexAttribPointer(norAttrib, 3, GLES20.GL_FLOAT, false, STRIDE, 12);
        GLES20.glVertexAttribPointer(colAttrib, 4, GLES20.GL_FLOAT, false, STRIDE, 24);
        GLES20.glDrawArrays(modo, 0, vboVertices[id]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    // Dibuja una malla desde memoria del cliente, reutilizando el buffer directo.
    private void dinamico(ArGeometry.MeshBuilder m, int modo) {
        if (m == null || m.n == 0) return;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0); // sin VBO: punteros a memoria del cliente
        // The buffer only grows. It is sized to m.d.length when that is larger, so later meshes up
        // to that array size reuse it.
        if (buffer == null || buffer.capacity() < m.n) {
            buffer = ByteBuffer.allocateDirect(Math.max(m.d.length, m.n) * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) buffer).clear();
        buffer.put(m.d, 0, m.n);
        ((Buffer) buffer).position(0);
        // Each pointer takes the buffer's current position, so it is set to 0, 3 and 6 floats
        // before each call. The 40-byte stride then steps from vertex to vertex.
        GLES20.glVertexAttribPointer(posAttrib, 3, GLES20.GL_FLOAT, false, STRIDE, buffer);
        ((Buffer) buffer).position(3);
        GLES20.glVertexAttribPointer(norAttrib, 3, GLES20.GL_FLOAT, false, STRIDE, buffer);
        ((Buffer) buffer).position(6);
        GLES20.glVertexAttribPointer(colAttrib, 4, GLES20.GL_FLOAT, false, STRIDE, buffer);
        // Draws m.vertices() vertices from the m.n floats copied above.
        GLES20.glDrawArrays(modo, 0, m.vertices());
    }
}
