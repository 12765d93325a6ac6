/*
 * Integration tests for the loader's database handling against a live MariaDB; host, port,
 * database names and credentials come from system properties. Each test writes the loader's
 * config.yml with a database-global section, sometimes with database-grupos too. It then loads
 * product jars built by produto and reads the log to see which JDBC URL each product connected to.
 * The servidor helper seeds a product's SQLite file. With a panel, it also registers the product's
 * jar in the loader's private in-memory map, so the load and convert commands can use it after
 * startup. Tables are dropped before use, so row counts start from a known state.
 */
package com.renvovan.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvovan.loader.product.ConversorDeBanco;
import com.renvovan.loader.product.ProductJar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * O database-global, os grupos, o SSL e a conversao SQLite/MySQL contra o MariaDB de verdade (o que
 * o .ci/run sobe; endereco e usuario vem das propriedades renvovan.mysql.* do plugin.xml).
 */
class BancoDeDadosTest {

    private static final String HOST = System.getProperty("renvovan.mysql.host");
    /**
     * Read once when the class loads. If the property is absent, parseInt throws and every test in
     * the class fails before running.
     */
    private static final int PORTA = Integer.parseInt(System.getProperty("renvovan.mysql.porta"));
    private static final String BANCO = System.getProperty("renvovan.mysql.banco");
    private static final String GRUPO = System.getProperty("renvovan.mysql.grupo");
    private static final String USUARIO = System.getProperty("renvovan.mysql.usuario");
    private static final String SENHA = System.getProperty("renvovan.mysql.senha");

