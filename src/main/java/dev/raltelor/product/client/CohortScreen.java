/*
 * Shows a fixed cohort selection as wrapped, scrollable text and lets the user start a cohort
 * inspection through the owning ConversionScreen's controller. The view starts as a review built
 * from the selection. Once the controller accepts an inspection, every tick asks it for the
 * current inspection view and re-wraps the text when a different object comes back. Leaving
 * through the back action returns to the owner, while any other removal closes the owner's
 * session.
 */
package dev.raltelor.product.client;

import dev.raltelor.converter.service.InventoryResult;
import dev.raltelor.product.controller.CohortInspectionView;
import dev.raltelor.product.controller.CohortPresentation;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/** Scrollable cohort review and inspection screen. */
@OnlyIn(Dist.CLIENT)
public final class CohortScreen extends Screen {

  private final ConversionScreen owner;
  private final List<InventoryResult.Entry> selection;
  private final String explicitBundle;
  private CohortInspectionView view;
  private Lines lines;
  private Button inspect;
  private Button cancel;
  /**
   * Stays false until the controller accepts inspectCohort; until then the review built in the
   * constructor is the only view shown.
   */
  private boolean requested;
  private boolean returning;
  private String notice = "";
  /**
   * Starts at 1, which is the inspect button, because the list is always added first at index 0.
   */
  private int focusIndex = 1;

  CohortScreen(final ConversionScreen owner, final List<InventoryResult.Entry> selected,
      final String explicitBundle) {
    super(text("title"));
    this.owner = owner;
    // Kept as an unmodifiable copy, so later changes to the caller's list don't change what is
    // inspected.
    this.selection = List.copyOf(selected);
    this.explicitBundle = explicitBundle;
    this.view = CohortInspectionView.review(selection);
  }

  boolean isOwnedBy(final ConversionScreen screen) {
    return owner == screen;
  }

  @Override
  protected void m_7856_() {
    // The old list's scroll position is carried over, so a rebuild doesn't jump back to the top.
    final double scroll = lines == null ? 0.0D : lines.m_93517_();
    lines = m_142416_(new Lines());
    lines.m_93507_(8);
    // 28 covers the 8-pixel margins and three 4-pixel gaps; at width 428 each button is 100 wide,
    // at x 8, 112, 216 and 320.
    final int fourth = (f_96543_ - 28) / 4;
    inspect = m_142416_(Button.m_253074_(text("inspect"), button -> {
          // A refusal leaves requested as it was and only shows the refused notice.
          if (owner.controller().inspectCohort(selection, explicitBundle)) {
            requested = true;
            notice = "";
          } else {
            notice = text("refused").getString();
          }
          update();
        })
        .m_252987_(8, f_96544_ - 30, fourth, 20).m_253136_());
    cancel = m_142416_(Button.m_253074_(ConversionScreen.text("cancel"), button ->
        notice = ConversionScreen.text(owner.controller().cancel()
            ? "cancel_requested" : "cancel_unavailable").getString())
        .m_252987_(12 + fourth, f_96544_ - 30, fourth, 20).m_253136_());
    m_142416_(Button.m_253074_(CompositionScreen.text("copy"),
            button -> f_96541_.f_91068_.m_90911_(
                String.join("\n", paragraphs())))
        .m_252987_(16 + fourth * 2, f_96544_ - 30, fourth, 20).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
        .m_252987_(20 + fourth * 3, f_96544_ - 30, fourth, 20).m_253136_());
    lines.update(paragraphs());
    update();
    lines.m_93410_(scroll);
    // focusIndex is -1 if nothing was focused and may pass the last child; the clamp keeps it
    // between 0 and the last index.
    m_264313_(m_6702_().get(Math.max(0,
        Math.min(focusIndex, m_6702_().size() - 1))));
  }

  @Override
  public void m_86600_() {
    update();
  }

  private void update() {
    if (requested) {
      final CohortInspectionView observed = owner.controller().cohortInspection();
      // Compared by identity, so the text is re-wrapped only when the controller hands out a
      // different view object, not on every tick.
      if (observed != view) {
        view = observed;
        lines.update(paragraphs());
      }
    }
    // Inspect stays enabled after a request whenever the controller isn't busy, while cancel needs
    // a running inspection that this screen requested.
    inspect.f_93623_ = !owner.controller().snapshot().busy();
    cancel.f_93623_ = requested && view.status() == CohortInspectionView.Status.RUNNING
        && owner.controller().canCancel();
  }

  private List<String> paragraphs() {
    return CohortPresentation.paragraphs(view,
        (key, args) -> Component.m_237110_(key, args).getString());
  }

  static Component text(final String key, final Object... args) {
    return Component.m_237110_("raltelor.cohort." + key, args);
  }

  @Override
  public void m_6574_(final Minecraft minecraft, final int width, final int height) {
    // Records which child has focus before the superclass call, so the rebuild can refocus the
    // same slot.
    focusIndex = m_6702_().indexOf(m_7222_());
    super.m_6574_(minecraft, width, height);
  }

