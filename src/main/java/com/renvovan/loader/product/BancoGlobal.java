package com.renvovan.loader.product;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Le o "database-global" do config.yml do RenvoVan e coloca os dados de acesso ao banco
 * MySQL nos config.yml de cada plugin baixado. Quem configura uma vez so e o dono do servidor.
 *
 * Estampa so dentro de secoes cujo nome fala de banco (database, banco, mysql...), pra nunca
 * mexer numa chave de mesmo nome fora delas. Nao cria secao que o plugin nao tem: so
 * preenche as chaves que ja estao la, e troca o tipo de armazenamento pra "MYSQL".
 *
 * Mais que um banco global, da pra fazer grupos: uma secao em "database-grupos" junta alguns
 * plugins num banco proprio que sobrepoe o "database-global" pra eles, e o resto continua no
 * banco geral.
 */
public final class BancoGlobal {

    /**
     * Nomes das secoes que falam de banco nos config.yml dos plugins. Fora desses blocos
     * nada e mexido.
     */
    static final Set<String> SECOES =
            new HashSet<>(Arrays.asList("database", "banco", "mysql", "bancodedados",
                    "storage", "armazenamento"));
    /**
     * Secoes mais internas que algum plugin aninha dentro da outra ("mysql:" dentro de
     * "database:", por exemplo).
     */
    static final Set<String> SUBSECOES =
            new HashSet<>(Arrays.asList("data", "dados", "mysql"));

    /** Nomes de chave, comparados com a chave ja passada por normalizar. */
    static final List<String> CHAVES_HOST = Arrays.asList("host", "endereco", "endereço", "ip");
    static final List<String> CHAVES_PORTA = Arrays.asList("port", "porta");
    static final List<String> CHAVES_BANCO = Arrays.asList("database", "banco", "db", "nome");
    static final List<String> CHAVES_USUARIO = Arrays.asList("username", "usuario", "usuário", "user");
    static final List<String> CHAVES_SENHA = Arrays.asList("password", "senha", "pass");
    static final List<String> CHAVES_TIPO = Arrays.asList("storage-type", "storagetype", "tipo", "type");

    /** Se este banco foi ligado no config.yml. */
    private final boolean ativado;

    private final String host;
    private final int porta;
    private final String banco;
    private final String usuario;
    private final String senha;
    private boolean ssl;
    private final Set<String> listaNegra = new HashSet<>();

    // Acumuladores do resumo, somados em aplicar.
    private final Logger logger;
    private int aplicados;
    private int considerados;
    private int jaCertos;
    private boolean achouSecao;
    private String tipoAnterior;

    private final boolean converterDados;
    private final String grupo;                   // null quando é o banco geral
    private final Set<String> membros = new HashSet<>();
    /** Grupos isolados, um banco proprio por um punhado de plugins. */
    private final List<BancoGlobal> grupos = new ArrayList<>();

    public BancoGlobal(FileConfiguration configDoLoader, Logger logger) {
        this(null, configDoLoader.getConfigurationSection("database-global"), logger);
        ConfigurationSection secaoDosGrupos = configDoLoader.getConfigurationSection("database-grupos");
        if (secaoDosGrupos != null) {
            for (String nomeDoGrupo : secaoDosGrupos.getKeys(false)) {
                ConfigurationSection g = secaoDosGrupos.getConfigurationSection(nomeDoGrupo);
                if (g == null) continue;
                // Se ativado: falta, o grupo vale; se esta escrito e nao diz sim, fica de fora.
                if (g.contains("ativado") && !lerSimNao(g.get("ativado"))) continue;
                BancoGlobal grupoNovo = new BancoGlobal(nomeDoGrupo, g, logger);
                // A group's members come only from its "plugins" list. Blank names are dropped, so
                // a list of only blank entries discards the group.
                if (grupoNovo.membros.isEmpty()) continue; // grupo sem plugin nao faz nada
                grupos.add(grupoNovo);
            }
        }
        // This runs only after every group has been built, because the SSL sets are made from all
        // group members together.
        atualizarSsl();
    }

