// Stand-in of the Bukkit API (no registry serves it): who typed a command.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
