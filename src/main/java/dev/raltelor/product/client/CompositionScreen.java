/*
 * Shows a composition inspection and a mapping data review as one wrapped, scrollable text, built
 * from two views the owning ConversionScreen's controller publishes. The first build starts an
 * inspection by itself. After that, each tick compares both views by identity with the ones last
 * shown and re-wraps the text when either has changed. The buttons start an inspection or data
 * review, cancel, copy the text or go back. Back returns to the owner, while any other removal
 * closes the owner's session.
 */
package dev.raltelor.product.client;

import dev.raltelor.converter.service.MappingDataReview;
import dev.raltelor.product.controller.CompositionInspectionView;
import dev.raltelor.product.controller.MappingDataView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/** Composition inspection and mapping data review screen. */
@OnlyIn(Dist.CLIENT)
public final class CompositionScreen extends Screen {

  private final ConversionScreen owner;
  private final String explicitBundle;
  private CompositionInspectionView view;
  /**
   * May stay null when no data review has been published; paragraphs then leaves out the data
   * section.
   */
  private MappingDataView dataView;
  private Lines lines;
  private Button inspect;
  private Button cancel;
  private Button reviewData;
  /**
   * Makes the automatic inspection happen only on the first build, not on each rebuild.
   */
  private boolean started;
  private boolean returning;
  private String notice = "";
  /**
   * Starts at 0, which focuses the text list, because the list is always the first child added.
   */
  private int focusIndex;

  CompositionScreen(final ConversionScreen owner, final String explicitBundle) {
    super(text("title"));
    this.owner = owner;
    this.explicitBundle = explicitBundle;
  }

  boolean isOwnedBy(final ConversionScreen screen) {
    return owner == screen;
  }