    private BancoGlobal(String grupo, ConfigurationSection secao, Logger logger) {
        this.logger = logger;
        this.grupo = grupo;
        if (secao == null) {
            this.ativado = false;
            this.host = "";
            this.porta = 3306;
            this.banco = "";
            this.usuario = "";
            this.senha = "";
            this.converterDados = true;
            return;
        }
        // Grupo sem linha de ativado liga (a existencia ja diz). A chave, se escrita, e
        // lida por lerSimNao, inclusive 0/1.
        this.ativado = (grupo == null || secao.contains("ativado"))
                ? lerSimNao(secao.get("ativado")) : true;
        this.host = secao.getString("host", "localhost");
        this.porta = secao.getInt("porta", 3306);
        this.banco = secao.getString("banco", "");
        this.usuario = secao.getString("usuario", "");
        this.senha = secao.getString("senha", "");
        // When "converter-dados" is missing it defaults to true, the same as when the whole
        // section is missing.
        this.converterDados = !secao.contains("converter-dados") || lerSimNao(secao.get("converter-dados"));
        if (grupo == null) {
            for (String nome : secao.getStringList("lista-negra")) {
                listaNegra.add(nome.trim().toLowerCase(Locale.ROOT));
            }
        } else {
            for (String nome : secao.getStringList("plugins")) {
                if (!nome.trim().isEmpty()) membros.add(nome.trim().toLowerCase(Locale.ROOT));
            }
        }
        // A group's own SSL flag is stored here, but only the top-level instance pushes it to
        // SslNoMysql, from the constructor and from listaNegra.
        this.ssl = lerSimNao(secao.get("ssl"));

        // Ativado sem host/banco e o engano mais comum: os plugins sobem normal mas nao
        // usam o banco. Avisa uma vez so, na hora que sobe, no log.
        if (ativado && !ligado()) {
            logger.warning("O " + rotulo() + " esta ativado, mas falta preencher "
                    + (host.trim().isEmpty() ? "o host" : "")
                    + (host.trim().isEmpty() && banco.trim().isEmpty() ? " e " : "")
                    + (banco.trim().isEmpty() ? "o banco" : "")
                    + " no config.yml do RenvoVan. Nenhum plugin vai receber esse banco.");
        }
    }

    /** Como este banco se chama no resumo e nas mensagens. */
    public String rotulo() {
        return grupo == null ? "database-global" : "grupo de banco '" + grupo + "'";
    }

    /** Nome do grupo, ou null pro banco geral. */
    public String grupo() {
        return grupo;
    }

    /** Qual banco este plugin usa hoje, ou null se nenhum. */
    public BancoGlobal para(String nomeDoProduto) {
        String chave = nomeDoProduto.toLowerCase(Locale.ROOT);
        for (BancoGlobal g : grupos) {
            // Group membership wins over the global database and its blacklist. A member of a
            // group that is switched off gets null and does not fall back to the global database.
            if (g.membros.contains(chave)) return g.ligado() ? g : null;
        }
        // Here the name must be lowercased the same way as the sets filled in the constructor, or
        // a member would never be found.
        return ligado() && !listaNegra.contains(chave) ? this : null;
    }

    /** O grupo ao qual o plugin pertence, ligado ou nao. */
    public BancoGlobal grupoDe(String nomeDoProduto) {
        String chave = nomeDoProduto.toLowerCase(Locale.ROOT);
        for (BancoGlobal g : grupos) {
            if (g.membros.contains(chave)) return g;
        }
        return null;
    }

    /** Tem algum banco configurado (geral ou grupo)? */
    public boolean algumLigado() {
        if (ligado()) return true;
        for (BancoGlobal g : grupos) if (g.ligado()) return true;
        return false;
    }

