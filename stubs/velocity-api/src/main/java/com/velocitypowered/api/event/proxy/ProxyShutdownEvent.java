// Substituto da API Velocity: com.velocitypowered.api.event.proxy.ProxyShutdownEvent.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
