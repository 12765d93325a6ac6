package com.renvovan.loader.product;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Acha as bibliotecas que o plugin.yml de um produto pede em {@code libraries}
 * (coordenadas Maven {@code grupo:artefato:versao}) na pasta de bibliotecas do
 * loader, no layout de repositorio Maven. Nao baixa nada: jar que nao esta la
 * faz o produto falhar com o nome do arquivo esperado.
 */
final class LibraryResolver {

    private final File pasta;
    private final Logger logger;

    LibraryResolver(File pastaDeBibliotecas, Logger logger) {
        this.pasta = pastaDeBibliotecas;
        this.logger = logger;
    }

    List<File> resolve(List<String> libraries) throws IOException {
        List<File> jars = new ArrayList<>();
        for (String coordenada : libraries) {
            String[] partes = coordenada.split(":");
            if (partes.length != 3) {
                throw new IOException("Biblioteca invalida no plugin.yml: " + coordenada
                        + " (esperado grupo:artefato:versao)");
            }
            File jar = new File(pasta, partes[0].replace('.', '/') + "/" + partes[1] + "/" + partes[2]
                    + "/" + partes[1] + "-" + partes[2] + ".jar");
            if (!jar.isFile()) {
                throw new IOException("Biblioteca " + coordenada + " nao encontrada: coloque o arquivo " + jar.getPath());
            }
            jars.add(ParaJava8.seNecessario(jar, logger));
        }
        return jars;
    }
}
