/*
 * Holds the current install session, which only the constructing thread may publish or clear while
 * any thread may read it through get; get throws NullPointerException with a message when nothing
 * is published or after invalidate.
 */
package dev.raltelor.product.controller;

import dev.raltelor.product.install.InstallSession;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Host session published and invalidated only by its owning thread. */
public final class PreservedHostSession implements Supplier<InstallSession> {
  /**
   * Captured at construction, so the creating thread is the owner.
   */
  private final Thread owner = Thread.currentThread();
  private final AtomicReference<InstallSession> current = new AtomicReference<>();

  public void publish(InstallSession value) {
    onOwner();
    current.set(Objects.requireNonNull(value));
  }

  public void invalidate() { onOwner(); current.set(null); }

  private void onOwner() {
    if (Thread.currentThread() != owner) {
      throw new IllegalStateException("Host snapshot publication on wrong thread");
    }
  }

  @Override
  public InstallSession get() {
    return Objects.requireNonNull(current.get(),
        "Host session unavailable; a current client observation is required");
  }
}