    /** Passa ao SslNoMysql quais plugins conectam com SSL, conforme o banco de cada um. */
    private void atualizarSsl() {
        Set<String> foraDoGlobal = new HashSet<>(listaNegra);
        Set<String> comSsl = new HashSet<>();
        for (BancoGlobal g : grupos) {
            // Group members are left out of the global SSL list even when their group is off,
            // which matches para giving them no database at all.
            foraDoGlobal.addAll(g.membros);
            // Membros de grupo ficam fora do global sempre; SSL so vale em grupo ligado.
            if (g.ligado() && g.ssl) comSsl.addAll(g.membros);
        }
        SslNoMysql.configurar(ligado() && ssl, foraDoGlobal, comSsl);
    }

    /**
     * Le um sim/nao do config.yml: aceita Boolean ou texto true/sim/yes/1; qualquer
     * outra coisa, ou nada, e falso.
     */
    public static boolean lerSimNao(Object valor) {
        if (valor instanceof Boolean) return (Boolean) valor;
        if (valor == null) return false;
        String texto = valor.toString().trim().toLowerCase(Locale.ROOT);
        return texto.equals("true") || texto.equals("sim") || texto.equals("yes") || texto.equals("1");
    }

    public boolean ligado() {
        return ativado && !host.trim().isEmpty() && !banco.trim().isEmpty();
    }

    /** Tira ou poe um plugin da lista-negra em memoria e refaz o SSL. */
    public void listaNegra(String nomeDoProduto, boolean incluir) {
        if (incluir) listaNegra.add(nomeDoProduto.toLowerCase(Locale.ROOT));
        else listaNegra.remove(nomeDoProduto.toLowerCase(Locale.ROOT));
        atualizarSsl();
    }

    public boolean estaNaListaNegra(String nomeDoProduto) {
        return listaNegra.contains(nomeDoProduto.toLowerCase(Locale.ROOT));
    }

