/*
 * Runs a client screen that walks a user through reviewing and confirming a preserved mod
 * installation or update, with all real work delegated to the ConversionController built in the
 * constructor. Field edits go into a PreservedDeveloperForm. review() asks the controller for a
 * review id, and confirm() proceeds only after a Consent dialog, a form.consume that returns that
 * same review id, and a closed world. The overridden m_86600_ republishes an InstallSession
 * snapshot and calls update(), which sets button states from controller state, rebuilds the detail
 * lines when their text changes and carries out a pending apply-and-close. closeSession runs once,
 * guarded by the closed flag; childNavigation and Consent.returning stop it from running while the
 * user is only moving to the preparation or confirmation screen.
 */
package dev.raltelor.product.client;

import dev.raltelor.product.controller.ConversionController;
import dev.raltelor.product.controller.PreservedDeveloperForm;
import dev.raltelor.product.controller.PreservedHostSession;
import dev.raltelor.product.controller.PreservedInstallSelection;
import dev.raltelor.product.controller.PreservedInstallView;
import dev.raltelor.product.controller.PreservedUpdateView;
import dev.raltelor.product.history.PreservedInstallReceipts;
import dev.raltelor.product.history.PreservedUpdateReceipts;
import dev.raltelor.product.install.InstallSession;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import org.lwjgl.glfw.GLFW;

/**
 * Client screen for the preserved installation and update workflow.
 */
@OnlyIn(Dist.CLIENT)
public final class PreservedDeveloperScreen extends Screen {
    /**
     * Declaration order matters: each ordinal sets a tab's x position and is its index into tabs,
     * as in tabs.get(Page.PREDECESSOR.ordinal()).
     */
    private enum Page { SOURCE, PREDECESSOR, RECOVERY, RESULT, HISTORY }
    private final Screen parent;
    private final PreservedDeveloperForm form = new PreservedDeveloperForm();
    private final PreservedHostSession session = new PreservedHostSession();
    private final ConversionController controller;
    /**
     * Mod ids and normalized absolute mod file paths are collected once in the constructor and
     * handed to every published InstallSession; the linked sets drop duplicates and keep insertion
     * order.
     */
    private final Set<String> loadedIds = new LinkedHashSet<String>();
    private final Set<Path> loadedFiles = new LinkedHashSet<Path>();
    /**
     * Holds only the boxes of the page now shown, because m_7856_ clears it and field() refills
     * it.
     */
    private final Map<PreservedDeveloperForm.Field, EditBox> fields = new EnumMap<>(
            PreservedDeveloperForm.Field.class);
    /**
     * Unlike fields, this map survives rebuilds, so caret positions come back when a page or size
     * change recreates the boxes.
     */
    private final Map<PreservedDeveloperForm.Field, Integer> cursors = new EnumMap<>(
            PreservedDeveloperForm.Field.class);
    private final List<Button> tabs = new ArrayList<>(); private Page page = Page.SOURCE;
    private Button review;private Button confirm;private Button applyClose;private Button back;
    private Button mode;private Button kind;private Button prepare;private Button refresh;
    private Button previous;private Button next;private EditBox search;private Lines lines;
    /**
     * These two child screens are the only screens besides this one that owns() accepts;
     * preparationScreen is created on first use and then reused.
     */
    private Consent confirmation;private PreservedPreparationScreen preparationScreen;
    /**
     * closeOperation is the operation started by apply-and-close, which update() waits on.
     * historyIndex is a zero-based row into the filtered history. childNavigation is true while a
     * child screen replaces this one, so that m_7861_ leaves the session open.
     */
    private UUID closeOperation; private int historyIndex;private int focusIndex;private boolean childNavigation;
    /**
     * stopRequested lets update() call m_91395_ at most once. A non-blank notice overrides the
     * status line and is appended to the details.
     */
    private boolean closed;private boolean stopRequested;private String notice="";private String query="";
    /**
     * Last joined details text pushed into lines; setting it to "" forces the next update() to
     * rebuild the list.
     */
    private String lineSignature="";

    PreservedDeveloperScreen(final Screen parent, final Path gameDirectory){
        super(text("title"));
        this.parent=parent;
        // Paths are made absolute and normalized so that the same file always yields one set
        // entry.
        ModList.get().getMods().forEach(mod->loadedIds.add(mod.getModId()));
        ModList.get().getModFiles().forEach(file->loadedFiles.add(
                file.getFile().getFilePath().toAbsolutePath().normalize()));
        this.controller=ConversionController.forPreservedDevelopment(
                gameDirectory,session);
    }

