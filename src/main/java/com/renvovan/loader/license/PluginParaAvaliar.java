/*
 * Immutable holder of a plugin's id, name and optional version; a null version reads as empty
 * text.
 */
package com.renvovan.loader.license;

public final class PluginParaAvaliar {

    private final int id;
    private final String nome;
    private final String versao;

    public PluginParaAvaliar(int id, String nome, String versao) {
        this.id = id;
        this.nome = nome;
        this.versao = versao;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getVersao() {
        // Callers get empty text instead of null.
        return versao == null ? "" : versao;
    }

    @Override
    public String toString() {
        // Name "X" with version "1.2" prints "X v1.2"; a null version prints just "X".
        return nome + (versao == null ? "" : " v" + versao);
    }
}
