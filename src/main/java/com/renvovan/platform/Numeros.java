package com.renvovan.platform;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Formato de números da Platform.
 *
 * <p>Lê a seção {@code Formato de numeros} da config do <b>RenvoVan</b>
 * e a mantém em cache. Os produtos não precisam redefinir o formato:</p>
 * <ul>
 *   <li>{@code Tipo: LETRA} → abreviado: {@code 500K}, {@code 1,2M} (com os
 *       separadores padrão, pontos viram vírgula);</li>
 *   <li>{@code Tipo: NUMERO} → por extenso: {@code 25.000}.</li>
 * </ul>
 *
 * <p>Abrevia a partir de {@code Abreviar a partir de} (nunca abaixo de 1000);
 * abaixo disso sai por extenso. A leitura aceita o caminho inverso, para os
 * valores que os jogadores digitam: números simples ({@code 100} / {@code 100,5}),
 * os sufixos da tabela e {@code K} repetido.</p>
 *
 * <p>Se o RenvoVan não estiver instalado (ou o formato não for lido), valem
 * os valores padrão. O cache é esquecido em {@link #esquecer()}.</p>
 */
public final class Numeros {

    private static final String SECAO = "Formato de numeros";

    private static final String[] SUFIXOS_PADRAO = {
            "K", "M", "B", "T", "Q", "QQ", "S", "SS", "O", "N", "D", "UN", "DD", "TR", "QT", "QN", "SD"};

    private static volatile Formato formato;

    private Numeros() { }

    /** A config foi recarregada: a próxima leitura volta a consultar o loader. */
    public static void esquecer() {
        formato = null;
    }

    /** Formata um valor do jeito da rede, sem decimais descartáveis. */
    public static String formatar(double valor) {
        Formato f = formato();
        return f.letra ? abreviar(valor) : porExtenso(valor);
    }

    /**
     * Valor abreviado: por extenso (com separadores da rede) abaixo do limite de
     * abreviação; com sufixo depois, com as casas decimais da rede. Além do
     * último sufixo da tabela, volta a sair por extenso.
     */
    public static String abreviar(double valor) {
        Formato f = formato();
        double absoluto = Math.abs(valor);
        // Values below 1000 always come out in full even if the configured threshold is lower, so
        // the loop below always divides at least once and i ends at 0 or more.
        if (absoluto < f.apartirDe || absoluto < 1000D) {
            return porExtenso(valor);
        }
        int i = -1;
        // Divides by 1000 per suffix, stopping at the last table entry. For example 1234567
        // becomes 1.234567 with i = 1, giving the second suffix; with the default table that is
        // "1,23M" at 2 places.
        while (absoluto >= 1000D && i < f.sufixos.size() - 1) {
            absoluto /= 1000D;
            i++;
        }
        // Still 1000 or more after the last suffix means the value is too large for the table.
        if (absoluto >= 1000D) {
            // Passou o último sufixo da tabela: por extenso.
            return porExtenso(valor);
        }
        // BigDecimal.valueOf reads the shortest decimal form of the double, so 1200 gives 1.2 and
        // not 1.1999...; rounding DOWN truncates, so 1999 prints "1,99K" rather than "2K".
        String numero = java.math.BigDecimal.valueOf(absoluto)
                .setScale(f.casas, java.math.RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString();
        // toPlainString always uses '.', so it is swapped for the network decimal separator; no
        // thousands grouping appears here because the value is below 1000.
        numero = numero.replace('.', f.separadorDecimal);
        return (valor < 0 ? "-" : "") + numero + f.sufixos.get(i);
    }

    /** Valor por extenso: milhares, decimais e separadores conforme a rede. */
    public static String porExtenso(double valor) {
        DecimalFormat extenso = formato().extenso();
        // O mesmo DecimalFormat serve todas as threads: formata um valor por vez.
        synchronized (extenso) {
            return extenso.format(valor);
        }
    }

    /** Valor por extenso com casas decimais exatas ({@code 0,00} → 2 casas). */
    public static String comCasas(double valor, int casas) {
        Formato f = formato();
        // '0' places force exact decimals (2 places gives "1.000,50"), unlike extenso(), whose '#'
        // places drop trailing zeros. A new DecimalFormat is built per call, so nothing is shared
        // between threads.
        StringBuilder padrao = new StringBuilder("#,##0");
        for (int i = 0; i < casas; i++) {
            if (i == 0) {
                padrao.append('.');
            }
            padrao.append('0');
        }
        return new DecimalFormat(padrao.toString(), f.simbolos()).format(valor);
    }

    /**
     * Lê um número digitado no formato da rede: aceita "100", "100,5", abreviações
     * "100K" / "100M" / "100B" / "100T" / "100Q" / "100QQ" / "100S" / "100SS"
     * / "100O" / "100N" / "100D" / "100UN" / "100DD" / "100TR" / "100QT" / "100QN"
     * / "100SD" (maiúsculas ou minúsculas), K repetido ("100KK" = 100M) e
     * separadores de milhar/decimal da rede. Qualquer coisa ilegível devolve
     * {@code padrao}.
     */
    public static double ler(String texto, double padrao) {
        if (texto == null) {
            return padrao;
        }
        String limpo = texto.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        if (limpo.isEmpty()) {
            return padrao;
        }
        Formato f = formato();
        // Cada K repetido multiplica por mil ("KK" = M, "KKK" = B...).
        if (limpo.matches("^-?[0-9.,]+K{2,}$")) {
            // Counts every K in the text, so removing ks characters from the end leaves just the
            // number. For example "2KK" gives 2 * 1000^2 = 2,000,000.
            int ks = limpo.length() - limpo.replace("K", "").length();
            double base = numeroSolto(limpo.substring(0, limpo.length() - ks), f, padrao);
            // A parsed number equal to padrao cannot be told apart from a failure, so it is
            // treated as unreadable.
            if (base == padrao) {
                return padrao;
            }
            return base * Math.pow(1000D, ks);
        }
        // Tabela completa: testa do último sufixo pro primeiro, e a primeira
        // terminação que tiver número antes dela decide — "3SS" casa SS
        // mesmo "terminando em S".
        for (int i = f.sufixos.size() - 1; i >= 0; i--) {
            String sufixo = f.sufixos.get(i).toUpperCase(Locale.ROOT);
            if (sufixo.isEmpty() || !limpo.endsWith(sufixo)) {
                continue;
            }
            double base = numeroSolto(limpo.substring(0, limpo.length() - sufixo.length()), f, padrao);
            if (base != padrao) {
                return base * Math.pow(1000D, i + 1);
            }
        }
        return numeroSolto(limpo, f, padrao);
    }

    /** "1.437,5" → 1437.5 conforme os separadores da rede. */
    private static double numeroSolto(String texto, Formato f, double padrao) {
        if (texto == null || texto.isEmpty()) {
            return padrao;
        }
        // Thousands separators are stripped first, then the decimal one becomes '.'. With the
        // defaults "1.437,5" becomes "1437.5". If both separators are the same character, every
        // instance is stripped.
        String cru = texto.replace(String.valueOf(f.separadorMilhar), "")
                .replace(String.valueOf(f.separadorDecimal), ".");
        try {
            double valor = Double.parseDouble(cru);
            // NaN and infinity come back as padrao, so a caller never multiplies or stores them.
            return Double.isNaN(valor) || Double.isInfinite(valor) ? padrao : valor;
        } catch (NumberFormatException naoENumero) {
            return padrao;
        }
    }

    // ------------------------------------------------------------------
    // Cache do formato
    // ------------------------------------------------------------------

    private static Formato formato() {
        // Double-checked lock on the volatile field: at most one config read per cache generation,
        // and esquecer() makes the next call read again.
        Formato atual = formato;
        if (atual == null) {
            synchronized (Numeros.class) {
                atual = formato;
                if (atual == null) {
                    atual = lerDoLoader();
                    formato = atual;
                }
            }
        }
        return atual;
    }

    private static Formato lerDoLoader() {
        // Any failure (no server, bad config) falls back to the defaults, so formatting never
        // throws.
        try {
            Plugin loader = Bukkit.getPluginManager().getPlugin("RenvoVan");
            FileConfiguration config = loader == null ? null : loader.getConfig();
            if (config == null || config.getConfigurationSection(SECAO) == null) {
                return new Formato(true, 1000D, 2, ',', '.', Arrays.asList(SUFIXOS_PADRAO));
            }
            // Anything other than NUMERO, including typos, means abbreviated.
            boolean letra = !"NUMERO".equalsIgnoreCase(config.getString(SECAO + ".Tipo", "LETRA"));
            double apartir = config.getDouble(SECAO + ".Abreviar a partir de", 1000D);
            // Decimal places are clamped to the range 0..8.
            int casas = Math.max(0, Math.min(8, config.getInt(SECAO + ".Casas decimais", 2)));
            char decimal = primeiro(config.getString(SECAO + ".Separador decimal", ","), ',');
            char milhar = primeiro(config.getString(SECAO + ".Separador de milhar", "."), '.');
            List<String> sufixos = config.getStringList(SECAO + ".Sufixos");
            if (sufixos == null || sufixos.isEmpty()) {
                sufixos = Arrays.asList(SUFIXOS_PADRAO);
            }
            return new Formato(letra, apartir, casas, decimal, milhar, sufixos);
        } catch (Throwable qualquerCoisa) {
            return new Formato(true, 1000D, 2, ',', '.', Arrays.asList(SUFIXOS_PADRAO));
        }
    }

    private static char primeiro(String texto, char padrao) {
        return texto == null || texto.isEmpty() ? padrao : texto.charAt(0);
    }

    /** As peças de leitura do formato da rede, já prontas para reuso. */
    private static final class Formato {
        final boolean letra;
        final double apartirDe;
        final int casas;
        final char separadorDecimal;
        final char separadorMilhar;
        final List<String> sufixos;
        /**
         * Built lazily and not synchronized. Two threads may each build one, which is harmless;
         * DecimalFormat itself is not thread-safe, so porExtenso formats under its lock.
         */
        private DecimalFormat extenso;

        Formato(boolean letra, double apartirDe, int casas, char separadorDecimal,
                char separadorMilhar, List<String> sufixos) {
            this.letra = letra;
            // A zero or negative threshold becomes 1000.
            this.apartirDe = apartirDe <= 0D ? 1000D : apartirDe;
            this.casas = casas;
            this.separadorDecimal = separadorDecimal;
            this.separadorMilhar = separadorMilhar;
            List<String> limpos = new ArrayList<String>();
            for (String sufixo : sufixos) {
                if (sufixo != null && !sufixo.trim().isEmpty()) {
                    limpos.add(sufixo.trim());
                }
            }
            // Blank entries are dropped. A list with nothing usable falls back to the default
            // table, so the list is never empty.
            this.sufixos = limpos.isEmpty() ? Arrays.asList(SUFIXOS_PADRAO) : limpos;
        }

        DecimalFormatSymbols simbolos() {
            // Based on Locale.US so only the two configured separators differ from a fixed base,
            // whatever the server locale is.
            DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.US);
            s.setDecimalSeparator(separadorDecimal);
            s.setGroupingSeparator(separadorMilhar);
            return s;
        }

        DecimalFormat extenso() {
            DecimalFormat atual = extenso;
            if (atual == null) {
                StringBuilder padrao = new StringBuilder("#,##0");
                for (int i = 0; i < casas; i++) {
                    if (i == 0) {
                        padrao.append('.');
                    }
                    padrao.append('#');
                }
                atual = new DecimalFormat(padrao.toString(), simbolos());
                extenso = atual;
            }
            return atual;
        }
    }
}