    /**
     * Every key gets the "raltelor.preserved." prefix, so text("title") resolves
     * "raltelor.preserved.title".
     */
    static Component text(final String key,final Object... arguments){
        return Component.m_237110_("raltelor.preserved."+key,arguments);
    }
    /**
     * Returns false for null, otherwise true only for this screen or one of its two child screens.
     */
    boolean owns(final Screen screen){
        return screen!=null&&(screen==this||screen==confirmation||screen==preparationScreen);
    }
    ConversionController controller(){return controller;}
    void returnFromPreparation(){
        // Cleared before switching back, so that a later removal of this screen does close the
        // session.
        childNavigation=false;
        f_96541_.m_91152_(this);
    }
    void acceptPrepared(final PreservedInstallSelection selection){
        // The form is invalidated first so that an older review cannot be confirmed against the
        // new values. orElseThrow requires the selection to carry a data path and an expected
        // manifest hash.
        form.invalidate();form.mode(PreservedDeveloperForm.Mode.APPLY);
        form.set(PreservedDeveloperForm.Field.ADMISSION,selection.admission().toString());
        form.set(PreservedDeveloperForm.Field.ADMISSION_HASH,selection.admissionSha256());
        form.set(PreservedDeveloperForm.Field.DATA,selection.data().path()
                .orElseThrow().toString());
        form.set(PreservedDeveloperForm.Field.DATA_HASH,selection.data()
                .expectedManifestSha256().orElseThrow());
        page=Page.SOURCE;notice=text("fresh_review").getString();
        returnFromPreparation();
    }
    boolean isStopped(){return controller.isStopped();}
    boolean isInstalling(){return controller.isInstalling();}

    void publishSession(){
        final Minecraft minecraft=Minecraft.m_91087_();
        // If the screen is closed or an unrelated screen is current, the session is invalidated
        // instead of published. The last InstallSession argument is true when any of the three
        // client references is non-null.
        if(closed||!owns(minecraft.f_91080_)){session.invalidate();return;}
        session.publish(new InstallSession(loadedIds,loadedFiles,minecraft.f_91073_!=null||
                minecraft.m_91092_()!=null||minecraft.m_91403_()!=null));
    }

    private boolean worldClosed(){
        // True only when all three references checked in publishSession are null, which is the
        // exact opposite of that session flag.
        return f_96541_.f_91073_==null&&f_96541_.m_91092_()==null&&
                f_96541_.m_91403_()==null;
    }
    private boolean busy(){return controller.snapshot().busy()||controller.isInstalling();}
    private boolean updating(){return form.kind()==PreservedDeveloperForm.Kind.UPDATE;}
    /**
     * Asks the form whether the controller view for the current kind (update or install) can be
     * confirmed, given the busy state.
     */
    private boolean canConfirm(){
        return updating()
                ?form.canConfirm(controller.preservedUpdate(),busy())
                :form.canConfirm(controller.preservedInstallation(),busy());
    }
    private Component action(){
        // "update.apply" is used only for an update in APPLY mode; in every other case the mode
        // name is the key, so APPLY under ADD reads "raltelor.preserved.APPLY".
        return text((updating()&&form.mode()==PreservedDeveloperForm.Mode.APPLY)
                ?"update.apply":form.mode().name());
    }

