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

/** Um painel local do teste: valida uma licenca com os produtos dados e guarda o que recebe. */
final class PainelDeTeste implements AutoCloseable {

    /** "caminho corpo" de cada chamada recebida. */
    final List<String> recebidos = new CopyOnWriteArrayList<>();
    /** O corpo de cada outra chamada, por caminho; sem ele, {}. */
    final Map<String, String> respostas = new ConcurrentHashMap<>();
    private final HttpServer http;

    PainelDeTeste(String... produtos) throws IOException {
        StringBuilder plugins = new StringBuilder();
        for (String nome : produtos) {
            plugins.append(plugins.length() == 0 ? "" : ",")
                    .append("{\"pluginId\":1,\"name\":\"").append(nome).append("\",\"versionId\":1,\"version\":\"1.0\"}");
        }
        byte[] licenca = ("{\"valid\":true,\"licenseId\":7,\"serverName\":\"Teste\",\"endereco\":\"127.0.0.1:25565\","
                + "\"plugins\":[" + plugins + "]}").getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", troca -> {
            try (troca) {
                String caminho = troca.getRequestURI().getPath();
                recebidos.add(caminho + " " + new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] resposta = caminho.equals("/api/validate") ? licenca
                        : respostas.getOrDefault(caminho, "{}").getBytes(StandardCharsets.UTF_8);
                troca.sendResponseHeaders(200, resposta.length);
                troca.getResponseBody().write(resposta);
            }
        });
        http.start();
    }

    /** Troca no loader o cliente do painel por um deste painel e guarda a licenca que ele validou aqui. */
    void licenciar(RenvoVanBootstrap loader) throws ReflectiveOperationException {
        LicenseClient cliente = new LicenseClient("http://127.0.0.1:" + http.getAddress().getPort(), null, null,
                25565, "2.0.94", Logger.getLogger("PainelDeTeste"));
        definir(loader, "licenseClient", cliente);
        definir(loader, "license", cliente.validate());
    }

    static void definir(Object alvo, String campo, Object valor) throws ReflectiveOperationException {
        Field f = alvo.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        f.set(alvo, valor);
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
