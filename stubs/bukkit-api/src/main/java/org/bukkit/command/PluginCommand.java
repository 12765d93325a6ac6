// Substituto da API Bukkit: org.bukkit.command.PluginCommand (comando de um plugin, com executor).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.usageMessage = "";
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("O comando '" + commandLabel + "' e do plugin "
                    + owningPlugin.getName() + ", que esta desligado.", null);
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean ok;
        try {
            ok = getExecutor().onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Erro no comando '" + commandLabel
                    + "' in plugin " + owningPlugin.getName(), ex);
        }
        if (!ok && !usageMessage.isEmpty()) {
            for (String linha : usageMessage.replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(linha);
            }
        }
        return ok;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** Sem executor definido, o proprio plugin executa (como na API real). */
    public CommandExecutor getExecutor() { return executor != null ? executor : owningPlugin; }

    /**
     * The completer is only stored here and nothing reads it, unlike Bukkit, whose
     * PluginCommand.tabComplete asks it first.
     */
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public Plugin getPlugin() { return owningPlugin; }
}
