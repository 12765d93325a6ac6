// Substituto do painel do fornecedor: fala o mesmo formato do LicenseClient (POST JSON em
// /api/<chamada>), mas, como servidor de licenças que não se pode ter, RECUSA toda licença.
package com.renvovan.painel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

public final class Painel {

    /** As chamadas que o LicenseClient faz. */
    private static final List<String> CHAMADAS = List.of("/api/validate", "/api/download", "/api/loader",
            "/api/heartbeat", "/api/reviews/pending", "/api/reviews/send", "/api/error-report",
            "/api/account/plugins", "/api/account/toggle", "/api/console");

    private static final String RECUSA = "Licença inválida: este é o painel substituto, que recusa toda licença.";

    public static void main(String[] args) throws IOException {
        HttpServer servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8710);
        System.out.println("Painel substituto em http://127.0.0.1:" + servidor.getAddress().getPort()
                + " (recusa toda licença)");
    }

    /** Sobe o painel em 127.0.0.1 (porta 0: uma livre qualquer); os testes param com stop(0). */
    public static HttpServer iniciar(int porta) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", Painel::responder);
        servidor.setExecutor(Executors.newFixedThreadPool(4));
        servidor.start();
        return servidor;
    }

    private static void responder(HttpExchange troca) throws IOException {
        try (troca) {
            String caminho = troca.getRequestURI().getPath();
            JsonObject pedido = ler(troca.getRequestBody());
            JsonObject r = new JsonObject();
            r.addProperty("valid", false);
            int status;
            if (!"POST".equals(troca.getRequestMethod()) || !CHAMADAS.contains(caminho)) {
                status = 404;
                r.addProperty("error", "Chamada desconhecida: " + troca.getRequestMethod() + " " + caminho);
                r.addProperty("code", "CHAMADA_DESCONHECIDA");
            } else {
                status = 403;
                r.addProperty("error", RECUSA);
                r.addProperty("code", "LICENCA_INVALIDA");
                // o endereço que o painel vê: IP de quem chamou e a porta que ele informou
                String ip = troca.getRemoteAddress().getAddress().getHostAddress();
                JsonElement p = pedido == null ? null : pedido.get("porta");
                r.addProperty("endereco", p != null && p.isJsonPrimitive() ? ip + ":" + p.getAsString() : ip);
            }
            System.out.println(troca.getRequestMethod() + " " + caminho + " -> " + status);
            byte[] corpo = r.toString().getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(status, corpo.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(corpo);
            }
        }
    }

    /** O corpo do pedido como objeto JSON, ou null. */
    private static JsonObject ler(InputStream entrada) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(new String(entrada.readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException naoJson) {
            return null;
        }
    }
}
