package com.renvovan.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renvovan.loader.product.BancoGlobal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Aplica ao config.yml as configuracoes que vem do site.
 *
 * <p>O que veio do site vence o config.yml. Para o dono consultar, o que vale
 * e espelhado num <strong>config-do-site.yml</strong> ao lado (so consulta:
 * editar ele nao muda nada, porque e reescrito a cada aplicacao).</p>
 */
final class ConfigDoSite {

    // Bloco de exemplo (desligado) do grupo de banco, acrescentado ao fim de um
    // config.yml que ainda nao tem 'database-grupos:'.
    static final String EXEMPLO_DE_GRUPO = ""
            + "\n# Um MySQL a parte para alguns plugins so (grupos de banco). Lista BRANCA:\n"
            + "# so os plugins listados usam o grupo, e eles saem do database-global sozinhos.\n"
            + "# 'ativado: false' = o grupo e ignorado. Tambem da para configurar no site\n"
            + "# (Licencas > Editar licenca > Configuracao do loader).\n"
            + "database-grupos:\n"
            + "  rede:\n"
            + "    ativado: false\n"
            + "    host: localhost\n"
            + "    porta: 3306\n"
            + "    banco: rede\n"
            + "    usuario: root\n"
            + "    senha: ''\n"
            + "    ssl: false\n"
            + "    plugins:\n"
            + "      - StarPunicoes\n"
            + "      - StarSkins\n";

    private ConfigDoSite() {
    }

    /**
     * Sobrescreve no {@code config} as chaves que vieram do site e grava o
     * espelho. Chaves que o site nao mandou ficam como estao. Campos vazios
     * (null) nao mudam nada.
     *
     * @param config      config.yml carregado (alterado em memoria)
     * @param site        objeto com a configuracao do site (pode ser null)
     * @param pastaDoLoader pasta onde fica este config.yml (para o espelho)
     * @param logger      logger para avisar se o espelho nao pode ser gravado
     * @return as chaves aplicadas (vazia se nada veio)
     */
    static List<String> aplicar(FileConfiguration config, JsonObject site,
                                File pastaDoLoader, Logger logger) {
        // Returned to the caller even when empty, so the caller can tell "nothing came from the
        // site" from a failure; nothing here throws for a missing site object.
        List<String> definidas = new ArrayList<>();
        if (site == null) {
            return definidas;
        }

        // Espelho para o dono consultar: mesma estrutura, so com as chaves que
        // o site mandou.
        YamlConfiguration espelho = new YamlConfiguration();

        // Uses tem() rather than texto(), so an explicit JSON false is applied; a JSON null changes
        // nothing.
        if (tem(site, "atualizar_sozinho")) {
            definir(config, espelho, definidas, "atualizar-sozinho", bool(site.get("atualizar_sozinho")));
        }

        // NPC e distancia visivel.
        if (texto(site, "npc") != null) {
            definir(config, espelho, definidas, "npc", texto(site, "npc"));
        }
        // Only a primitive is read; getAsInt on a non-numeric string primitive throws and aborts
        // the whole application, with the mirror never written.
        if (site.has("npc_distancia") && site.get("npc_distancia").isJsonPrimitive()) {
            definir(config, espelho, definidas, "npc-distancia-visivel", site.get("npc_distancia").getAsInt());
        }

        // Hologram.
        if (texto(site, "hologram") != null) {
            definir(config, espelho, definidas, "hologram", texto(site, "hologram"));
        }

        // Formato dos numeros: aplica as chaves que vieram (so as mandadas).
        JsonObject numeros = objeto(site, "numeros");
        if (numeros != null) {
            String base = "Formato de numeros.";
            if (texto(numeros, "tipo") != null) {
                definir(config, espelho, definidas, base + "Tipo", texto(numeros, "tipo"));
            }
            // No type check here: an object or array under "abreviar" or "casas" makes
            // getAsLong/getAsInt throw out of aplicar.
            if (tem(numeros, "abreviar")) {
                definir(config, espelho, definidas, base + "Abreviar a partir de", numeros.get("abreviar").getAsLong());
            }
            if (tem(numeros, "casas")) {
                definir(config, espelho, definidas, base + "Casas decimais", numeros.get("casas").getAsInt());
            }
            if (texto(numeros, "separador_decimal") != null) {
                definir(config, espelho, definidas, base + "Separador decimal", texto(numeros, "separador_decimal"));
            }
            if (texto(numeros, "separador_milhar") != null) {
                definir(config, espelho, definidas, base + "Separador de milhar", texto(numeros, "separador_milhar"));
            }
            // Um unico marcador na lista (nao um por sub-chave) para a mensagem.
            if (definidas.removeIf(c -> c.startsWith(base))) {
                definidas.add("Formato de numeros");
            }
        }

        // Banco de dados GLOBAL. Substitui o bloco database-global inteiro pelo
        // que o site mandou.
        JsonObject global = objeto(site, "banco_global");
        if (global != null) {
            // Clearing first drops keys the site did not send (for example an old
            // converter-dados), so the section mirrors the site block exactly.
            config.set("database-global", null);
            escreverBanco(config.createSection("database-global"), global, false);
            escreverBanco(espelho.createSection("database-global"), global, true);
            // The same list instance goes to both config and mirror; an absent or non-array
            // lista_negra writes an empty list, clearing the local one.
            List<String> negra = lista(global, "lista_negra");
            config.set("database-global.lista-negra", negra);
            espelho.set("database-global.lista-negra", negra);
            definidas.add("database-global");
        }

        // Grupos de banco a parte: lista BRANCA. Cada grupo tem a propria
        // conexao e a lista dos plugins que a usam. Substitui o database-grupos
        // inteiro pelo que o site mandou. Nome com ponto troca por hifen (o
        // config.yml trata '.' como caminho).
        if (site.has("grupos") && site.get("grupos").isJsonArray()) {
            // Any JSON array replaces every local group, even an empty one, which leaves
            // database-grupos empty and records "database-grupos (0)".
            config.set("database-grupos", null);
            ConfigurationSection grupos = config.createSection("database-grupos");
            ConfigurationSection gruposEspelho = espelho.createSection("database-grupos");
            int n = 0;
            for (JsonElement el : site.getAsJsonArray("grupos")) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject g = el.getAsJsonObject();
                String nome = texto(g, "nome");
                if (nome == null) {
                    continue;
                }
                // A name like "rede.sul" becomes "rede-sul"; two names that differ only by '.'
                // versus '-' land on the same section and the later one wins.
                nome = nome.replace('.', '-');
                escreverBanco(grupos.createSection(nome), g, false);
                escreverBanco(gruposEspelho.createSection(nome), g, true);
                List<String> plugins = lista(g, "plugins");
                grupos.set(nome + ".plugins", plugins);
                gruposEspelho.set(nome + ".plugins", plugins);
                n++;
            }
            // n counts only elements that were objects with a non-blank name, so skipped entries
            // do not inflate it.
            definidas.add("database-grupos (" + n + ")");
        }

