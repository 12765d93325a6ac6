// Substituto da API Bukkit: org.bukkit.command.Command (nome, rotulo, aliases, permissao, uso).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private String label;
    private List<String> aliases = new ArrayList<>();
    private CommandMap commandMap;
    protected String description = "";
    protected String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.label = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }

    public boolean setLabel(String label) {
        if (isRegistered()) {
            return false;
        }
        // Unlike Bukkit, which keeps a new label pending until unregister, this stub applies it at
        // once.
        this.label = label == null ? "" : label;
        return true;
    }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) { this.permission = permission; }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    /** Confere a permissao e, sem ela, avisa quem mandou. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) {
                return true;
            }
        }
        // Unlike Bukkit, whose default denial is its own English message, this stub falls back to
        // a Portuguese line.
        String aviso = permissionMessage != null ? permissionMessage
                : "Voce nao tem permissao para este comando.";
        if (!aviso.isEmpty()) {
            for (String linha : aviso.replace("<permission>", permission).split("\n")) {
                target.sendMessage(linha);
            }
        }
        return false;
    }

    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = null;
        return true;
    }

    public boolean isRegistered() { return commandMap != null; }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
