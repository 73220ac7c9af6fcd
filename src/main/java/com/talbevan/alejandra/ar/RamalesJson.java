/*
 * Converts the branch model to and from JSON. aModelo writes each branch with its points and curve
 * indices, unions built from the branches that name it as parent, and catalogue objects serialized
 * through Ser. deModelo reads branches and points within the MAX limits and applies each union's
 * piece and id to its child. It then makes sure a root exists, keeps only branches reachable from
 * a root through a valid attachment point, and links them. When nothing usable remains, it falls
 * back to deLegacy's single flat sequence. On reading, unknown origins and supports are dropped,
 * and quality fields are accepted only when numeric and in range.
 */
package com.talbevan.alejandra.ar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialización del modelo de ramales a/desde JSON (modelo por ramales y la lista plana
 * legacy de vértices). Sin estado; lo que depende del catálogo se entrega por la interfaz Ser.
 */
final class RamalesJson {

    /** Serializadores de lo que el modelo no posee. */
    interface Ser {
        /** JSON del material, o null. */
        JSONObject material(Object op);
        /** JSON del complemento, o null. */
        JSONObject complemento(Object op);
        /** Por defecto null: no se escriben obstáculos. */
        default JSONObject obstaculo(Object op, Ramales.Ramal r) { return null; }
    }

    private RamalesJson() {}

    // ------------------------------------------------------------------ escritura

    /**
     * {id, padre:{ramal,punto}|JSON null, puntos:[...], material, curvas:[{i,tipo}],
     * uniones:[{id,punto,ramal_hijo,pieza}], obstaculos:[...], complementos:[...]}.
     * Puntos: {x,y,z, m, d(diag), c(curva), s(soporte), o(origen), pd(distancia al plano), nx/ny/nz(normal)}.
     */
    static JSONArray aModelo(List<Ramales.Ramal> ramales, Ser ser) throws JSONException {
        JSONArray out = new JSONArray();
        for (Ramales.Ramal r : ramales) {
            JSONObject jr = new JSONObject();
            jr.put("id", r.id);
            // The padre field is an object only for child branches; roots get JSON null.
            jr.put("padre", r.hijo()
                    ? new JSONObject().put("ramal", r.padreRamal).put("punto", r.padrePunto)
                    : JSONObject.NULL);
            JSONArray pts = new JSONArray();
            for (Ramales.Pt p : r.puntos) {
                JSONObject jp = new JSONObject();
                jp.put("x", Ramales.r3(p.x));
                jp.put("y", Ramales.r3(p.y));
                jp.put("z", Ramales.r3(p.z));
                // A null m is written as "hit", which is also the default on reading.
                jp.put("m", p.m != null ? p.m : "hit");
                if (p.diag) jp.put("d", 1);
                // Curves are stored both per point as "c" and in the curvas list, but the reader
                // relies only on "c".
                if (p.curva) jp.put("c", "2x45");
                if (p.sup != null) jp.put("s", p.sup);
                // procedencia y calidad: se escriben solo si existen.
                if (p.origen != null && !p.origen.isEmpty()) jp.put("o", p.origen);
                // pd is written only within (0, 50], rounded to two decimals: 0.1234 becomes 0.12.
                // A value of 0 is omitted.
                if (p.distPlano > 0.0 && p.distPlano <= 50.0)
                    jp.put("pd", Math.round(p.distPlano * 100.0) / 100.0);
                if (p.n != null) {
                    jp.put("nx", Ramales.r3(p.n[0]));
                    jp.put("ny", Ramales.r3(p.n[1]));
                    jp.put("nz", Ramales.r3(p.n[2]));
                }
                pts.put(jp);
            }
            jr.put("puntos", pts);
            // material is JSON null when there is no Ser, no material, or Ser returns null.
            Object mat = ser != null && r.mat != null ? ser.material(r.mat) : null;
            jr.put("material", mat != null ? mat : JSONObject.NULL);
            JSONArray curvas = new JSONArray();
            for (int i = 0; i < r.puntos.size(); i++)
                if (r.puntos.get(i).curva)
                    curvas.put(new JSONObject().put("i", i).put("tipo", "2x45"));
            jr.put("curvas", curvas);
            JSONArray uniones = new JSONArray();
            // The branch list is scanned again to find this branch's children. A missing uid
            // becomes, for example, "u_r1_r2", and a missing pieza becomes "corte", which matches
            // the reader's default.
            for (Ramales.Ramal h : ramales) {
                if (!r.id.equals(h.padreRamal)) continue;
                uniones.put(new JSONObject()
                        .put("id", h.uid != null ? h.uid : "u_" + r.id + "_" + h.id)
                        .put("punto", h.padrePunto).put("ramal_hijo", h.id)
                        .put("pieza", h.pieza != null ? h.pieza : "corte"));
            }
            jr.put("uniones", uniones);
            JSONArray obs = new JSONArray();
            // The default obstaculo returns null, so obstacles are written only when Ser overrides
            // it.
            if (ser != null) for (Object o : r.obstaculos) {
                JSONObject j = ser.obstaculo(o, r);
                if (j != null) obs.put(j);
            }
            jr.put("obstaculos", obs);
            JSONArray comps = new JSONArray();
            if (ser != null) for (Object c : r.complementos) {
                JSONObject j = ser.complemento(c);          // null: se omite
                if (j != null) comps.put(j);
            }
            jr.put("complementos", comps);
            out.put(jr);
        }
        return out;
    }

