/*
 * Keeps at most one scheduled future per ownership definition and drives each callback through the
 * owner registry and the observation window state machine. install first compares the new owner's
 * lease generation with any prior owner's. It then checks that the registry names this owner as
 * current, records an Entry under both the owner identity and the definition identity, and asks
 * the Scheduler for a future whose callback is run. run validates the owner, opens a window,
 * validates again and closes the window, storing the outcome in lastCallback. invalidate fences
 * the definition in the window machine before dropping the entry and cancelling its future.
 * install, invalidate, the accessors and run all synchronize on the adapter.
 */
package org.evrivel.experiment;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Reference scheduler host that installs only live-current owner futures and closes through owned authorities. */
public final class SurveillanceSchedulerAdapter {
  public enum Status { INSTALLED, ALREADY_INSTALLED, REPLACED_STALE_OWNER, CALLBACK_COMPLETED, STALE_OWNER, INVALIDATED, BLOCKED }

  /**
   * Callers must return a handle whose cancel reports whether the future was actually cancelled.
   * If install throws, the adapter rolls back its maps and reports BLOCKED.
   */
  @FunctionalInterface public interface Scheduler { FutureHandle install(Runnable callback); }

  @FunctionalInterface public interface FutureHandle { boolean cancel(); }

  /**
   * Read afresh at each step of run, so a callback sees the bundle current at that moment rather
   * than the one current at install time.
   */
  @FunctionalInterface public interface CurrentCapabilitySupplier {
    GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current();
  }

  /**
   * The open binding hash goes to openWindow; the close binding hash and evidence hash go to
   * closeWindow.
   */
  public record Work(String openBindingHash, String closeBindingHash, String evidenceHash) {}

  /**
   * The counts describe this single call, e.g. one install and one cancel of a replaced future.
   * windowResult is set only by callbacks, and persisted is always false because out is the only
   * place a Result is built.
   */
  public record Result(Status status, String ownerIdentity, int installCalls, int cancelCalls,
      int callbackValidations, SurveillanceObservationWindowStateMachine.Result windowResult,
      boolean persisted, String detail) {}

  /**
   * Mutable per-owner record. future is set right after the Scheduler returns, and openWindow
   * stays empty until a callback has opened a window.
   */
  private static final class Entry {
    final SurveillanceLiveOwnerRegistry.LiveOwner owner;
    final SurveillanceOwnershipContracts.OwnershipDefinition definition;
    final SurveillanceOwnershipDefinitionStore store;
    final CurrentCapabilitySupplier current;
    final Work work;
    FutureHandle future;
    String openWindow = "";
    Entry(SurveillanceLiveOwnerRegistry.LiveOwner owner, SurveillanceOwnershipContracts.OwnershipDefinition definition,
        SurveillanceOwnershipDefinitionStore store, CurrentCapabilitySupplier current, Work work) {
      this.owner = owner; this.definition = definition; this.store = store; this.current = current; this.work = work;
    }
  }

  private final SurveillanceLiveOwnerRegistry owners; private final SurveillanceObservationWindowStateMachine windows;
  /**
   * byOwner and ownerByDefinition are inverse maps, and every removal from one is paired with the
   * other.
   */
  private final Scheduler scheduler; private final Map<String, Entry> byOwner = new HashMap<>();
  /**
   * lastCallback is never cleared, so a callback outcome stays readable after its owner's entry is
   * gone.
   */
  private final Map<String, String> ownerByDefinition = new HashMap<>(); private final Map<String, Result> lastCallback = new HashMap<>();

  public SurveillanceSchedulerAdapter(SurveillanceLiveOwnerRegistry owners, SurveillanceObservationWindowStateMachine windows, Scheduler scheduler) {
    if (owners == null || windows == null || scheduler == null) throw new IllegalArgumentException("scheduler authorities required");
    this.owners = owners; this.windows = windows; this.scheduler = scheduler;
  }

  /** Installs one current-owner schedule; stale installs are rejected before any future exists. */
  public synchronized Result install(SurveillanceLiveOwnerRegistry.LiveOwner owner, SurveillanceOwnershipContracts.OwnershipDefinition definition,
      SurveillanceOwnershipDefinitionStore store, CurrentCapabilitySupplier current, Work work) {
    // Equal definition identities are the only link checked between the owner and the definition.
    if (owner == null || definition == null || store == null || current == null || work == null
        || !owner.definitionIdentity().equals(definition.identity()))
      return out(Status.BLOCKED, "", 0, 0, 0, null, "exact owner schedule facts required");
    // Installing the same owner identity twice is refused without touching the existing future.
    if (byOwner.containsKey(owner.ownerIdentity()))
      return out(Status.ALREADY_INSTALLED, owner.ownerIdentity(), 0, 0, 0, null, "exact owner future already installed");
    String oldOwner = ownerByDefinition.get(definition.identity()); int cancels = 0; Status status = Status.INSTALLED;
    if (oldOwner != null) {
      Entry old = byOwner.get(oldOwner);
      // Replacement needs a strictly newer lease generation: an old owner at generation 3 blocks a
      // new owner at 3 but yields to one at 4.
      if (old != null && old.owner.leaseGeneration() >= owner.leaseGeneration())
        return out(Status.STALE_OWNER, owner.ownerIdentity(), 0, 0, 0, null, "owner generation not newer");
      // The old owner's window is closed and its future cancelled before the registry check below,
      // so cancels still reports that cancellation if this install then returns STALE_OWNER.
      if (old != null) { discardOldWindow(old); byOwner.remove(oldOwner); ownerByDefinition.remove(definition.identity());
        if (old.future != null && old.future.cancel()) cancels++; status = Status.REPLACED_STALE_OWNER; }
    }
    // The registry must name exactly this owner as current; a newer generation alone is not
    // enough.
    Optional<SurveillanceLiveOwnerRegistry.LiveOwner> active = owners.current(definition.identity());
    if (active.isEmpty() || !active.get().equals(owner))
      return out(Status.STALE_OWNER, owner.ownerIdentity(), 0, cancels, 0, null, "owner is not registry-current");
    Entry entry = new Entry(owner, definition, store, current, work);
    // The entry is registered before the Scheduler is called, so a callback finds it even if it
    // fires inside install.
    byOwner.put(owner.ownerIdentity(), entry); ownerByDefinition.put(definition.identity(), owner.ownerIdentity());
    try { entry.future = scheduler.install(() -> run(owner.ownerIdentity())); }
    catch (RuntimeException e) { byOwner.remove(owner.ownerIdentity()); ownerByDefinition.remove(definition.identity()); return out(Status.BLOCKED, owner.ownerIdentity(), 1, cancels, 0, null, "scheduler install failed"); }
    return out(status, owner.ownerIdentity(), 1, cancels, 0, null, "owner future installed");
  }