        // Nothing was applied, so the mirror is not written and an older config-do-site.yml stays
        // as it is.
        if (definidas.isEmpty()) {
            return definidas;
        }
        try {
            espelho.options().header(
                    "Configuracao do RenvoVan definida no site (Editar licenca).\n"
                            + "Ela vence o config.yml enquanto estiver ligada la. Este arquivo e so para\n"
                            + "consulta: e reescrito a cada inicio e editar aqui nao muda nada.");
            // Written after all keys are set, so the file reflects this run only; a failure is
            // logged at fine level and does not stop the config from applying.
            espelho.save(new File(pastaDoLoader, "config-do-site.yml"));
        } catch (Exception | LinkageError naoImpede) {
            logger.fine("Nao deu para gravar o config-do-site.yml: " + naoImpede.getMessage());
        }
        return definidas;
    }

    /**
     * Acrescenta o BLOCO DE EXEMPLO do grupo de banco ({@link #EXEMPLO_DE_GRUPO})
     * ao final de um config.yml ja existente. So acrescenta se nao houver
     * nenhuma linha comecando com "database-grupos:" no arquivo.
     *
     * @return true se acrescentou (e o arquivo precisa ser recarregado).
     */
    static boolean acrescentarExemploDeGrupo(File arquivo, Logger logger) {
        try {
            if (!arquivo.isFile()) {
                return false;
            }
            String texto = new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
            // Multiline mode anchors ^ at each line start, so only a top-level key matches; an
            // indented or commented "database-grupos:" does not block the append.
            if (Pattern.compile("(?m)^database-grupos\\s*:").matcher(texto).find()) {
                return false;
            }
            // Keeps the block from being glued onto the last line when the file lacks a trailing
            // newline.
            String fim = texto.endsWith("\n") ? "" : "\n";
            Files.write(arquivo.toPath(), (fim + EXEMPLO_DE_GRUPO).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
            logger.info("Grupo de banco de exemplo (desligado) acrescentado ao config.yml.");
            return true;
        } catch (Exception | LinkageError naoImpede) {
            // Any read or write failure reports "not appended", so the caller will not reload the
            // file.
            return false;
        }
    }

    /**
     * Converte o estado ATUAL do config.yml no JSON do site (mesma estrutura
     * do objeto que {@link #aplicar} recebe).
     *
     * @param arquivo arquivo do config.yml deste servidor
     * @return o JSON, ou null se nao deu para ler o arquivo
     */
    static String paraOSite(File arquivo) {
        try {
            YamlConfiguration c = YamlConfiguration.loadConfiguration(arquivo);
            JsonObject o = new JsonObject();

            // Defaults here stand for values absent from config.yml, so the site always receives
            // every field of the top-level and number blocks.
            o.addProperty("atualizar_sozinho", c.getBoolean("atualizar-sozinho", true));
            o.addProperty("npc", c.getString("npc", "AUTO"));
            o.addProperty("npc_distancia", c.getInt("npc-distancia-visivel", 96));
            o.addProperty("hologram", c.getString("hologram", "AUTO"));

            JsonObject n = new JsonObject();
            n.addProperty("tipo", c.getString("Formato de numeros.Tipo", "LETRA"));
            n.addProperty("abreviar", c.getLong("Formato de numeros.Abreviar a partir de", 1000L));
            n.addProperty("casas", c.getInt("Formato de numeros.Casas decimais", 2));
            n.addProperty("separador_decimal", c.getString("Formato de numeros.Separador decimal", ","));
            n.addProperty("separador_milhar", c.getString("Formato de numeros.Separador de milhar", "."));
            o.add("numeros", n);

            // Banco de dados GLOBAL. A lista-negra vai junto no bloco, e o
            // converter-dados vai so se o bloco o trouxer.
            ConfigurationSection g = c.getConfigurationSection("database-global");
            if (g != null) {
                JsonObject b = bancoParaOSite(g);
                // Blank entries are dropped and the rest trimmed by listaJson before sending.
                b.add("lista_negra", listaJson(g.getStringList("lista-negra")));
                // converter_dados is sent only when present, matching escreverBanco, which writes
                // converter-dados only when the JSON has it.
                if (g.contains("converter-dados")) {
                    b.addProperty("converter_dados", BancoGlobal.lerSimNao(g.get("converter-dados")));
                }
                o.add("banco_global", b);
            }

            // Grupos de banco a parte. Cada um vai com a lista de plugins que usa.
            ConfigurationSection grupos = c.getConfigurationSection("database-grupos");
            JsonArray arr = new JsonArray();
            if (grupos != null) {
                for (String nome : grupos.getKeys(false)) {
                    ConfigurationSection s = grupos.getConfigurationSection(nome);
                    // Skips keys under database-grupos that are plain values instead of sections.
                    if (s == null) {
                        continue;
                    }
                    JsonObject b = bancoParaOSite(s);
                    b.addProperty("nome", nome);
                    // A group with no ativado key counts as on here, while bancoParaOSite's
                    // default alone would say false; this line overrides that value.
                    b.addProperty("ativado", !s.contains("ativado") || BancoGlobal.lerSimNao(s.get("ativado")));
                    b.add("plugins", listaJson(s.getStringList("plugins")));
                    arr.add(b);
                }
            }
            o.add("grupos", arr);
            return o.toString();
        } catch (Exception | LinkageError naoImpede) {
            // A load or conversion failure becomes null instead of a partial JSON.
            return null;
        }
    }

    /** Le o bloco de conexao (ativado, host, porta, banco, usuario, senha, ssl) num JSON; sim/nao como o BancoGlobal le. */
    private static JsonObject bancoParaOSite(ConfigurationSection s) {
        JsonObject b = new JsonObject();
        b.addProperty("ativado", BancoGlobal.lerSimNao(s.get("ativado")));
        b.addProperty("host", s.getString("host", ""));
        b.addProperty("porta", s.getInt("porta", 3306));
        b.addProperty("banco", s.getString("banco", ""));
        b.addProperty("usuario", s.getString("usuario", ""));
        // The password read from config.yml goes out in plain text in the JSON; only the mirror
        // masks it.
        b.addProperty("senha", s.getString("senha", ""));
        b.addProperty("ssl", BancoGlobal.lerSimNao(s.get("ssl")));
        return b;
    }

    private static JsonArray listaJson(List<String> lista) {
        JsonArray json = new JsonArray();
        for (String x : lista) {
            if (x != null && !x.trim().isEmpty()) {
                json.add(new JsonPrimitive(x.trim()));
            }
        }
        return json;
    }

    /**
     * "Esquece" o que o site mandou: apaga o config-do-site.yml, se existir.
     */
    static void esquecer(File pastaDoLoader) {
        File espelho = new File(pastaDoLoader, "config-do-site.yml");
        if (espelho.isFile()) {
            // The delete result is ignored, so a file that cannot be removed stays silently.
            espelho.delete();
        }
    }

    /**
     * Grava o bloco de conexao (ativado, host, porta, banco, usuario, senha,
     * ssl) do JSON do site na secao. Usado para o database-global e para cada
     * grupo de banco. No espelho a senha e mascarada, para nao deixar a senha
     * em texto plano no disco.
     */
    private static void escreverBanco(ConfigurationSection s, JsonObject b, boolean esconderSenha) {
        if (tem(b, "ativado")) {
            s.set("ativado", bool(b.get("ativado")));
        }
        // Missing fields get fixed defaults (localhost, 3306, empty strings), so sections written
        // here always hold every connection key.
        s.set("host", valorOu(texto(b, "host"), "localhost"));
        // A non-numeric string in porta makes getAsInt throw and aborts aplicar.
        s.set("porta", b.has("porta") && b.get("porta").isJsonPrimitive() ? b.get("porta").getAsInt() : 3306);
        s.set("banco", valorOu(texto(b, "banco"), ""));
        s.set("usuario", valorOu(texto(b, "usuario"), ""));
        String senha = valorOu(texto(b, "senha"), "");
        // An empty password stays empty in the mirror so it shows as "not set" rather than as
        // masked.
        s.set("senha", esconderSenha ? (senha.isEmpty() ? "" : "(definida no site)") : senha);
        // A missing ssl key is written as false instead of being left out.
        s.set("ssl", b.has("ssl") && bool(b.get("ssl")));
        if (tem(b, "converter_dados")) {
            s.set("converter-dados", bool(b.get("converter_dados")));
        }
    }

    // ---- ajudantes ----

    private static void definir(FileConfiguration config, YamlConfiguration espelho,
                                List<String> definidas, String chave, Object valor) {
        config.set(chave, valor);
        espelho.set(chave, valor);
        definidas.add(chave);
    }

    /** Le um campo como booleano: aceita true/false (JSON) e "true"/"sim"/"1"
     *  (texto). Nulo vira false. */
    private static boolean bool(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return false;
        }
        // So um booleano JSON e lido direto: getAsBoolean le qualquer outro texto como false.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        String t = e.getAsString().trim().toLowerCase(Locale.ROOT);
        return t.equals("true") || t.equals("sim") || t.equals("1");
    }

    /** Texto do campo, ou null se nao veio ou veio vazio. */
    private static String texto(JsonObject o, String chave) {
        if (!o.has(chave) || o.get(chave).isJsonNull()) {
            return null;
        }
        // getAsString throws for an object or array value, and that propagates to the caller.
        String t = o.get(chave).getAsString();
        return (t == null || t.trim().isEmpty()) ? null : t.trim();
    }

    /** O campo veio e nao e null. */
    private static boolean tem(JsonObject o, String chave) {
        return o.has(chave) && !o.get(chave).isJsonNull();
    }

    private static String valorOu(String v, String padrao) {
        return v == null ? padrao : v;
    }

    private static JsonObject objeto(JsonObject o, String chave) {
        return (o.has(chave) && o.get(chave).isJsonObject()) ? o.getAsJsonObject(chave) : null;
    }

    private static List<String> lista(JsonObject o, String chave) {
        List<String> saida = new ArrayList<>();
        if (!o.has(chave) || !o.get(chave).isJsonArray()) {
            return saida;
        }
        JsonArray arr = o.getAsJsonArray(chave);
        for (JsonElement e : arr) {
            // Numbers and booleans are kept by their text form; objects, arrays and nulls are
            // skipped.
            if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) {
                saida.add(e.getAsString().trim());
            }
        }
        return saida;
    }
}