    // ------------------------------------------------------------------ lecturas

    private static boolean num(JSONObject o, String k) {
        // A key counts only when it is present, non-null and numeric. A non-numeric value yields
        // the NaN default.
        return o.has(k) && !o.isNull(k) && !Double.isNaN(o.optDouble(k, Double.NaN));
    }

    private static void anadirPunto(Ramales.Ramal r, JSONObject jp) {
        // Callers check x, y and z with num before calling this.
        Ramales.Pt pt = new Ramales.Pt(jp.optDouble("x"), jp.optDouble("y"), jp.optDouble("z"));
        pt.m = jp.optString("m", "hit");
        pt.diag = jp.optInt("d", 0) != 0;
        pt.curva = "2x45".equals(jp.optString("c", ""));
        String sop = jp.optString("s", "");
        // Only the supports techo, pared and suelo are kept; anything else leaves sup null.
        pt.sup = ("techo".equals(sop) || "pared".equals(sop) || "suelo".equals(sop)) ? sop : null;
        // Procedencia/calidad: ausentes ⇒ no se inventa nada. Solo se aceptan los orígenes
        // conocidos; pd se acota a [0, 50].
        String o = jp.optString("o", "");
        if ("arcore".equals(o) || "nube".equals(o) || "gravedad".equals(o) || "profundidad".equals(o))
            pt.origen = o;
        if (num(jp, "pd") && jp.optDouble("pd") >= 0 && jp.optDouble("pd") <= 50.0)
            pt.distPlano = jp.optDouble("pd");
        // A normal is kept only when all three components are numeric.
        if (num(jp, "nx") && num(jp, "ny") && num(jp, "nz"))
            pt.n = new double[]{jp.optDouble("nx"), jp.optDouble("ny"), jp.optDouble("nz")};
        r.puntos.add(pt);
    }

    /** Legacy = una sola secuencia, leída como el ramal raíz. */
    static List<Ramales.Ramal> deLegacy(JSONArray vertices) {
        // A null or empty array yields a single root with no points. Invalid vertices are skipped,
        // and reading stops at MAX_PUNTOS.
        Ramales.Ramal root = Ramales.nuevo("r1", null, -1);
        if (vertices != null) for (int i = 0; i < vertices.length()
                && root.puntos.size() < Ramales.MAX_PUNTOS; i++) {
            JSONObject jp = vertices.optJSONObject(i);
            if (jp != null && num(jp, "x") && num(jp, "y") && num(jp, "z"))
                anadirPunto(root, jp);
        }
        List<Ramales.Ramal> out = new ArrayList<>();
        out.add(root);
        return out;
    }