    private void saveCursors(){
        fields.forEach((field,box)->cursors.put(field,box.m_94207_()));
    }
    /**
     * Rebuilds every widget for the current page. Caret positions and list scroll are saved first,
     * and optional widget references are nulled so that update() skips those absent from this
     * page. review, confirm, applyClose and back are simply reassigned on every call.
     */
    @Override protected void m_7856_(){
        saveCursors();
        final double scroll=lines==null?0.0D:lines.m_93517_();
        fields.clear();tabs.clear();mode=null;kind=null;prepare=null;search=null;
        refresh=null;previous=null;next=null;lines=null;

        // With a width of 400 and five pages this gives (400-16-16)/5 = 73, so tab i starts at x =
        // 8 + i*77.
        final int tabWidth=(f_96543_-16-4*(Page.values().length-1))/Page.values().length;
        // For a width of 400, half is 188 and third is 125, so two or three columns fit with gaps.
        final int half=(f_96543_-24)/2,third=(f_96543_-24)/3;
        for(final Page item:Page.values()){
            tabs.add(m_142416_(Button.m_253074_(text(item.name()),button->changePage(item))
                    .m_252987_(8+item.ordinal()*(tabWidth+4),33,tabWidth,20).m_253136_()));
        }
        if(page==Page.SOURCE){
            field(PreservedDeveloperForm.Field.ADMISSION,8,74,half);
            field(PreservedDeveloperForm.Field.ADMISSION_HASH,16+half,74,half);
            field(PreservedDeveloperForm.Field.DATA,8,115,half);
            field(PreservedDeveloperForm.Field.DATA_HASH,16+half,115,half);
            prepare=m_142416_(Button.m_253074_(PreservedPreparationScreen.text("open"),
                    button->{
                // Nothing happens while busy. Otherwise the form and any pending close are
                // invalidated, and childNavigation is set so that leaving for the child screen
                // does not close the session.
                if(busy())return;
                form.invalidate();closeOperation=null;childNavigation=true;
                if(preparationScreen==null)preparationScreen=new PreservedPreparationScreen(this);
                f_96541_.m_91152_(preparationScreen);
            }).m_252987_(8,145,half,20).m_253136_());
            kind=m_142416_(Button.m_253074_(text("kind."+form.kind().name()),button->{
                if(busy())return;
                // Toggling between ADD and UPDATE resets the pending close and the history
                // position, because the history shown depends on the kind.
                form.kind(updating()?PreservedDeveloperForm.Kind.ADD
                        :PreservedDeveloperForm.Kind.UPDATE);
                closeOperation=null;historyIndex=0;
                notice=text("fresh_review").getString();update();
            }).m_252987_(16+half,145,half,20).m_253136_());
            kind.m_257544_(Tooltip.m_257550_(text("update.scope")));
        }else if(page==Page.PREDECESSOR){
            field(PreservedDeveloperForm.Field.PREVIOUS_INSTALLATION,8,74,f_96543_-16);
            field(PreservedDeveloperForm.Field.PREVIOUS_PLAN_HASH,8,115,f_96543_-16);
        }else if(page==Page.RECOVERY){
            mode=m_142416_(Button.m_253074_(text(form.mode().name()),button->{
                // Cycles by ordinal through the first three Mode constants, wrapping from the
                // third back to the first.
                form.mode(PreservedDeveloperForm.Mode.values()[(form.mode().ordinal()+1)%3]);
                update();
            }).m_252987_(8,59,f_96543_-16,20).m_253136_());
            field(PreservedDeveloperForm.Field.TRANSACTION,8,97,half);
            field(PreservedDeveloperForm.Field.PLAN_HASH,16+half,97,half);
            field(PreservedDeveloperForm.Field.APPROVAL,8,137,f_96543_-16);
        }else if(page==Page.HISTORY){
            // The width is at least 30 and leaves the right-hand 166 pixels for the previous, next
            // and refresh buttons.
            search=m_142416_(new EditBox(f_96547_,8,59,Math.max(30,f_96543_-174),20,
                    text("search")));
            search.m_94199_(128);search.m_94144_(query);
            search.m_257771_(text("search"));
            // Typing restarts at the first matching row and clears lineSignature so the list is
            // redrawn.
            search.m_94151_(value->{query=value;historyIndex=0;lineSignature="";});
            previous=m_142416_(Button.m_253074_(text("previous"),b->{
                historyIndex=Math.max(0,historyIndex-1);lineSignature="";
            }).m_252987_(f_96543_-160,59,24,20).m_253136_());
            next=m_142416_(Button.m_253074_(text("next"),b->{
                // Has no upper bound here; details() clamps historyIndex to the last row and
                // disables next.
                historyIndex++;lineSignature="";
            }).m_252987_(f_96543_-132,59,24,20).m_253136_());
            previous.m_257544_(Tooltip.m_257550_(text("previous")));
            next.m_257544_(Tooltip.m_257550_(text("next")));
            refresh=m_142416_(Button.m_253074_(text("refresh"),button->{
                // While busy this button asks the controller to cancel instead of refreshing.
                if(busy()){
                    notice=text(controller.cancel()
                            ?"cancel_requested":"refused").getString();return;
                }
                form.invalidate();
                final boolean started=updating()
                        ?controller.refreshPreservedUpdateHistory()
                        :controller.refreshPreservedHistory();
                // An empty notice lets the status line fall back to the controller state.
                notice=started?"":text("refused").getString();
            }).m_252987_(f_96543_-104,59,96,20).m_253136_());
        }
        // The history page starts its list lower, leaving space for the search row at y 59.
        final int logTop=page==Page.HISTORY?86:60;
        if(page==Page.RESULT||page==Page.HISTORY){
            lines=m_142416_(new Lines(logTop));lines.m_93507_(8);
        }

        review=m_142416_(Button.m_253074_(text("review"),button->review())
                .m_252987_(8,f_96544_-60,third,20).m_253136_());
        confirm=m_142416_(Button.m_253074_(action(),button->confirm(false))
                .m_252987_(12+third,f_96544_-60,third,20).m_253136_());
        applyClose=m_142416_(Button.m_253074_(text("apply_close"),button->confirm(true))
                .m_252987_(16+third*2,f_96544_-60,third,20).m_253136_());
        applyClose.m_257544_(Tooltip.m_257550_(text("manual_restart")));
        m_142416_(Button.m_253074_(text("copy"),button->f_96541_.f_91068_.m_90911_(
                String.join("\n",details()))).m_252987_(8,f_96544_-36,half,20).m_253136_());
        back=m_142416_(Button.m_253074_(Component.m_237115_("gui.back"),
                button->m_7379_()).m_252987_(16+half,f_96544_-36,half,20).m_253136_());

        // The list was just recreated empty, so the signature is reset to make update() fill it;
        // scroll is restored afterwards, once content exists.
        lineSignature="";
        update();
        if(lines!=null)lines.m_93410_(scroll);
        // Focus is restored and clamped to the children: a focusIndex of 12 on a page with 9
        // children gives index 8, and the -1 from a failed indexOf gives 0.
        m_264313_(m_6702_().get(Math.max(0,Math.min(focusIndex,m_6702_().size()-1))));
    }
    private void field(
            final PreservedDeveloperForm.Field field,final int x,final int y,final int width){
        // Each box is created from the form's current value and that field's length limit, then
        // registered in fields.
        final EditBox box=m_142416_(new EditBox(f_96547_,x,y,width,20,text(field.name())));
        box.m_94199_(field.limit());box.m_94144_(form.get(field));
        box.m_94196_(cursors.getOrDefault(field,0));
        // Edits go straight into the form and clear any notice.
        box.m_94151_(value->{form.set(field,value);notice="";});
        box.m_257544_(Tooltip.m_257550_(text(field.name())));fields.put(field,box);
    }
    /**
     * Saves carets and resets focus to the first child before asking for the new page.
     */
    private void changePage(final Page nextPage){saveCursors();page=nextPage;focusIndex=0;m_232761_();}

