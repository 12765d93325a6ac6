/*
 * Runs an HTTP server on a free loopback port whose one handler logs each request as its path plus
 * body and answers 200 with a body looked up by path. Tests change the answers mid-run by writing
 * to respostas, and read what the loader sent from recebidos. The LicenseClient built here points
 * at that server, and licenciar plants it in a loader by reflection and revalidates. After that,
 * the loader's panel calls go to this server until close stops it.
 */
package com.renvovan.loader;

import com.renvovan.loader.license.LicenseClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Um painel local do teste: valida uma licenca com os produtos dados, responde a cada outro caminho o
 * que o teste puser em {@link #respostas} (o resto ganha {@code {}}) e guarda o que recebe.
 */
final class PainelDeTeste implements AutoCloseable {

    /** O corpo da resposta por caminho; sem ele, {}. */
    final Map<String, String> respostas = new ConcurrentHashMap<>();
    /** "caminho corpo" de cada chamada recebida. */
    final List<String> recebidos = new CopyOnWriteArrayList<>();
    /**
     * Built once in the constructor and aimed at the port the server actually bound.
     */
    final LicenseClient cliente;
    private final HttpServer http;

    /** Com uma licenca valida dos produtos dados, todos na versao 1.0. */
    PainelDeTeste(String... produtos) throws IOException {
        // Each name is paired with version 1.0; for example ("Arena", "Copa") becomes ["Arena",
        // "1.0", "Copa", "1.0"] for licenca.
        String[] produtosEVersoes = new String[produtos.length * 2];
        for (int i = 0; i < produtos.length; i++) {
            produtosEVersoes[2 * i] = produtos[i];
            produtosEVersoes[2 * i + 1] = "1.0";
        }
        respostas.put("/api/validate", licenca("", produtosEVersoes));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", troca -> {
            // try-with-resources closes each exchange after its answer. The body is read and
            // logged before answering, so recebidos holds it even when the answer is {}.
            try (troca) {
                String caminho = troca.getRequestURI().getPath();
                recebidos.add(caminho + " " + new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] resposta = respostas.getOrDefault(caminho, "{}").getBytes(StandardCharsets.UTF_8);
                // The length is the byte count of the UTF-8 body, not the string length, so
                // accented text is sent whole.
                troca.sendResponseHeaders(200, resposta.length);
                troca.getResponseBody().write(resposta);
            }
        });
        http.start();
        cliente = new LicenseClient("http://127.0.0.1:" + http.getAddress().getPort(), null, null,
                25565, "2.0.94", Logger.getLogger("PainelDeTeste"));
    }

    /** Um painel que responde a validacao com a licenca dada (veja {@link #licenca}). */
    static PainelDeTeste comLicenca(String licenca) throws IOException {
        // The no-argument constructor licenses no products, and its validation answer is then
        // replaced by the given licence.
        PainelDeTeste painel = new PainelDeTeste();
        painel.respostas.put("/api/validate", licenca);
        return painel;
    }

    /** Uma licenca valida com os produtos dados (nome e versao) e os campos a mais dados. */
    static String licenca(String extra, String... produtosEVersoes) {
        StringBuilder plugins = new StringBuilder();
        // Arguments come in name and version pairs, and pluginId is i+1, so the first product gets
        // 1 and the second 3. An odd count throws on the missing version.
        for (int i = 0; i < produtosEVersoes.length; i += 2) {
            plugins.append(i == 0 ? "" : ",").append("{\"pluginId\":").append(i + 1).append(",\"name\":\"")
                    .append(produtosEVersoes[i]).append("\",\"versionId\":1,\"version\":\"").append(produtosEVersoes[i + 1]).append("\"}");
        }
        // extra is inserted raw before plugins, so it must be empty or end with a comma, as in the
        // heartbeat test's versaoDoLoader field.
        return "{\"valid\":true,\"licenseId\":7,\"serverName\":\"Teste\",\"endereco\":\"127.0.0.1:25565\","
                + extra + "\"plugins\":[" + plugins + "]}";
    }

    /**
     * Troca no loader o cliente do painel pelo deste painel, levando a config local que o loader
     * guardou no dele, e revalida a licenca aqui.
     */
    void licenciar(RenvoVanBootstrap loader) throws ReflectiveOperationException {
        // The value is read from the client still in the loader before definir replaces it; in the
        // other order, the new client would copy its own value.
        Field config = LicenseClient.class.getDeclaredField("configLocal");
        config.setAccessible(true);
        cliente.definirConfigLocal((String) config.get(loader.getLicenseClient()));
        definir(loader, "licenseClient", cliente);
        loader.revalidar();
    }

    /** O corpo da ultima chamada recebida no caminho, ou null. */
    String ultimo(String caminho) {
        String achado = null;
        // The whole list is scanned and the last match kept, so the newest call wins. The trailing
        // space in the prefix keeps a path from matching longer paths that start with it.
        for (String r : recebidos) {
            if (r.startsWith(caminho + " ")) {
                achado = r.substring(caminho.length() + 1);
            }
        }
        return achado;
    }

    static void definir(Object alvo, String campo, Object valor) throws ReflectiveOperationException {
        // Only fields declared on the target's own class are found, not inherited ones; a wrong
        // name throws NoSuchFieldException.
        Field f = alvo.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        f.set(alvo, valor);
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
