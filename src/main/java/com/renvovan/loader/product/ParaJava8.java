package com.renvovan.loader.product;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Traz biblioteca compilada pra Java 9+ de volta pra Java 8 na hora de carregar,
 * quando o servidor roda num Java abaixo de 17.
 *
 * A conversao usa a JVMDowngrader via reflexao. Jar cujas classes ja sao de
 * Java 8 ou mais antigas passa direto. Se a conversao falhar, o jar volta cru
 * e so avisa.
 */
final class ParaJava8 {

    // major do classfile do Java 8
    private static final int JAVA_8 = 52;

    /**
     * Computed once at class load; the Java version cannot change while the server runs.
     */
    private static final boolean ATIVO = javaAbaixoDe17();

    private ParaJava8() {
    }

    // o servidor roda abaixo de Java 17? so nesse caso a conversao entra em jogo.
    private static boolean javaAbaixoDe17() {
        String spec = System.getProperty("java.specification.version", "");
        // Java 8 and older report "1.x", e.g. "1.8", which would otherwise parse as 1.
        if (spec.startsWith("1.")) return true; // Java 8 se reporta assim
        try {
            int fim = 0;
            while (fim < spec.length() && Character.isDigit(spec.charAt(fim))) fim++;
            // Reads only the leading digits, so "11.0.2" gives 11; an empty or non-numeric spec
            // gives false, leaving conversion off.
            return fim > 0 && Integer.parseInt(spec.substring(0, fim)) < 17;
        } catch (NumberFormatException naoSei) {
            return false;
        }
    }

    /** Se a conversao esta em jogo neste servidor. */
    static boolean ativo() {
        return ATIVO;
    }

    /**
     * Devolve o jar convertido pra carregar no lugar do original, ou o original
     * se nao precisa converter. Nunca lanca: se algo der errado, avisa e devolve
     * o original.
     */
    static File seNecessario(File jar, Logger logger) {
        // Off above Java 17, and a null or missing jar is returned unchanged so the caller fails
        // on its own terms.
        if (!ATIVO || jar == null || !jar.isFile()) return jar;
        try {
            int versao = maiorVersao(jar);
            // 52 is the Java 8 classfile major; a jar with no classes reads as 0 and passes
            // through.
            if (versao <= JAVA_8) return jar;

            File cache = new File(jar.getParentFile(), ".java8");
            // cache amarrado no tamanho e no nome do jar original
            File convertido = new File(cache, jar.length() + "-" + jar.getName());
            // An empty file is treated as a broken earlier attempt and converted again.
            if (convertido.isFile() && convertido.length() > 0) return convertido;

            if (!cache.isDirectory() && !cache.mkdirs()) {
                throw new IOException("nao criei " + cache);
            }
            logger.info("Convertendo a biblioteca " + jar.getName()
                    + " para o Java deste servidor...");

            // Writes to a .tmp first and renames, so a crash mid-conversion never leaves a half
            // jar under the cached name.
            File temporario = new File(cache, convertido.getName() + ".tmp");
            // Looked up by reflection so the downgrader is only needed at runtime on old Javas; if
            // absent, the catch returns the raw jar.
            Class<?> conversor = Class.forName(
                    "xyz.wagyourtail.jvmdg.compile.ZipDowngrader");
            Method converter = conversor.getMethod("downgradeZip",
                    int.class, File.class, Set.class, File.class);
            converter.invoke(null, JAVA_8, jar, Collections.emptySet(), temporario);

            if (!temporario.isFile() || !temporario.renameTo(convertido)) {
                throw new IOException("a conversao nao gerou " + convertido.getName());
            }
            return convertido;
        } catch (Throwable falha) {
            // Reflection wraps the real failure in InvocationTargetException, so the cause is
            // logged instead when present.
            Throwable causa = falha.getCause() != null ? falha.getCause() : falha;
            logger.warning("Nao deu para converter " + jar.getName()
                    + " para Java 8 (" + causa + "). O plugin que usa essa"
                    + " biblioteca pode nao ligar neste Java.");
            return jar;
        }
    }

    /** Versao de classfile mais alta do jar (le so o cabecalho das entradas). */
    static int maiorVersao(File jar) throws IOException {
        int maior = 0;
        try (ZipFile zip = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> entradas = zip.entries();
            while (entradas.hasMoreElements()) {
                ZipEntry e = entradas.nextElement();
                String nome = e.getName();
                // META-INF is skipped so multi-release classes under META-INF/versions do not push
                // the version up.
                if (!nome.endsWith(".class") || nome.startsWith("META-INF/")) continue;
                try (InputStream in = zip.getInputStream(e)) {
                    byte[] cabeca = new byte[8];
                    int lidos = 0;
                    while (lidos < cabeca.length) {
                        int n = in.read(cabeca, lidos, cabeca.length - lidos);
                        if (n < 0) break;
                        lidos += n;
                    }
                    // A class shorter than 8 bytes is ignored rather than failing the whole scan.
                    if (lidos == cabeca.length) {
                        // Bytes 6 and 7 of a classfile are the big-endian major version.
                        int ver = ((cabeca[6] & 0xFF) << 8) | (cabeca[7] & 0xFF);
                        if (ver > maior) maior = ver;
                    }
                }
            }
        }
        return maior;
    }
}