    private void review(){
        // The session is published first so the controller reviews against current game state, and
        // any earlier review or pending close is dropped.
        publishSession();form.invalidate();closeOperation=null;
        try{
            final Optional<UUID> id=updating()
                    ?controller.reviewPreservedUpdate(form.updateSelection())
                    :controller.reviewPreservedInstall(form.selection());
            // The form records the new review id, which form.consume later has to give back in
            // confirm().
            id.ifPresent(form::reviewStarted);
            notice=id.isPresent()?"":text("refused").getString();
            if(id.isPresent())changePage(Page.RESULT);
        }catch(final PreservedDeveloperForm.InvalidField invalid){
            notice=text("invalid",text(invalid.field().name()).getString()).getString();
            // Sends the user to the page that holds the invalid field, and then focuses its box.
            final Page target=switch(invalid.field()){
                case PREVIOUS_INSTALLATION,PREVIOUS_PLAN_HASH->Page.PREDECESSOR;
                case TRANSACTION,PLAN_HASH,APPROVAL->Page.RECOVERY;
                default->Page.SOURCE;
            };
            changePage(target);m_7522_(fields.get(invalid.field()));
        }
    }

    private void confirm(final boolean applyAndClose){
        // Returns quietly unless the form allows confirmation and no world is loaded.
        if(!canConfirm()||!worldClosed())return;
        // The review id comes from the installation view for both kinds, and the Consent callback
        // compares it against what consume returns.
        final UUID review=controller.preservedInstallation().reviewId().orElseThrow();
        final boolean updateKind=updating();
        Component warning=text("confirm_warning",form.mode().name(),review.toString());
        if(updateKind){
            final var identity=controller.preservedUpdate().preview()
                    .flatMap(preview->preview.identity());
            // An update in APPLY mode with a known identity shows the mod id and both versions
            // after passing them through safe; any other update gets the recovery warning.
            warning=form.mode()==PreservedDeveloperForm.Mode.APPLY&&identity.isPresent()
                    ?text("update.confirm_warning",safe(identity.get().modId()),
                    safe(identity.get().previousVersion()),
                    safe(identity.get().replacementVersion()),review.toString())
                    :text("update.recovery_warning",form.mode().name(),review.toString());
        }
        // Set before the dialog replaces this screen, so the removal does not close the session.
        childNavigation=true;
        confirmation=new Consent(this,
                applyAndClose?text("apply_close"):
                        text(updateKind?"update.confirm_title":"confirm_title"),warning,answer->{
            // returning is set before switching back, so the dialog's removal does not close the
            // owner's session; the session is then republished because the dialog hid this screen.
            confirmation.returning=true;
            childNavigation=false;
            f_96541_.m_91152_(this);
            publishSession();
            if(!answer)return;
            final Optional<UUID> operation=updateKind
                    ?form.consume(controller.preservedUpdate(),busy())
                    :form.consume(controller.preservedInstallation(),busy());
            // Game state can change while the dialog is open, so the consumed operation has to
            // equal the reviewed id and the world has to still be closed.
            if(operation.isEmpty()||!operation.get().equals(review)||!worldClosed()){
                notice=text("refused").getString();return;
            }
            final Optional<UUID> started=updateKind
                    ?controller.confirmPreservedUpdate(operation.get())
                    :controller.confirmPreservedInstall(operation.get());
            // Only apply-and-close with a started operation arms the close check in update().
            closeOperation=applyAndClose?started.orElse(null):null;
            notice=started.isPresent()?"":text("refused").getString();
            changePage(Page.RESULT);
        });
        f_96541_.m_91152_(confirmation);
    }

