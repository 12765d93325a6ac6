/*
 * Copies table rows between SQLite files and the MySQL database in either direction. Connections
 * are opened by instantiating JDBC drivers directly, and SQLite files are found by walking a
 * folder. A planning step pairs each SQLite table with a MySQL table by name, prefix or suffix,
 * counting rows and recording unmatched or ambiguous tables, all before anything is written. The
 * resulting Plano is then passed to copiar, which upserts each pair's shared columns in 500-row
 * batches and records per-table counts back into the plan.
 */
package com.renvovan.loader.product;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Copia tabelas entre SQLite e MySQL, nos dois sentidos.
 */
public final class ConversorDeBanco {

    /**
     * Rows added to a batch before executeBatch is called, and the step at which progress may be
     * reported.
     */
    private static final int LOTE = 500;

    /**
     * Text format for date-time values written to SQLite; fractional seconds and offsets are
     * dropped.
     */
    private static final DateTimeFormatter DATA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Only static members; no instances.
     */
    private ConversorDeBanco() {}

    // ===================== conexoes =====================

    /**
     * Abre o MySQL do servidor. Tenta o Connector novo, o antigo e o MariaDB
     * nessa ordem.
     */
    public static Connection abrirMysql(String host, int porta, String banco,
                                        String usuario, String senha, boolean ssl) throws SQLException {
        // Zero dates become null, TINYINT(1) stays numeric rather than Boolean, and batches may be
        // rewritten into multi-row inserts. Timeouts are 15 s to connect and 15 min per socket
        // read.
        String params = "?useUnicode=true&characterEncoding=utf8"
                + "&allowPublicKeyRetrieval=true&tinyInt1isBit=false"
                + "&zeroDateTimeBehavior=CONVERT_TO_NULL"
                + "&rewriteBatchedStatements=true"
                + "&connectTimeout=15000&socketTimeout=900000"
                + (ssl ? "&sslMode=REQUIRED" : "&useSSL=false");

        // Properties rejects null values, so a missing user or password is sent as an empty
        // string.
        Properties props = new Properties();
        props.setProperty("user", usuario == null ? "" : usuario);
        props.setProperty("password", senha == null ? "" : senha);

        // Host, port, database and options only; each driver's scheme prefix is added in the loop.
        String endereco = host + ":" + porta + "/" + banco + params;

        SQLException ultimo = null;
        // Each entry is a driver class and its URL scheme, tried in order.
        for (String[] driver : new String[][]{
                {"com.mysql.cj.jdbc.Driver", "jdbc:mysql://"},
                {"com.mysql.jdbc.Driver", "jdbc:mysql://"},
                {"org.mariadb.jdbc.Driver", "jdbc:mariadb://"}}) {
            Driver d = driver(driver[0]);
            // A driver class that cannot be loaded is skipped.
            if (d == null) continue;
            try {
                Connection c = d.connect(driver[1] + endereco, props);
                // A null from connect means the driver did not accept the URL, so the next driver
                // is tried.
                if (c != null) return c;
            } catch (SQLException erro) {
                ultimo = erro;
                // The first driver that throws ends the search, and its error is rethrown below
                // instead of the generic message.
                break;
            }
        }
        if (ultimo != null) throw ultimo;
        throw new SQLException("Nenhum driver de MySQL no servidor"
                + " (com.mysql.cj.jdbc.Driver).");
    }

    /**
     * Abre um SQLite.
     */
    public static Connection abrirSqlite(File arquivo) throws SQLException {
        Driver d = driver("org.sqlite.JDBC");
        if (d == null) throw new SQLException(
                "Driver do SQLite (org.sqlite.JDBC) nao existe neste servidor.");
        Connection c = d.connect("jdbc:sqlite:" + arquivo.getAbsolutePath(),
                new Properties());
        if (c == null) throw new SQLException("O driver do SQLite recusou " + arquivo);
        // SQLite so admite um escritor de cada vez: espera ate 15s por um
        // banco travado antes de desistir.
        try (Statement st = c.createStatement()) {
            st.execute("PRAGMA busy_timeout = 15000");
        }
        return c;
    }

