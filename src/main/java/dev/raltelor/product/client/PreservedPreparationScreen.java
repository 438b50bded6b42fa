/*
 * Drives preparation of a preserved install across three pages: the input page holds original and
 * candidate paths with their hashes, the data page holds the data path and hash, and the result
 * page holds a scrolling list of status lines. Widgets are rebuilt whenever the page or window
 * size changes. Typed text lives in the form, and cursor positions, focus and list scroll are
 * saved before each rebuild and restored after it. Each tick republishes the session and calls
 * update, which enables or disables buttons from the controller's busy state and refills the
 * result list only when its text changes. A successful "use" hands the prepared selection to the
 * owner.
 */
package dev.raltelor.product.client;

import dev.raltelor.product.controller.ConversionController;
import dev.raltelor.product.controller.PreservedInstallSelection;
import dev.raltelor.product.controller.PreservedPreparationForm;
import dev.raltelor.product.controller.PreservedPreparationView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class PreservedPreparationScreen extends Screen {

    /**
     * The tab row is built from values(), so each constant's ordinal sets the column of its tab
     * button.
     */
    private enum Page { INPUT, DATA, RESULT }

    private final PreservedDeveloperScreen owner;
    private final PreservedPreparationForm form = new PreservedPreparationForm();
    /**
     * Holds only the edit boxes of the page currently shown; it is cleared on every rebuild and
     * refilled by field.
     */
    private final Map<PreservedPreparationForm.Field, EditBox> fields = new EnumMap<>(PreservedPreparationForm.Field.class);
    /**
     * Keeps caret positions across rebuilds, so a box recreated when its page returns gets its old
     * cursor back.
     */
    private final Map<PreservedPreparationForm.Field, Integer> cursors = new EnumMap<>(PreservedPreparationForm.Field.class);
    private Page page = Page.INPUT;
    private Button mode;
    private Button prepare;
    private Button cancel;
    private Button use;
    private Lines lines;
    /**
     * Set when leaving toward the owner through back or use, so the removal hook does not close
     * the owner's session; reset at the start of each rebuild.
     */
    private boolean returning;
    /**
     * Index into the child widget list, captured before a resize and zeroed on a page change, then
     * reapplied (clamped) at the end of the rebuild.
     */
    private int focus;
    private String notice = "";
    /**
     * The last joined text pushed into the result list; it is emptied on rebuild so the new list
     * is filled on the first update.
     */
    private String signature = "";

    PreservedPreparationScreen(PreservedDeveloperScreen owner) {
        super(text("title"));
        this.owner = owner;
    }

    /**
     * Page and field enum names are also used as keys, e.g. Field.ORIGINAL resolves to
     * "raltelor.preparation.ORIGINAL".
     */
    static Component text(String key, Object... arguments) {
        return Component.m_237110_("raltelor.preparation." + key, arguments);
    }

    private ConversionController controller() {
        return owner.controller();
    }

    private boolean busy() {
        return controller().snapshot().busy();
    }

    /**
     * Must run before the edit boxes are dropped, which is why both the rebuild and changePage
     * call it first.
     */
    private void saveCursors() {
        fields.forEach((field, edit) -> cursors.put(field, Integer.valueOf(edit.m_94207_())));
    }

    @Override
    protected void m_7856_() {
        returning = false;
        saveCursors();
        // The old list's scroll offset is read before lines is nulled and reapplied after update
        // has filled the new list.
        double scroll = lines == null ? 0.0 : lines.m_93517_();
        fields.clear();
        lines = null;
        mode = null;
        // For a width of 324, wide is 100, so the tabs sit at x 8, 112 and 216; columnWidth is
        // 150, so the second column starts at 166 and ends at 316.
        int wide = (this.f_96543_ - 24) / 3;
        int columnWidth = (this.f_96543_ - 24) / 2;
        for (Page value : Page.values()) {
            m_142416_(Button.m_253074_(text(value.name()), button -> changePage(value))
                    .m_252987_(8 + (wide + 4) * value.ordinal(), 33, wide, 20).m_253136_());
        }
        if (page == Page.INPUT) {
            field(PreservedPreparationForm.Field.ORIGINAL, 8, 72, columnWidth);
            field(PreservedPreparationForm.Field.ORIGINAL_HASH, 16 + columnWidth, 72, columnWidth);
            field(PreservedPreparationForm.Field.CANDIDATE, 8, 111, columnWidth);
            field(PreservedPreparationForm.Field.CANDIDATE_HASH, 16 + columnWidth, 111, columnWidth);
            // Flips between converting and using an existing candidate; update relabels this
            // button and locks the candidate boxes while convert is on.
            mode = m_142416_(Button.m_253074_(text(form.convert() ? "convert" : "existing"), button -> {
                form.convert(!form.convert());
                update();
            }).m_252987_(8, 136, this.f_96543_ - 16, 20).m_253136_());
        } else if (page == Page.DATA) {
            field(PreservedPreparationForm.Field.DATA, 8, 76, this.f_96543_ - 16);
            field(PreservedPreparationForm.Field.DATA_HASH, 8, 115, this.f_96543_ - 16);
        } else {
            // Only the result page has the list; on the other pages lines stays null, and update
            // and the key handler check for that.
            lines = m_142416_(new Lines());
            lines.m_93507_(8);
        }
        prepare = m_142416_(Button.m_253074_(text("prepare"), button -> prepare())
                .m_252987_(8, this.f_96544_ - 80, columnWidth, 20).m_253136_());
        cancel = m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"),
                        button -> notice = text(controller().cancel() ? "cancel_requested" : "refused").getString())
                .m_252987_(16 + columnWidth, this.f_96544_ - 80, columnWidth, 20).m_253136_());
        use = m_142416_(Button.m_253074_(text("use"), button -> {
            // An empty result from either consume or preparedSelection leaves the screen open with
            // a "refused" notice.
            Optional<PreservedInstallSelection> selection = form.consume(controller().preparation(), busy())
                    .flatMap(controller()::preparedSelection);
            if (selection.isEmpty()) {
                notice = text("refused").getString();
                return;
            }
            // Set before acceptPrepared, so if the owner replaces this screen its removal hook
            // leaves the session open.
            returning = true;
            owner.acceptPrepared(selection.orElseThrow());
        }).m_252987_(8, this.f_96544_ - 56, columnWidth, 20).m_253136_());
        // Copies the same lines the result page shows, joined by newlines, whatever page is
        // current.
        m_142416_(Button.m_253074_(PreservedDeveloperScreen.text("copy"),
                        button -> this.f_96541_.f_91068_.m_90911_(String.join("\n", details())))
                .m_252987_(16 + columnWidth, this.f_96544_ - 56, columnWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
                .m_252987_(8, this.f_96544_ - 32, this.f_96543_ - 16, 20).m_253136_());
        signature = "";
        update();
        if (lines != null) {
            // Applied after update so the list already has its rows; on an empty list the offset
            // could not be kept.
            lines.m_93410_(scroll);
        }
        // The index is clamped, so a stale focus of 9 on a page with 7 children picks index 6, and
        // -1 (nothing was focused) picks 0.
        m_264313_(m_6702_().get(Math.max(0, Math.min(focus, m_6702_().size() - 1))));
    }

    /**
     * Builds one labelled box with the field's length limit, its text from the form and its saved
     * cursor (0 if none).
     */
    private void field(PreservedPreparationForm.Field value, int x, int y, int width) {
        EditBox edit = m_142416_(new EditBox(this.f_96547_, x, y, width, 20,
                text(value.name())));
        edit.m_94199_(value.limit());
        edit.m_94144_(form.get(value));
        edit.m_94196_(cursors.getOrDefault(value, Integer.valueOf(0)).intValue());
        // The responder is attached after the initial text and cursor are set, so restoring them
        // neither writes back to the form nor clears the notice; later edits copy each change into
        // the form and drop any stale notice.
        edit.m_94151_(candidate -> {
            form.set(value, candidate);
            notice = "";
        });
        edit.m_257544_(Tooltip.m_257550_(text(value.name())));
        fields.put(value, edit);
    }

    /**
     * Cursors are saved first because the rebuild replaces every box; focus 0 puts focus on the
     * first child widget.
     */
    private void changePage(Page next) {
        saveCursors();
        page = next;
        focus = 0;
        m_232761_();
    }

    private void prepare() {
        // The session is published before the request is built and sent. Success stores the
        // operation id in the form and switches to the result page; refusal leaves a notice.
        owner.publishSession();
        try {
            Optional<UUID> operation = controller().preparePreserved(form.request());
            operation.ifPresent(form::submitted);
            notice = operation.isPresent() ? "" : text("refused").getString();
            if (operation.isPresent()) changePage(Page.RESULT);
        } catch (PreservedPreparationForm.InvalidField invalid) {
            notice = text("invalid", text(invalid.field().name()).getString()).getString();
            // The first four fields live on the input page, the rest on the data page.
            changePage(invalid.field().ordinal() < 4 ? Page.INPUT : Page.DATA);
            // This runs after changePage's rebuild, so fields already holds the new box for the
            // invalid field.
            m_7522_(fields.get(invalid.field()));
        }
    }

    @Override
    public void m_86600_() {
        // Each tick republishes the session, ticks the live edit boxes and refreshes widget
        // states.
        owner.publishSession();
        fields.values().forEach(EditBox::m_94120_);
        update();
    }

    private void update() {
        boolean busy = busy();
        prepare.f_93623_ = !busy;
        cancel.f_93623_ = controller().canCancel();
        use.f_93623_ = form.canUse(controller().preparation(), busy);
        if (mode != null) {
            mode.f_93623_ = !busy;
            mode.m_93666_(text(form.convert() ? "convert" : "existing"));
        }
        // Boxes are editable only while idle; in convert mode the candidate path and hash boxes
        // stay locked even then.
        fields.forEach((field, edit) -> edit.m_94186_(!busy && (!form.convert()
                || field != PreservedPreparationForm.Field.CANDIDATE
                && field != PreservedPreparationForm.Field.CANDIDATE_HASH)));
        if (lines != null) {
            String value = String.join("\n", details());
            // Refilling only on a change keeps the list from being cleared, and its focus and
            // selection reset, on every tick.
            if (!signature.equals(value)) {
                signature = value;
                lines.update(value);
            }
        }
    }

    /**
     * Builds the result text: warning, state, mode, operation, progress, form values, candidate,
     * admission, reports, error and a closing note, then the notice if one is set. Each line is
     * passed through PreservedDeveloperScreen.safe.
     */
    private List<String> details() {
        PreservedPreparationView view = controller().preparation();
        List<String> values = new ArrayList<>();
        values.add(text("warning").getString());
        values.add(text("state." + view.state()).getString());
        values.add(text(form.convert() ? "convert" : "existing").getString());
        view.operationId().ifPresent(value -> values.add("OPERATION: " + value));
        // A negative total is shown as "?", e.g. completed 3 with total -1 gives "(3/?)".
        view.progress().ifPresent(value -> values.add(value.stage() + ": " + value.detail()
                + " (" + value.completed() + "/"
                + (value.total() < 0L ? "?" : Long.valueOf(value.total())) + ")"));
        for (PreservedPreparationForm.Field field : PreservedPreparationForm.Field.values()) {
            // && binds tighter than ||, so every field is listed in existing mode while convert
            // mode leaves out the two candidate fields.
            if (!form.convert() || field != PreservedPreparationForm.Field.CANDIDATE
                    && field != PreservedPreparationForm.Field.CANDIDATE_HASH) {
                values.add(text(field.name()).getString() + ": " + form.get(field));
            }
        }
        view.candidate().ifPresent(value -> {
            values.add("CANDIDATE: " + value.path());
            values.add("SHA-256: " + value.sha256());
        });
        view.admission().ifPresent(value -> {
            values.add("ADMISSION: " + value.state());
            value.transaction().ifPresent(transaction -> values.add(transaction.toString()));
            value.planSha256().ifPresent(values::add);
        });
        // Copying into a TreeMap lists the reports sorted by name.
        new TreeMap<>(view.reports()).forEach((name, target) ->
                values.add(name + ": " + target));
        // The preparation's own error wins; the controller's global error is used only when there
        // is none.
        view.error().or(controller()::globalError).ifPresent(error -> {
            values.add(error.code());
            values.add(error.message());
            values.add(error.remediation());
        });
        values.add(text("separate_approval").getString());
        if (!notice.isBlank()) values.add(notice);
        return values.stream().map(PreservedDeveloperScreen::safe).toList();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // indexOf gives -1 when nothing is focused, which the rebuild clamps to 0.
        focus = m_6702_().indexOf(m_7222_());
        saveCursors();
        super.m_6574_(minecraft, width, height);
    }

    @Override
    public void m_7379_() {
        // Leaving while work runs asks the controller to cancel it before handing control back to
        // the owner.
        if (busy()) controller().cancel();
        returning = true;
        owner.returnFromPreparation();
    }

    @Override
    public void m_7861_() {
        // Any removal other than back or use ends the owner's session.
        if (!returning) owner.closeSession();
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Page keys scroll by the height minus 160, at least 12: height 240 gives 80 pixels and
        // height 150 gives 12. Home jumps to the top, End to the largest scroll.
        if (lines != null && m_7222_() == lines) {
            if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
                lines.m_93410_(lines.m_93517_()
                        + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * Math.max(12, this.f_96544_ - 160));
                return true;
            }
            if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                lines.m_93410_(key == GLFW.GLFW_KEY_HOME ? 0.0 : lines.m_93518_());
                return true;
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The field labels are drawn 10 pixels above each box and before the widgets; the notice
        // is drawn last, at the bottom edge.
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 6, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(text("warning").getString(),
                this.f_96543_ - 16), this.f_96543_ / 2, 20, 0xFFD2A0);
        fields.forEach((field, edit) -> graphics.m_280488_(this.f_96547_,
                this.f_96547_.m_92834_(text(field.name()).getString(), edit.m_5711_()),
                edit.m_252754_(), edit.m_252907_() - 10, 0xCCCCCC));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(
                PreservedDeveloperScreen.safe(notice), this.f_96543_ - 16), 8, this.f_96544_ - 10,
                0xD7C4AB);
    }

    @OnlyIn(Dist.CLIENT)
    private final class Lines extends ObjectSelectionList<Line> {
        Lines() {
            super(PreservedPreparationScreen.this.f_96541_, PreservedPreparationScreen.this.f_96543_ - 16,
                    PreservedPreparationScreen.this.f_96544_, 60, PreservedPreparationScreen.this.f_96544_ - 86, 12);
            m_93488_(false);
            m_93496_(false);
        }

        /**
         * Rows are 14 pixels narrower than the list, and the scrollbar sits 6 pixels inside its
         * right edge.
         */
        @Override public int m_5759_() { return this.f_93388_ - 14; }
        @Override protected int m_5756_() { return this.getRight() - 6; }

        void update(String value) {
            // Scroll is kept across the clear and refill, and focus and selection are dropped so
            // no removed row stays referenced.
            double scroll = m_93517_();
            m_7522_(null);
            m_93516_();
            m_6987_(null);
            // Wraps each paragraph into rows that fit the list width.
            for (String paragraph : value.split("\n", -1)) {
                String remaining = paragraph;
                do {
                    String segment = PreservedPreparationScreen.this.f_96547_.m_92834_(remaining,
                            Math.max(20, m_5759_() - 10));
                    m_7085_(new Line(segment));
                    // An empty segment ends the loop: an empty paragraph gives one blank row, and
                    // text too wide to fit even one character cannot loop forever.
                    remaining = segment.isEmpty() ? "" : remaining.substring(segment.length());
                } while (!remaining.isEmpty());
            }
            m_93410_(scroll);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private final class Line extends ObjectSelectionList.Entry<Line> {
        final String value;

        Line(String value) { this.value = value; }

        @Override public Component m_142172_() { return Component.m_237113_(value); }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int y, int x, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick) {
            graphics.m_280488_(PreservedPreparationScreen.this.f_96547_, value, x + 3, y + 2, 0xDDDDDD);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Only the left button selects a row, which gives the list focus so the page keys
            // apply to it.
            if (button != 0) return false;
            PreservedPreparationScreen.this.lines.m_7522_(this);
            return true;
        }
    }
}
