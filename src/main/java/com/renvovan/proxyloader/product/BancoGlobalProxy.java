package com.renvovan.proxyloader.product;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Banco de dados global da rede, definido uma vez no config.yml do proxy e aplicado no
 * config.yml de cada produto que tem uma secao de banco de dados reconhecida.
 *
 * <p>Alem do banco global, da pra criar GRUPOS: cada grupo tem seu proprio banco e uma lista de
 * plugins que ele atende. Quem esta num grupo ignora o global e recebe o do grupo. Plugins na
 * lista-negra global nao recebem o banco global.
 */
public final class BancoGlobalProxy {

    /**
     * Section and key names are compared after normalizar, so these entries must be lowercase with
     * no accents, spaces, hyphens or underscores.
     */
    private static final Set<String> SECOES = new HashSet<>(Arrays.asList(
            "database", "banco", "mysql", "bancodedados", "storage", "armazenamento"));
    private static final Set<String> SUBSECOES = new HashSet<>(Arrays.asList(
            "data", "dados", "mysql"));

    /**
     * The accented entries can never match, because normalizar strips accents first; "endereco"
     * and "usuario" cover them.
     */
    private static final List<String> CHAVES_HOST = Arrays.asList("host", "endereco", "endereço", "ip");
    private static final List<String> CHAVES_PORTA = Arrays.asList("port", "porta");
    private static final List<String> CHAVES_BANCO = Arrays.asList("database", "banco", "db");
    private static final List<String> CHAVES_USUARIO = Arrays.asList("username", "usuario", "usuário", "user");
    private static final List<String> CHAVES_SENHA = Arrays.asList("password", "senha", "pass");
    /**
     * Type keys are listed as "storage-type", but they are compared normalised, so only
     * "storagetype" can match.
     */
    private static final List<String> CHAVES_TIPO = Arrays.asList("storage-type", "storagetype", "tipo", "type");

    private final boolean ativado;
    private final String host;
    private final int porta;
    private final String banco;
    private final String usuario;
    private final String senha;
    private final Set<String> listaNegra = new HashSet<>();
    private final Logger logger;

    /**
     * These counters and achouSecao change on each aplicar call, so one instance is not meant to
     * be used from several threads at once.
     */
    private int aplicados;
    private int considerados;
    private int jaCertos;
    private boolean achouSecao;

    private final String grupo;
    private final Set<String> membros = new HashSet<>();
    private final List<BancoGlobalProxy> grupos = new ArrayList<>();

    /**
     * Monta o banco global da rede com seus grupos a partir do mapa inteiro do config.yml
     * ({@code database-global} e {@code database-grupos}).
     */
    public static BancoGlobalProxy montar(Map<String, Object> config, Logger logger) {
        Object secao = config.get("database-global");
        BancoGlobalProxy global = new BancoGlobalProxy(
                null, secao instanceof Map ? (Map<String, Object>) secao : null, logger);
        Object grupos = config.get("database-grupos");
        if (grupos instanceof Map) {
            for (Map.Entry<String, Object> e :
                    ((Map<String, Object>) grupos).entrySet()) {
                if (!(e.getValue() instanceof Map)) {
                    continue;
                }
                Map<String, Object> secaoDoGrupo = (Map<String, Object>) e.getValue();
                // A group is skipped only when "ativado" is present and false; the constructor
                // treats a missing key as on.
                if (secaoDoGrupo.containsKey("ativado") && !lerSimNao(secaoDoGrupo.get("ativado"))) {
                    continue;
                }
                BancoGlobalProxy g = new BancoGlobalProxy(
                        String.valueOf(e.getKey()), secaoDoGrupo, logger);
                // A group with an empty plugin list could never match a product, so it is not
                // kept.
                if (!g.membros.isEmpty()) {
                    global.grupos.add(g);
                }
            }
        }
        return global;
    }

    /** Banco global sem grupos. */
    public BancoGlobalProxy(Map<String, Object> secao, Logger logger) {
        this(null, secao, logger);
    }

