// Substituto da API Bukkit: org.bukkit.permissions.PermissionDefault (quem tem a permissao por padrao).
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE("true"), FALSE("false"), OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    /** Se quem e (ou nao e) op tem a permissao. */
    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name) {
        String limpo = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        for (PermissionDefault valor : values()) {
            for (String nome : valor.names) {
                if (nome.equals(limpo)) {
                    return valor;
                }
            }
        }
        return null;
    }
}
