package com.renvovan.loader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Versao do Minecraft do servidor, lida do texto de Bukkit.getVersion()
 * (algo como "1.21.4-R0.1-SNAPSHOT (MC: 1.21.4)"), e se a API Adventure
 * esta presente. Sem o texto, a versao fica 1.0.
 */
public final class VersaoDoServidor {

    /**
     * Needs at least major and minor after "MC:"; the patch is optional, so "(MC: 1.21)" gives
     * patch 0.
     */
    private static final Pattern PADRAO = Pattern.compile("\\(MC:\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?\\)");

    /** O piso mais antigo que o loader atende (1.8.x). */
    public static final int MINIMO_MENOR = 8;

    private static final int MAIOR;
    private static final int MENOR;
    private static final int CORRECAO;

    /** Se a API Adventure esta presente (testado pela presenca da classe). */
    private static final boolean ADVENTURE;

    static {
        int maior = 1;
        int menor = 0;
        int correcao = 0;
        String versaoDoServidor;
        try {
            versaoDoServidor = Bukkit.getVersion();
        } catch (Throwable semServidor) {
            // Sem servidor ou API indisponivel: fica a versao padrao.
            versaoDoServidor = "";
        }
        Matcher achou = PADRAO.matcher(versaoDoServidor);
        // No match, including the empty text used without a server, leaves 1.0.0.
        if (achou.find()) {
            maior = Integer.parseInt(achou.group(1));
            menor = Integer.parseInt(achou.group(2));
            correcao = achou.group(3) == null ? 0 : Integer.parseInt(achou.group(3));
        }
        MAIOR = maior;
        MENOR = menor;
        CORRECAO = correcao;
        ADVENTURE = temClasse("net.kyori.adventure.text.Component");
    }

    private VersaoDoServidor() {
    }

    /** Versao como "1.19.4" (sem a correcao quando ela e 0). */
    public static String texto() {
        return MAIOR + "." + MENOR + (CORRECAO > 0 ? "." + CORRECAO : "");
    }

    public static int menor() {
        return MENOR;
    }

    /** Se o servidor e dessa versao ou mais novo (major acima de 1 conta
     *  sempre como mais novo). */
    public static boolean peloMenos(int menorAlvo) {
        // Only the minor is compared while major is 1; a major of 2 or more always passes.
        return MAIOR > 1 || MENOR >= menorAlvo;
    }

    /** Se a versao do servidor e atendida pelo loader (1.8 em diante). */
    public static boolean suportado() {
        return peloMenos(MINIMO_MENOR);
    }

    /** PersistentDataContainer so existe a partir da 1.14. */
    public static boolean temPersistentData() {
        return peloMenos(14);
    }

    public static boolean temAdventure() {
        return ADVENTURE;
    }

    private static boolean temClasse(String nome) {
        try {
            // Uses the caller's class loader and initializes the class when it is found.
            Class.forName(nome);
            return true;
        } catch (ClassNotFoundException ausente) {
            return false;
        }
    }
}
