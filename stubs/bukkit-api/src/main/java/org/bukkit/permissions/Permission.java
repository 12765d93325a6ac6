// Substituto da API Bukkit: org.bukkit.permissions.Permission (nome, descricao, padrao, filhas).
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description = "";

    public Permission(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Map<String, Boolean> getChildren() { return children; }

    public PermissionDefault getDefault() { return defaultValue; }

    /**
     * Unlike Bukkit, setting the default here does not recalculate the permissibles that hold this
     * permission.
     */
    public void setDefault(PermissionDefault value) {
        if (value == null) {
            throw new IllegalArgumentException("O padrao nao pode ser nulo");
        }
        this.defaultValue = value;
    }

    public void setDescription(String value) { this.description = value == null ? "" : value; }
}
