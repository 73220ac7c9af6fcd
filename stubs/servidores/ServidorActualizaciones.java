package servidores;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sustituto de los dos servidores de actualización (R2 y GitHub), que aquí no se tienen: un
 * servidor HTTP en loopback que sirve los ficheros de una carpeta, leídos en cada petición
 * (p. ej. r2/version.json, github/version.json y el APK); lo que no está da 404.
 */
public final class ServidorActualizaciones implements AutoCloseable {
    private final HttpServer http;

    public ServidorActualizaciones(Path carpeta) throws IOException {
        Path raiz = carpeta.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            Path f = raiz.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            byte[] b = f.startsWith(raiz) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) {
                try (OutputStream o = ex.getResponseBody()) { o.write(b); }
            }
            ex.close();
        });
        http.start();
    }

    /** Dirección de una ruta de la carpeta. */
    public String url(String ruta) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + ruta;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
