/*
 * Adds a conversion button to the title screen, plus a developer button when the
 * raltelor.developer.preservedUi property is true, and keeps the screen each button opens in a
 * static field. The other handlers read those fields. Screen changes are cancelled while an owned
 * screen is installing. Each client tick publishes the developer session or drops it once it has
 * stopped. Each title render enables the buttons only while no screen is still alive.
 */
package dev.raltelor.product.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "raltelor_runtime", value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientMenuHooks {

  private static ConversionScreen activeScreen;
  private static PreservedDeveloperScreen preservedScreen;
  /**
   * Read once when the class loads; Boolean.getBoolean is true only when the property equals true,
   * ignoring case.
   */
  private static final boolean PRESERVED_DEVELOPER_UI =
      Boolean.getBoolean("raltelor.developer.preservedUi");

  private ClientMenuHooks() {
  }

  @SubscribeEvent
  public static void beforeScreenOpen(final ScreenEvent.Opening event) {
    // While an install runs, leaving the screen for one it doesn't own is cancelled, but moving
    // between its own child screens still goes through.
    if (activeScreen != null && activeScreen.controller().isInstalling()
        && activeScreen.owns(event.getCurrentScreen())
        && !activeScreen.owns(event.getNewScreen())) {
      event.setCanceled(true);
    }
    if (preservedScreen != null && preservedScreen.isInstalling()
        && preservedScreen.owns(event.getCurrentScreen())
        && !preservedScreen.owns(event.getNewScreen())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void afterClientTick(final TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    if (preservedScreen != null) {
      // The conversion screen isn't polled here; its reference is dropped only when available()
      // next runs.
      if (preservedScreen.isStopped()) {
        preservedScreen = null;
      } else {
        preservedScreen.publishSession();
      }
    }
  }

  @SubscribeEvent
  public static void afterTitleInit(final ScreenEvent.Init.Post event) {
    if (!(event.getScreen() instanceof TitleScreen title)) {
      return;
    }
    // The marker subclass lets this check find an earlier button by type, so a repeated init event
    // never adds a second copy.
    if (event.getListenersList().stream().anyMatch(ConversionMenuButton.class::isInstance)) {
      return;
    }
    // The button sits 128 in from the right edge (x 192 on a 320-wide screen) and is held at x 4
    // when the width is under 132.
    event.addListener(Button.m_253074_(Component.m_237115_("raltelor.menu.convert"),
            button -> {
              if (!available()) {
                return;
              }
              activeScreen = new ConversionScreen(title, FMLPaths.GAMEDIR.get());
              Minecraft.m_91087_().m_91152_(activeScreen);
            })
        .m_252987_(Math.max(4, title.f_96543_ - 128), 6, 122, 20)
        .build(ConversionMenuButton::new));
    // The developer button goes at y 30, under the conversion button.
    if (PRESERVED_DEVELOPER_UI) {
      event.addListener(Button.m_253074_(PreservedDeveloperScreen.text("menu"),
              button -> {
                if (!available()) {
                  return;
                }
                preservedScreen = new PreservedDeveloperScreen(title, FMLPaths.GAMEDIR.get());
                Minecraft.m_91087_().m_91152_(preservedScreen);
              })
          .m_252987_(Math.max(4, title.f_96543_ - 128), 30, 122, 20)
          .build(PreservedMenuButton::new));
    }
  }

  @SubscribeEvent
  public static void afterTitleRender(final ScreenEvent.Render.Post event) {
    if (!(event.getScreen() instanceof TitleScreen title)) {
      return;
    }
    // Computed once per frame; the call also drops stopped screens, so the label turns from
    // closing back to convert as soon as the last screen stops.
    final boolean available = available();
    title.m_6702_().forEach(listener -> {
      if (listener instanceof ConversionMenuButton button) {
        button.f_93623_ = available;
        button.m_93666_(Component.m_237115_(available
            ? "raltelor.menu.convert"
            : "raltelor.menu.closing"));
      }
      if (listener instanceof PreservedMenuButton button) {
        button.f_93623_ = available;
      }
    });
  }

  /**
   * Forgets each screen that reports stopped, then is true only when neither field holds a screen,
   * so a click can't open a second screen while one is alive.
   */
  private static boolean available() {
    if (activeScreen != null && activeScreen.isStopped()) {
      activeScreen = null;
    }
    if (preservedScreen != null && preservedScreen.isStopped()) {
      preservedScreen = null;
    }
    return activeScreen == null && preservedScreen == null;
  }

  /**
   * Marker types that let the handlers pick their own buttons out of the title screen's listeners.
   */
  private static final class ConversionMenuButton extends Button {

    private ConversionMenuButton(final Builder builder) {
      super(builder);
    }
  }

  private static final class PreservedMenuButton extends Button {

    private PreservedMenuButton(final Builder builder) {
      super(builder);
    }
  }
}
