/*
 * Serves a product's classes and resources straight from the in-memory entries of its ProductJar.
 * Class loading keeps the standard parent-first delegation of loadClass, so findClass is reached
 * only when the parent cannot supply a class; it then defines the class from the jar's bytes.
 * Resource lookups work the other way round: they check the jar before the parent. Jar resources
 * are exposed through synthetic URLs whose handler streams the stored bytes.
 */
package com.renvovan.proxyloader.product;

import java.io.ByteArrayInputStream;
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

/**
 * ClassLoader isolado de um produto carregado em memória.
 *
 * <p>{@link #findClass} devolve as classes do próprio jar, {@link #findResource}
 * e derivados servem os recursos do jar (em bytes), e o restante continua
 * vindo do classloader pai.</p>
 */
public final class VelocityProductClassLoader extends URLClassLoader {

    static {
        // Parallel-capable registration makes getClassLoadingLock hand out a lock per class name
        // instead of the loader itself, which the synchronized block in classeDoProprioJar relies
        // on.
        registerAsParallelCapable();
    }

    private final String productName;
    private final ProductJar jar;

    public VelocityProductClassLoader(String productName, ProductJar jar, ClassLoader plataforma) {
        // With an empty URL array the URLClassLoader half finds nothing of its own, so anything
        // missing from the jar comes only through the parent passed as plataforma.
        super("RenvoVanProxy/" + productName, new URL[0], plataforma);
        this.productName = productName;
        this.jar = jar;
    }

    // --- Classes: vivem no próprio jar -----------------------------

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> propria = classeDoProprioJar(name);
        if (propria != null) {
            return propria;
        }
        // Because no URLs were given, this ends in ClassNotFoundException for names absent from
        // the jar.
        return super.findClass(name);
    }

    Class<?> classeDoProprioJar(String name) {
        // Holding the per-name lock across the check and defineClass keeps two threads from
        // defining the same class twice, which would raise LinkageError.
        synchronized (getClassLoadingLock(name)) {
            Class<?> jaCarregada = findLoadedClass(name);
            if (jaCarregada != null) {
                return jaCarregada;
            }
            // For example, com.x.Main is looked up as the entry com/x/Main.class.
            byte[] bytes = jar.getEntry(name.replace('.', '/') + ".class");
            if (bytes == null) {
                return null;
            }
            // A class in the default package has no dot, so corte is -1 and no package is defined.
            int corte = name.lastIndexOf('.');
            if (corte > 0) {
                String pacote = name.substring(0, corte);
                if (getDefinedPackage(pacote) == null) {
                    try {
                        // The package is defined without manifest attributes or a seal base.
                        definePackage(pacote, null, null, null, null, null, null, null);
                    } catch (IllegalArgumentException ignorado) {
                        // Outra thread definiu o pacote primeiro; tudo certo.
                    }
                }
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    // --- Recursos: servidos a partir do jar em memória --------------

    @Override
    public URL findResource(String name) {
        byte[] bytes = jar.getEntry(name);
        return bytes != null ? memoryUrl(name, bytes) : super.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<URL>();
        byte[] bytes = jar.getEntry(name);
        if (bytes != null) {
            urls.add(memoryUrl(name, bytes));
        }
        Enumeration<URL> demais = super.findResources(name);
        while (demais.hasMoreElements()) {
            urls.add(demais.nextElement());
        }
        return Collections.enumeration(urls);
    }

    @Override
    public URL getResource(String name) {
        // Checking the jar first means a jar entry shadows a parent resource with the same name.
        byte[] bytes = jar.getEntry(name);
        return bytes != null ? memoryUrl(name, bytes) : super.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] bytes = jar.getEntry(name);
        // Each call wraps the same stored array in a new stream, so callers never share a read
        // position.
        return bytes != null ? new ByteArrayInputStream(bytes) : super.getResourceAsStream(name);
    }

    private URL memoryUrl(String name, final byte[] bytes) {
        try {
            // The product name becomes the host and the entry name the path. Opening this URL only
            // reads the captured bytes, with no file or network access.
            return new URL("starpluginsproxy", productName, -1, "/" + name, new URLStreamHandler() {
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
            // A null here makes findResource and getResource return null for an entry that exists,
            // rather than falling back to the parent.
            return null;
        }
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public String toString() {
        return "VelocityProductClassLoader(" + productName + ")";
    }
}
