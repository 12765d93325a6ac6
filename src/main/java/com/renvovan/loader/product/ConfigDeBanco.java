package com.renvovan.loader.product;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lê e edita a seção de banco de dados do {@code config.yml} de um pacote,
 * sem &ldquo;chumbar&rdquo; o formato de nenhum produto.
 *
 * <p>A detecção procura, em qualquer profundidade, uma seção cuja chave
 * esteja entre as seções de banco conhecidas e, nela ou numa filha
 * conhecida, uma chave de tipo com valor SQL. Os campos
 * (host/porta/banco/usuário/senha/prefixo) são lidos pelo nome da chave,
 * com aliases conhecidos.</p>
 */
public final class ConfigDeBanco {

    /** Aliases conhecidos para o campo de prefixo das tabelas. */
    private static final List<String> CHAVES_PREFIXO = Arrays.asList(
            "prefix", "prefixo", "tableprefix", "prefixodastabelas", "prefixotabelas", "prefixodatabela");

    private final File arquivo;
    private final YamlConfiguration yaml;
    /** Seção que guarda o tipo de conexão (pode ser filha da seção de banco). */
    private final ConfigurationSection secaoDoTipo;
    private final String chaveDoTipo;

    public final String tipoOriginal;
    public final String host;
    public final int porta;
    public final String banco;
    public final String usuario;
    public final String senha;
    public final String prefixo;

    private ConfigDeBanco(File arquivo, YamlConfiguration yaml, ConfigurationSection secaoDoTipo,
            String chaveDoTipo, String host, int porta, String banco, String usuario, String senha, String prefixo) {
        this.arquivo = arquivo;
        this.yaml = yaml;
        this.secaoDoTipo = secaoDoTipo;
        this.chaveDoTipo = chaveDoTipo;
        // Kept as text as read, so a non-string value becomes its toString form; callers classify
        // it with ehMysql and ehSqlite.
        this.tipoOriginal = String.valueOf(secaoDoTipo.get(chaveDoTipo));
        this.host = host;
        this.porta = porta;
        this.banco = banco;
        this.usuario = usuario;
        this.senha = senha;
        // A null prefix is stored as an empty string; the other fields arrive already non-null
        // from montar.
        this.prefixo = prefixo == null ? "" : prefixo.trim();
    }

    /** Lê o config do pacote; {@code null} quando não há banco configurável. */
    public static ConfigDeBanco ler(File pastaDoProduto) {
        File arquivo = new File(pastaDoProduto, "config.yml");
        if (!arquivo.isFile()) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(arquivo);
        return procurar(arquivo, yaml, yaml);
    }

