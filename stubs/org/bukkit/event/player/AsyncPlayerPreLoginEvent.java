// Stand-in for the Bukkit API: a login that may still be refused.
package org.bukkit.event.player;

import java.net.InetAddress;

public class AsyncPlayerPreLoginEvent {
    /**
     * Bukkit's Result also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result { ALLOWED, KICK_OTHER }
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String message = "";

    public AsyncPlayerPreLoginEvent(InetAddress address) { this.address = address; }
    public InetAddress getAddress() { return address; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return message; }
    public void disallow(Result result, String message) { this.result = result; this.message = message; }
}
