/*
 * Writes each source under a temporary src tree laid out by its package and its first public type,
 * compiles them all in one javac call into a classes folder, and zips those class files plus the
 * given extra entries into an in-memory jar.
 */
package com.renvovan.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Monta no teste o jar de um produto: compila os fontes com o javac do JDK contra o class path do
 * teste, numa pasta temporaria, para que as classes do produto nao fiquem no class path.
 */
public final class JarDeProduto {

    /**
     * The package and the first public class or interface name are read from raw source text. A
     * source must declare a public type, because javac requires the file name to match it.
     */
    private static final Pattern PACOTE = Pattern.compile("package\\s+([\\w.]+);");
    private static final Pattern CLASSE = Pattern.compile("public\\s+(?:final\\s+|abstract\\s+)*(?:class|interface)\\s+(\\w+)");

    private JarDeProduto() {
    }

    /** O jar com as classes dos fontes e os arquivos (caminho no jar, conteudo) dados. */
    public static byte[] montar(Map<String, String> arquivos, String... fontes) throws IOException {
        Path pasta = Files.createTempDirectory("produto");
        List<String> argumentos = new ArrayList<>(List.of("-d", pasta.resolve("classes").toString(),
                "-classpath", System.getProperty("java.class.path"), "-proc:none", "-nowarn"));
        for (String fonte : fontes) {
            Matcher pacote = PACOTE.matcher(fonte);
            Matcher classe = CLASSE.matcher(fonte);
            if (!classe.find()) throw new IllegalArgumentException("fonte sem classe publica");
            // Example: "package vault; public class Vault" is written to src/vault/Vault.java,
            // while a source with no package goes straight under src.
            Path arquivo = pasta.resolve("src").resolve((pacote.find() ? pacote.group(1).replace('.', '/') + "/" : "")
                    + classe.group(1) + ".java");
            Files.createDirectories(arquivo.getParent());
            Files.writeString(arquivo, fonte);
            argumentos.add(arquivo.toString());
        }
        // With null streams javac uses the standard input, output and error streams; any nonzero
        // exit code stops the build.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, argumentos.toArray(new String[0])) != 0) {
            throw new IllegalStateException("o produto de teste nao compilou");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream jar = new ZipOutputStream(bytes); Stream<Path> classes = Files.walk(pasta.resolve("classes"))) {
            for (Path classe : (Iterable<Path>) classes.filter(Files::isRegularFile)::iterator) {
                // Entry names are made relative to the classes folder, and backslashes become
                // slashes because jar paths use '/' on every system.
                jar.putNextEntry(new ZipEntry(pasta.resolve("classes").relativize(classe).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(classe));
            }
            // Extra files such as plugin.yml are written after the classes, as UTF-8; a key equal
            // to an existing class path makes ZipOutputStream throw a duplicate-entry error.
            for (Map.Entry<String, String> arquivo : arquivos.entrySet()) {
                jar.putNextEntry(new ZipEntry(arquivo.getKey()));
                jar.write(arquivo.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