    @Override public void m_86600_(){
        // Republishes on every call so the controller keeps seeing whether a world is open and
        // whether this screen is still in front.
        publishSession();
        fields.values().forEach(EditBox::m_94120_);
        if(search!=null)search.m_94120_();
        update();
    }
    private void update(){
        final PreservedInstallView view=controller.preservedInstallation();
        final boolean busy=busy();
        review.f_93623_=!closed&&!busy;
        // Confirming also requires a closed world, matching the guard in confirm().
        confirm.f_93623_=!closed&&canConfirm()&&worldClosed();
        confirm.m_93666_(action());
        // Apply-and-close only makes sense in APPLY mode, and it also needs every condition that
        // confirm needs.
        applyClose.f_93623_=confirm.f_93623_&&form.mode()==PreservedDeveloperForm.Mode.APPLY;
        // The predecessor page is relevant only to updates.
        tabs.get(Page.PREDECESSOR.ordinal()).f_93623_=updating();
        if(kind!=null){kind.f_93623_=!busy;kind.m_93666_(text("kind."+form.kind().name()));}
        if(prepare!=null)prepare.f_93623_=!busy;
        // Back is disabled while installing, matching the guard in m_7379_.
        back.f_93623_=!controller.isInstalling();
        fields.values().forEach(box->box.m_94186_(!busy));
        if(mode!=null){mode.f_93623_=!busy;mode.m_93666_(text(form.mode().name()));}
        if(refresh!=null){
            // While busy the button acts as cancel, so it stays enabled only if the controller can
            // cancel.
            refresh.f_93623_=!busy||controller.canCancel();
            refresh.m_93666_(busy?Component.m_237115_("gui.cancel"):text("refresh"));
        }
        if(lines!=null){
            final String signature=String.join("\n",details());
            // The list is rebuilt only when the text changes, so selection and scroll stay stable
            // between calls.
            if(!signature.equals(lineSignature)){lineSignature=signature;lines.update(signature);}
        }
        // Waits until nothing is busy, then clears closeOperation so the check runs once. The
        // client is stopped only if the finished operation is the one in the view, the view
        // reports safeToClose and no world is loaded.
        if(closeOperation!=null&&!busy){
            final UUID operation=closeOperation;closeOperation=null;
            if(!stopRequested&&operation.equals(view.operationId()
                    .orElse(null))&&view.safeToClose()&&worldClosed()){
                stopRequested=true;closeSession();f_96541_.m_91395_();
            }else notice=text("close_refused").getString();
        }
    }

