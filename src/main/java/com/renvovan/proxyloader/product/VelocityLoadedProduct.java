package com.renvovan.proxyloader.product;

/** Um produto Velocity carregado, para quem precisar achar o plugin dentro do proxy. */
public final class VelocityLoadedProduct {

    private final String name;
    private final String nomeLicenciado;
    private final String licensedVersion;
    private final Object instance;
    private final VelocityProductClassLoader classLoader;
    private final ContainerDoProduto container;

    public VelocityLoadedProduct(String name, String nomeLicenciado, String licensedVersion,
                                 Object instance, VelocityProductClassLoader classLoader,
                                 ContainerDoProduto container) {
        this.name = name;
        // When no licensed name is given, the loaded name is used, so getNomeLicenciado never
        // returns null because of a null here.
        this.nomeLicenciado = nomeLicenciado != null ? nomeLicenciado : name;
        this.licensedVersion = licensedVersion;
        this.instance = instance;
        this.classLoader = classLoader;
        this.container = container;
    }

    /**
     * This may be null when the product could not be registered with the Velocity plugin manager.
     */
    public ContainerDoProduto getContainer() {
        return container;
    }

    /** Nome do produto carregado. */
    public String getName() {
        return name;
    }

    /** Nome licenciado do produto; se nao foi informado, e o proprio nome. */
    public String getNomeLicenciado() {
        return nomeLicenciado;
    }

    public String getLicensedVersion() {
        return licensedVersion;
    }

    public Object getInstance() {
        return instance;
    }

    public VelocityProductClassLoader getClassLoader() {
        return classLoader;
    }
}
