/*
 * Persists one JSON receipt per preserved-install operation, in its own directory named by the
 * operation id under the workspace reports directory, and scans those directories back under fixed
 * limits on count, size and time. write builds a Receipt from the view, turns it into an ordered
 * map and runs it through parse, so a record that would fail to read back is refused before
 * anything touches disk; publish then creates the directory and writes the file. The generic read
 * checks every path component, reads each file with change detection, decodes strict UTF-8 and
 * hands the JSON object to a caller-supplied parser. Failures are Refused exceptions whose message
 * is a short code that read reports as its diagnostic.
 */
package dev.raltelor.product.history;

import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.PreservedArtifactInspection;
import dev.raltelor.product.controller.PreservedInstallSelection;
import dev.raltelor.product.controller.PreservedInstallView;
import dev.raltelor.product.install.PreservedAdmissionResult;
import dev.raltelor.product.install.PreservedInstallResult;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Writes and reads preserved-install job receipts in the workspace reports directory. */
public final class PreservedInstallReceipts {
    /**
     * A receipt file is named PREFIX + operation id + ".json".
     */
    private static final String PREFIX="preserved-job-";
    private static final String TYPE="RALTELOR_PRESERVED_JOB";
    /**
     * parse requires the key set to equal this set exactly, so any extra or missing key is
     * refused; tree always writes all sixteen keys, using null for empty optionals.
     */
    private static final Set<String> FIELDS=Set.of("schemaVersion","reportType","operationId","reviewId","action","admissionId","admissionSha256","dataSha256","approvalId","state","transactionId","planSha256","originalSha256","candidateSha256","errorCode","activation");
    /**
     * parse tells review actions apart by the "REVIEW_" name prefix.
     */
    public enum Action{REVIEW_APPLY,REVIEW_RESUME,REVIEW_RESTORE,APPLY,RESUME,RESTORE}
    public record Receipt(UUID operationId,UUID reviewId,Action action,UUID admissionId,String admissionSha256,String dataSha256,Optional<UUID> approvalId,PreservedInstallView.State state,Optional<UUID> transactionId,Optional<String> planSha256,Optional<String> originalSha256,Optional<String> candidateSha256,Optional<String> errorCode){public String activation(){return"NOT_OBSERVED";}public boolean installationAllowed(){return false;}public boolean safeToClose(){return false;}}
    public enum Status{NOT_READ,COMPLETE,PARTIAL,CANCELLED}public record History(Status status,List<Receipt> receipts,Optional<String> diagnostic){public History{receipts=List.copyOf(receipts);}public static History notRead(){return new History(Status.NOT_READ,List.of(),Optional.empty());}}

    /** Validates the receipt, publishes it atomically into a new per-operation directory and returns its path. */
    public Path write(Path gameDir,PreservedInstallSelection selection,Action action,UUID approval,PreservedInstallView view)throws IOException{
        // A view without an operation id, review id or expected manifest hash throws
        // NoSuchElementException here, before anything is written.
        UUID operation=view.operationId().orElseThrow();
        // The admission file name must be a canonical UUID or id refuses it; the transaction id is
        // taken from the transaction path's file name, and a non-UUID name throws
        // IllegalArgumentException from UUID.fromString. A null approval becomes empty.
        Receipt receipt=new Receipt(operation,view.reviewId().orElseThrow(),action,id(selection.admission().getFileName().toString()),selection.admissionSha256(),selection.data().expectedManifestSha256().orElseThrow(),Optional.ofNullable(approval),view.state(),view.result().flatMap(PreservedInstallResult::transaction).map(path->UUID.fromString(path.getFileName().toString())),view.result().flatMap(PreservedInstallResult::planSha256),view.admission().flatMap(PreservedAdmissionResult::inspection).map(PreservedArtifactInspection::originalSha256),view.admission().flatMap(PreservedAdmissionResult::inspection).map(PreservedArtifactInspection::candidateSha256),view.error().map(EngineError::code));
        // The parsed result is discarded; the call only enforces the read-side rules on the tree
        // before publishing.
        Map<String,Object>tree=tree(receipt);parse(tree);return publish(gameDir,operation,PREFIX,tree);
    }