    private List<PreservedInstallReceipts.Receipt> filteredHistory(){
        // Case-insensitive substring match against each receipt's toString under Locale.ROOT; an
        // empty query matches every receipt.
        final String needle=query.toLowerCase(Locale.ROOT);
        return controller.preservedHistory().receipts().stream()
                .filter(receipt->receipt.toString().toLowerCase(Locale.ROOT)
                        .contains(needle)).toList();
    }
    private List<PreservedUpdateReceipts.Receipt> filteredUpdates(){
        final String needle=query.toLowerCase(Locale.ROOT);
        return controller.preservedUpdateHistory().receipts().stream()
                .filter(receipt->receipt.toString().toLowerCase(Locale.ROOT)
                        .contains(needle)).toList();
    }
    /**
     * Builds the text shared by the list and the copy button. On the history page it also clamps
     * historyIndex and sets the previous and next buttons.
     */
    private List<String> details(){
        final List<String> output=new ArrayList<String>();
        output.add(text("warning").getString());
        output.add(text("not_active").getString());
        output.add(text("kind."+form.kind().name()).getString());
        if(updating())output.add(text("update.scope").getString());
        if(page==Page.HISTORY){
            final PreservedInstallReceipts.History installHistory=
                    controller.preservedHistory();
            final List<PreservedUpdateReceipts.Receipt> updateRows=
                    filteredUpdates();
            // In update mode the rows are the observations of the filtered update receipts, so an
            // index picks matching entries in rows and updateRows.
            final List<PreservedInstallReceipts.Receipt> rows=
                    updating()?updateRows.stream()
                            .map(PreservedUpdateReceipts.Receipt::observation)
                            .toList():filteredHistory();
            // For example, historyIndex 7 with 3 rows becomes 2, and with no rows it becomes 0.
            historyIndex=Math.min(historyIndex,Math.max(0,rows.size()-1));
            if(previous!=null)previous.f_93623_=historyIndex>0;
            if(next!=null)next.f_93623_=historyIndex+1<rows.size();
            output.add(text("history_inert").getString());
            if(updating()){
                final PreservedUpdateReceipts.History update=
                        controller.preservedUpdateHistory();
                output.add(update.status().name());
                update.diagnostic().ifPresent(output::add);
                if(!updateRows.isEmpty()){
                    output.add("PREDECESSOR: "+updateRows.get(historyIndex)
                            .previousInstallationId());
                    output.add("PREDECESSOR PLAN SHA-256: "+updateRows
                            .get(historyIndex).previousPlanSha256());
                }
            }else{
                output.add(installHistory.status().name());
                installHistory.diagnostic().ifPresent(output::add);
            }
            // The page number shown is one-based, and 0 when no rows match, so an empty filter
            // reads page 0 of 0.
            output.add(text("page",rows.isEmpty()?0:historyIndex+1,rows.size())
                    .getString());
            if(!rows.isEmpty()){
                final PreservedInstallReceipts.Receipt row=rows.get(historyIndex);
                output.add("OPERATION: "+row.operationId());
                output.add("REVIEW: "+row.reviewId());
                output.add("ACTION: "+row.action());output.add("STATE: "+row.state());
                output.add("ADMISSION: "+row.admissionId());
                output.add("ADMISSION SHA-256: "+row.admissionSha256());
                output.add("DATA SHA-256: "+row.dataSha256());
                row.approvalId().ifPresent(value->output.add("PRIOR APPROVAL: "+value));
                row.transactionId().ifPresent(value->output.add("TRANSACTION: "+value));
                row.planSha256().ifPresent(value->output.add("PLAN SHA-256: "+value));
                row.originalSha256().ifPresent(value->output.add("ORIGINAL SHA-256: "+value));
                row.candidateSha256().ifPresent(value->output.add("CANDIDATE SHA-256: "+value));
                row.errorCode().ifPresent(value->output.add("ERROR: "+value));
            }
        }else{
            final PreservedInstallView view=controller.preservedInstallation();
            output.add(text("state",text("state."+view.state().name()).getString())
                    .getString());
            if(view.operationId().isPresent()){
                // Reports UPDATE whenever the controller holds an update selection, regardless of
                // the kind chosen in the form.
                final String active=controller.preservedUpdate().selection()
                        .isPresent()?text("kind.UPDATE").getString()
                        :text("kind.ADD").getString();
                output.add(text("last_observation_kind",active).getString());
            }
            // Reminds the user to review again when a review exists but the form no longer accepts
            // it.
            if(view.state()==PreservedInstallView.State.REVIEWED&&!canConfirm())
                output.add(text("fresh_review").getString());
            if(updating()){
                final PreservedUpdateView update=controller.preservedUpdate();
                if(form.mode()!=PreservedDeveloperForm.Mode.APPLY)
                    output.add(text("update.recovery_observation").getString());
                update.preview().flatMap(preview->preview.identity())
                        .ifPresent(identity->{
                    output.add(text("update.comparison",identity.modId(),
                            identity.previousVersion(),
                            identity.replacementVersion()).getString());
                    output.add(text("update.previous_hash",
                            identity.previousArtifactSha256()).getString());
                    output.add(text("update.replacement_hash",
                            identity.replacementArtifactSha256()).getString());
                });
            }
            output.add("ACTION: "+form.mode());
            for(final PreservedDeveloperForm.Field field:PreservedDeveloperForm.Field.values()){
                final boolean predecessor=
                        field==PreservedDeveloperForm.Field.PREVIOUS_INSTALLATION
                        ||field==PreservedDeveloperForm.Field
                        .PREVIOUS_PLAN_HASH;
                // Predecessor fields are listed only for updates. The others are listed when they
                // are among the first four constants or when the mode is not APPLY, so ADD in
                // APPLY shows just four fields.
                if(predecessor?updating():field.ordinal()<4||
                        form.mode()!=PreservedDeveloperForm.Mode.APPLY)
                    output.add(text(field.name()).getString()+": "+form.get(field));
            }
            view.operationId().ifPresent(value->output.add("OPERATION: "+value));
            view.reviewId().ifPresent(value->output.add("REVIEW: "+value));
            view.admission().flatMap(admission->admission.inspection()).ifPresent(inspection->{
                inspection.identity().ifPresent(identity->output.add("MOD: "+identity.modId()+" "+
                        identity.modVersion()));
                output.add("ORIGINAL SHA-256: "+inspection.originalSha256());
                output.add("CANDIDATE SHA-256: "+inspection.candidateSha256());
            });
            view.result().ifPresent(result->{
                output.add("INSTALL: "+result.state());
                result.transaction().ifPresent(value->output.add("TRANSACTION: "+value));
                result.planSha256().ifPresent(value->output.add("PLAN SHA-256: "+value));
                result.installed().ifPresent(value->output.add("INSTALLED: "+value));
            });
            view.receipt().ifPresent(value->output.add("RECEIPT: "+value));
            // The view's own error takes precedence over the controller's global error.
            view.error().or(controller::globalError).ifPresent(error->{
                output.add("ERROR: "+error.code());output.add(error.message());
                output.add(error.remediation());
            });
        }
        if(!notice.isBlank())output.add(notice);
        // Every line, including translated text and receipt values, goes through safe before
        // display or copying.
        return output.stream().map(PreservedDeveloperScreen::safe).toList();
    }
    /**
     * Keeps at most 8192 code points, turns tabs into spaces and drops the § formatting prefix,
     * ISO control characters and FORMAT-category characters. For example, "a\tb§c\n" becomes "a
     * bc".
     */
    static String safe(final String value){
        final StringBuilder output=new StringBuilder();
        value.codePoints().limit(8192).forEach(codePoint->{
            if(codePoint=='\t')output.append(' ');
            else if(codePoint!='\u00a7'&&!Character.isISOControl(codePoint)
                    &&Character.getType(codePoint)!=Character.FORMAT)
                output.appendCodePoint(codePoint);
        });
        return output.toString();
    }