    /**
     * Loads the class through this class's loader and instantiates it directly, without
     * DriverManager registration. Any Throwable (class missing, linkage failure, not a Driver)
     * yields null, which callers treat as "not installed".
     */
    private static Driver driver(String classe) {
        try {
            Class<?> tipo = Class.forName(classe, true, ConversorDeBanco.class.getClassLoader());
            return (Driver) tipo.getDeclaredConstructor().newInstance();
        } catch (Throwable naoTem) {
            return null;
        }
    }

    /**
     * Acha os .db, .sqlite e .sqlite3 dentro da pasta, descendo ate tres niveis.
     * Pastas com "backup" no nome ou que comecam com _ ou . ficam de fora.
     */
    public static List<File> acharSqlite(File pasta) {
        List<File> achados = new ArrayList<>();
        procurarSqlite(pasta, 0, achados);
        // Sorted case-insensitively by full path, so files are planned and copied in a stable
        // order.
        achados.sort((a, b) -> a.getPath().compareToIgnoreCase(b.getPath()));
        return achados;
    }

    /**
     * nivel is 0 for the starting folder, and folders are only entered while nivel < 3. Files are
     * therefore found in the start folder and up to three folders below it; subfolders of the
     * third level are not entered.
     */
    private static void procurarSqlite(File pasta, int nivel, List<File> achados) {
        File[] filhos = pasta.listFiles();
        // listFiles gives null for a non-directory or unreadable folder, which ends this branch
        // quietly.
        if (filhos == null) return;
        for (File f : filhos) {
            String nome = f.getName().toLowerCase(Locale.ROOT);
            if (f.isDirectory()) {
                // The name was lowercased, so "Backup" and "BACKUP" folders are skipped too.
                if (nivel < 3 && !nome.contains("backup")
                        && !nome.startsWith("_") && !nome.startsWith(".")) {
                    procurarSqlite(f, nivel + 1, achados);
                }
            } else if (f.isFile() && f.length() > 0
                    && (nome.endsWith(".db") || nome.endsWith(".sqlite") || nome.endsWith(".sqlite3"))) {
                achados.add(f);
            }
        }
    }

    /**
     * Sums COUNT(*) over every user table of every file. A file that fails to open or count adds
     * nothing further, but counts from tables read before the failure stay in the total.
     */
    public static long contarLinhasSqlite(List<File> arquivos) {
        long total = 0;
        for (File f : arquivos) {
            try (Connection c = abrirSqlite(f)) {
                for (String t : tabelasSqlite(c)) total += contar(c, t, false);
            } catch (SQLException ignorado) {}
        }
        return total;
    }

    // ===================== tabelas =====================

