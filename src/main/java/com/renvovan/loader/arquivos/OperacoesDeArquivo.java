/*
 * Runs file requests on the plugins folder, sent as JSON objects, and answers each one with a JSON
 * result. executar reads id, action and path, confines the path to the root with resolver, then
 * hands off to listar, ler or gravar. Each handler fills the shared result object, setting ok to
 * true with its data, or calling falha to set ok to false with an error text. Reads and writes
 * both use the same byte limit, and YAML content must parse before it is written.
 */
package com.renvovan.loader.arquivos;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Acesso a arquivos da pasta de plugins: listar, ler e gravar.
 *
 * <p>Segurança: todo caminho é resolvido contra a pasta de plugins, e caminhos
 * que escapam dela ({@code ..} ou absolutos) são recusados. Gravações de YAML
 * são validadas antes, e o original é guardado em {@code .bak}.
 */
public final class OperacoesDeArquivo {

    private static final long   TAMANHO_MAXIMO = 512 * 1024; // 512 KB por arquivo

    /**
     * Kept absolute and normalized so that resolver's startsWith check compares paths in the same
     * form.
     */
    private final Path raiz;

    public OperacoesDeArquivo(File pastaDePlugins) {
        this.raiz = pastaDePlugins.toPath().toAbsolutePath().normalize();
    }

    /** Executa uma operação e devolve o resultado. */
    public JsonObject executar(JsonObject op) {
        String id     = texto(op, "id");
        // Lowercased so that "READ" or "List" select the same branch as the lowercase cases.
        String acao   = texto(op, "action").toLowerCase(Locale.ROOT);
        String caminho = texto(op, "path");

        JsonObject resultado = new JsonObject();
        resultado.addProperty("id", id);
        try {
            // The path is resolved before the action is checked, so a path outside the root is
            // reported even when the action is unknown.
            Path alvo = resolver(caminho);
            switch (acao) {
                case "list" -> listar(alvo, resultado);
                case "read" -> ler(alvo, resultado);
                case "write" -> gravar(alvo, texto(op, "content"), resultado);
                default -> falha(resultado, "Operação desconhecida: " + acao);
            }
        } catch (SecurityException fora) {
            falha(resultado, fora.getMessage());
        } catch (IOException erro) {
            falha(resultado, "Erro de disco: " + erro.getMessage());
        } catch (RuntimeException erro) {
            falha(resultado, "Falha: " + erro.getMessage());
        }
        return resultado;
    }

    // ── ações ──────────────────────────────────────────────────────────────

    private void listar(Path alvo, JsonObject resultado) {
        File dir = alvo.toFile();
        if (!dir.isDirectory()) {
            falha(resultado, "Não é uma pasta.");
            return;
        }
        File[] filhos = dir.listFiles();
        // listFiles returns null on an I/O error; that case is shown as an empty listing rather
        // than an error.
        if (filhos == null) filhos = new File[0];
        // Pastas primeiro, depois arquivos, em ordem alfabética.
        Arrays.sort(filhos, Comparator
                .comparing((File f) -> f.isDirectory() ? 0 : 1)
                .thenComparing(f -> f.getName().toLowerCase(Locale.ROOT)));

        JsonArray entradas = new JsonArray();
        for (File f : filhos) {
            JsonObject e = new JsonObject();
            e.addProperty("name", f.getName());
            e.addProperty("dir", f.isDirectory());
            // Folders report size 0 because File.length on a directory has no defined meaning.
            e.addProperty("size", f.isDirectory() ? 0L : f.length());
            e.addProperty("modified", f.lastModified());
            entradas.add(e);
        }
        resultado.addProperty("ok", true);
        resultado.addProperty("path", caminhoRelativo(alvo));
        resultado.add("entries", entradas);
    }