  @Override
  public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY,
      final float delta) {
    m_280273_(graphics);
    graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 7, 0xFFFFFF);
    // Stage scan with 5 done shows scan 5/12 for a total of 12 and scan 5/? for a negative total;
    // with no progress the notice is shown.
    final String progress = requested && view.status() == CohortInspectionView.Status.RUNNING
        ? owner.controller().snapshot().progress()
            .map(p -> p.stage() + " " + p.completed()
                + (p.total() < 0L ? "/?" : "/" + p.total()))
            .orElse(notice)
        : notice;
    graphics.m_280488_(f_96547_, f_96547_.m_92834_(
        ConversionScreen.safe(progress), Math.max(20, f_96543_ - 16)), 8, 20, 0xCCCCCC);
    // Dark translucent backdrop covering the same 34 to height-36 band as the list.
    graphics.m_280509_(8, 34, f_96543_ - 8, f_96544_ - 36, 0x88000000);
    super.m_88315_(graphics, mouseX, mouseY, delta);
  }

  @Override
  public boolean m_7933_(final int key, final int scanCode, final int modifiers) {
    if (m_7222_() == lines) {
      // Page Down moves forward and Page Up back by the screen height minus 85, never less than 12.
      if (key == GLFW.GLFW_KEY_PAGE_DOWN || key == GLFW.GLFW_KEY_PAGE_UP) {
        lines.m_93410_(lines.m_93517_()
            + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * Math.max(12,
                f_96544_ - 85));
        return true;
      }
      if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
        // Home jumps to the top and End to the largest scroll value of the list.
        lines.m_93410_(key == GLFW.GLFW_KEY_HOME ? 0.0D : lines.m_93518_());
        return true;
      }
    }
    return super.m_7933_(key, scanCode, modifiers);
  }

  @Override
  public void m_7379_() {
    // The flag is set before returning to the owner, so the removal hook that follows doesn't
    // close the session.
    returning = true;
    owner.returnFromChild();
  }

  @Override
  public void m_7861_() {
    if (!returning) {
      owner.closeSession();
    }
  }

  @OnlyIn(Dist.CLIENT)
  private final class Lines extends ObjectSelectionList<Line> {

    private Lines() {
      // The list spans y 34 to height-36 with 12-pixel rows and is 16 narrower than the screen.
      super(CohortScreen.this.f_96541_, CohortScreen.this.f_96543_ - 16,
          CohortScreen.this.f_96544_, 34, CohortScreen.this.f_96544_ - 36, 12);
      m_93488_(false);
      m_93496_(false);
    }

    @Override
    public int m_5759_() {
      return f_93388_ - 14;
    }

    @Override
    protected int m_5756_() {
      return getRight() - 6;
    }

    /**
     * Clears the selection and all rows, then cuts each paragraph into the longest prefix that
     * fits and adds one row per piece. An empty paragraph adds no row.
     */
    private void update(final List<String> paragraphs) {
      final double scroll = m_93517_();
      m_7522_(null);
      m_93516_();
      m_6987_(null);
      int count = 0;
      for (final String paragraph : paragraphs) {
        for (String remaining = paragraph; !remaining.isEmpty(); ) {
          // The check runs before each row, so 1024 text rows fit; the next attempt adds the limit
          // row and stops.
          if (count++ >= 1024) {
            m_7085_(new Line(HistoryScreen.text("display_limit").getString()));
            m_93410_(scroll);
            return;
          }
          final String line = CohortScreen.this.f_96547_.m_92834_(remaining,
              Math.max(30, m_5759_() - 10));
          // An empty prefix would never shorten remaining, so the limit row ends the loop there
          // instead.
          if (line.isEmpty()) {
            m_7085_(new Line(HistoryScreen.text("display_limit").getString()));
            return;
          }
          m_7085_(new Line(line));
          remaining = remaining.substring(line.length());
        }
      }
      m_93410_(scroll);
    }
  }

  @OnlyIn(Dist.CLIENT)
  private final class Line extends ObjectSelectionList.Entry<Line> {

    private final String value;

    private Line(final String value) {
      this.value = value;
    }

    @Override
    public Component m_142172_() {
      return Component.m_237113_(value);
    }

    @Override
    public void m_6311_(final GuiGraphics graphics, final int index, final int y,
        final int x, final int rowWidth, final int rowHeight, final int mouseX,
        final int mouseY, final boolean hovered, final float delta) {
      graphics.m_280488_(CohortScreen.this.f_96547_, value, x + 3, y + 2, 0xDDDDDD);
    }

    @Override
    public boolean m_6375_(final double x, final double y, final int button) {
      // Only mouse button 0, the left button, selects a row; other buttons are left to other
      // handlers.
      if (button != 0) {
        return false;
      }
      CohortScreen.this.lines.m_7522_(this);
      return true;
    }
  }
}