  @Override
  protected void m_7856_() {
    final double scroll = lines == null ? 0.0D : lines.m_93517_();
    lines = m_142416_(new Lines());
    lines.m_93507_(8);
    // 32 covers the 8-pixel margins and four 4-pixel gaps; at width 432 each button is 80 wide, at
    // x 8, 92, 176, 260 and 344.
    final int buttonWidth = (f_96543_ - 32) / 5;
    inspect = m_142416_(Button.m_253074_(text("inspect"), button -> inspect())
        .m_252987_(8, f_96544_ - 30, buttonWidth, 20).m_253136_());
    cancel = m_142416_(Button.m_253074_(ConversionScreen.text("cancel"), button ->
        notice = ConversionScreen.text(owner.controller().cancel()
            ? "cancel_requested" : "cancel_unavailable").getString())
        .m_252987_(12 + buttonWidth, f_96544_ - 30, buttonWidth, 20).m_253136_());
    m_142416_(Button.m_253074_(text("copy"), button ->
            f_96541_.f_91068_.m_90911_(String.join("\n", paragraphs())))
        .m_252987_(16 + buttonWidth * 2, f_96544_ - 30, buttonWidth, 20).m_253136_());
    reviewData = m_142416_(Button.m_253074_(text("review_data"), button -> {
          // A refused review shows the busy notice; an accepted one clears it.
          notice = owner.controller().reviewMappingData(explicitBundle)
              ? "" : text("busy").getString();
        })
        .m_252987_(20 + buttonWidth * 3, f_96544_ - 30, buttonWidth, 20).m_253136_());
    m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
        .m_252987_(24 + buttonWidth * 4, f_96544_ - 30, buttonWidth, 20).m_253136_());
    if (!started) {
      started = true;
      inspect();
    }
    // The list was just replaced by an empty one; clearing view makes update see a change and fill
    // the new list.
    view = null;
    update();
    lines.m_93410_(scroll);
    // focusIndex is clamped so -1 or an index past the last child still picks a valid widget.
    m_264313_(m_6702_().get(Math.max(0, Math.min(focusIndex, m_6702_().size() - 1))));
  }

  private void inspect() {
    // Clears the notice when the controller accepts, or shows busy when it refuses.
    notice = owner.controller().inspectSelectedComposition(explicitBundle)
        ? "" : text("busy").getString();
  }

  @Override
  public void m_86600_() {
    update();
  }

  private void update() {
    final CompositionInspectionView observed = owner.controller().compositionInspection();
    final MappingDataView observedData = owner.controller().mappingDataReview();
    // Either view changing by identity re-wraps everything, since both feed one shared paragraph
    // list.
    if (observed != view || observedData != dataView) {
      view = observed;
      dataView = observedData;
      lines.update(paragraphs());
    }
    // Inspect and review are enabled only while the controller isn't busy, whereas cancel follows
    // canCancel alone, whatever task is running.
    final boolean busy = owner.controller().snapshot().busy();
    inspect.f_93623_ = !busy;
    reviewData.f_93623_ = !busy;
    cancel.f_93623_ = owner.controller().canCancel();
  }

  private List<String> paragraphs() {
    // The four fixed explanatory paragraphs always come first, even before any view exists.
    final List<String> result = new ArrayList<>();
    result.add(text("warning").getString());
    result.add(text("data").getString());
    result.add(text("limits").getString());
    result.add(text("review_hint").getString());
    // Each data paragraph goes through safe where it carries text from the review or error, except
    // the index counts and the hash.
    if (dataView != null) {
      result.add(text("review_status", dataView.status().name()).getString());
      dataView.review().ifPresent(review -> {
        result.add(text("review_scope", review.scope(), review.complete()).getString());
        review.selection().expectedManifestSha256().ifPresent(hash ->
            result.add("Data SHA-256: " + hash));
        result.add(safe(review.distributionPolicy()));
        for (final MappingDataReview.IndexCount index : review.indexes()) {
          result.add(index.id() + ": classes=" + index.classes()
              + ", members=" + index.members());
        }
      });
      // Code, message and remediation are joined first and passed through safe as one string.
      dataView.error().ifPresent(error -> result.add(safe(error.code() + ": "
          + error.message() + " " + error.remediation())));
    }
    // With no composition view yet, only the intro and data sections are shown.
    if (view == null) {
      return result;
    }
    // Enum names become lowercase key suffixes: a constant FOO_BAR looks up
    // raltelor.composition.status.foo_bar. Locale.ROOT keeps the result the same under any
    // default locale.
    result.add(text("status." + view.status().name().toLowerCase(Locale.ROOT)).getString());
    view.input().ifPresent(value -> result.add(text("input", safe(value.toString())).getString()));
    view.inputSha256().ifPresent(value -> result.add("SHA-256: " + value));
    result.add(text("runtime", view.runtimeModId(), view.runtimeVersion()).getString());
    // Each operation adds three paragraphs: its summary, its implementation and its comma-joined
    // requirements.
    for (final CompositionInspectionView.Operation operation : view.operations()) {
      result.add(text("operation", operation.id(), operation.kind(),
          operation.claimedEntries()).getString());
      result.add(text("implementation", operation.implementation()).getString());
      result.add(text("requires", String.join(", ", operation.requires())).getString());
    }
    view.error().ifPresent(error -> {
      result.add(safe(error.code()) + ": " + safe(error.message()));
      result.add(safe(error.remediation()));
    });
    result.add(text("gates").getString());
    // Gate names map to keys the same lowercase way as the status.
    view.remainingGates().forEach(gate ->
        result.add(text("gate." + gate.name().toLowerCase(Locale.ROOT)).getString()));
    view.report().ifPresent(path ->
        result.add(text("report", safe(path.toString())).getString()));
    result.add(text("report_hint").getString());
    // Returned as an unmodifiable copy, because the copy button and the list both read it.
    return List.copyOf(result);
  }

  static Component text(final String key, final Object... args) {
    return Component.m_237110_("raltelor.composition." + key, args);
  }

  /**
   * Delegates to ConversionScreen.safe so all three screens clean text the same way.
   */
  private static String safe(final String value) {
    return ConversionScreen.safe(value);
  }

  @Override
  public void m_6574_(final Minecraft minecraft, final int width, final int height) {
    // Saves the focused child's position before the superclass call, so the rebuild can restore
    // it.
    focusIndex = m_6702_().indexOf(m_7222_());
    super.m_6574_(minecraft, width, height);
  }

  @Override
  public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY,
      final float delta) {
    m_280273_(graphics);
    graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 7, 0xFFFFFF);
    // Unlike the cohort screen, any progress the controller reports is shown; with stage load, 3
    // done and a total of -1 it reads load 3/?.
    final String progress = owner.controller().snapshot().progress()
        .map(value -> value.stage() + " " + value.completed()
            + (value.total() < 0L ? "/?" : "/" + value.total()))
        .orElse(notice);
    graphics.m_280488_(f_96547_, f_96547_.m_92834_(safe(progress), Math.max(20, f_96543_ - 16)),
        8, 20, 0xCCCCCC);
    // Backdrop matching the list band from y 34 to height-36.
    graphics.m_280509_(8, 34, f_96543_ - 8, f_96544_ - 36, 0x88000000);
    super.m_88315_(graphics, mouseX, mouseY, delta);
  }

  @Override
  public boolean m_7933_(final int key, final int scanCode, final int modifiers) {
    // The paging and Home or End keys act only while the list has focus; otherwise the keys go to
    // the superclass.
    if (m_7222_() == lines) {
      // Page Down moves forward and Page Up back by the screen height minus 85, never less than 12.
      if (key == GLFW.GLFW_KEY_PAGE_DOWN || key == GLFW.GLFW_KEY_PAGE_UP) {
        lines.m_93410_(lines.m_93517_()
            + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * Math.max(12, f_96544_ - 85));
        return true;
      }
      if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
        lines.m_93410_(key == GLFW.GLFW_KEY_HOME ? 0.0D : lines.m_93518_());
        return true;
      }
    }
    return super.m_7933_(key, scanCode, modifiers);
  }

  @Override
  public void m_7379_() {
    // Set before returning to the owner, so the removal hook that follows keeps the session open.
    returning = true;
    owner.returnFromChild();
  }

  @Override
  public void m_7861_() {
    // Any other removal ends the owner's session.
    if (!returning) {
      owner.closeSession();
    }
  }

  @OnlyIn(Dist.CLIENT)
  private final class Lines extends ObjectSelectionList<Line> {

    private Lines() {
      // Same geometry as the cohort list: 16 narrower than the screen, y 34 to height-36, 12-pixel
      // rows.
      super(CompositionScreen.this.f_96541_, CompositionScreen.this.f_96543_ - 16,
          CompositionScreen.this.f_96544_, 34, CompositionScreen.this.f_96544_ - 36, 12);
      m_93488_(false);
      m_93496_(false);
    }

    @Override
    public int m_5759_() {
      // Rows are 14 narrower than the list.
      return f_93388_ - 14;
    }

    @Override
    protected int m_5756_() {
      return getRight() - 6;
    }

    /**
     * Rebuilds the rows from scratch: it clears the selection and entries, then splits each
     * paragraph into the longest prefixes that fit the row width less 10, with 30 as the smallest
     * width.
     */
    private void update(final List<String> paragraphs) {
      final double scroll = m_93517_();
      m_7522_(null);
      m_93516_();
      m_6987_(null);
      int count = 0;
      for (final String paragraph : paragraphs) {
        for (String remaining = paragraph; !remaining.isEmpty(); ) {
          // At most 1024 rows of text; the 1025th attempt adds the limit row, restores the scroll
          // and returns.
          if (count++ >= 1024) {
            m_7085_(new Line(HistoryScreen.text("display_limit").getString()));
            m_93410_(scroll);
            return;
          }
          final String line = CompositionScreen.this.f_96547_.m_92834_(remaining,
              Math.max(30, m_5759_() - 10));
          // A piece that can't fit even one character yields an empty prefix, so the limit row
          // ends the loop here.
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
      graphics.m_280488_(CompositionScreen.this.f_96547_, value, x + 3, y + 2, 0xDDDDDD);
    }

    @Override
    public boolean m_6375_(final double x, final double y, final int button) {
      // Only the left mouse button selects a row; other buttons return false.
      if (button != 0) {
        return false;
      }
      CompositionScreen.this.lines.m_7522_(this);
      return true;
    }
  }
}