    private void ler(Path alvo, JsonObject resultado) throws IOException {
        File f = alvo.toFile();
        if (!f.isFile()) {
            falha(resultado, "Arquivo não encontrado.");
            return;
        }
        // Example: a 600000-byte file exceeds 524288 and is reported as 585 KB, because of the
        // integer division.
        if (f.length() > TAMANHO_MAXIMO) {
            falha(resultado, "Arquivo grande demais para editar aqui (" + (f.length() / 1024) + " KB).");
            return;
        }
        byte[] bytes = Files.readAllBytes(alvo);
        if (ehBinario(bytes)) {
            falha(resultado, "Arquivo binário — não dá para editar como texto.");
            return;
        }
        resultado.addProperty("ok", true);
        resultado.addProperty("path", caminhoRelativo(alvo));
        // Normaliza quebras de linha CRLF para LF.
        resultado.addProperty("content",
                new String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n"));
    }

    private void gravar(Path alvo, String conteudo, JsonObject resultado) throws IOException {
        if (conteudo == null) conteudo = "";
        // Counts the UTF-8 bytes that go to disk, the same size ler checks.
        if (conteudo.getBytes(StandardCharsets.UTF_8).length > TAMANHO_MAXIMO) {
            falha(resultado, "Conteúdo grande demais.");
            return;
        }
        File f = alvo.toFile();
        if (f.isDirectory()) {
            falha(resultado, "É uma pasta, não um arquivo.");
            return;
        }
        // Valida YAML antes de salvar.
        String nome = f.getName().toLowerCase(Locale.ROOT);
        if (nome.endsWith(".yml") || nome.endsWith(".yaml")) {
            String erro = validarYaml(conteudo);
            if (erro != null) {
                falha(resultado, "YAML inválido: " + erro);
                return;
            }
        }
        File pai = f.getParentFile();
        // Missing parent folders are not created, so writing "newdir/a.yml" fails unless newdir
        // already exists.
        if (pai != null && !pai.isDirectory()) {
            falha(resultado, "A pasta de destino não existe.");
            return;
        }
        // Guarda o original antes de tocar.
        if (f.isFile()) {
            // The copy goes beside the file as name.bak and replaces any earlier backup, so only
            // the version just before the last write is kept.
            Files.copy(alvo, new File(pai, f.getName() + ".bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Files.write creates the file or truncates an existing one; content read by ler has
        // already had CRLF converted to LF.
        Files.write(alvo, conteudo.getBytes(StandardCharsets.UTF_8));
        resultado.addProperty("ok", true);
        resultado.addProperty("path", caminhoRelativo(alvo));
    }

    // ── utilidades ─────────────────────────────────────────────────────────

    /** Resolve o caminho relativo e garante que fica dentro da pasta de plugins. */
    private Path resolver(String relativo) {
        // Backslashes become slashes and leading slashes are stripped, so "\config.yml" and
        // "/config.yml" both resolve under the root. Null or blank input resolves to the root
        // itself.
        String limpo = relativo == null ? "" : relativo.replace('\\', '/').trim();
        while (limpo.startsWith("/")) limpo = limpo.substring(1);
        Path alvo = raiz.resolve(limpo).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements. For example, "../x" normalizes to the
        // root's parent and is rejected, and a sibling folder such as plugins2 does not match
        // plugins.
        if (!alvo.startsWith(raiz)) {
            throw new SecurityException("Caminho fora da pasta de plugins.");
        }
        return alvo;
    }

    private String caminhoRelativo(Path alvo) {
        // For the root itself this returns an empty string. Separators are forced to "/" so
        // results look the same on Windows.
        return raiz.relativize(alvo).toString().replace('\\', '/');
    }

    /** {@code null} se o YAML é válido; senão a mensagem do problema. */
    private static String validarYaml(String conteudo) {
        try {
            new YamlConfiguration().loadFromString(conteudo);
            return null;
        } catch (InvalidConfigurationException e) {
            String msg = e.getMessage();
            // Only the first line of the parser message is kept so that the error text stays
            // short.
            return msg == null ? "formato inválido" : msg.split("\n")[0];
        }
    }

    /** Heurística simples: presença de byte nulo nos primeiros 8000 bytes = binário. */
    private static boolean ehBinario(byte[] bytes) {
        // Only the first 8000 bytes are scanned, so a null byte after that point does not mark the
        // file as binary.
        int limite = Math.min(bytes.length, 8000);
        for (int i = 0; i < limite; i++) {
            if (bytes[i] == 0) return true;
        }
        return false;
    }

    private static String texto(JsonObject op, String chave) {
        try {
            // Missing keys, JSON null and values that getAsString rejects all become "", so
            // callers never receive null.
            return op.has(chave) && !op.get(chave).isJsonNull() ? op.get(chave).getAsString() : "";
        } catch (RuntimeException naoEhTexto) {
            return "";
        }
    }

    private static void falha(JsonObject resultado, String motivo) {
        resultado.addProperty("ok", false);
        // A null reason is replaced with "erro" so the error field is always a string.
        resultado.addProperty("error", motivo == null ? "erro" : motivo);
    }
}