    /** Lee el modelo por ramales; si no trae ramales usables cae a la lista legacy. */
    static List<Ramales.Ramal> deModelo(JSONArray ramales, JSONArray verticesLegacy) {
        List<Ramales.Ramal> out = new ArrayList<>();
        if (ramales != null && ramales.length() > 0) {
            for (int i = 0; i < ramales.length() && out.size() < Ramales.MAX_RAMALES; i++) {
                JSONObject jr = ramales.optJSONObject(i);
                // Entries that lack an id are skipped without counting toward MAX_RAMALES.
                if (jr == null || jr.optString("id", "").isEmpty()) continue;
                JSONObject ja = jr.optJSONObject("padre");
                // Without padre, a branch is a root with point −1. A padre without "ramal" also
                // gives a null parent, with punto defaulting to 0.
                Ramales.Ramal r = Ramales.nuevo(jr.optString("id"),
                        ja != null && ja.has("ramal") ? ja.optString("ramal") : null,
                        ja != null ? ja.optInt("punto", 0) : -1);
                JSONArray pts = jr.optJSONArray("puntos");
                if (pts != null) for (int k = 0; k < pts.length()
                        && r.puntos.size() < Ramales.MAX_PUNTOS; k++) {
                    JSONObject jp = pts.optJSONObject(k);
                    if (jp != null && num(jp, "x") && num(jp, "y") && num(jp, "z"))
                        anadirPunto(r, jp);
                }
                out.add(r);
            }
            // uniones = autoridad del (pieza, uid) por hijo
            for (int i = 0; i < ramales.length(); i++) {
                JSONObject jr = ramales.optJSONObject(i);
                if (jr == null) continue;
                JSONArray us = jr.optJSONArray("uniones");
                if (us == null) continue;
                for (int k = 0; k < us.length(); k++) {
                    JSONObject ju = us.optJSONObject(k);
                    if (ju == null) continue;
                    Ramales.Ramal h = Ramales.porId(out, ju.optString("ramal_hijo", ""));
                    if (h != null && h.hijo() && h.padreRamal.equals(jr.optString("id"))) {
                        h.pieza = ju.optString("pieza", "corte");
                        h.uid = ju.optString("id", null);
                    }
                }
            }
            boolean hayRaiz = false;
            for (Ramales.Ramal x : out) if (!x.hijo()) hayRaiz = true;
            // If every branch has a parent, as in a cycle, the first one is promoted to root.
            if (!out.isEmpty() && !hayRaiz) { out.get(0).padreRamal = null; out.get(0).padrePunto = -1; }
            // Solo sobreviven los ramales alcanzables desde una raíz.
            Set<String> vivos = new HashSet<>();
            for (Ramales.Ramal x : out) if (!x.hijo()) vivos.add(x.id);
            // Liveness spreads one level per pass, so out.size() passes cover the longest chain.
            // Example: with the order r3→r2→r1, pass 0 adds r2 and pass 1 adds r3. The attachment
            // point must index an existing point of the parent.
            for (int pass = 0; pass < out.size(); pass++) for (Ramales.Ramal x : out) {
                if (vivos.contains(x.id) || !x.hijo()) continue;
                Ramales.Ramal pa = Ramales.porId(out, x.padreRamal);
                if (pa != null && vivos.contains(pa.id)
                        && x.padrePunto >= 0 && x.padrePunto < pa.puntos.size()) vivos.add(x.id);
            }
            // Surviving branches keep their input order.
            List<Ramales.Ramal> depurada = new ArrayList<>();
            for (Ramales.Ramal x : out) if (vivos.contains(x.id)) depurada.add(x);
            // Si no queda ningún ramal se cae a la lista legacy.
            if (!depurada.isEmpty()) { out = depurada; Ramales.enlazar(out); return out; }
        }
        // This is also reached when ramales is null or empty.
        return deLegacy(verticesLegacy);
    }
}