    @Test
    void globalEGruposChegamAoConfigDosProdutosDepoisDoOnLoadEAntesDoOnEnable() throws Exception {
        // Drops tables left by earlier runs, so both products start with 0 rows.
        apagarTabelas(BANCO, "geral_saldos");
        apagarTabelas(GRUPO, "vip_saldos");
        // Sets up three cases. Group vip sends Vip to the GRUPO database. Group parado is switched
        // off. Fora is on the global blacklist.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/RenvoVan/config.yml", configDoLoader(false, "Fora")
                + "database-grupos:\n  vip:\n" + acesso(GRUPO, "    ") + "    plugins: [Vip]\n"
                + "  parado:\n    ativado: false\n" + acesso(GRUPO, "    ") + "    plugins: [Parado]\n"))) {
            // The startup summary names the global target, the blacklist in lower case and the vip
            // group with its member.
            assertTrue(s.servidor.saida().contains("Banco global ligado: " + USUARIO + "@" + HOST + ":" + PORTA + "/" + BANCO
                    + " (fora: fora) | grupo vip: " + USUARIO + "@" + HOST + ":" + PORTA + "/" + GRUPO + " -> vip"), s.servidor.saida());
            assertEquals(4, s.carregar(produto("Geral"), produto("Fora"), produto("Vip"), produto("Parado")));
            s.naPrincipal(() -> {
                s.loader().bancoGlobal().resumir();
                return null;
            });
            String saida = s.servidor.passarTicks(1);
            // onLoad, depois o banco no config.yml, depois o onEnable que ja conecta nele
            int onLoad = saida.indexOf("Geral onLoad");
            int aplicado = saida.indexOf("[Geral] Banco global aplicado em: database.host, ");
            // Each marker must appear after the one before it. This proves the loader rewrites
            // Geral's config.yml after onLoad and before onEnable connects.
            assertTrue(onLoad >= 0 && aplicado > onLoad && saida.indexOf("Geral conectando em") > aplicado, saida);
            assertTrue(saida.contains("Geral em jdbc:mysql://" + HOST + ":" + PORTA
                    + "/" + BANCO + "?useSSL=false: 0 saldo(s)"), saida);
            assertTrue(saida.contains("Vip em jdbc:mysql://" + HOST + ":" + PORTA + "/" + GRUPO + "?useSSL=false: 0 saldo(s)"), saida);
            // The blacklisted product keeps the SQLITE type from its bundled config and opens its
            // local file.
            assertTrue(saida.contains("[Fora] Fora do banco global (lista-negra).") && saida.contains("Fora em jdbc:sqlite:"), saida);
            // o grupo com ativado: false e ignorado: os plugins dele ficam no global
            assertTrue(saida.contains("Parado em jdbc:mysql://" + HOST + ":" + PORTA + "/" + BANCO + "?useSSL=false"), saida);
            // Vip is the only member of vip. Geral and Parado make up the 2 global plugins, and
            // Fora is left out.
            assertTrue(saida.contains("Grupo de banco 'vip' valendo em 1 de 1 plugin(s) (1 atualizado(s) agora")
                    && saida.contains("Banco global valendo em 2 de 2 plugin(s) (2 atualizado(s) agora"), saida);
            // The rewrite is saved to the product's config.yml on disk, not only used in memory.
            assertEquals("MYSQL", tipo(s, "Geral"));
        }
    }

    @Test
    void comSslOProdutoConectaComSslModeEOdaListaNegraNao() throws Exception {
        // Fora already has its own MYSQL config, so the blacklist leaves its useSSL=false URL as
        // is. Seguro is pointed at the global with ssl set to true.
        try (ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/RenvoVan/config.yml",
                configDoLoader(true, "Fora"), "plugins/Fora/config.yml", "database:\n  type: MYSQL\n  host: " + HOST
                        + "\n  port: " + PORTA + "\n  database: " + BANCO + "\n  username: " + USUARIO + "\n  password: " + SENHA + "\n"))) {
            s.carregar(produto("Seguro"), produto("Fora"));
            String saida = s.servidor.passarTicks(1);
            assertTrue(saida.contains("Seguro conectando em jdbc:mysql://" + HOST + ":" + PORTA + "/" + BANCO + "?sslMode=REQUIRED"), saida);
            assertTrue(saida.contains("Fora em jdbc:mysql://" + HOST + ":" + PORTA + "/" + BANCO + "?useSSL=false"), saida);
        }
    }

    @Test
    void aoLigarNoGlobalOProdutoQueSaiuDoSqliteLevaAsLinhasParaOMysql() throws Exception {
        // Three nicks are seeded into SQLite and the type is SQLITE, so adopting the product into
        // the global starts the copy.
        try (ServidorComRenvoVan s = servidor("Caixa", "SQLITE", null, "ana", "bia", "caio")) {
            assertEquals(1, s.carregar(produto("Caixa")));
            String saida = s.servidor.passarTicks(1);
            assertTrue(saida.contains("Passou de SQLite para MySQL: copiando 3 registro(s)")
                    && saida.contains("3 registro(s) copiados para o MySQL em 1 tabela(s)")
                    && saida.contains("Caixa em jdbc:mysql://" + HOST + ":" + PORTA + "/" + BANCO + "?useSSL=false: 3 saldo(s)"), saida);
            try (Connection mysql = mysql(BANCO)) {
                // Counting straight from MySQL shows the rows really arrived there.
                assertEquals(3, contar(mysql, "caixa_saldos"));
            }
        }
    }

    @Test
    void foraDoStartACopiaEsperaAsTabelasEReligaOProduto() throws Exception {
        // With a panel, the jar is in the loader's memory map, so the load command can find it
        // after startup.
        try (PainelDeTeste painel = new PainelDeTeste("Adiado"); ServidorComRenvoVan s = servidor("Adiado", "SQLITE", painel, "ana", "bia")) {
            // Loaded outside the start, the product first enables on an empty MySQL table (0
            // saldo(s)). The copy then runs and the product comes back with 2.
            String saida = s.servidor.executar("renvovan carregar Adiado") + s.servidor.esperar("2 saldo(s)", 20000);
            assertTrue(saida.contains("Adiado em jdbc:mysql://" + HOST + ":" + PORTA + "/" + BANCO + "?useSSL=false: 0 saldo(s)")
                    && saida.contains("2 registro(s) copiados para o MySQL em 1 tabela(s)")
                    && saida.contains("Adiado em jdbc:mysql://" + HOST + ":" + PORTA + "/" + BANCO + "?useSSL=false: 2 saldo(s)"), saida);
        }
    }

    @Test
    void converterLevaAoMysqlComConfirmacaoETrazDeVoltaAoSqliteNaListaNegra() throws Exception {
        try (PainelDeTeste painel = new PainelDeTeste("Cofre"); ServidorComRenvoVan s = servidor("Cofre", "SQLITE", painel, "ana", "bia")) {
            try (Connection mysql = mysql(BANCO)) {
                // One row already in MySQL, for a nick not in SQLite. The plan reports the
                // overlap, and after the merge the table holds 2 + 1 = 3 rows.
                semear(mysql, "cofre_saldos", "zeca");
            }
            // Without confirmar, the command only prints a plan; the type stays SQLITE.
            String plano = s.servidor.executar("renvovan converter Cofre mysql") + s.servidor.esperar("Nada foi alterado", 20000);
            assertTrue(plano.contains("SQLite: 2 linha(s) com tabela no MySQL") && plano.contains("O MySQL ja tem 1 linha(s) do Cofre:")
                    && plano.contains("cofre_saldos: 1 no MySQL, 2 no SQLite")
                    && plano.contains("/renvovan converter Cofre mysql confirmar"), plano);
            assertEquals("SQLITE", tipo(s, "Cofre"));

            String ida = s.servidor.executar("renvovan converter Cofre mysql confirmar")
                    + s.servidor.esperar("convertido para MySQL e ligado.", 30000);
            // 2 rows copied from SQLite plus 1 already there gives 3 in the destination.
            assertTrue(ida.contains("cofre_saldos -> cofre_saldos: 2 copiadas, 3 no destino")
                    && ida.contains("em jdbc:mysql://" + HOST + ":" + PORTA + "/" + BANCO + "?useSSL=false: 3 saldo(s)"), ida);
            assertEquals("MYSQL", tipo(s, "Cofre"));

            s.servidor.executar("renvovan descarregar Cofre");
            String volta = s.servidor.executar("renvovan converter Cofre sqlite confirmar")
                    + s.servidor.esperar("convertido para SQLite e ligado.", 30000);
            // Going back to SQLite puts the product on the blacklist, so the global won't move it
            // to MySQL again. All 3 rows are copied.
            assertTrue(volta.contains("Cofre entrou na lista-negra do database-global") && volta.contains("saldos: 3 copiadas, 3 no destino")
                    && volta.contains("Cofre convertido para SQLite e ligado."), volta);
            assertEquals("SQLITE", tipo(s, "Cofre"));
            assertTrue(s.loader().bancoGlobal().estaNaListaNegra("Cofre"));
            // The blacklist entry is also written to the loader's config.yml file.
            assertTrue(Files.readString(new File(s.pasta, "plugins/RenvoVan/config.yml").toPath()).contains("- Cofre"));
            try (Connection sqlite = ConversorDeBanco.abrirSqlite(new File(s.pasta, "plugins/Cofre/dados.db"))) {
                assertEquals(3, contar(sqlite, "cofre_saldos"));
            }
        }
    }

    @Test
    void conversaoQueFalhaDevolveTipoListaNegraEArquivos() throws Exception {
        // The type is MYSQL, but servidor dropped the MySQL table, and SQLite holds one row.
        try (PainelDeTeste painel = new PainelDeTeste("Falho"); ServidorComRenvoVan s = servidor("Falho", "MYSQL", painel, "velho")) {
            File antigo = new File(s.pasta, "plugins/Falho/dados.db");
            // o MySQL nao tem a tabela dele: o SQLite novo nasce, mas nao ha de onde copiar
            String saida = s.servidor.executar("renvovan converter Falho sqlite confirmar")
                    + s.servidor.esperar("Config e arquivos voltaram", 30000);
            assertTrue(saida.contains("Conversao de Falho cancelada: nenhuma tabela do Falho foi achada no MySQL.")
                    && saida.contains("Config e arquivos voltaram ao que eram."), saida);
            assertEquals("MYSQL", tipo(s, "Falho"));
            assertFalse(s.loader().bancoGlobal().estaNaListaNegra("Falho"));
            // The rollback also removed the blacklist entry from the loader's config.yml.
            assertFalse(Files.readString(new File(s.pasta, "plugins/RenvoVan/config.yml").toPath()).contains("Falho"));
            try (Connection sqlite = ConversorDeBanco.abrirSqlite(antigo)) {
                assertEquals(1, contar(sqlite, "falho_saldos"));
            }
            // After the rollback, exactly one file whose name starts with dados.db.falhou- remains
            // in the product folder, next to the restored original.
            assertEquals(1, new File(s.pasta, "plugins/Falho").list((pasta, nome) -> nome.startsWith("dados.db.falhou-")).length);
        }
    }

    @Test
    void converterSoFalaDaListaNegraParaQuemEstaNela() throws Exception {
        // Type SQLITE, but the host is the MariaDB host with port 1. Both commands below end at
        // "Nao deu para conectar", so the test only compares how each one is explained.
        String proprio = "database:\n  type: SQLITE\n  host: " + HOST + "\n  port: 1\n  database: jogo\n";
        try (PainelDeTeste painel = new PainelDeTeste("Grupado", "Fora"); ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of(
                "plugins/RenvoVan/config.yml", configDoLoader(false, "Fora") + "database-grupos:\n  sem:\n    banco: ''\n    plugins: [Grupado]\n",
                "plugins/Grupado/config.yml", proprio, "plugins/Grupado/dados.db", new byte[1],
                "plugins/Fora/config.yml", proprio, "plugins/Fora/dados.db", new byte[1]))) {
            painel.licenciar(s.loader());
            // no grupo sem banco ele fica no MySQL do config dele, mas nao por lista-negra
            String grupado = s.servidor.executar("renvovan converter Grupado mysql") + s.servidor.esperar("Nao deu para conectar", 20000);
            assertFalse(grupado.contains("lista-negra"), grupado);
            String fora = s.servidor.executar("renvovan converter Fora mysql") + s.servidor.esperar("Nao deu para conectar", 20000);
            assertTrue(fora.contains("Fora esta na lista-negra do database-global"), fora);
        }
    }

    /** O config.yml do RenvoVan com o database-global no MariaDB do teste. */
    private static String configDoLoader(boolean ssl, String... listaNegra) {
        // With no names, String.join gives an empty list, so lista-negra is written as [].
        return "database-global:\n  ativado: true\n" + acesso(BANCO, "  ") + "  ssl: " + ssl
                + "\n  lista-negra: [" + String.join(", ", listaNegra) + "]\n";
    }

    private static String acesso(String banco, String recuo) {
        // Each key is prefixed with recuo, so the block nests under whatever section the caller
        // writes above it.
        return recuo + "host: " + HOST + "\n" + recuo + "porta: " + PORTA + "\n" + recuo + "banco: " + banco + "\n"
                + recuo + "usuario: " + USUARIO + "\n" + recuo + "senha: " + SENHA + "\n";
    }

    /**
     * Um produto que guarda saldos na tabela {@code <nome>_saldos}, no banco que o config.yml dele
     * aponta (MYSQL ou o dados.db da pasta dele), e a cria ao ligar.
     */
    private static ProductJar produto(String nome) throws Exception {
        // Lower-cased to match the table name that servidor seeds and that the tests count.
        String tabela = nome.toLowerCase() + "_saldos";
        // onEnable builds the URL from database.type: MYSQL uses host, port and database, and
        // anything else uses dados.db in the data folder. It creates the table if needed and logs
        // the row count that the tests match against.
        String corpo = """
                {
                    public void onLoad() { getLogger().info(getName() + " onLoad"); }
                    public void onEnable() {
                        org.bukkit.configuration.ConfigurationSection b = getConfig().getConfigurationSection("database");
                        String url = b.getString("type").equals("MYSQL")
                                ? "jdbc:mysql://" + b.getString("host") + ":" + b.get("port") + "/" + b.getString("database") + "?useSSL=false"
                                : "jdbc:sqlite:" + new java.io.File(getDataFolder(), "dados.db");
                        getLogger().info(getName() + " conectando em " + url);
                        getDataFolder().mkdirs();
                        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, b.getString("username"), b.getString("password"));
                                java.sql.Statement st = c.createStatement()) {
                            st.execute("CREATE TABLE IF NOT EXISTS TABELA (nick VARCHAR(16) PRIMARY KEY, saldo INT)");
                            java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TABELA");
                            rs.next();
                            getLogger().info(getName() + " em " + url + ": " + rs.getInt(1) + " saldo(s)");
                        } catch (java.sql.SQLException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                """.replace("TABELA", tabela);
        // The jar bundles an SQLITE config, so any MySQL URL in the log has to come from the
        // loader rewriting it.
        return Produtos.jar(nome, "", corpo, Map.of("config.yml", secao("SQLITE")));
    }

    /** A secao de banco do config.yml de um produto, com o tipo dado. */
    private static String secao(String tipo) {
        // Fixed connection values. For SQLITE products only the type is read, and when the global
        // adopts a product the loader rewrites database.host and related keys.
        return "database:\n  type: " + tipo + "\n  host: localhost\n  port: 3306\n  database: jogo\n  username: root\n  password: ''\n";
    }

    /**
     * O servidor com o database-global ligado e o produto com o tipo de banco dado, os saldos dos nicks
     * no dados.db dele e nenhuma tabela dele no MySQL; com o painel, ele fica licenciado e o jar
     * guardado em memoria, como os baixados no start.
     */
    @SuppressWarnings("unchecked")
    private static ServidorComRenvoVan servidor(String nome, String tipo, PainelDeTeste painel, String... nicks) throws Exception {
        String tabela = nome.toLowerCase() + "_saldos";
        // Dropping the MySQL table leaves the SQLite file as the only copy of the rows.
        apagarTabelas(BANCO, tabela);
        ServidorComRenvoVan s = new ServidorComRenvoVan(Map.of("plugins/RenvoVan/config.yml", configDoLoader(false),
                "plugins/" + nome + "/config.yml", secao(tipo)));
        try (Connection sqlite = ConversorDeBanco.abrirSqlite(new File(s.pasta, "plugins/" + nome + "/dados.db"))) {
            // Creates dados.db with one row per nick, in the folder the product uses as its data
            // folder.
            semear(sqlite, tabela, nicks);
        }
        if (painel != null) {
            painel.licenciar(s.loader());
            // jarsEmMemoria is private, so reflection is used. The key is the lower-cased product
            // name.
            Field campo = RenvoVanBootstrap.class.getDeclaredField("jarsEmMemoria");
            campo.setAccessible(true);
            ((Map<String, ProductJar>) campo.get(s.loader())).put(nome.toLowerCase(), produto(nome));
        }
        return s;
    }

    private static String tipo(ServidorComRenvoVan s, String produto) {
        // Read from disk to see what the loader saved, not what is held in memory.
        return YamlConfiguration.loadConfiguration(new File(s.pasta, "plugins/" + produto + "/config.yml")).getString("database.type");
    }

    private static Connection mysql(String banco) throws Exception {
        return ConversorDeBanco.abrirMysql(HOST, PORTA, banco, USUARIO, SENHA, false);
    }

    private static void apagarTabelas(String banco, String tabela) throws Exception {
        try (Connection c = mysql(banco); Statement st = c.createStatement()) {
            // IF EXISTS makes this a no-op on a fresh database.
            st.execute("DROP TABLE IF EXISTS " + tabela);
        }
    }

    /** Cria a tabela de saldos e poe um saldo por nick. */
    private static void semear(Connection c, String tabela, String... nicks) throws Exception {
        try (Statement st = c.createStatement()) {
            // The schema matches the one produto creates. IF NOT EXISTS lets semear add rows to a
            // table that already exists.
            st.execute("CREATE TABLE IF NOT EXISTS " + tabela + " (nick VARCHAR(16) PRIMARY KEY, saldo INT)");
        }
        try (PreparedStatement insert = c.prepareStatement("INSERT INTO " + tabela + " (nick, saldo) VALUES (?, ?)")) {
            for (String nick : nicks) {
                insert.setString(1, nick);
                // Each balance is the nick's length; for example, a 4-letter nick gets 4.
                insert.setInt(2, nick.length());
                insert.executeUpdate();
            }
        }
    }

    private static long contar(Connection c, String tabela) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + tabela)) {
            // COUNT(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getLong(1);
        }
    }
}