    /** @param grupo nome do grupo, ou {@code null} para o banco global */
    private BancoGlobalProxy(String grupo, Map<String, Object> secao, Logger logger) {
        this.logger = logger;
        this.grupo = grupo;
        // With no section the bank stays off, and its empty host and bank keep ligado() false.
        if (secao == null) {
            this.ativado = false;
            this.host = "";
            this.porta = 3306;
            this.banco = "";
            this.usuario = "";
            this.senha = "";
            return;
        }
        // Um grupo sem "ativado" fica ligado.
        this.ativado = (grupo != null && !secao.containsKey("ativado"))
                || lerSimNao(secao.get("ativado"));
        this.host = texto(secao.get("host"), "localhost");
        this.porta = inteiro(secao.get("porta"), 3306);
        this.banco = texto(secao.get("banco"), "");
        this.usuario = texto(secao.get("usuario"), "");
        this.senha = texto(secao.get("senha"), "");

        // In the global section this list is the blacklist; in a group it is the list of members.
        // Names are trimmed and lowercased so para() can match them without regard to case.
        Object negra = secao.get(grupo == null ? "lista-negra" : "plugins");
        if (negra instanceof List) {
            for (Object nome : (List<Object>) negra) {
                if (nome == null || nome.toString().trim().isEmpty()) {
                    continue;
                }
                (grupo == null ? listaNegra : membros)
                        .add(nome.toString().trim().toLowerCase(Locale.ROOT));
            }
        }
        // The warning names whichever of host and bank is blank; with both blank it reads "o host
        // e o banco".
        if (this.ativado && !ligado()) {
            logger.warn("O " + (grupo == null
                    ? "database-global"
                    : "grupo de banco '" + grupo + "'")
                    + " esta ativado, mas falta preencher "
                    + (host.trim().isEmpty() ? "o host" : "")
                    + ((host.trim().isEmpty() && banco.trim().isEmpty()) ? " e " : "")
                    + (banco.trim().isEmpty() ? "o banco" : "")
                    + " no config.yml do RenvoVanProxy. Nenhum produto vai receber o banco global.");
        }
    }

    private static boolean lerSimNao(Object valor) {
        if (valor instanceof Boolean) {
            return (Boolean) valor;
        }
        if (valor == null) {
            return false;
        }
        String t = valor.toString().trim().toLowerCase(Locale.ROOT);
        // Only true, sim, yes and 1 count as yes, in any case; anything else, "on" included, is
        // false.
        return t.equals("true") || t.equals("sim") || t.equals("yes") || t.equals("1");
    }

    private static String texto(Object valor, String padrao) {
        return valor == null ? padrao : valor.toString();
    }

    private static int inteiro(Object valor, int padrao) {
        if (valor instanceof Number) {
            // A decimal number is truncated, so 3306.9 becomes 3306.
            return ((Number) valor).intValue();
        }
        if (valor == null) {
            return padrao;
        }
        try {
            // Text that does not parse as an integer falls back to the default without any
            // warning.
            return Integer.parseInt(valor.toString().trim());
        } catch (NumberFormatException naoEhNumero) {
            return padrao;
        }
    }

    /** A secao TEM um host e um banco preenchidos, nao so o "ativado: true". */
    public boolean ligado() {
        return ativado && !host.trim().isEmpty() && !banco.trim().isEmpty();
    }

    /**
     * O banco que este produto deve receber: o do grupo dele, se estiver num grupo, senao o
     * global; ou {@code null} se o loader nao deve mexer em nada.
     */
    public BancoGlobalProxy para(String nomeDoProduto) {
        String chave = nomeDoProduto.toLowerCase(Locale.ROOT);
        // The first group that lists the product wins. A product in a group without host or bank
        // gets nothing, and does not fall back to the global bank (a group with "ativado: false"
        // was left out by montar and is ignored, as in the loader's config).
        for (BancoGlobalProxy g : grupos) {
            if (g.membros.contains(chave)) {
                return g.ligado() ? g : null;
            }
        }
        // The blacklist applies only to products that are in no group.
        return (ligado() && !listaNegra.contains(chave)) ? this : null;
    }

    /** Grupo ao qual o produto pertence; null se ele nao esta em grupo. */
    public String grupoDe(String nomeDoProduto) {
        String chave = nomeDoProduto.toLowerCase(Locale.ROOT);
        for (BancoGlobalProxy g : grupos) {
            if (g.membros.contains(chave)) {
                return g.grupo;
            }
        }
        return null;
    }

    /** Se o global ou algum grupo esta ligado. */
    public boolean algumLigado() {
        if (ligado()) {
            return true;
        }
        for (BancoGlobalProxy g : grupos) {
            if (g.ligado()) {
                return true;
            }
        }
        return false;
    }

    public boolean estaNaListaNegra(String nomeDoProduto) {
        return listaNegra.contains(nomeDoProduto.toLowerCase(Locale.ROOT));
    }