    /**
     * Writes the receipt and returns its path, checking the path chain again after each step.
     */
    static Path publish(Path gameDir,UUID operation,String prefix,Map<String,Object>tree)throws IOException{
        BridgeWorkspace workspace=BridgeWorkspace.inspect(gameDir);workspace.revalidate();
        // createDirectory fails if the operation directory already exists, so each operation can
        // be published once.
        Path directory=workspace.reports().resolve(operation.toString());workspace.revalidate();Files.createDirectory(directory);
        checked(workspace,directory,true);Path file=directory.resolve(prefix+operation+".json");
        CanonicalReportWriter writer=new CanonicalReportWriter();writer.writeJsonAtomically(file,writer.toJsonTree(tree),false,workspace.gameDir());
        // The directory and file are checked again after the write, before the flush.
        checked(workspace,directory,true);checked(workspace,file,false);
        // Opened for WRITE without truncation, this channel exists only so force(true) can flush
        // the file's content and metadata to storage.
        try(FileChannel channel=FileChannel.open(file,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){channel.force(true);}
        checked(workspace,file,false);return file;
    }

    /** Reads all preserved receipts; on failure returns the receipts read so far as a partial result. */
    public History read(Path gameDir,BooleanSupplier cancelled){
        ReadResult<Receipt>result=read(gameDir,cancelled,PREFIX,PreservedInstallReceipts::parse,Receipt::operationId);
        return new History(result.status,result.receipts,result.diagnostic);
    }

    record ReadResult<T>(Status status,List<T>receipts,Optional<String>diagnostic){ReadResult{receipts=List.copyOf(receipts);}}

    /**
     * Limits: 1024 directory entries in total (operation directories and every child, matching or
     * not), 128 receipt files, 65536 bytes per file, 2097152 bytes overall, and ten seconds from
     * start.
     */
    static <T>ReadResult<T> read(Path gameDir,BooleanSupplier cancelled,String prefix,Parser<T>parser,Function<T,UUID>identity){
        List<T> receipts=new ArrayList<>();List<Path>files=new ArrayList<>();Set<UUID>operations=new HashSet<>();
        long start=System.nanoTime();int entries=0;int bytes=0;
        try{
            checkpoint(cancelled,start);BridgeWorkspace workspace=BridgeWorkspace.inspect(gameDir);workspace.revalidate();
            // A missing reports directory, or a missing component on the way to it, counts as a
            // complete, empty history.
            try{checked(workspace,workspace.reports(),true);}catch(NoSuchFileException missing){workspace.revalidate();return new ReadResult<>(Status.COMPLETE,receipts,Optional.empty());}
            try(DirectoryStream<Path>directories=Files.newDirectoryStream(workspace.reports())){for(Path directory:directories){
                // Every top-level entry must be named as a canonical UUID; one stray name ends the
                // whole scan.
                checkpoint(cancelled,start);require(++entries<=1024,"HISTORY_ENTRY_LIMIT");id(directory.getFileName().toString());checked(workspace,directory,true);
                try(DirectoryStream<Path>children=Files.newDirectoryStream(directory)){for(Path file:children){
                    checkpoint(cancelled,start);require(++entries<=1024,"HISTORY_ENTRY_LIMIT");String name=file.getFileName().toString();if(!name.startsWith(prefix))continue;
                    // Example: for "preserved-job-<id>.json" the substring drops the prefix and
                    // the five characters of ".json", leaving the id text.
                    require(files.size()<128,"HISTORY_FILE_LIMIT");require(name.endsWith(".json"),"HISTORY_NAME_INVALID");UUID operation=id(name.substring(prefix.length(),name.length()-5));
                    require(operation.toString().equals(directory.getFileName().toString()),"HISTORY_ID_MISMATCH");BasicFileAttributes before=checked(workspace,file,false);
                    // Refuses a file that is the same file as one already accepted, such as a hard
                    // link in another directory.
                    for(Path previous:files){checkpoint(cancelled,start);require(!Files.isSameFile(previous,file),"HISTORY_ALIAS");}
                    // The running byte total bounds later files: after 2,080,000 bytes, only
                    // 17,152 remain, so a 20,000 byte file is refused.
                    require(before.size()<=65536&&before.size()<=2_097_152-bytes,"HISTORY_BYTE_LIMIT");byte[]payload;
                    // The buffer is sized from the earlier attributes; end of stream before it
                    // fills means the file shrank, and a final channel size that differs means it
                    // grew.
                    try(SeekableByteChannel channel=Files.newByteChannel(file,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS)){ByteBuffer buffer=ByteBuffer.allocate((int)before.size());while(buffer.hasRemaining()){checkpoint(cancelled,start);int count=channel.read(buffer);require(count>=0,"HISTORY_CHANGED");bytes+=count;}require(channel.size()==before.size(),"HISTORY_CHANGED");payload=buffer.array();}
                    // Matching size, file key and modification time before and after the read
                    // stand for an unchanged file; Objects.equals allows a null file key.
                    BasicFileAttributes after=checked(workspace,file,false);require(before.size()==after.size()&&Objects.equals(before.fileKey(),after.fileKey())&&before.lastModifiedTime().equals(after.lastModifiedTime()),"HISTORY_CHANGED");
                    // Malformed UTF-8 throws CharacterCodingException, which is not a Refused and
                    // so is reported as HISTORY_READ_FAILED.
                    String json=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString();Object parsed=BoundedJsonParser.parse(json);require(parsed instanceof Map<?,?>,"HISTORY_SCHEMA_INVALID");T receipt=parser.parse((Map<?,?>)parsed);
                    // The receipt's own id must match the file name, and Set.add returning false
                    // refuses a second receipt with the same id.
                    require(identity.apply(receipt).equals(operation)&&operations.add(operation),"HISTORY_ID_MISMATCH");files.add(file);receipts.add(receipt);
                }}
            }}
            checkpoint(cancelled,start);workspace.revalidate();
            // Sorting by UUID text makes a complete result's order independent of directory
            // listing order.
            receipts.sort(Comparator.comparing(value->identity.apply(value).toString()));
            return new ReadResult<>(Status.COMPLETE,receipts,Optional.empty());
        }catch(Exception error){boolean stopped=cancelled.getAsBoolean()||Thread.currentThread().isInterrupted();return new ReadResult<>(stopped?Status.CANCELLED:Status.PARTIAL,stopped?List.of():receipts,Optional.of(stopped?"CANCELLED":error instanceof Refused?error.getMessage():"HISTORY_READ_FAILED"));}
    }

    @FunctionalInterface interface Parser<T>{T parse(Map<?,?>tree)throws IOException;}
    /**
     * Insertion order fixes the key order in the written JSON.
     */
    static Map<String,Object> tree(Receipt r){var tree=new LinkedHashMap<String,Object>();tree.put("schemaVersion",1);tree.put("reportType",TYPE);tree.put("operationId",r.operationId.toString());tree.put("reviewId",r.reviewId.toString());tree.put("action",r.action.name());tree.put("admissionId",r.admissionId.toString());tree.put("admissionSha256",r.admissionSha256);tree.put("dataSha256",r.dataSha256);tree.put("approvalId",r.approvalId.map(UUID::toString).orElse(null));tree.put("state",r.state.name());tree.put("transactionId",r.transactionId.map(UUID::toString).orElse(null));tree.put("planSha256",r.planSha256.orElse(null));tree.put("originalSha256",r.originalSha256.orElse(null));tree.put("candidateSha256",r.candidateSha256.orElse(null));tree.put("errorCode",r.errorCode.orElse(null));tree.put("activation",r.activation());return tree;}
    /**
     * schemaVersion must print as "1", so a decimal 1.0 is refused. Rules: errorCode is present
     * exactly when state is BLOCKED or FAILED; review actions end REVIEWED or failed, others never
     * REVIEWED or BLOCKED; non-review actions need approvalId; non-failed receipts need original
     * and candidate hashes, plus transactionId and planSha256 unless the action is REVIEW_APPLY.
     * Example: REVIEW_APPLY in REVIEWED needs both input hashes but no transaction, while APPLY in
     * FAILED with code "E1" needs only approvalId. Bad enum names become HISTORY_SCHEMA_INVALID.
     */
    static Receipt parse(Map<?,?>tree)throws IOException{require(tree.keySet().equals(FIELDS)&&(tree.get("schemaVersion")instanceof Integer||tree.get("schemaVersion")instanceof BigDecimal)&&tree.get("schemaVersion").toString().equals("1")&&TYPE.equals(tree.get("reportType"))&&"NOT_OBSERVED".equals(tree.get("activation")),"HISTORY_SCHEMA_INVALID");try{Action action=Action.valueOf(text(tree.get("action")));PreservedInstallView.State state=PreservedInstallView.State.valueOf(text(tree.get("state")));require(Set.of(PreservedInstallView.State.REVIEWED,PreservedInstallView.State.BLOCKED,PreservedInstallView.State.PENDING_RESTART,PreservedInstallView.State.RESTORED,PreservedInstallView.State.FAILED).contains(state),"HISTORY_STATE_INVALID");Optional<String>error=optional(tree.get("errorCode"));require(error.isEmpty()||error.orElseThrow().matches("[A-Z][A-Z0-9_]{0,127}"),"HISTORY_ERROR_INVALID");boolean review=action.name().startsWith("REVIEW_"),failed=state==PreservedInstallView.State.BLOCKED||state==PreservedInstallView.State.FAILED;require(failed==error.isPresent(),"HISTORY_STATE_INVALID");require(review?failed||state==PreservedInstallView.State.REVIEWED:state!=PreservedInstallView.State.REVIEWED&&state!=PreservedInstallView.State.BLOCKED,"HISTORY_STATE_INVALID");require(review||tree.get("approvalId")!=null,"HISTORY_APPROVAL_MISSING");require(failed||tree.get("originalSha256")!=null&&tree.get("candidateSha256")!=null,"HISTORY_INPUT_MISSING");require(failed||review&&action==Action.REVIEW_APPLY||tree.get("transactionId")!=null&&tree.get("planSha256")!=null,"HISTORY_TRANSACTION_MISSING");return new Receipt(id(text(tree.get("operationId"))),id(text(tree.get("reviewId"))),action,id(text(tree.get("admissionId"))),hash(tree.get("admissionSha256")),hash(tree.get("dataSha256")),optionalId(tree.get("approvalId")),state,optionalId(tree.get("transactionId")),optionalHash(tree.get("planSha256")),optionalHash(tree.get("originalSha256")),optionalHash(tree.get("candidateSha256")),error);}catch(IllegalArgumentException bad){throw new Refused("HISTORY_SCHEMA_INVALID");}}
    private static String text(Object value)throws IOException{require(value instanceof String,"HISTORY_TYPE_INVALID");return(String)value;}
    /**
     * id only accepts the canonical form: UUID.fromString also parses uppercase or short-group
     * text, but that fails the round-trip comparison. Hashes must be 64 lowercase hex characters.
     */
    private static Optional<String>optional(Object value)throws IOException{return value==null?Optional.empty():Optional.of(text(value));}private static Optional<UUID>optionalId(Object value)throws IOException{return value==null?Optional.empty():Optional.of(id(text(value)));}private static Optional<String>optionalHash(Object value)throws IOException{return value==null?Optional.empty():Optional.of(hash(value));}private static String hash(Object value)throws IOException{String s=text(value);require(s.matches("[a-f0-9]{64}"),"HISTORY_HASH_INVALID");return s;}private static UUID id(String s)throws IOException{try{UUID id=UUID.fromString(s);require(id.toString().equals(s),"HISTORY_ID_INVALID");return id;}catch(IllegalArgumentException bad){throw new Refused("HISTORY_ID_INVALID");}}
    /**
     * checked requires the path to lie under reports, then walks each component from the game
     * directory without following links: each must not be a symbolic link, must equal its real
     * path, and must be a directory, except a final component checked as a file, which must be
     * regular. It returns the last component's attributes. checkpoint maps a cancel request or
     * interrupt to "CANCELLED" and more than ten seconds since start to "HISTORY_TIME_LIMIT".
     */
    private static BasicFileAttributes checked(BridgeWorkspace workspace,Path path,boolean directory)throws IOException{workspace.revalidate();require(path.startsWith(workspace.reports()),"HISTORY_PATH_UNSAFE");Path cursor=workspace.gameDir();BasicFileAttributes result=null;for(Path part:workspace.gameDir().relativize(path)){cursor=cursor.resolve(part);result=Files.readAttributes(cursor,BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS);require(!result.isSymbolicLink()&&cursor.equals(cursor.toRealPath())&&(cursor.equals(path)&&!directory?result.isRegularFile():result.isDirectory()),"HISTORY_PATH_UNSAFE");}return Objects.requireNonNull(result);}private static void checkpoint(BooleanSupplier cancelled,long start)throws IOException{require(!cancelled.getAsBoolean()&&!Thread.currentThread().isInterrupted(),"CANCELLED");require(System.nanoTime()-start<=10_000_000_000L,"HISTORY_TIME_LIMIT");}private static void require(boolean condition,String code)throws IOException{if(!condition)throw new Refused(code);}private static final class Refused extends IOException{private Refused(String message){super(message);}}
}
