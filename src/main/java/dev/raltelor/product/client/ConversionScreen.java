/*
 * Lets the player browse the inventory entries reported by a ConversionController, check
 * conversion candidates, and queue, inspect, cancel and apply conversion jobs across two tabs that
 * share one row list. The widget-building override recreates every widget from values saved in
 * fields. update() compares a signature string of controller and screen state against rowSignature
 * to decide when the rows must be rebuilt, so setting rowSignature to "" anywhere forces a rebuild
 * on the next update. Child screens are opened through showChild, which keeps the controller open;
 * leaving any other way closes it.
 */
package dev.raltelor.product.client;

import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.InventoryResult;
import dev.raltelor.product.controller.CohortInspectionView;
import dev.raltelor.product.controller.ConversionController;
import dev.raltelor.product.controller.InventoryKind;
import dev.raltelor.product.controller.JobPathKind;
import dev.raltelor.product.controller.JobState;
import dev.raltelor.product.controller.JobView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class ConversionScreen extends Screen {
	/**
	 * Selects which list the shared rows widget shows; each tab keeps its own scroll position in
	 * inputScroll or jobsScroll.
	 */
	private enum Tab {
		INPUT,
		JOBS
	}

	private final Screen parent;
	private final ConversionController controller;
	/**
	 * Input keys the user has checked, in insertion order; toggle and the Ctrl+A handler keep its
	 * size at or below MAX_JOBS.
	 */
	private final Set<String> checked = new LinkedHashSet<>();
	/**
	 * Buttons by translation key, refilled on every rebuild so update() can reach each button by
	 * its key.
	 */
	private final Map<String, Button> buttons = new HashMap<>();
	/**
	 * Gives each focusable widget a stable name so focus can be restored by name after the widgets
	 * are recreated.
	 */
	private final Map<GuiEventListener, String> focusNames = new HashMap<>();
	private EditBox mappingPath, search;
	private ConversionEntryList rows;
	private Tab tab = Tab.INPUT;
	/**
	 * Text, cursor and focus values live here because the widgets holding them are discarded on
	 * each rebuild; rowSignature is the signature the current rows were built from.
	 */
	private String mappingValue = "", searchValue = "", focusName = "search", rowSignature = "", notice = "";
	private double inputScroll, jobsScroll;
	private int mappingCursor, searchCursor;
	/**
	 * started limits the automatic refresh to the first build; childNavigation tells the leave
	 * hook not to close the controller.
	 */
	private boolean started, childNavigation;
	private TransactionScreen transactions;
	private HistoryScreen history;

	public ConversionScreen(Screen parent, Path gameDir) {
		super(Component.m_237115_("raltelor.screen.title"));
		this.parent = parent;
		controller = new ConversionController(gameDir);
	}

	public boolean isStopped() {
		return controller.isStopped();
	}

	ConversionController controller() {
		return controller;
	}

	/**
	 * Before new widgets replace the old ones, copies out the edit-box text and cursors and the
	 * list scroll, then clears both maps so they refer only to the new widgets.
	 */
	@Override
	protected void m_7856_() {
		if (mappingPath != null) {
			mappingValue = mappingPath.m_94155_();
			mappingCursor = mappingPath.m_94207_();
		}
		if (search != null) {
			searchValue = search.m_94155_();
			searchCursor = search.m_94207_();
		}
		if (rows != null) rememberScroll();
		buttons.clear();
		focusNames.clear();

		// Four buttons share the width minus three 4-pixel gaps; a 336-pixel-wide screen gives
		// width 320 and tabWidth (320 - 12) / 4 = 77.
		int margin = 8, width = f_96543_ - margin * 2;
		int tabWidth = (width - 12) / 4;
		button("tab_input", margin, 29, tabWidth, () -> changeTab(Tab.INPUT));
		button("tab_jobs", margin + tabWidth + 4, 29, tabWidth, () -> changeTab(Tab.JOBS))
			.m_93666_(text("tab_jobs_compact"));
		buttons.get("tab_jobs").m_257544_(Tooltip.m_257550_(text("tab_jobs")));
		button("history", margin + (tabWidth + 4) * 2, 29, tabWidth, () -> {
			if (history == null) history = new HistoryScreen(this);
			showChild(history);
		}).m_257544_(Tooltip.m_257550_(HistoryScreen.text("details_warning")));
		button("refresh", margin + (tabWidth + 4) * 3, 29, tabWidth, () -> {
			notice = "";
			if (controller.refresh()) rowSignature = "";
		});

		search = m_142416_(new EditBox(f_96547_, margin, 53, width, 18, text("search")));
		search.m_94199_(128);
		search.m_94144_(searchValue);
		search.m_94196_(searchCursor);
		search.m_257771_(text("search_hint"));
		// Each edit clears the signature so the filtered rows rebuild, and scrolls the list back
		// to the top.
		search.m_94151_(value -> {
			searchValue = value;
			rowSignature = "";
			if (rows != null) rows.m_93410_(0);
		});
		focusNames.put(search, "search");

		mappingPath = m_142416_(new EditBox(f_96547_, margin, 76, width - 168, 18, text("mapping")));
		// Both previews read mappingValue, the live text of the mapping box, rather than a
		// committed value.
		button("composition_preview", margin + width - 164, 75, 88, () ->
			showChild(new CompositionScreen(this, mappingValue)))
			.m_257544_(Tooltip.m_257550_(CompositionScreen.text("warning")));
		button("cohort_preview", margin + width - 72, 75, 72, () ->
			showChild(new CohortScreen(this, cohortSelection(controller.snapshot()), mappingValue)))
			.m_257544_(Tooltip.m_257550_(CohortScreen.text("selection_hint")));
		mappingPath.m_94199_(4096);
		mappingPath.m_94144_(mappingValue);
		mappingPath.m_94196_(mappingCursor);
		mappingPath.m_257771_(text("mapping_hint"));
		mappingPath.m_257544_(Tooltip.m_257550_(text("mapping_details")));
		mappingPath.m_94151_(value -> mappingValue = value);
		focusNames.put(mappingPath, "mapping");

		// The list spans from y 110 to 62 pixels above the bottom, leaving room for the two button
		// rows and the message line.
		rows = m_142416_(new ConversionEntryList(f_96541_, width, f_96544_, 110, f_96544_ - 62));
		rows.m_93507_(margin);
		focusNames.put(rows, "rows");

		int buttonWidth = (width - 12) / 4;
		button("analyze", margin, f_96544_ - 56, buttonWidth, () -> {
			notice = "";
			if (controller.analyzeSelected()) changeTab(Tab.JOBS);
		});
		button("convert", margin + buttonWidth + 4, f_96544_ - 56, buttonWidth, this::enqueueChecked);
		button("details", margin + (buttonWidth + 4) * 2, f_96544_ - 56, buttonWidth, this::showDetails);
		button("apply", margin + (buttonWidth + 4) * 3, f_96544_ - 56, buttonWidth, this::confirmApply);
		button("open_input", margin, f_96544_ - 30, buttonWidth, this::openInput);
		// Cancels the selected job when there is one, otherwise asks the controller for a general
		// cancel; the notice reports whether the request was accepted.
		button("cancel", margin + buttonWidth + 4, f_96544_ - 30, buttonWidth, () -> {
			Optional<JobView> selected = controller.selectedJob();
			boolean cancelled = selected.isPresent()
				? controller.cancelJob(selected.orElseThrow().id()) : controller.cancel();
			notice = text(cancelled ? "cancel_requested" : "cancel_unavailable").getString();
		});
		button("clear_finished", margin + (buttonWidth + 4) * 2, f_96544_ - 30, buttonWidth, () -> {
			controller.clearFinished();
			rowSignature = "";
		}).m_257544_(Tooltip.m_257550_(text("clear_finished_hint")));
		Button back = m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
			.m_252987_(margin + (buttonWidth + 4) * 3, f_96544_ - 30, buttonWidth, 20).m_253136_());
		focusNames.put(back, "back");

		// The controller is refreshed only on the first build, not on later rebuilds such as
		// resizes.
		if (!started) {
			started = true;
			controller.refresh();
		}
		// A cleared signature makes update() fill the new list; then the current tab's saved
		// scroll is restored and focus returns to the widget named by focusName.
		rowSignature = "";
		update();
		rows.m_93410_(tab == Tab.INPUT ? inputScroll : jobsScroll);
		focusNames.entrySet().stream().filter(entry -> entry.getValue().equals(focusName)).findFirst()
			.ifPresent(entry -> m_264313_(entry.getKey()));
	}

	/**
	 * Creates a button whose label comes from the key and registers it under that key in both
	 * maps.
	 */
	private Button button(String key, int x, int y, int width, Runnable action) {
		Button created = m_142416_(Button.m_253074_(text(key), button -> action.run())
			.m_252987_(x, y, width, 20).m_253136_());
		buttons.put(key, created);
		focusNames.put(created, key);
		return created;
	}

	/**
	 * Saves the outgoing tab's scroll before switching and clears the signature so the other tab's
	 * rows are built.
	 */
	private void changeTab(Tab target) {
		if (tab == target) return;
		rememberScroll();
		tab = target;
		rowSignature = "";
		update();
		rows.m_93410_(tab == Tab.INPUT ? inputScroll : jobsScroll);
	}

	private void rememberScroll() {
		if (tab == Tab.INPUT) inputScroll = rows.m_93517_();
		else jobsScroll = rows.m_93517_();
	}

	/**
	 * Records the focused widget's name before super rebuilds the widgets; a focused widget
	 * without a name keeps the previous focusName.
	 */
	@Override
	public void m_6574_(Minecraft minecraft, int width, int height) {
		focusName = focusNames.getOrDefault(m_7222_(), focusName);
		super.m_6574_(minecraft, width, height);
	}

	/**
	 * Advances both edit boxes, records the current focus name, then reconciles the rows and
	 * button states with the controller.
	 */
	@Override
	public void m_86600_() {
		search.m_94120_();
		mappingPath.m_94120_();
		focusName = focusNames.getOrDefault(m_7222_(), focusName);
		update();
	}

	private void update() {
		ConversionController.View snapshot = controller.snapshot();
		List<JobView> jobs = controller.jobs();
		Set<String> currentInputs = new LinkedHashSet<>();
		snapshot.entries().stream()
			.filter(entry -> ConversionController.classify(entry) == InventoryKind.CANDIDATE)
			.forEach(entry -> currentInputs.add(inputKey(entry)));
		// Because a key contains the SHA-256, an input that disappeared, changed content or
		// stopped being a candidate loses its check here.
		checked.retainAll(currentInputs);

		// The signature covers the tab, filter, checks, selection, every entry's key and kind,
		// every job's id and status, and the selected job; any difference triggers a rebuild.
		String signature = tab + "|" + searchValue + "|" + checked + "|" + snapshot.selected()
			+ "|" + snapshot.entries().stream()
			.map(entry -> inputKey(entry) + ConversionController.classify(entry)).toList()
			+ jobs.stream().map(job -> job.id() + ":" + job.status()).toList()
			+ controller.selectedJob().map(job -> job.id().toString()).orElse("");
		if (!signature.equals(rowSignature)) {
			rowSignature = signature;
			List<ConversionEntryList.RowModel> models = new ArrayList<>();
			String selected;
			if (tab == Tab.INPUT) {
				selected = snapshot.selection().map(ConversionScreen::inputKey).orElse("");
				for (int index = 0; index < snapshot.entries().size(); index++) {
					InventoryResult.Entry entry = snapshot.entries().get(index);
					if (!matches(entry)) continue;
					// Captures the index into the full, unfiltered entry list, which
					// controller.select expects.
					int observedIndex = index;
					InventoryKind kind = ConversionController.classify(entry);
					// Joins up to four non-blank mod display names with commas; the title shows
					// them only when at least one exists.
					String key = inputKey(entry), mods = entry.mods().stream().limit(4L)
						.map(mod -> safe(mod.displayName())).filter(name -> !name.isBlank())
						.reduce((first, second) -> first + ", " + second).orElse("");
					String title = safe(entry.path().getFileName().toString() + (mods.isBlank() ? "" : " | " + mods));
					String status = entry.sourceProfile() + " | " + entry.fingerprint()
						.map(fingerprint -> fingerprint.sizeBytes() + " bytes")
						.orElse(text("size_unknown").getString());
					String tooltip = entry.fingerprint()
						.map(fingerprint -> "SHA-256: " + fingerprint.sha256())
						.orElse(text("hash_unknown").getString());
					// Input rows carry their checked state and a second action that toggles the
					// check; only candidates get the candidate colour.
					models.add(new ConversionEntryList.RowModel(key, title,
						identities(entry) + " | " + inventoryText(kind).getString(), status, tooltip, true,
						checked.contains(key), kind == InventoryKind.CANDIDATE,
						kind == InventoryKind.CANDIDATE ? 0xD6EDFF : 0xE8C59D,
						() -> controller.select(observedIndex), () -> toggle(entry)));
				}
			} else {
				selected = controller.selectedJob().map(job -> job.id().toString()).orElse("");
				for (JobView job : jobs) {
					if (!matches(job)) continue;
					// A job's status text is its error code, else PENDING_RESTART once installed,
					// else STAGED when an artifact exists, else empty.
					models.add(new ConversionEntryList.RowModel(job.id().toString(), safe(job.displayName()),
						Component.m_237115_(job.summaryKey()).getString() + " | "
							+ job.id().toString().substring(0, 8),
						safe(job.input().getFileName().toString()), job.error()
							.map(error -> error.code())
							.orElse(job.installed().isPresent() ? "PENDING_RESTART"
								: job.artifact().isPresent() ? "STAGED" : ""), false, false, true,
						job.error().isPresent() ? 0xFFD2A0 : 0xD6EDFF,
						() -> controller.selectJob(job.id()), () -> showJobDetails(job.id())));
				}
			}
			rows.rows(models, selected);
		}

		Optional<JobView> selectedJob = controller.selectedJob();
		buttons.get("tab_input").f_93623_ = tab != Tab.INPUT;
		buttons.get("tab_jobs").f_93623_ = tab != Tab.JOBS;
		buttons.get("refresh").f_93623_ = !snapshot.busy();
		buttons.get("history").f_93623_ = !controller.isInstalling();
		buttons.get("composition_preview").f_93623_ = tab == Tab.INPUT && !snapshot.busy()
			&& snapshot.selection().filter(entry -> matches(entry)
			&& ConversionController.classify(entry) == InventoryKind.CANDIDATE).isPresent();
		// Cohort preview needs between 1 and CohortInspectionView.MAX_INPUTS checked inputs.
		int cohortChecked = cohortSelection(snapshot).size();
		buttons.get("cohort_preview").f_93623_ = tab == Tab.INPUT && !snapshot.busy()
			&& cohortChecked > 0 && cohortChecked <= CohortInspectionView.MAX_INPUTS;
		buttons.get("analyze").f_93623_ = tab == Tab.INPUT && !snapshot.busy()
			&& snapshot.selection().filter(entry -> matches(entry) && entry.fingerprint().isPresent()
			&& entry.error().isEmpty()).isPresent();
		// Convert needs room under MAX_JOBS for another job and a non-empty conversion selection.
		buttons.get("convert").f_93623_ = tab == Tab.INPUT && jobs.size() < ConversionController.MAX_JOBS
			&& !conversionSelection(snapshot).isEmpty();
		buttons.get("details").f_93623_ = controller.globalError().isPresent() || (tab == Tab.INPUT
			? snapshot.selection().filter(this::matches).isPresent()
			: selectedJob.filter(this::matches).isPresent());
		buttons.get("apply").f_93623_ = !snapshot.busy();
		buttons.get("apply").m_257544_(Tooltip.m_257550_(TransactionScreen.text("entry_hint")));
		// A queued job can always be cancelled; a running one only when canCancel allows it. With
		// no job selected, cancelling needs busy inventory work that can be cancelled.
		buttons.get("cancel").f_93623_ = selectedJob
			.map(job -> job.status() == JobState.QUEUED
				|| ((job.status() == JobState.ANALYZING || job.status() == JobState.CONVERTING)
				&& controller.canCancel()))
			.orElse(snapshot.busy() && controller.canCancel());
		buttons.get("clear_finished").f_93623_ = jobs.stream().anyMatch(job -> terminal(job.status()));
	}

	/**
	 * Unchecks a checked key; otherwise adds it unless MAX_JOBS is already reached, in which case
	 * a notice is shown and the set is unchanged.
	 */
	private void toggle(InventoryResult.Entry entry) {
		if (ConversionController.classify(entry) != InventoryKind.CANDIDATE) return;
		String key = inputKey(entry);
		if (!checked.remove(key)) {
			if (checked.size() == ConversionController.MAX_JOBS) {
				notice = text("selection_limit").getString();
				return;
			}
			checked.add(key);
		}
		rowSignature = "";
	}

	/**
	 * Returns indices of checked candidates. The selected-entry fallback applies only when nothing
	 * is checked: with nothing checked and a visible candidate selected, it returns just
	 * snapshot.selected(). Stale checks yield an empty list instead.
	 */
	private List<Integer> conversionSelection(ConversionController.View snapshot) {
		List<Integer> indices = new ArrayList<>();
		for (int index = 0; index < snapshot.entries().size(); index++) {
			InventoryResult.Entry entry = snapshot.entries().get(index);
			if (ConversionController.classify(entry) == InventoryKind.CANDIDATE
				&& checked.contains(inputKey(entry))) indices.add(index);
		}
		if (indices.isEmpty() && checked.isEmpty() && snapshot.selection()
			.filter(entry -> matches(entry)
				&& ConversionController.classify(entry) == InventoryKind.CANDIDATE).isPresent())
			indices.add(snapshot.selected());
		return indices;
	}

	/**
	 * Ignores the search filter, so checked inputs hidden by the filter still count.
	 */
	private List<InventoryResult.Entry> cohortSelection(ConversionController.View snapshot) {
		return snapshot.entries().stream().filter(entry -> checked.contains(inputKey(entry))).toList();
	}

	/**
	 * On success the checks are cleared and the jobs tab shown; a refused request keeps the checks
	 * so the user can adjust them.
	 */
	private void enqueueChecked() {
		List<Integer> indices = conversionSelection(controller.snapshot());
		if (controller.enqueue(indices, mappingValue)) {
			checked.clear();
			notice = "";
			changeTab(Tab.JOBS);
		} else {
			notice = text("queue_refused").getString();
		}
	}

	/**
	 * A global error takes precedence; otherwise details follow the tab, the selected job or the
	 * selected inventory entry.
	 */
	private void showDetails() {
		if (controller.globalError().isPresent()) {
			showChild(new JobDetailsScreen(this, Optional.empty(), Optional.empty()));
		} else if (tab == Tab.JOBS) {
			controller.selectedJob().ifPresent(job -> showJobDetails(job.id()));
		} else {
			controller.snapshot().selection()
				.ifPresent(entry -> showChild(new JobDetailsScreen(this, Optional.empty(), Optional.of(entry))));
		}
	}

	private void showJobDetails(UUID id) {
		showChild(new JobDetailsScreen(this, Optional.of(id), Optional.empty()));
	}

	private void confirmApply() {
		notice = "";
		if (transactions == null) transactions = new TransactionScreen(this);
		showChild(transactions);
	}

	/**
	 * Sets the flag before switching so the leave hook keeps the controller open for the child.
	 */
	void showChild(Screen child) {
		childNavigation = true;
		f_96541_.m_91152_(child);
	}

	void returnFromChild() {
		childNavigation = false;
		f_96541_.m_91152_(this);
	}

	void closeSession() {
		controller.close();
	}

	/**
	 * Reports whether a screen belongs to this session: this screen, an owned detail, composition
	 * or cohort screen, or anything the history or transaction screens own.
	 */
	boolean owns(Screen screen) {
		return screen == this || screen instanceof JobDetailsScreen details && details.isOwnedBy(this)
			|| screen instanceof CompositionScreen composition && composition.isOwnedBy(this)
			|| screen instanceof CohortScreen cohort && cohort.isOwnedBy(this)
			|| history != null && history.owns(screen)
			|| transactions != null && transactions.owns(screen);
	}

	private void openInput() {
		// The outcome callback may arrive later, so it is passed to execute, which writes the
		// notice on the client thread; a false return means the request was not started.
		if (!controller.openInput(path -> Util.m_137581_().m_137644_(path.toFile()), outcome ->
			f_96541_.execute(() -> notice = outcome.error()
				.map(error -> error.code() + ": " + safe(error.message()))
				.orElse(text("open_requested").getString())))) {
			notice = text("open_unavailable").getString();
		}
	}

	void openJobPath(UUID id, JobPathKind kind, Consumer<String> status) {
		// Same flow as openInput, but the outcome text goes to the caller's status consumer.
		if (!controller.openJobPath(id, kind, path -> Util.m_137581_().m_137644_(path.toFile()),
			outcome -> f_96541_.execute(() -> status.accept(outcome.error()
				.map(error -> error.code() + ": " + safe(error.message()))
				.orElse(text("open_requested").getString()))))) {
			status.accept(text("open_unavailable").getString());
		}
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		m_280273_(graphics);
		ConversionController.View snapshot = controller.snapshot();
		graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 5, 0xFFFFFF);
		graphics.m_280137_(f_96547_, fit(text("input_short").getString(), f_96543_ - 16),
			f_96543_ / 2, 17, 0xAAAAAA);
		String count = tab == Tab.INPUT
			? Component.m_237110_("raltelor.screen.inventory_count", snapshot.entries().size(),
			checked.size()).getString()
			: Component.m_237110_("raltelor.screen.jobs_count", controller.jobs().size()).getString();
		if (snapshot.inventoryTruncated() && tab == Tab.INPUT) count += " | " + text("inventory_truncated").getString();
		graphics.m_280488_(f_96547_, fit(count, f_96543_ - 16), 8, 98, 0xCCCCCC);

		// The backdrop is filled before super draws the widgets, so the rows appear on top of it.
		graphics.m_280509_(8, 110, f_96543_ - 8, f_96544_ - 62, 0x77000000);
		super.m_88315_(graphics, mouseX, mouseY, delta);
		if (rows.m_6702_().isEmpty()) {
			graphics.m_280137_(f_96547_, fit(text("no_matches").getString(), f_96543_ - 30),
				f_96543_ / 2, 119, 0xAAAAAA);
		}

		Optional<EngineError> error = controller.globalError();
		Optional<JobView> selectedJob = controller.selectedJob();
		// The message line shows a global error first, then any notice, then the selected job's
		// progress or error, then inventory progress, and finally the help text. A negative total
		// prints as "/?".
		String message = error.map(engineError -> "SCREEN ERROR: " + engineError.code() + ": "
				+ safe(engineError.message())).orElse(notice);
		if (message.isBlank()) {
			message = selectedJob.map(job -> Component.m_237115_(job.summaryKey()).getString()
					+ job.error().map(engineError -> " | " + engineError.code() + ": " + safe(engineError.message()))
					.orElseGet(() -> job.progress().map(progress -> " | " + progress.stage() + " "
						+ progress.completed() + (progress.total() < 0L ? "/?" : "/" + progress.total())).orElse("")))
				.orElseGet(() -> snapshot.progress().map(progress -> progress.stage() + " " + progress.completed()
						+ (progress.total() < 0L ? "/?" : "/" + progress.total()) + " | " + safe(progress.detail()))
					.orElse(text("selection_help").getString()));
		}
		graphics.m_280488_(f_96547_, fit(message, f_96543_ - 16), 8, f_96544_ - 9,
			error.isEmpty() && selectedJob.flatMap(JobView::error).isEmpty() ? 0xAAAAAA : 0xFFD2A0);
		// Row descriptions show as tooltips only while the pointer is within the list's vertical
		// bounds.
		if (mouseY >= rows.getTop() && mouseY <= rows.getBottom()) {
			rows.hoveredDescription().ifPresent(description -> graphics.m_280557_(f_96547_, description, mouseX, mouseY));
		}
	}

	@Override
	public boolean m_7933_(int key, int scanCode, int modifiers) {
		// Ctrl+A checks every visible candidate, up to the queue limit
		if (tab == Tab.INPUT && m_7222_() == rows && m_96637_() && key == GLFW.GLFW_KEY_A) {
			// Replaces the existing checks rather than adding to them, so hidden or surplus inputs
			// are unchecked.
			checked.clear();
			for (InventoryResult.Entry entry : controller.snapshot().entries()) {
				if (checked.size() == ConversionController.MAX_JOBS) break;
				if (matches(entry) && ConversionController.classify(entry) == InventoryKind.CANDIDATE)
					checked.add(inputKey(entry));
			}
			rowSignature = "";
			return true;
		}
		return super.m_7933_(key, scanCode, modifiers);
	}

	@Override
	public void m_7379_() {
		// Leaving is refused while an install runs; the notice explains why.
		if (controller.isInstalling()) {
			notice = TransactionScreen.text("busy").getString();
			return;
		}
		controller.close();
		f_96541_.m_91152_(parent);
	}

	@Override
	public void m_7861_() {
		// Any departure other than showChild, for example to the parent, closes the controller.
		if (!childNavigation) controller.close();
	}

	private boolean matches(InventoryResult.Entry entry) {
		// Case-insensitive substring match over file name, mod identities and mod display names; a
		// blank filter matches everything.
		String filter = searchValue.strip().toLowerCase(Locale.ROOT);
		return filter.isEmpty() || (entry.path().getFileName() + " " + identities(entry) + " "
			+ entry.mods().stream().map(mod -> mod.displayName()).toList()).toLowerCase(Locale.ROOT)
			.contains(filter);
	}

	private boolean matches(JobView job) {
		// Jobs match on display name, input file name or status name.
		String filter = searchValue.strip().toLowerCase(Locale.ROOT);
		return filter.isEmpty() || (job.displayName() + " " + job.input().getFileName() + " "
			+ job.status()).toLowerCase(Locale.ROOT).contains(filter);
	}

	private static String inputKey(InventoryResult.Entry entry) {
		// Entries without a fingerprint share the "invalid" suffix, so only their path tells them
		// apart.
		return entry.path() + "|" + entry.fingerprint().map(fingerprint -> fingerprint.sha256()).orElse("invalid");
	}

	static String identities(InventoryResult.Entry entry) {
		// Lists up to four "modId version" pairs, or "?" when the entry has no mods.
		return safe(entry.mods().stream().limit(4).map(mod -> mod.modId() + " " + mod.version())
			.reduce((first, second) -> first + ", " + second).orElse("?"));
	}

	static Component inventoryText(InventoryKind kind) {
		return Component.m_237115_("raltelor.inventory." + kind.name().toLowerCase(Locale.ROOT));
	}

	static Component text(String key) {
		return Component.m_237115_("raltelor.screen." + key);
	}

	static String safe(String text) {
		return ConversionController.safeText(text);
	}

	private String fit(String text, int width) {
		// Trims to at least 20 pixels so very narrow screens still show some text.
		return f_96547_.m_92834_(safe(text), Math.max(20, width));
	}

	/**
	 * The states counted by the clear_finished button; a job in any other state keeps it disabled.
	 */
	private static boolean terminal(JobState state) {
		return state == JobState.ANALYZED || state == JobState.CONVERTED
			|| state == JobState.BLOCKED || state == JobState.FAILED
			|| state == JobState.CANCELLED || state == JobState.PENDING_RESTART;
	}
}