    @Override public void m_6574_(final Minecraft minecraft,final int width,final int height){
        // Records the focused child's position and the caret positions before the size change, so
        // that m_7856_ can restore them.
        focusIndex=m_6702_().indexOf(m_7222_());saveCursors();
        super.m_6574_(minecraft,width,height);
    }
    @Override public boolean m_7933_(final int keyCode,final int scanCodeIgnored,final int modifiers){
        if(lines!=null&&m_7222_()==lines){
            if(keyCode==GLFW.GLFW_KEY_PAGE_UP||keyCode==GLFW.GLFW_KEY_PAGE_DOWN){
                // Page Up and Page Down scroll by max(12, height-150), so a height of 240 scrolls
                // 90 pixels per press.
                lines.m_93410_(lines.m_93517_()+
                        (keyCode==GLFW.GLFW_KEY_PAGE_DOWN?1:-1)*Math.max(12,f_96544_-150));return true;
            }
            if(keyCode==GLFW.GLFW_KEY_HOME||keyCode==GLFW.GLFW_KEY_END){
                // Home jumps to the top, and End jumps to the list's m_93518_ value.
                lines.m_93410_(keyCode==GLFW.GLFW_KEY_HOME?0.0D:lines.m_93518_());return true;
            }
        }
        return super.m_7933_(keyCode,scanCodeIgnored,modifiers);
    }
    @Override public void m_7379_(){
        // Ignored while installing; otherwise the session is closed before returning to the parent
        // screen.
        if(controller.isInstalling())return;closeSession();f_96541_.m_91152_(parent);
    }
    /**
     * Closes the session on removal unless a child screen of this one is taking over.
     */
    @Override public void m_7861_(){if(!childNavigation)closeSession();}
    void closeSession(){
        if(!closed){
            // form, session and controller are all invalidated or closed together, and only once.
            closed=true;form.invalidate();session.invalidate();controller.close();
        }
    }

