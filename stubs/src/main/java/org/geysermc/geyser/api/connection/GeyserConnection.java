/* Stand-in for Geyser's GeyserConnection: the Bedrock client's own ping and current input mode. */
package org.geysermc.geyser.api.connection;

public class GeyserConnection {

    private final int ping;
    private final String inputMode;

    public GeyserConnection(int ping, String inputMode) {
        this.ping = ping;
        this.inputMode = inputMode;
    }

    public int ping() {
        return ping;
    }

    public String inputMode() {
        return inputMode;
    }
}
