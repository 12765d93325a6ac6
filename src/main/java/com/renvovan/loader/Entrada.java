package com.renvovan.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.CRC32;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Casca publica do RenvoVan.
 *
 * <p>Ela verifica a versao do Java, emite uma mensagem amigavel quando o Java
 * e velho demais e so depois carrega o miolo de verdade
 * ({@code RenvoVanBootstrap}) por reflexao.</p>
 */
public final class Entrada extends JavaPlugin {

    /** Menor Java em que o miolo roda. */
    private static final int JAVA_MINIMO = 17;

    /** Onde, dentro do jar desta casca, fica o miolo pre-convertido para Java 8. */
    private static final String MIOLO_JAVA8 = "renvovan-java8/miolo.jar";

    /** Instancia do miolo; fica nula se ele nao pode ser carregado. */
    private Object miolo;
    /**
     * Both methods are resolved in onLoad; they stay null exactly when miolo is null, which
     * onEnable and onDisable check first.
     */
    private Method aoLigar;
    private Method aoDesligar;
    /** Carregador do miolo convertido para Java 8; nulo fora desse modo. Fechado ao desligar. */
    private URLClassLoader mioloJava8;

    @Override
    public void onLoad() {
        int versaoJava = versaoDoJava();
        ClassLoader carregador = getClass().getClassLoader();

        // Java abaixo do minimo: usa o miolo ja convertido para Java 8, se ele
        // vier embutido no jar; se nao, cai na mensagem amigavel.
        if (versaoJava > 0 && versaoJava < JAVA_MINIMO) {
            // A null result means no embedded core or a failed preparation; both end in the
            // Java-too-old message.
            carregador = mioloJava8 = carregadorJava8(versaoJava);
            if (carregador == null) {
                explicarJavaVelho(versaoJava);
                return;
            }
        }

        try {
            Class<?> classe = Class.forName(
                    "com.renvovan.loader.RenvoVanBootstrap", true, carregador);
            miolo = classe.getConstructor(JavaPlugin.class, File.class)
                    .newInstance(this, getFile());
            aoLigar = classe.getMethod("aoLigar");
            aoDesligar = classe.getMethod("aoDesligar");
            classe.getMethod("aoCarregar").invoke(miolo);
        } catch (Throwable falha) {
            miolo = null;
            fecharMioloJava8();
            // This plain loader path can still hit old bytecode when the version could not be read
            // (versaoJava 0) and the core needs 17.
            if (falha instanceof UnsupportedClassVersionError) {
                explicarJavaVelho(versaoJava);
                return;
            }
            getLogger().severe("O RenvoVan nao conseguiu iniciar: " + falha);
            // Reflection wraps core errors in InvocationTargetException, so the cause is printed
            // instead of the wrapper.
            desembrulhar(falha).printStackTrace();
        }
    }

