/*
 * Forge creates this class when it loads the mod, and the constructor logs one line with the
 * version and capability counts taken from RuntimeDescriptor.current().
 */
package dev.raltelor.runtime;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Forge entrypoint; logs the runtime descriptor when loaded. */
@Mod(RalteLorRuntime.MOD_ID)
public final class RalteLorRuntime {
  /**
   * The same ID that TransactionJournal.read reserves, so no batch entry can use it.
   */
  public static final String MOD_ID = "raltelor_runtime";
  private static final Logger LOGGER = LogUtils.getLogger();

  public RalteLorRuntime() {
    RuntimeDescriptor descriptor = RuntimeDescriptor.current();
    LOGGER.info(
        "RalteLor Runtime {} loaded for Minecraft {}; enabled capabilities={}, transformations={}, enabled shims={}",
        descriptor.runtimeVersion(),
        descriptor.minecraftVersion(),
        descriptor.capabilityCatalog().enabledCapabilities().size(),
        descriptor.transformationsEnabled(),
        descriptor.enabledShims().size());
  }
}