    /** Varre recursivamente atrás da primeira seção de banco válida. */
    private static ConfigDeBanco procurar(File arquivo, YamlConfiguration yaml, ConfigurationSection secao) {
        for (String chave : secao.getKeys(false)) {
            ConfigurationSection filha = secao.getConfigurationSection(chave);
            if (filha == null) {
                continue;
            }
            // Section names are compared normalized, so key spelling and case variants of a known
            // database section match.
            if (BancoGlobal.SECOES.contains(BancoGlobal.normalizar(chave))) {
                ConfigDeBanco achado = montar(arquivo, yaml, filha);
                if (achado != null) {
                    return achado;
                }
                // A database section without an SQL type ends the search in that branch; its
                // children are not scanned for another database section.
                continue; // conteúdo de seção de banco não é varrido por dentro
            }
            ConfigDeBanco achado = procurar(arquivo, yaml, filha);
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    /** Monta a detecção numa seção de banco; {@code null} se não tiver tipo SQL. */
    private static ConfigDeBanco montar(File arquivo, YamlConfiguration yaml, ConfigurationSection secao) {
        // o tipo de conexão: na seção ou numa seção aninhada conhecida; um banco
        // sem tipo SQL não é configurável aqui
        ConfigurationSection secaoDoTipo = null;
        String chaveDoTipo = null;
        // The type may live in the section itself or in a known direct child; the first one found,
        // section first, wins.
        for (ConfigurationSection s : secaoEFilhas(secao)) {
            String chave = chaveDeTipo(s);
            if (chave != null) {
                secaoDoTipo = s;
                chaveDoTipo = chave;
                break;
            }
        }
        if (secaoDoTipo == null) {
            return null;
        }

        // os campos: procurados na seção e nas aninhadas conhecidas, cada um
        // pelo nome da chave
        String host = "";
        // 3306 is kept when neither host nor a port key gives a port.
        int porta = 3306;
        String banco = "";
        String usuario = "";
        String senha = "";
        String prefixo = "";
        for (ConfigurationSection s : secaoEFilhas(secao)) {
            String h = texto(s, BancoGlobal.CHAVES_HOST);
            if (h != null && host.isEmpty()) {
                int doisPontos = h.lastIndexOf(':');
                // Only a single colon is treated as host:port, so "db:3307" gives host db and port
                // 3307, while a value with several colons stays whole as the host.
                if (doisPontos > 0 && h.indexOf(':') == doisPontos) {
                    try {
                        porta = Integer.parseInt(h.substring(doisPontos + 1).trim());
                        h = h.substring(0, doisPontos);
                    } catch (NumberFormatException ignorado) {
                        // não é porta de verdade: era parte do host
                    }
                }
                host = h.trim();
            }
            String p = texto(s, BancoGlobal.CHAVES_PORTA);
            if (p != null) {
                // Unlike the other fields, a later port key overrides earlier ones, including a
                // port taken from host:port.
                try {
                    porta = Integer.parseInt(p.trim());
                } catch (NumberFormatException ignorado) {
                    // porta ilegível fica com o valor anterior
                }
            }
            String b = texto(s, BancoGlobal.CHAVES_BANCO);
            if (b != null && banco.isEmpty()) {
                banco = b.trim();
            }
            String u = texto(s, BancoGlobal.CHAVES_USUARIO);
            if (u != null && usuario.isEmpty()) {
                usuario = u.trim();
            }
            String w = texto(s, BancoGlobal.CHAVES_SENHA);
            if (w != null && senha.isEmpty()) {
                // Password and prefix are not trimmed, so surrounding spaces in them are kept; the
                // prefix is trimmed only in the constructor.
                senha = w;
            }
            String px = texto(s, CHAVES_PREFIXO);
            if (px != null && prefixo.isEmpty()) {
                prefixo = px;
            }
        }

        return new ConfigDeBanco(arquivo, yaml, secaoDoTipo, chaveDoTipo, host, porta, banco, usuario, senha, prefixo);
    }

    /** A seção e as filhas diretas com chave de subseção conhecida. */
    private static List<ConfigurationSection> secaoEFilhas(ConfigurationSection secao) {
        List<ConfigurationSection> lista = new ArrayList<>();
        lista.add(secao);
        for (String chave : secao.getKeys(false)) {
            ConfigurationSection sub = secao.getConfigurationSection(chave);
            if (sub != null && BancoGlobal.SUBSECOES.contains(BancoGlobal.normalizar(chave))) {
                lista.add(sub);
            }
        }
        return lista;
    }

    /** A chave por onde o tipo SQL aparece na seção, ou {@code null}. */
    private static String chaveDeTipo(ConfigurationSection secao) {
        for (String chave : secao.getKeys(false)) {
            if (!BancoGlobal.CHAVES_TIPO.contains(BancoGlobal.normalizar(chave))) {
                continue;
            }
            Object valor = secao.get(chave);
            if (!(valor instanceof String)) {
                continue;
            }
            String v = ((String) valor).trim().toUpperCase(Locale.ROOT);
            // Any value containing SQL or MARIA, or exactly H2, counts as SQL; so SQLITE and
            // POSTGRESQL are detected too.
            if (v.contains("SQL") || v.contains("MARIA") || v.equals("H2")) {
                return chave;
            }
        }
        return null;
    }

    /** O primeiro valor de texto entre as chaves aceitas, ou {@code null}. */
    private static String texto(ConfigurationSection secao, List<String> nomes) {
        for (String chave : secao.getKeys(false)) {
            if (!nomes.contains(BancoGlobal.normalizar(chave))) {
                continue;
            }
            // A key with a known field name that holds a block is skipped, so a nested section is
            // never read as its text.
            if (secao.getConfigurationSection(chave) != null) {
                continue; // bloco, não campo
            }
            Object valor = secao.get(chave);
            if (valor == null) {
                continue;
            }
            // Numbers and booleans are accepted as their string form, so an integer port or
            // password is read too.
            return valor.toString();
        }
        return null;
    }

    // --- classificação do tipo: qualquer MySQL/MariaDB conta como MySQL -----

    /** O tipo original é MySQL ou MariaDB? */
    public boolean ehMysql() {
        return ehMysql(tipoOriginal);
    }

    public static boolean ehMysql(String tipo) {
        String v = tipo == null ? "" : tipo.toUpperCase(Locale.ROOT);
        // A null type is treated as empty and is never MySQL.
        return v.contains("MYSQL") || v.contains("MARIA");
    }

    public static boolean ehSqlite(String tipo) {
        return tipo != null && tipo.toUpperCase(Locale.ROOT).contains("SQLITE");
    }

    /** Há host e nome de banco definidos para uma conexão remota? */
    public boolean temCredenciais() {
        return !host.isEmpty() && !banco.isEmpty();
    }

    /** Caminho com pontos da chave do tipo dentro do config. */
    public String caminhoDoTipo() {
        String base = secaoDoTipo.getCurrentPath();
        // At the root the path is empty, giving just the key name; for example section database
        // and key type give database.type.
        return (base != null && !base.isEmpty() ? base + "." : "") + chaveDoTipo;
    }

    /** Troca o valor do tipo e salva o yml. */
    public void gravarTipo(String tipo) throws IOException {
        // Writes into the same section the type was read from, so the edit keeps the original
        // nesting; the whole loaded yaml is saved back.
        secaoDoTipo.set(chaveDoTipo, tipo);
        yaml.save(arquivo);
    }
}