    /**
     * Aplica o banco global no config.yml da pasta do produto (criando a partir do padrao do jar,
     * se ainda nao existir). So troca os detalhes de conexao e regrava o YAML inteiro.
     *
     * @return {@code true} se alguma linha foi alterada e o arquivo regravado
     */
    public boolean aplicar(ProductJar jar, Path pastaDoProduto, String nome) {
        // The blacklist is checked on the instance being applied. Callers pick that instance
        // through para(nome).
        if (!ligado() || estaNaListaNegra(nome)) {
            return false;
        }
        considerados++;
        Path arquivo = pastaDoProduto.resolve("config.yml");
        // The jar's default config is written first, so the bank settings are applied to it in the
        // same pass.
        if (!Files.isRegularFile(arquivo) && !escreverPadraoDoJar(jar, arquivo, nome)) {
            // Sem config.yml nem no jar: nada a aplicar.
            return false;
        }
        Map<String, Object> raiz;
        try (Reader reader = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
            Object carregado = new Yaml().load(reader);
            if (!(carregado instanceof Map)) {
                return false;
            }
            raiz = (Map<String, Object>) carregado;
        } catch (IOException | RuntimeException erro) {
            logger.warn("[" + nome + "] Nao deu para ler o config.yml para o banco global: " + erro.getMessage());
            return false;
        }

        List<String> mexidas = new ArrayList<>();
        // This is reset before each product, so jaCertos counts only the products whose section
        // was found in this file.
        achouSecao = false;
        percorrer(raiz, "", mexidas);
        if (mexidas.isEmpty()) {
            if (achouSecao) {
                jaCertos++;
            }
            return false;
        }

        try (Writer writer = Files.newBufferedWriter(arquivo, StandardCharsets.UTF_8)) {
            // The whole YAML is dumped again, so comments and the original formatting in the file
            // are lost on each write.
            yamlDeSaida().dump(raiz, writer);
        } catch (IOException | RuntimeException erro) {
            logger.warn("[" + nome + "] Nao deu para gravar o banco global: " + erro.getMessage());
            return false;
        }
        aplicados++;
        logger.info("[" + nome + "] "
                + (grupo == null ? "Banco global" : "Grupo de banco '" + grupo + "'")
                + " aplicado em: " + String.join(", ", mexidas));
        return true;
    }

    /** Loga o resumo de cada grupo e depois o do banco global. */
    public void resumir() {
        for (BancoGlobalProxy g : grupos) {
            g.resumir();
        }
        if (!ligado()) {
            return;
        }
        // A group with no product handled stays quiet, so unused groups do not warn.
        if (grupo != null && considerados == 0) {
            return;
        }
        String nome = grupo == null ? "Banco global" : "Grupo de banco '" + grupo + "'";
        // Nothing written and no host key found means no section was recognised in any of the
        // products handled.
        if (aplicados + jaCertos == 0) {
            logger.warn(nome + " ligado, mas nenhum dos " + considerados
                    + " produto(s) usa banco que o loader reconheca. Confira se algum usa banco de verdade"
                    + (grupo == null
                    ? ", e se nao estao todos na lista-negra."
                    : " e se os nomes no grupo estao certos."));
            return;
        }
        logger.info(nome + " valendo em " + (aplicados + jaCertos) + " de " + considerados
                + " produto(s) (" + aplicados + " atualizado(s) agora, " + jaCertos + " ja estavam certos).");
    }

    private static Yaml yamlDeSaida() {
        DumperOptions opcoes = new DumperOptions();
        opcoes.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opcoes.setPrettyFlow(true);
        return new Yaml(opcoes);
    }

    /** Copia o config.yml padrao do jar do produto para a pasta dele. */
    private boolean escreverPadraoDoJar(ProductJar jar, Path destino, String nome) {
        byte[] padrao = jar.getEntry("config.yml");
        if (padrao == null) {
            return false;
        }
        try {
            Files.createDirectories(destino.getParent());
            Files.write(destino, padrao);
            return true;
        } catch (IOException erro) {
            logger.warn("[" + nome + "] Nao deu para criar o config.yml: " + erro.getMessage());
            return false;
        }
    }