  /** Cancels the active future only after the window authority has invalidated the definition. */
  public synchronized Result invalidate(String definitionIdentity, String reason) {
    String owner = ownerByDefinition.get(definitionIdentity); Entry entry = owner == null ? null : byOwner.get(owner);
    // windows.invalidate runs first, whether or not an owner is mapped; only afterwards is the
    // future cancelled.
    windows.invalidate(definitionIdentity, reason); int cancels = 0; ownerByDefinition.remove(definitionIdentity);
    // cancels counts only a cancel that returned true.
    if (entry != null) { byOwner.remove(owner); if (entry.future != null && entry.future.cancel()) cancels++; }
    return out(Status.INVALIDATED, owner == null ? "" : owner, 0, cancels, 0, null, "owner fenced/window discarded before future cancellation");
  }

  public synchronized int installed() { return byOwner.size(); }

  /**
   * Returns null for an owner whose callback has never run.
   */
  public synchronized Result lastCallback(String ownerIdentity) { return lastCallback.get(ownerIdentity); }

  private synchronized void run(String ownerIdentity) {
    Entry e = byOwner.get(ownerIdentity);
    // A callback firing after its entry was removed records STALE_OWNER and touches neither the
    // registry nor the windows.
    if (e == null) { lastCallback.put(ownerIdentity, out(Status.STALE_OWNER, ownerIdentity, 0, 0, 0, null, "late callback has no adapter entry")); return; }
    SurveillanceLiveOwnerRegistry.Result first = owners.validateForCallback(ownerIdentity, e.current.current(), e.store);
    // callbackValidations is 1 on paths that stop before a window exists and 2 once both checks
    // have run.
    if (first.status() != SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID) {
      lastCallback.put(ownerIdentity, out(Status.STALE_OWNER, ownerIdentity, 0, 0, 1, null, "callback owner stale before open")); return;
    }
    SurveillanceObservationWindowStateMachine.Result opened = windows.openWindow(ownerIdentity, e.definition, e.current.current(), e.store, e.work.openBindingHash());
    if (opened.status() != SurveillanceObservationWindowStateMachine.Status.OPENED) {
      lastCallback.put(ownerIdentity, out(Status.BLOCKED, ownerIdentity, 0, 0, 1, opened, "window open blocked")); return;
    }
    e.openWindow = opened.window().identity();
    // Ownership is rechecked after the open, so an owner that stopped being current while the
    // window was opening is caught before a normal close.
    SurveillanceLiveOwnerRegistry.Result second = owners.validateForCallback(ownerIdentity, e.current.current(), e.store);
    if (second.status() != SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID) {
      // Even when the owner is stale, the opened window is closed with the work's own bindings,
      // and the STALE_OWNER result carries this close outcome.
      SurveillanceObservationWindowStateMachine.Result discarded = windows.closeWindow(e.openWindow, e.definition, e.current.current(), e.store, e.work.closeBindingHash(), e.work.evidenceHash());
      lastCallback.put(ownerIdentity, out(Status.STALE_OWNER, ownerIdentity, 0, 0, 2, discarded, "callback owner stale before close")); return;
    }
    SurveillanceObservationWindowStateMachine.Result closed = windows.closeWindow(e.openWindow, e.definition, e.current.current(), e.store, e.work.closeBindingHash(), e.work.evidenceHash());
    // ALREADY_CLOSED counts as completion, so a repeated close is not reported as BLOCKED.
    Status status = closed.status() == SurveillanceObservationWindowStateMachine.Status.CLOSED || closed.status() == SurveillanceObservationWindowStateMachine.Status.ALREADY_CLOSED ? Status.CALLBACK_COMPLETED : Status.BLOCKED;
    lastCallback.put(ownerIdentity, out(status, ownerIdentity, 0, 0, 2, closed, "scheduled callback completed"));
  }

  private void discardOldWindow(Entry old) {
    // Only an entry whose callback opened a window has anything to close. The close uses fixed
    // literal binding and evidence hashes instead of the work's, and its result is ignored.
    if (!old.openWindow.isEmpty()) {
      windows.closeWindow(old.openWindow, old.definition, old.current.current(), old.store, "sha256:replacement", "sha256:discarded");
    }
  }

  private static Result out(Status status, String owner, int installs, int cancels, int validations,
      SurveillanceObservationWindowStateMachine.Result window, String detail) {
    return new Result(status, owner, installs, cancels, validations, window, false, detail);
  }
}