    static List<String> tabelasSqlite(Connection c) throws SQLException {
        List<String> nomes = new ArrayList<>();
        // The underscore is escaped because LIKE treats a bare _ as a wildcard; this drops
        // SQLite's internal sqlite_ tables.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master"
                     + " WHERE type = 'table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'"
                     + " ORDER BY name")) {
            while (rs.next()) nomes.add(rs.getString(1));
        }
        return nomes;
    }

    static List<String> tabelasMysql(Connection c) throws SQLException {
        List<String> nomes = new ArrayList<>();
        // Only base tables of the connection's current database; views are excluded.
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM information_schema.TABLES"
                     + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE'"
                     + " ORDER BY TABLE_NAME")) {
            while (rs.next()) nomes.add(rs.getString(1));
        }
        return nomes;
    }

    static long contar(Connection c, String tabela, boolean mysql) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + citar(tabela, mysql))) {
            // COUNT(*) always yields one row; the 0 branch only guards an empty result.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /**
     * Wraps an identifier in backticks for MySQL or double quotes for SQLite, doubling any
     * embedded quote. Example: a`b becomes `a``b` on MySQL.
     */
    private static String citar(String nome, boolean mysql) {
        return mysql ? "`" + nome.replace("`", "``") + "`" : "\"" + nome.replace("\"", "\"\"") + "\"";
    }

    // ===================== modelo =====================

    public interface Saida {
        /**
         * Receives human-readable progress and warning lines during copying.
         */
        void linha(String texto);
    }

    /** Uma tabela de origem amarrada a uma do destino. */
    public static final class Par {
        public final String origem;   // nome da tabela de origem
        /**
         * Null when the origin is MySQL.
         */
        public final File arquivoOrigem;
        public final String destino;  // nome da tabela no outro lado
        /**
         * Null when the destination is MySQL.
         */
        public final File arquivoDestino;
        /**
         * Row counts taken at planning time; the copy itself may see a different number.
         */
        public final long linhasOrigem;
        public final long linhasDestinoAntes;
        /**
         * Set by copiarTabela once the table's transaction commits.
         */
        public long copiadas;
        /**
         * Recounted by copiar after the table is copied.
         */
        public long linhasDestinoDepois;

        Par(String origem, File arquivoOrigem, String destino, File arquivoDestino,
            long linhasOrigem, long linhasDestinoAntes) {
            this.origem = origem;
            this.arquivoOrigem = arquivoOrigem;
            this.destino = destino;
            this.arquivoDestino = arquivoDestino;
            this.linhasOrigem = linhasOrigem;
            this.linhasDestinoAntes = linhasDestinoAntes;
        }
    }

    /** O que vai acontecer, ja com as contagens, antes de mexer no banco. */
    public static final class Plano {
        /**
         * True when SQLite feeds MySQL; this decides which side of each Par is the SQLite file.
         */
        public final boolean paraMysql;
        public final List<Par> pares = new ArrayList<>();
        /** Tabelas com linhas que ficam de fora. */
        public final List<String> semPar = new ArrayList<>();
        public long linhasSemPar;
        /**
         * Labels of tables with several suffix candidates, or of two tables claiming the same
         * counterpart.
         */
        public final List<String> ambiguas = new ArrayList<>();
        public long linhasAmbiguas;
        /**
         * Only filled when copying to SQLite: SQLite tables with no MySQL source.
         */
        public final List<String> destinoSemOrigem = new ArrayList<>();

        Plano(boolean paraMysql) {
            this.paraMysql = paraMysql;
        }

        public long linhasNaOrigem() {
            long t = 0;
            for (Par p : pares) t += p.linhasOrigem;
            return t;
        }

        public long linhasNoDestino() {
            long t = 0;
            for (Par p : pares) t += p.linhasDestinoAntes;
            return t;
        }

        /**
         * Unmatched rows or any ambiguity means the plan would leave data behind.
         */
        public boolean temPendencia() {
            return linhasSemPar > 0 || !ambiguas.isEmpty();
        }
    }

    // ===================== planejar =====================

    public static Plano planejarParaMysql(List<File> arquivos, Connection mysql,
                                          String prefixo, String produto) throws SQLException {
        Plano plano = new Plano(true);
        List<String> destinos = tabelasMysql(mysql);
        // Lowercased MySQL table name mapped to the label of the first SQLite table that claimed
        // it.
        Map<String, String> usados = new LinkedHashMap<>();

        for (File arquivo : arquivos) {
            try (Connection sqlite = abrirSqlite(arquivo)) {
                for (String tabela : tabelasSqlite(sqlite)) {
                    long linhas = contar(sqlite, tabela, false);
                    String rotulo = rotulo(arquivo, tabela);

                    Resolucao r = resolver(tabela, destinos, prefixo, produto);
                    if (!r.ambiguas.isEmpty()) {
                        plano.ambiguas.add(rotulo + " (" + linhas + " linhas) -> "
                                + String.join(" ou ", r.ambiguas));
                        plano.linhasAmbiguas += linhas;
                        continue;
                    }
                    if (r.nome == null) {
                        // Empty unmatched tables are dropped silently; only ones with rows are
                        // reported.
                        if (linhas > 0) {
                            plano.semPar.add(rotulo + " (" + linhas + " linhas)");
                            plano.linhasSemPar += linhas;
                        }
                        continue;
                    }
                    String chave = r.nome.toLowerCase(Locale.ROOT);
                    // A second SQLite table resolving to the same MySQL table is marked ambiguous
                    // with both labels, while the first keeps its pair.
                    if (usados.containsKey(chave)) {
                        plano.ambiguas.add(rotulo + " e " + usados.get(chave)
                                + " -> " + r.nome);
                        plano.linhasAmbiguas += linhas;
                        continue;
                    }
                    usados.put(chave, rotulo);
                    // Destination count is taken now so the report can show before and after.
                    plano.pares.add(new Par(tabela, arquivo, r.nome, null,
                            linhas, contar(mysql, r.nome, true)));
                }
            }
        }
        return plano;
    }

    public static Plano planejarParaSqlite(Connection mysql, List<File> arquivos,
                                           String prefixo, String produto) throws SQLException {
        Plano plano = new Plano(false);
        List<String> origens = tabelasMysql(mysql);
        Map<String, String> usados = new LinkedHashMap<>();

        for (File arquivo : arquivos) {
            try (Connection sqlite = abrirSqlite(arquivo)) {
                for (String tabela : tabelasSqlite(sqlite)) {
                    String rotulo = rotulo(arquivo, tabela);
                    Resolucao r = resolver(tabela, origens, prefixo, produto);

                    if (!r.ambiguas.isEmpty()) {
                        long linhas = 0;
                        // Ambiguous rows are the sum of every candidate MySQL table, since any of
                        // them might be the source.
                        for (String a : r.ambiguas) linhas += contar(mysql, a, true);
                        plano.ambiguas.add(rotulo + " <- " + String.join(" ou ", r.ambiguas));
                        plano.linhasAmbiguas += linhas;
                        continue;
                    }
                    if (r.nome == null) {
                        // The SQLite table stays untouched; it has no rows to receive.
                        plano.destinoSemOrigem.add(rotulo);
                        continue;
                    }
                    String chave = r.nome.toLowerCase(Locale.ROOT);
                    if (usados.containsKey(chave)) {
                        // The MySQL table is already feeding another SQLite table; this one is
                        // listed but adds no rows.
                        plano.ambiguas.add(r.nome + " -> " + rotulo + " e " + usados.get(chave));
                        continue;
                    }
                    usados.put(chave, rotulo);
                    plano.pares.add(new Par(r.nome, null, tabela, arquivo,
                            contar(mysql, r.nome, true), contar(sqlite, tabela, false)));
                }
            }
        }

        // Tabela do MySQL que cai no prefixo e nao achou casa: avisa, nao copia.
        String p = prefixo == null ? "" : prefixo.toLowerCase(Locale.ROOT);
        // A prefix shorter than 3 characters would match too widely, so the leftover scan is
        // skipped. Example: with prefix "shop_", an unclaimed non-empty "shop_logs" is reported in
        // semPar.
        if (p.length() >= 3) {
            for (String origem : origens) {
                if (!origem.toLowerCase(Locale.ROOT).startsWith(p)) continue;
                if (usados.containsKey(origem.toLowerCase(Locale.ROOT))) continue;
                long linhas = contar(mysql, origem, true);
                if (linhas == 0) continue;
                plano.semPar.add(origem + " (" + linhas + " linhas)");
                plano.linhasSemPar += linhas;
            }
        }
        return plano;
    }

    /**
     * Label such as "data.db:users", used in plan messages and as the value in usados.
     */
    private static String rotulo(File arquivo, String tabela) {
        return arquivo.getName() + ":" + tabela;
    }

    /**
     * nome holds a single match, ambiguas several suffix matches; both empty means no match.
     */
    static final class Resolucao {
        String nome;
        final List<String> ambiguas = new ArrayList<>();
    }

    /**
     * Prefixo + nome primeiro, depois o nome cru, depois so pelo sufixo. Mais de
     * um candidato pelo sufixo fica como ambiguo, sem adivinhar.
     */
    static Resolucao resolver(String nome, List<String> candidatos, String prefixo, String produto) {
        Resolucao r = new Resolucao();
        String alvo = nome.toLowerCase(Locale.ROOT);
        String px = prefixo == null ? "" : prefixo.trim().toLowerCase(Locale.ROOT);

        if (!px.isEmpty()) {
            for (String c : candidatos) {
                // An exact prefix-plus-name match wins outright, e.g. prefix "shop_" and table
                // "users" matching "SHOP_USERS".
                if (c.equalsIgnoreCase(px + alvo)) { r.nome = c; return r; }
            }
        }
        for (String c : candidatos) {
            if (c.equalsIgnoreCase(nome)) { r.nome = c; return r; }
        }

        // Aposta por sufixo: so vale quando o que vem antes do sufixo e o
        // prefixo (sem o separador) ou lembra o nome do produto.
        String produtoMin = produto == null ? "" : produto.toLowerCase(Locale.ROOT);
        // Turns "shop_" into "shop" so it can be compared with the text before the suffix's
        // underscore.
        String pxSemSeparador = px.endsWith("_") ? px.substring(0, px.length() - 1) : px;
        List<String> achadas = new ArrayList<>();
        for (String c : candidatos) {
            String cm = c.toLowerCase(Locale.ROOT);
            // The candidate must end in "_" plus the name and have something before that
            // underscore.
            if (cm.endsWith("_" + alvo) && cm.length() > alvo.length() + 1) {
                String antes = cm.substring(0, cm.length() - alvo.length() - 1);
                // Example: candidate "myproduct_users", name "users", produto "MyProductX": antes
                // is "myproduct" (9 characters), and "myproductx" starts with it, so it counts.
                // Short leftovers under 6 characters only match through the prefix.
                boolean lembra = (!pxSemSeparador.isEmpty() && antes.equals(pxSemSeparador))
                        || (antes.length() >= 6 && !produtoMin.isEmpty()
                                && (produtoMin.startsWith(antes) || antes.startsWith(produtoMin)));
                if (lembra) achadas.add(c);
            }
        }
        // One suffix match is accepted; several are left for a person to decide.
        if (achadas.size() == 1) r.nome = achadas.get(0);
        else if (achadas.size() > 1) r.ambiguas.addAll(achadas);
        return r;
    }

    // ===================== copiar =====================

    /**
     * Copia o plano inteiro. A tabela nao e apagada antes: a origem substitui
     * linha por linha pela chave que tiver, e a do destino que ninguem mexeu
     * continua la.
     */
    public static long copiar(Plano plano, Connection mysql, Saida saida) throws SQLException {
        long total = 0;
        // One SQLite connection per file, reused across that file's pairs and closed in the
        // finally block.
        Map<File, Connection> sqlites = new LinkedHashMap<>();
        try {
            for (Par p : plano.pares) {
                File arquivo = plano.paraMysql ? p.arquivoOrigem : p.arquivoDestino;
                Connection sqlite = sqlites.get(arquivo);
                if (sqlite == null) { sqlite = abrirSqlite(arquivo); sqlites.put(arquivo, sqlite); }
                Connection origem = plano.paraMysql ? sqlite : mysql;
                Connection destino = plano.paraMysql ? mysql : sqlite;

                // A failing table throws out of the loop, so later pairs are not copied while
                // earlier ones stay committed.
                total += copiarTabela(origem, !plano.paraMysql, destino, plano.paraMysql, p, saida);
                // Counted on the destination side, which for an upsert may differ from
                // linhasDestinoAntes plus copiadas.
                p.linhasDestinoDepois = contar(destino, p.destino, plano.paraMysql);
            }
        } finally {
            for (Connection c : sqlites.values()) {
                try { c.close(); } catch (SQLException ignorado) {}
            }
        }
        return total;
    }

    private static long copiarTabela(Connection origem, boolean origemMysql,
                                     Connection destino, boolean destinoMysql,
                                     Par p, Saida saida) throws SQLException {
        // Column names come from a zero-row query's metadata, so the same code works on both
        // engines.
        List<String> colOrigem = colunas(origem, p.origem, origemMysql);
        List<String> colDestino = colunas(destino, p.destino, destinoMysql);
        Map<String, String> destinoPorNome = new LinkedHashMap<>();
        // Keyed by lowercase name so source columns match regardless of case, keeping the
        // destination's spelling.
        for (String c : colDestino) destinoPorNome.put(c.toLowerCase(Locale.ROOT), c);

        // Le so o que a origem tem e o destino conhece; o resto fica de fora.
        List<String> ler = new ArrayList<>();
        List<String> gravar = new ArrayList<>();
        List<String> sobram = new ArrayList<>();
        // ler and gravar stay parallel in source column order, so parameter i receives column i of
        // the SELECT.
        for (String c : colOrigem) {
            String d = destinoPorNome.get(c.toLowerCase(Locale.ROOT));
            if (d == null) { sobram.add(c); continue; }
            ler.add(c);
            gravar.add(d);
        }
        if (ler.isEmpty()) {
            saida.linha(p.origem + " -> " + p.destino + ": nenhuma coluna em comum, pulada.");
            return 0;
        }
        if (!sobram.isEmpty()) {
            saida.linha(p.origem + ": colunas sem par no destino (ficam de fora): "
                    + String.join(", ", sobram));
        }

        StringBuilder select = new StringBuilder("SELECT ");
        for (int i = 0; i < ler.size(); i++) {
            if (i > 0) select.append(", ");
            select.append(citar(ler.get(i), origemMysql));
        }
        select.append(" FROM ").append(citar(p.origem, origemMysql));

        // SQLite's OR REPLACE deletes the conflicting row and inserts the new one when a unique
        // key collides.
        StringBuilder insert = new StringBuilder(destinoMysql
                ? "INSERT INTO " : "INSERT OR REPLACE INTO ");
        insert.append(citar(p.destino, destinoMysql)).append(" (");
        for (int i = 0; i < gravar.size(); i++) {
            if (i > 0) insert.append(", ");
            insert.append(citar(gravar.get(i), destinoMysql));
        }
        insert.append(") VALUES (");
        for (int i = 0; i < gravar.size(); i++) insert.append(i > 0 ? ", ?" : "?");
        insert.append(')');
        if (destinoMysql) {
            // Chave igual substitui a linha dela.
            insert.append(" ON DUPLICATE KEY UPDATE ");
            for (int i = 0; i < gravar.size(); i++) {
                if (i > 0) insert.append(", ");
                String c = citar(gravar.get(i), true);
                // VALUES(col) refers to the value this INSERT tried to write for that column.
                insert.append(c).append(" = VALUES(").append(c).append(')');
            }
        }

        // The previous auto-commit mode is restored in the finally block; meanwhile each table is
        // one transaction.
        boolean autoCommitAntes = destino.getAutoCommit();
        destino.setAutoCommit(false);
        if (destinoMysql) {
            // Sem checar chaves estrangeiras durante a carga, a ordem das
            // tabelas nao importa.
            try (Statement st = destino.createStatement()) {
                st.execute("SET FOREIGN_KEY_CHECKS = 0");
            }
        }

        long copiadas = 0;
        // Progress lines are rate-limited from this moment.
        long ultimoAviso = System.currentTimeMillis();
        saida.linha("Copiando " + p.origem + " -> " + p.destino
                + " (" + p.linhasOrigem + " linhas)...");

        // Forward-only, read-only statements are what the MySQL driver needs for streaming with
        // the fetch size below.
        try (Statement leitura = origemMysql
                ? origem.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
                : origem.createStatement();
             PreparedStatement escrita = destino.prepareStatement(insert.toString())) {

            if (origemMysql) {
                // MIN_VALUE pede streaming ao Connector.
                leitura.setFetchSize(Integer.MIN_VALUE);
            }
            try (ResultSet rs = leitura.executeQuery(select.toString())) {
                int n = ler.size();
                int noLote = 0;
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) {
                        Object valor = converter(rs.getObject(i), destinoMysql);
                        // Null, and any Blob that could not be read, is written as SQL NULL.
                        if (valor == null) escrita.setNull(i, Types.NULL);
                        else escrita.setObject(i, valor);
                    }
                    escrita.addBatch();
                    copiadas++;
                    if (++noLote >= LOTE) {
                        escrita.executeBatch();
                        noLote = 0;
                        // Mostra progresso no maximo a cada 5 segundos.
                        long agora = System.currentTimeMillis();
                        if (agora - ultimoAviso >= 5000L) {
                            ultimoAviso = agora;
                            // Example: 1500 of 6000 rows gives 25%. A zero planning count shows
                            // 100% to avoid dividing by zero.
                            saida.linha("  " + p.destino + ": " + copiadas + "/" + p.linhasOrigem
                                    + " (" + (p.linhasOrigem == 0 ? 100 : copiadas * 100 / p.linhasOrigem) + "%)");
                        }
                    }
                }
                // Flushes the last partial batch, fewer than LOTE rows.
                if (noLote > 0) escrita.executeBatch();
            }
            destino.commit();
        } catch (SQLException erro) {
            // Rolls back this table's uncommitted batches; copiadas in the message counts rows
            // batched so far, not rows committed.
            try { destino.rollback(); } catch (SQLException ignorado) {}
            throw new SQLException("Falha copiando " + p.origem + " -> " + p.destino
                    + " na linha " + copiadas + ": " + erro.getMessage(), erro);
        } finally {
            // Foreign key checks are turned back on even when the copy failed.
            if (destinoMysql) {
                try (Statement st = destino.createStatement()) {
                    st.execute("SET FOREIGN_KEY_CHECKS = 1");
                } catch (SQLException ignorado) {}
            }
            try { destino.setAutoCommit(autoCommitAntes); } catch (SQLException ignorado) {}
        }
        // Only reached after a successful commit.
        p.copiadas = copiadas;
        return copiadas;
    }

    private static List<String> colunas(Connection c, String tabela, boolean mysql) throws SQLException {
        List<String> nomes = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + citar(tabela, mysql) + " WHERE 1 = 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) nomes.add(meta.getColumnName(i));
        }
        return nomes;
    }

    /**
     * Adapta o que o driver do MySQL devolve para tipos que o SQLite aceita.
     * Para o MySQL o valor passa como veio.
     */
    static Object converter(Object v, boolean paraMysql) {
        // Values bound for MySQL pass through unchanged; only values headed for SQLite are
        // adapted.
        if (v == null || paraMysql) return v;
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof java.math.BigDecimal) {
            java.math.BigDecimal d = (java.math.BigDecimal) v;
            // Exact integers become Long, others double. Example: 12.00 gives 12 and 12.50 gives
            // 12.5.
            try { return d.longValueExact(); } catch (ArithmeticException naoInteiro) { return d.doubleValue(); }
        }
        if (v instanceof java.math.BigInteger) {
            java.math.BigInteger b = (java.math.BigInteger) v;
            // Values under 64 bits fit a long. An unsigned 2^64-1 needs 64 bits, so it is kept as
            // text.
            return b.bitLength() < 64 ? (Object) b.longValue() : (Object) b.toString();
        }
        if (v instanceof Byte || v instanceof Short) return ((Number) v).intValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        // Example: a timestamp at 10:05:30.250 is written as "... 10:05:30", losing the fraction.
        if (v instanceof java.sql.Timestamp) return DATA_HORA.format(((java.sql.Timestamp) v).toLocalDateTime());
        if (v instanceof java.time.LocalDateTime) return DATA_HORA.format((java.time.LocalDateTime) v);
        if (v instanceof java.sql.Date || v instanceof java.time.LocalDate) return v.toString();
        if (v instanceof java.sql.Time || v instanceof java.time.LocalTime) return v.toString();
        // The offset is discarded and the local clock time is kept.
        if (v instanceof java.time.OffsetDateTime) return DATA_HORA.format(((java.time.OffsetDateTime) v).toLocalDateTime());
        if (v instanceof java.sql.Blob) {
            try {
                java.sql.Blob b = (java.sql.Blob) v;
                // The whole blob is read into memory; its length is cast to int for getBytes.
                return b.getBytes(1, (int) b.length());
            } catch (SQLException erro) {
                return null;
            }
        }
        // Strings, Integer, Long, Double and byte arrays are already SQLite-compatible and pass
        // through.
        return v;
    }
}
