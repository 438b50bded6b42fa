/*
 * Builds display rows and text search over a JobHistory: search filters jobs by a lowercase
 * substring query, receipt flattens one receipt of a job into ordered key/value rows, and
 * diagnostics does the same for the scan counters and reader issues. Every row value and the query
 * pass through safe, which swaps control, format, '§' and lone surrogate code points for spaces
 * and cuts text to 1024 code points.
 */
package dev.raltelor.product.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HistoryPresentation {
    private HistoryPresentation() {}
    public record Field(String key,String value){}
    /**
     * The query is cleaned, stripped and lowercased, and a blank query returns every job.
     * Otherwise a job matches on its id text, its ordering name, or any receipt whose input,
     * hashes, state and event, joined with spaces and lowercased, contain it. q must not be null,
     * because safe calls methods on it directly.
     */
    public static List<JobHistory.Job> search(JobHistory h,String q){String needle=safe(q).strip().toLowerCase(Locale.ROOT);return h.jobs().stream().filter(j->needle.isEmpty()||j.jobId().toString().contains(needle)||j.ordering().name().toLowerCase(Locale.ROOT).contains(needle)||j.receipts().stream().anyMatch(r->(safe(r.input())+" "+r.inputSha256()+" "+r.artifactSha256().orElse("")+" "+r.recordedState()+" "+r.event()).toLowerCase(Locale.ROOT).contains(needle))).toList();}
    /**
     * index is zero-based but shown one-based, so index 2 of five receipts gives "3 / 5"; an
     * out-of-range index throws from List.get. A missing sequence shows as "—", other empty
     * optionals add no row, and "transaction" can appear twice, once for the receipt and once for
     * its installation. The result is unmodifiable.
     */
    public static List<Field> receipt(JobHistory.Job j,int index){var r=j.receipts().get(index);var f=new ArrayList<Field>();add(f,"job",j.jobId());add(f,"ordering",j.ordering());add(f,"receipt",(index+1)+" / "+j.receipts().size());add(f,"location",r.location());add(f,"schema",r.schemaVersion());add(f,"sequence",r.sequence().map(Object::toString).orElse("—"));add(f,"event",r.event());add(f,"state",r.recordedState());add(f,"activation",r.activation());add(f,"input",r.input());add(f,"input_hash",r.inputSha256());r.artifactSha256().ifPresent(value->add(f,"artifact_hash",value));r.artifact().ifPresent(value->add(f,"artifact",value));r.installed().ifPresent(value->add(f,"installed",value));r.transaction().ifPresent(value->add(f,"transaction",value));r.installation().ifPresent(value->{add(f,"operation",value.operationId());add(f,"action",value.action());value.transaction().ifPresent(item->add(f,"transaction",item));value.status().ifPresent(status->add(f,"transaction_status",status));value.entryIndex().ifPresent(item->add(f,"entry_index",item));value.entryState().ifPresent(state->add(f,"entry_state",state));add(f,"safe_close",value.recordedTransactionSafeToClose());});r.recordedError().ifPresent(error->{add(f,"recorded_error",error.code());add(f,"message",error.message());add(f,"remediation",error.remediation());});return List.copyOf(f);}
    /**
     * Five summary rows come first, then three rows per issue in list order.
     */
    public static List<Field> diagnostics(JobHistory h){var f=new ArrayList<Field>();add(f,"scan_status",h.status());add(f,"entries",h.entriesVisited());add(f,"examined",h.receiptsExamined());add(f,"bytes",h.bytesRead());add(f,"omitted",h.omittedIssues());for(var issue:h.issues()){add(f,"reader_issue",issue.code());add(f,"location",issue.location());add(f,"message",issue.message());}return List.copyOf(f);}
    /**
     * String.valueOf turns null into "null", so safe never receives null here.
     */
    private static void add(List<Field> fields,String key,Object value){fields.add(new Field(key,safe(String.valueOf(value))));}
    /**
     * Example: "a\tb" becomes "a b", and a 1030 code point input keeps its first 1024 code points
     * followed by '…'. A valid surrogate pair arrives as one supplementary code point and is kept;
     * only unpaired surrogates fall in the replaced range.
     */
    public static String safe(String value){var result=new StringBuilder();value.codePoints().limit(1024).forEach(cp->result.appendCodePoint(Character.isISOControl(cp)||Character.getType(cp)==Character.FORMAT||cp=='§'||(cp>=0xD800&&cp<=0xDFFF)?' ':cp));if(value.codePointCount(0,value.length())>1024)result.append('…');return result.toString();}
}
