/*
 * Immutable snapshot of a receipt scan: how the scan ended, jobs with their receipts grouped by
 * job id, the reader issues found, and counts of entries, receipts and bytes read.
 */
package dev.raltelor.product.history;

import dev.raltelor.product.controller.JobState;
import dev.raltelor.product.install.TransactionResult;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public record JobHistory(Status status,List<Job> jobs,List<Issue> issues,int entriesVisited,int receiptsExamined,long bytesRead,int omittedIssues){
 /**
  * Activation has a single constant, and every Receipt reports it.
  */
 public enum Status{NOT_READ,COMPLETE,PARTIAL,CANCELLED,FAILED}public enum Ordering{SEQUENCED,LEGACY_UNORDERED,AMBIGUOUS}public enum Event{LEGACY_UNSPECIFIED,CONVERSION,INSTALLATION}public enum Action{APPLY,RESUME,RESTORE}public enum Activation{NOT_OBSERVED}
 public enum Code{WORKSPACE_UNSAFE,PATH_UNSAFE,READ_FAILED,CHANGED_DURING_READ,ALIASED_RECEIPT,INVALID_NAME,INVALID_UTF8,INVALID_JSON,UNKNOWN_SCHEMA,INVALID_RECEIPT,FILE_LIMIT,ENTRY_LIMIT,BYTE_LIMIT,FILE_TOO_LARGE,TIME_LIMIT,CANCELLED,DUPLICATE_SEQUENCE,SEQUENCE_GAP,MIXED_SCHEMAS,IDENTITY_CONFLICT}
 /**
  * Job copies its receipt list, so later changes to the caller's list do not show, and a null list
  * or null element throws.
  */
 public record Issue(Code code,String location,String message){}public record Receipt(String location,int schemaVersion,UUID jobId,Optional<Integer> sequence,Event event,JobState recordedState,String input,String inputSha256,Optional<String> artifactSha256,Optional<String> artifact,Optional<String> installed,Optional<String> transaction,Optional<Installation> installation,Optional<RecordedError> recordedError){public Activation activation(){return Activation.NOT_OBSERVED;}}public record Installation(UUID operationId,Action action,Optional<String> transaction,Optional<TransactionResult.Status> status,Optional<Integer> entryIndex,Optional<TransactionResult.EntryState> entryState,boolean recordedTransactionSafeToClose){}public record RecordedError(String code,String message,String remediation){}public record Job(UUID jobId,Ordering ordering,List<Receipt> receipts,Optional<Receipt> highestRecorded){public Job{receipts=List.copyOf(receipts);}}
 /**
  * Both lists are copied the same way; notRead is the empty value with all counters zero, used
  * before any scan.
  */
 public JobHistory{jobs=List.copyOf(jobs);issues=List.copyOf(issues);} public static JobHistory notRead(){return new JobHistory(Status.NOT_READ,List.of(),List.of(),0,0,0,0);}
}
