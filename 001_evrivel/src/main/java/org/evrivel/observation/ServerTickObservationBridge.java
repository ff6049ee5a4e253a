/*
 * Forwards Forge server lifecycle and tick events to a ServerTickMonitor, using the event's server
 * as the session key. Each tick handler receives both phases and ignores the one it does not
 * handle.
 */
package org.evrivel.observation;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Thin compatibility boundary from Forge's publicly supported server tick events to the core
 * monitor.
 */
public final class ServerTickObservationBridge {
  private final ServerTickMonitor monitor;

  public ServerTickObservationBridge(ServerTickMonitor monitor) {
    if (monitor == null) throw new IllegalArgumentException("monitor is required");
    this.monitor = monitor;
  }

  @SubscribeEvent
  public void onServerStarted(ServerStartedEvent event) {
    monitor.serverStarted(event.getServer());
  }

  @SubscribeEvent
  public void onServerStopped(ServerStoppedEvent event) {
    monitor.serverStopped(event.getServer());
  }

  /**
   * HIGHEST on the start handler and LOWEST on the end handler put the start before other handlers
   * of the event and the end after them.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public void onServerTickStart(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.START) return;
    MinecraftServer server = event.getServer();
    monitor.tickStarted(server, server.m_129921_());
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onServerTickEnd(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    MinecraftServer server = event.getServer();
    int tickCount = server.m_129921_();
    // The slot comes from the end-phase value and the array's own length. That value must be one
    // above the value read at start, or the monitor rejects the pair.
    int slot = ServerTickMonitor.minecraftTickTimesSlot(tickCount, server.f_129748_.length);
    monitor.tickEnded(server, tickCount, server.f_129748_[slot]);
  }
}