    /** Decide o destino de cada secao: banco de dados recebe o banco global, o resto e intocado. */
    private void percorrer(Map<String, Object> secao, String caminho, List<String> mexidas) {
        for (Map.Entry<?, Object> entrada : secao.entrySet()) {
            if (!(entrada.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> filha = (Map<String, Object>) entrada.getValue();
            // A key may come from the YAML as a number or boolean (1:, true:), so it is read as text.
            String caminhoFilha = caminho.isEmpty()
                    ? String.valueOf(entrada.getKey()) : caminho + "." + entrada.getKey();
            // A recognised section is filled and not searched further, apart from one level of
            // data, dados or mysql under it.
            if (SECOES.contains(normalizar(entrada.getKey()))) {
                preencher(filha, caminhoFilha, mexidas);
                // Alguns produtos escondem o MySQL um nivel abaixo, como em storage.mysql.
                for (Map.Entry<?, Object> sub : filha.entrySet()) {
                    if (sub.getValue() instanceof Map && SUBSECOES.contains(normalizar(sub.getKey()))) {
                        preencher((Map<String, Object>) sub.getValue(),
                                caminhoFilha + "." + sub.getKey(), mexidas);
                    }
                }
            } else {
                percorrer(filha, caminhoFilha, mexidas);
            }
        }
    }

    private void preencher(Map<String, Object> secao, String caminho, List<String> mexidas) {
        for (Map.Entry<?, Object> entrada : secao.entrySet()) {
            // Only a non-map host key marks the section as a real database, which feeds the
            // jaCertos count.
            if (CHAVES_HOST.contains(normalizar(entrada.getKey()))
                    && !(entrada.getValue() instanceof Map)) {
                achouSecao = true;
                break;
            }
        }
        escrever(secao, caminho, CHAVES_HOST, host, mexidas);
        escrever(secao, caminho, CHAVES_PORTA, porta, mexidas);
        escrever(secao, caminho, CHAVES_BANCO, banco, mexidas);
        escrever(secao, caminho, CHAVES_USUARIO, usuario, mexidas);
        escrever(secao, caminho, CHAVES_SENHA, senha, mexidas);
        // Um tipo de armazenamento em texto passa a ser MYSQL.
        for (Map.Entry<?, Object> entrada : secao.entrySet()) {
            if (CHAVES_TIPO.contains(normalizar(entrada.getKey()))
                    && entrada.getValue() instanceof String
                    && !"MYSQL".equalsIgnoreCase((String) entrada.getValue())) {
                entrada.setValue("MYSQL");
                mexidas.add(caminho + "." + entrada.getKey());
            }
        }
    }

    private void escrever(Map<String, Object> secao, String caminho, List<String> nomes,
                          Object valor, List<String> mexidas) {
        for (Map.Entry<?, Object> entrada : secao.entrySet()) {
            if (!nomes.contains(normalizar(entrada.getKey())) || entrada.getValue() instanceof Map) {
                continue;
            }
            Object atual = entrada.getValue();
            Object novo = valor;
            // Host e porta guardados juntos ("localhost:3306").
            if (nomes == CHAVES_HOST && atual instanceof String && ((String) atual).indexOf(':') > 0) {
                novo = host + ":" + porta;
            }
            // Values are compared as text, so a port of 3306 and the string "3306" count as equal
            // and cause no write.
            if (atual != null && atual.toString().equals(String.valueOf(novo))) {
                return; // ja esta certo, nao regrava por causa disso
            }
            entrada.setValue(novo);
            mexidas.add(caminho + "." + entrada.getKey());
            return; // so a primeira chave de cada campo
        }
    }

    private static String normalizar(Object chave) {
        // NFD splits accented letters into base letter plus mark, so "Endereço" becomes "endereco"
        // once the marks are skipped.
        String semAcento = Normalizer.normalize(String.valueOf(chave).trim(), Normalizer.Form.NFD);
        StringBuilder limpo = new StringBuilder(semAcento.length());
        for (int i = 0; i < semAcento.length(); i++) {
            char letra = semAcento.charAt(i);
            // Pula acentos combinantes, espacos, hifens e sublinhados.
            if (Character.getType(letra) == Character.NON_SPACING_MARK
                    || letra == ' ' || letra == '-' || letra == '_') {
                continue;
            }
            limpo.append(Character.toLowerCase(letra));
        }
        return limpo.toString();
    }

    /** Linha unica com a configuracao (a senha nunca aparece). */
    public String resumo() {
        // The password is never appended; the user, host, port and bank are.
        StringBuilder t = new StringBuilder(!ligado()
                ? "desligado"
                : usuario + "@" + host + ":" + porta + "/" + banco
                + (listaNegra.isEmpty() ? "" : " (fora: " + String.join(", ", listaNegra) + ")"));
        for (BancoGlobalProxy g : grupos) {
            if (!g.ligado()) {
                continue;
            }
            t.append(" | grupo ").append(g.grupo).append(": ").append(g.usuario)
                    .append('@').append(g.host).append(':').append(g.porta)
                    .append('/').append(g.banco).append(" -> ")
                    .append(String.join(", ", g.membros));
        }
        return t.toString();
    }
}