    /**
     * Estampa o banco no config.yml da pasta do plugin, nas secoes de banco que ele tiver.
     * Devolve verdadeiro se gravou alguma mudanca.
     */
    public boolean aplicar(ProductJar jar, File pastaDoProduto, String nome) {
        tipoAnterior = null;
        // The type is cleared before the early returns, so a skipped plugin does not report the
        // previous plugin's type. Plugins that are off or blacklisted are not counted in
        // considerados.
        if (!ligado() || estaNaListaNegra(nome)) return false;
        considerados++;
        File arquivo = new File(pastaDoProduto, "config.yml");
        if (!arquivo.isFile()) {
            // Plugin recem-instalado ainda nao tem config.yml: usa o padrao do jar.
            if (!escreverPadraoDoJar(jar, arquivo, nome)) return false;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(arquivo);
        List<String> mexidas = new ArrayList<>();
        achouSecao = false;
        percorrer(config, mexidas);
        // A file with no change is never saved. A default copied from the jar stays on disk even
        // when it has no database section.
        if (mexidas.isEmpty()) {
            if (achouSecao) jaCertos++;   // ja estava apontado pro banco, nada a mexer
            return false;
        }
        try {
            config.save(arquivo);
        } catch (IOException erro) {
            logger.warning("[" + nome + "] Nao deu para gravar o banco global: " + erro.getMessage());
            return false;
        }
        aplicados++;
        // Quais chaves foram tocadas, pro log mostrar.
        logger.info("[" + nome + "] " + (grupo == null ? "Banco global" : "Grupo de banco '" + grupo + "'") + " aplicado em: "
                + String.join(", ", mexidas));
        return true;
    }

    /** Uma linha por banco que vale. */
    public void resumir() {
        // Groups report first, even when the global database is off. Each one keeps its own
        // counters.
        for (BancoGlobal g : grupos) g.resumir();
        if (!ligado()) return;
        String nomeDoBanco = grupo == null ? "Banco global" : "Grupo de banco '" + grupo + "'";
        if (aplicados + jaCertos == 0) {
            // Um grupo sem nenhum plugin instalado nao precisa de aviso.
            if (grupo != null && considerados == 0) return;
            logger.warning(nomeDoBanco + " ligado, mas nenhum dos " + considerados
                    + " plugin(s) recebeu os dados. Confira se algum deles usa banco de verdade"
                    + (grupo == null ? ", e se nao estao todos na lista-negra." : " e se os nomes no grupo estao certos."));
            return;
        }
        logger.info(nomeDoBanco + " valendo em " + (aplicados + jaCertos) + " de " + considerados
                + " plugin(s) (" + aplicados + " atualizado(s) agora, " + jaCertos
                + " ja estavam certos)."
                + (ssl ? " Conexao com SSL." : ""));
    }

    /**
     * Copia o config.yml de dentro do proprio jar pra pasta quando o plugin ainda nao
     * criou o seu. Grava antes de ler de volta pra estampar o banco.
     */
    private boolean escreverPadraoDoJar(ProductJar jar, File destino, String nome) {
        byte[] padrao = jar.getEntries().get("config.yml");
        if (padrao == null) return false;
        File pasta = destino.getParentFile();
        // mkdirs can fail while another process creates the folder, so isDirectory is checked
        // first to avoid a false failure.
        if (!pasta.isDirectory() && !pasta.mkdirs()) return false;
        try {
            Files.write(destino.toPath(), padrao);
            return true;
        } catch (IOException erro) {
            logger.warning("[" + nome + "] Nao deu para criar o config.yml: " + erro.getMessage());
            return false;
        }
    }

    private void percorrer(ConfigurationSection secao, List<String> mexidas) {
        for (String chave : secao.getKeys(false)) {
            ConfigurationSection filha = secao.getConfigurationSection(chave);
            if (filha == null) continue;                 // chave solta, nao tem do que cuidar
            // The section name is normalized first, so "Data-Base" does not match but "My_SQL" or
            // "Banco " does. A matched section never recurses deeper than one known subsection,
            // while any other section is searched at every depth.
            if (SECOES.contains(normalizar(chave))) {
                preencher(filha, mexidas);
                // Tambem olha as subsecoes conhecidas um nivel abaixo, sem descer mais fundo.
                for (String subChave : filha.getKeys(false)) {
                    ConfigurationSection sub = filha.getConfigurationSection(subChave);
                    if (sub != null && SUBSECOES.contains(normalizar(subChave))) {
                        preencher(sub, mexidas);
                    }
                }
            } else {
                percorrer(filha, mexidas);
            }
        }
    }

    /** Estampa as chaves de banco desta secao e marca achouSecao se ela tem host. */
    private void preencher(ConfigurationSection secao, List<String> mexidas) {
        // achouSecao marca que a secao tem uma chave de host, mesmo que nada mude.
        for (String nomeDaChave : secao.getKeys(false)) {
            // A host key that is itself a section does not count. The flag lets aplicar tell
            // "already pointing at the database" apart from "has no database section at all" when
            // nothing changed.
            if (CHAVES_HOST.contains(normalizar(nomeDaChave))
                    && secao.getConfigurationSection(nomeDaChave) == null) {
                achouSecao = true;
                break;
            }
        }
        escrever(secao, CHAVES_HOST, host, mexidas);
        escrever(secao, CHAVES_PORTA, porta, mexidas);
        escrever(secao, CHAVES_BANCO, banco, mexidas);
        escrever(secao, CHAVES_USUARIO, usuario, mexidas);
        escrever(secao, CHAVES_SENHA, senha, mexidas);
        for (String nomeDaChave : secao.getKeys(false)) {
            // Only String values are switched to "MYSQL". A boolean or list under "type" is left
            // alone, and a value already equal to MYSQL in any case counts as correct.
            if (!CHAVES_TIPO.contains(normalizar(nomeDaChave))) continue;
            Object valor = secao.get(nomeDaChave);
            // So valores em texto; o que ja e MYSQL fica como esta.
            if (!(valor instanceof String) || "MYSQL".equalsIgnoreCase((String) valor)) continue;
            // Only the first storage type replaced in this run is kept, because aplicar resets
            // tipoAnterior to null at its start and later sections never overwrite it.
            if (tipoAnterior == null) tipoAnterior = (String) valor; // o tipo de antes da troca
            secao.set(nomeDaChave, "MYSQL");
            mexidas.add(secao.getCurrentPath() + "." + nomeDaChave);
        }
    }

    private void escrever(ConfigurationSection secao, List<String> nomes, Object valor, List<String> mexidas) {
        for (String nomeDaChave : secao.getKeys(false)) {
            if (!nomes.contains(normalizar(nomeDaChave))) continue;
            // Chave que tambem e secao (`port:` com filhos) nao eh ponto de conexao, pula
            // e segue procurando outra do mesmo nome.
            if (secao.getConfigurationSection(nomeDaChave) != null) continue;
            Object atual = secao.get(nomeDaChave);
            // Host escrito como host:porta recebe os dois juntos.
            Object novo = valor;
            // An existing host written as "host:port" with the colon after its first character is
            // replaced by both parts. With host "db.local" and port 3306 it becomes
            // "db.local:3306", even though the port key may also be stamped.
            if (nomes == CHAVES_HOST && atual instanceof String
                    && ((String) atual).indexOf(':') > 0) {
                novo = host + ":" + porta;
            }
            // Values are compared as text, so a port stored as the number 3306 counts as equal to
            // the int 3306 and is not rewritten. A null current value always gets written.
            if (atual != null && atual.toString().equals(String.valueOf(novo))) return; // ja estava certo
            secao.set(nomeDaChave, novo);
            mexidas.add(secao.getCurrentPath() + "." + nomeDaChave);
            return;
        }
    }

    /** "Persis-tência " -> "persistencia", pra casar chave escrita de qualquer jeito com as nossas. */
    static String normalizar(String chave) {
        // NFD splits "ç" into "c" plus a combining mark that is then dropped, so "endereço"
        // becomes "endereco". The accented entries in the key lists therefore never match after
        // this.
        String semAcento = Normalizer.normalize(chave.trim(), Normalizer.Form.NFD);
        StringBuilder limpo = new StringBuilder(semAcento.length());
        for (int i = 0; i < semAcento.length(); i++) {
            char letra = semAcento.charAt(i);
            if (Character.getType(letra) == Character.NON_SPACING_MARK) continue; // tira o til e o acento
            // Only spaces, hyphens and underscores are removed. "storage.type" keeps its dot and
            // does not match "storagetype".
            if (letra == ' ' || letra == '-' || letra == '_') continue;
            limpo.append(Character.toLowerCase(letra));
        }
        return limpo.toString();
    }

    /** "YAML", "CUSTOM"..., ou null se a ultima aplicacao nao mexeu no tipo. */
    public String tipoAnteriorDaUltimaAplicacao() {
        return tipoAnterior;
    }

    public boolean converterDados() {
        return converterDados;
    }

    public String host() {
        return host;
    }

    public int porta() {
        return porta;
    }

    public String banco() {
        return banco;
    }

    public String usuario() {
        return usuario;
    }

    public String senha() {
        return senha;
    }

    public boolean ssl() {
        return ssl;
    }

    /** Uma linha so, sem a senha. */
    public String resumo() {
        // The password is left out on purpose. The blacklist is printed in HashSet order, which is
        // not stable.
        StringBuilder texto = new StringBuilder(!ligado() ? "desligado"
                : usuario + "@" + host + ":" + porta + "/" + banco + (ssl ? " com SSL" : "")
                        + (listaNegra.isEmpty() ? "" : " (fora: " + String.join(", ", listaNegra) + ")"));
        for (BancoGlobal g : grupos) {
            if (!g.ligado()) continue;
            texto.append(" | grupo ").append(g.grupo).append(": ")
                    .append(g.usuario).append('@').append(g.host).append(':').append(g.porta)
                    .append('/').append(g.banco).append(g.ssl ? " com SSL" : "")
                    .append(" -> ").append(String.join(", ", g.membros));
        }
        return texto.toString();
    }
}