    @Override
    public void m_88315_(final GuiGraphics graphics,final int mouseX,final int mouseY,
            final float partialTick){
        // Draws the title, the warning trimmed to width-16, and each field's label 11 pixels above
        // its box, all before the widgets.
        m_280273_(graphics);
        graphics.m_280653_(f_96547_,f_96539_,f_96543_/2,6,0xFFFFFF);
        graphics.m_280137_(f_96547_,f_96547_.m_92834_(text("warning").getString(),
                f_96543_-16),f_96543_/2,20,0xFFD2A0);
        for(final Map.Entry<PreservedDeveloperForm.Field,EditBox> entry:fields.entrySet()){
            graphics.m_280488_(f_96547_,f_96547_.m_92834_(
                    text(entry.getKey().name()).getString(),entry.getValue().m_5711_()),
                    entry.getValue().m_252754_(),entry.getValue().m_252907_()-11,0xCCCCCC);
        }
        super.m_88315_(graphics,mouseX,mouseY,partialTick);
        // The status line prefers the notice, then the installing state, then the busy state, and
        // otherwise shows the installation state.
        final String state=!notice.isBlank()?notice:
                controller.isInstalling()?text("busy").getString()
                        :busy()?text("reading_history").getString():
                text("state",text("state."+controller.preservedInstallation().state()
                        .name()).getString()).getString();
        graphics.m_280488_(f_96547_,f_96547_.m_92834_(safe(state),f_96543_-16),8,f_96544_-10,
                0xD7C4AB);
    }

    /**
     * Scrollable list of wrapped text rows, 12 pixels each, placed between top and height-66.
     */
    @OnlyIn(Dist.CLIENT) private final class Lines
            extends ObjectSelectionList<Line>{
        Lines(final int top){super(PreservedDeveloperScreen.this.f_96541_,
                PreservedDeveloperScreen.this.f_96543_-16,PreservedDeveloperScreen.this.f_96544_,
                top,PreservedDeveloperScreen.this.f_96544_-66,12);m_93488_(false);
            m_93496_(false);}
        /**
         * The row width keeps 14 pixels clear inside the list.
         */
        @Override public int m_5759_(){return f_93388_-14;}
        /**
         * The scrollbar sits 6 pixels in from the right edge.
         */
        @Override protected int m_5756_(){return getRight()-6;}
        void update(final String content){
            // Scroll is saved, then selection and entries are cleared before refilling, and the
            // scroll is reapplied at the end.
            final double scroll=m_93517_();m_7522_(null);m_93516_();m_6987_(null);
            // Splitting with limit -1 keeps trailing empty paragraphs, so blank lines in the text
            // stay as blank rows.
            for(final String paragraph:content.split("\n",-1)){String remaining=paragraph;
                do{
                    // Takes the longest prefix that fits max(20, row width minus 10) pixels and
                    // carries the remainder to the next row.
                    final String line=f_96547_.m_92834_(remaining,Math.max(20,m_5759_()-10));
                    m_7085_(new Line(line));
                    // An empty prefix, from an empty paragraph or a first character too wide for
                    // the row, ends the loop so it cannot run forever; in the second case the rest
                    // of that paragraph gets no row.
                    if(line.isEmpty())break;
                    remaining=remaining.substring(line.length());
                }while(!remaining.isEmpty());
            }
            m_93410_(scroll);
        }
    }
    @OnlyIn(Dist.CLIENT) private final class Line
            extends ObjectSelectionList.Entry<Line>{
        final String text;Line(final String text){this.text=text;}
        @Override public Component m_142172_(){return Component.m_237113_(text);}
        @Override public void m_6311_(final GuiGraphics graphics,final int index,final int y,final int x,
                final int width,final int rowHeight,final int mouseX,final int mouseY,
                final boolean hovered,final float partialTick){
            graphics.m_280488_(f_96547_,text,x+3,y+2,0xDDDDDD);
        }
        @Override public boolean m_6375_(final double mouseX,final double mouseY,final int button){
            // Only button 0 is handled; it selects this row in the list.
            if(button!=0)return false;lines.m_7522_(this);return true;
        }
    }

    /**
     * Confirmation dialog that closes the owner's session if it is removed for any reason other
     * than the callback returning to the owner.
     */
    @OnlyIn(Dist.CLIENT) private static final class Consent
            extends ConfirmScreen{
        private final PreservedDeveloperScreen owner;private boolean returning;
        Consent(final PreservedDeveloperScreen owner,Component title,
                final Component warning,final BooleanConsumer callback){
            super(callback,title,warning,
                    text("confirm"),Component.m_237115_("gui.cancel"));
            this.owner=owner;
        }
        /**
         * m_7379_ is routed to the callback with false, so it behaves like cancel and still runs
         * the owner's return path.
         */
        @Override public void m_7379_(){f_95649_.accept(false);}
        @Override public void m_7861_(){if(!returning)owner.closeSession();}
    }
}
