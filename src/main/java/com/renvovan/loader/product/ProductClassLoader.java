package com.renvovan.loader.product;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ClassLoader isolado pra um JAR de produto.
 *
 * Cada produto usa o proprio JAR (em memoria) + as bibliotecas como URLs.
 * As classes do proprio JAR passam pelas reescritas de bytecode
 * (TrocaDoGetHolder e SslNoMysql) antes de serem definidas.
 */
public final class ProductClassLoader extends URLClassLoader {

    static {
        // suporte a classloading paralelo
        registerAsParallelCapable();
    }

    /**
     * Lets definePackage run once per package across parallel loads.
     */
    private final Set<String> pacotesDefinidos = ConcurrentHashMap.newKeySet();
    private final String productName;
    private final ProductJar jar;
    private final ProductManager rede;

    public ProductClassLoader(String productName, ProductJar jar,
                              List<File> libraries, ClassLoader parent, ProductManager rede)
            throws MalformedURLException {
        // The name prefix shows in stack traces; only libraries become URLs, the product jar is
        // served from memory.
        super("RenvoVan/" + productName, buildUrls(libraries), parent);
        this.productName = productName;
        this.jar = jar;
        this.rede = rede;
    }

    private static URL[] buildUrls(List<File> libraries) throws MalformedURLException {
        URL[] urls = new URL[libraries.size()];
        for (int i = 0; i < libraries.size(); i++) {
            urls[i] = libraries.get(i).toURI().toURL();
        }
        return urls;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Primeiro o proprio jar, depois as bibliotecas, por fim os outros produtos.
        Class<?> propria = classeDoProprioJar(name);
        if (propria != null) return propria;
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException naoAchou) {
            // Fallback to other products is asked only after own jar and libraries miss; the
            // original ClassNotFoundException is rethrown if none has it.
            Class<?> deOutroProduto = rede == null ? null
                    : rede.classeDeOutroProduto(name, this);
            if (deOutroProduto != null) return deOutroProduto;
            throw naoAchou;
        }
    }

    /**
     * Carrega a classe do proprio jar deste produto e aplica as reescritas
     * de bytecode. Devolve null se o jar nao tem a classe.
     */
    Class<?> classeDoProprioJar(String name) {
        // Same per-name lock the JDK uses for parallel-capable loaders, so two threads cannot
        // define the same class twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> jaCarregada = findLoadedClass(name);
            if (jaCarregada != null) return jaCarregada;
            byte[] bytes = jar.getEntry(name.replace('.', '/') + ".class");
            if (bytes == null) return null;
            // Both rewrites run before defineClass; order is holder swap, then SSL text.
            bytes = TrocaDoGetHolder.transformar(bytes);
            bytes = SslNoMysql.transformar(productName, bytes);
            int corte = name.lastIndexOf('.');
            if (corte > 0) {
                String pacote = name.substring(0, corte);
                if (pacotesDefinidos.add(pacote)) {
                    try {
                        // package sem Specification nenhum (versao, vendor)
                        definePackage(pacote, null, null, null,
                                null, null, null, null);
                    } catch (IllegalArgumentException ja) {
                        // ja definido - ok
                    }
                }
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * Recursos saem do JAR deste produto primeiro, e so depois caem para o
     * classpath de bibliotecas.
     */
    @Override
    public URL findResource(String name) {
        byte[] bytes = jar.getEntry(name);
        // Own jar wins over libraries for the same resource name.
        return bytes != null ? memoryUrl(name, bytes) : super.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>();
        byte[] bytes = jar.getEntry(name);
        // Own entry comes first, library matches follow in their normal order.
        if (bytes != null) urls.add(memoryUrl(name, bytes));
        Enumeration<URL> demais = super.findResources(name);
        while (demais.hasMoreElements()) urls.add(demais.nextElement());
        return Collections.enumeration(urls);
    }

    // getResource/getResourceAsStream tambem servem a entry do proprio jar
    // primeiro, pela URL em memoria.
    @Override
    public URL getResource(String name) {
        byte[] bytes = jar.getEntry(name);
        return bytes != null ? memoryUrl(name, bytes) : super.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] bytes = jar.getEntry(name);
        return bytes != null ? new ByteArrayInputStream(bytes) : super.getResourceAsStream(name);
    }

    private URL memoryUrl(String name, byte[] bytes) {
        try {
            // A custom handler is needed because the bytes have no file behind them; the product
            // name becomes the URL host.
            return new URL("renvovan", productName, -1, "/" + name, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                            connected = true;
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(bytes);
                        }

                        @Override
                        public int getContentLength() {
                            return bytes.length;
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            // Returning null makes lookup report the resource as missing.
            return null;
        }
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public String toString() {
        return "ProductClassLoader(" + productName + ")";
    }
}