    @Override
    public void onEnable() {
        if (miolo == null) {
            // Ja foi avisado no onLoad. Desliga para o servidor nao ficar com
            // "RenvoVan" aparecendo como se estivesse funcionando.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        try {
            aoLigar.invoke(miolo);
        } catch (Throwable falha) {
            getLogger().severe("O RenvoVan nao conseguiu ligar: " + falha);
            desembrulhar(falha).printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (miolo == null) {
            return;
        }
        try {
            aoDesligar.invoke(miolo);
        } catch (Throwable falha) {
            getLogger().severe("O RenvoVan nao desligou direito: " + falha);
        }
        fecharMioloJava8();
    }

    /** Fecha o jar do miolo convertido, se ele foi aberto. */
    private void fecharMioloJava8() {
        if (mioloJava8 == null) {
            return;
        }
        try {
            mioloJava8.close();
        } catch (IOException ignorado) {
            // o jar fica aberto ate o fim do processo
        }
        mioloJava8 = null;
    }

    /** Torna publico o acesso ao jar deste plugin. */
    @Override
    public File getFile() {
        return super.getFile();
    }

    /**
     * Le a versao do Java que esta rodando o servidor. Devolve 0 se nao der
     * para ler o numero.
     */
    private static int versaoDoJava() {
        // "java.specification.version" vem como "1.8" no Java 8 e como "17" a
        // partir do Java 9.
        String texto = System.getProperty("java.specification.version", "");
        // "1.8" becomes "8"; "17" is left as is.
        if (texto.startsWith("1.")) {
            texto = texto.substring(2);
        }
        // Le so os digitos do comeco: "17" de um texto como "17.0.1" ou "8-ea".
        int fim = 0;
        while (fim < texto.length() && Character.isDigit(texto.charAt(fim))) {
            fim++;
        }
        // With no leading digits the version is unknown (0), and onLoad then tries the normal core
        // instead of the Java 8 one.
        if (fim == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(texto.substring(0, fim));
        } catch (NumberFormatException naoENumero) {
            return 0;
        }
    }

    /**
     * Explica no log que o servidor precisa de um Java mais novo.
     */
    private void explicarJavaVelho(int versaoJava) {
        String encontrado = versaoJava > 0 ? "Java " + versaoJava : "um Java mais antigo";
        getLogger().severe("");
        getLogger().severe("O RenvoVan precisa de Java 17 ou mais novo, e este servidor esta rodando " + encontrado + ".");
        getLogger().severe("Isso nao tem a ver com a versao do Minecraft: o loader funciona da");
        getLogger().severe("1.8 ate a 1.21+, desde que o Java seja o 17 ou mais novo.");
        getLogger().severe("");
        getLogger().severe("Para resolver: instale o Java 17 e aponte a inicializacao do servidor para ele.");
        getLogger().severe("Se o servidor e alugado, o painel costuma ter a opcao de trocar a");
        getLogger().severe("versao do Java nas configuracoes da maquina.");
        getLogger().severe("");
        getLogger().severe("Duvidas: https://plugins-suporte.example");
        getLogger().severe("");
    }

    private static Throwable desembrulhar(Throwable falha) {
        return falha.getCause() != null ? falha.getCause() : falha;
    }

    /**
     * Tira o miolo convertido para Java 8 de DENTRO deste jar, grava na pasta de
     * dados (com um nome que identifica o conteudo) e devolve o carregador dele.
     *
     * <p>Devolve {@code null} se o jar nao traz o miolo embutido ou se algo
     * falhar ao prepara-lo.</p>
     */
    private URLClassLoader carregadorJava8(int versaoJava) {
        InputStream entrada = getResource(MIOLO_JAVA8);
        if (entrada == null) {
            return null;
        }
        try {
            byte[] bytes;
            try {
                // Starts with a 4 MiB buffer to avoid repeated growth; larger content still grows
                // as needed.
                ByteArrayOutputStream saida = new ByteArrayOutputStream(4 * 1024 * 1024);
                byte[] pedaco = new byte[64 * 1024];
                int lidos;
                while ((lidos = entrada.read(pedaco)) > 0) {
                    saida.write(pedaco, 0, lidos);
                }
                bytes = saida.toByteArray();
            } finally {
                entrada.close();
            }

            // O nome carrega o checksum e o tamanho do conteudo: se o miolo
            // mudar, o arquivo na pasta de dados fica com outro nome.
            CRC32 crc = new CRC32();
            crc.update(bytes, 0, bytes.length);
            // For example CRC 0x1a2b and 500 bytes give "miolo-1a2b-500.jar".
            String nome = "miolo-" + Long.toHexString(crc.getValue()) + "-" + bytes.length + ".jar";
            File pasta = new File(getDataFolder(), ".java8");
            if (!pasta.isDirectory() && !pasta.mkdirs()) {
                throw new IOException("nao criei " + pasta);
            }
            File arquivo = new File(pasta, nome);
            // Only the length is checked on reuse; same-named content is assumed to match because
            // the name already encodes CRC and size.
            if (!arquivo.isFile() || arquivo.length() != bytes.length) {
                // Written to .tmp and renamed so a half-written jar never sits under the final
                // name.
                File temporario = new File(pasta, nome + ".tmp");
                FileOutputStream gravar = new FileOutputStream(temporario);
                try {
                    gravar.write(bytes);
                } finally {
                    gravar.close();
                }
                if (arquivo.isFile()) {
                    arquivo.delete();
                }
                if (!temporario.renameTo(arquivo)) {
                    throw new IOException("nao gravei " + arquivo);
                }
            }
            // Sem isto, cada versao nova do miolo deixaria um miolo-*.jar a mais
            // na pasta para sempre.
            File[] antigas = pasta.listFiles();
            if (antigas != null) {
                for (File velha : antigas) {
                    // Deletes everything else in the folder, including leftover .tmp files.
                    if (!velha.getName().equals(nome)) {
                        velha.delete();
                    }
                }
            }
            getLogger().info("Java " + versaoJava + " detectado: usando o RenvoVan convertido para Java 8.");
            return new PrimeiroOMiolo(new URL[]{arquivo.toURI().toURL()}, getClass().getClassLoader());
        } catch (Throwable falha) {
            getLogger().severe("O RenvoVan nao conseguiu preparar o modo Java 8: " + falha);
            return null;
        }
    }

    /**
     * Carrega as classes do miolo (e do JVMDowngrader) primeiro do jar
     * convertido, e so depois do pai, para nao misturar com as copias do jar
     * principal.
     */
    static final class PrimeiroOMiolo extends URLClassLoader {

        static {
            registerAsParallelCapable();
        }

        PrimeiroOMiolo(URL[] urls, ClassLoader pai) {
            super(urls, pai);
        }

        private static boolean doMiolo(String nome) {
            // Classes of the converter runtime are taken child-first too, so they match the
            // converted core.
            if (nome.startsWith("xyz.wagyourtail.jvmdg.")) {
                return true;
            }
            if (!nome.startsWith("com.renvovan.")) {
                return false;
            }
            // A casca (e suas classes internas) continua vindo do jar principal.
            return !nome.equals("com.renvovan.loader.Entrada")
                    && !nome.startsWith("com.renvovan.loader.Entrada$");
        }

        @Override
        protected Class<?> loadClass(String nome, boolean resolver) throws ClassNotFoundException {
            // Everything outside the core goes to the normal parent-first lookup.
            if (!doMiolo(nome)) {
                return super.loadClass(nome, resolver);
            }
            // Per-name lock is allowed because the class registered as parallel capable.
            synchronized (getClassLoadingLock(nome)) {
                Class<?> classe = findLoadedClass(nome);
                if (classe == null) {
                    try {
                        classe = findClass(nome);
                    } catch (ClassNotFoundException naoEstaNoMiolo) {
                        // Nao esta no jar convertido: procura no pai.
                        return super.loadClass(nome, resolver);
                    }
                }
                if (resolver) {
                    resolveClass(classe);
                }
                return classe;
            }
        }

        @Override
        public URL getResource(String nome) {
            // Resources are also child-first, so the converted core reads its own copies over the
            // main jar's.
            URL achado = findResource(nome);
            return achado != null ? achado : super.getResource(nome);
        }
    }
}
