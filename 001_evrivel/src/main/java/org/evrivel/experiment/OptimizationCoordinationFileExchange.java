/*
 * Keeps each peer's coordination intents as JSON files at intents/<peer>/<claim>.json under one
 * normalized root, and reads all peers' files back as a filtered, sorted snapshot. Writes go to a
 * .tmp sibling that is then moved over the target, and readLive parses only names ending in .json,
 * so leftover temp files are never read. locked() serializes work across processes on one host by
 * holding a lock on coordination-v1.lock for the duration of the call.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/** Single-host OS-locked, atomic file exchange under the isolated coordination root. */
public final class OptimizationCoordinationFileExchange{public enum Status{READY,DEGRADED}
/**
 * Lets callers pass lambdas that throw IOException to locked().
 */
@FunctionalInterface public interface IOCallable<T>{T call()throws IOException;}
public record Snapshot(Status status,List<OptimizationCoordinationProtocol.Intent> liveIntents,int staleIgnored,int invalidIgnored,String detail){}
/**
 * HTML escaping is off, so characters such as < and = in identities are written literally in the
 * JSON.
 */
private final Path root,intentsRoot,lockPath;private final Gson gson=new GsonBuilder().disableHtmlEscaping().create();
/**
 * An absolute, normalized root makes intentsRoot and lockPath resolve to the same files however
 * the caller spelled the path.
 */
public OptimizationCoordinationFileExchange(Path root){if(root==null)throw new IllegalArgumentException("coordination root required");this.root=root.toAbsolutePath().normalize();intentsRoot=this.root.resolve("intents");lockPath=this.root.resolve("coordination-v1.lock");}
public Path root(){return root;}
/** Runs the call while holding the same-host OS lock, waiting at most about 100 ms for it. */
public<T> T locked(IOCallable<T> call)throws IOException{Objects.requireNonNull(call,"call");Files.createDirectories(root);try(FileChannel channel=FileChannel.open(lockPath,StandardOpenOption.CREATE,StandardOpenOption.WRITE)){long deadline=System.nanoTime()+100_000_000L;while(true){try{FileLock lock=channel.tryLock();if(lock!=null)try(lock){return call.call();}}catch(OverlappingFileLockException ignored){}if(System.nanoTime()>=deadline)throw new IOException("coordination arbitration lock busy");try{Thread.sleep(2L);}catch(InterruptedException interrupted){Thread.currentThread().interrupt();throw new IOException("coordination arbitration interrupted",interrupted);}}}}
/** Publishes only this peer's own intent record through a temp file and a move. */
public void writeOwn(OptimizationCoordinationProtocol.Intent intent)throws IOException{Objects.requireNonNull(intent,"intent");Path dir=intentsRoot.resolve(safe(intent.peerId()));Files.createDirectories(dir);Path target=dir.resolve(safe(intent.claimIdentity())+".json"),tmp=dir.resolve(target.getFileName()+".tmp");Files.writeString(tmp,gson.toJson(intent),StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING,StandardOpenOption.WRITE);try{Files.move(tmp,target,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}catch(AtomicMoveNotSupportedException unsupported){Files.move(tmp,target,StandardCopyOption.REPLACE_EXISTING);}}
/**
 * Uses the same safe() mapping as writeOwn, so it removes exactly the file that call created; an
 * absent file is not an error.
 */
public void deleteOwn(String peerId,String claimIdentity)throws IOException{Files.deleteIfExists(intentsRoot.resolve(safe(peerId)).resolve(safe(claimIdentity)+".json"));}
/**
 * A missing intents directory yields READY with no intents. Top-level entries that are not
 * directories, and files not ending in .json, are skipped. Any exception while reading, decoding
 * or validating one file only increments invalid. A valid intent outside its lease window, whether
 * expired or created in the future, increments stale.
 */
public Snapshot readLive(long nowEpochMs){ArrayList<OptimizationCoordinationProtocol.Intent>intents=new ArrayList<>();int stale=0,invalid=0;if(!Files.exists(intentsRoot))return new Snapshot(Status.READY,List.of(),0,0,"no peer intents yet");try(Stream<Path> peers=Files.list(intentsRoot)){for(Path peer:peers.filter(Files::isDirectory).toList())try(Stream<Path> files=Files.list(peer)){for(Path file:files.filter(p->p.getFileName().toString().endsWith(".json")).toList())try{OptimizationCoordinationProtocol.Intent raw=gson.fromJson(Files.readString(file,StandardCharsets.UTF_8),OptimizationCoordinationProtocol.Intent.class);OptimizationCoordinationProtocol.Intent value=canonical(raw);if(!value.live(nowEpochMs))stale++;else intents.add(value);}catch(Exception malformed){invalid++;}}
// Sorting by peerId then claimIdentity makes the order independent of directory listing. An
// IOException listing the root or any peer directory drops every gathered intent and reports
// DEGRADED, keeping the counts reached and the exception's simple class name.
intents.sort(Comparator.comparing(OptimizationCoordinationProtocol.Intent::peerId).thenComparing(OptimizationCoordinationProtocol.Intent::claimIdentity));return new Snapshot(Status.READY,List.copyOf(intents),stale,invalid,"peer intents scanned");}catch(IOException failure){return new Snapshot(Status.DEGRADED,List.of(),stale,invalid,failure.getClass().getSimpleName());}}
/**
 * Rebuilding through the canonical constructor reruns every Intent check, including the claim and
 * provenance hash comparisons, on file data. A null decode, as from an empty file, throws here and
 * is counted invalid.
 */
private static OptimizationCoordinationProtocol.Intent canonical(OptimizationCoordinationProtocol.Intent r){if(r==null)throw new IllegalArgumentException("null coordination intent");return new OptimizationCoordinationProtocol.Intent(r.schemaVersion(),r.protocolId(),r.claimIdentity(),r.peerId(),r.producerIdentity(),r.producerKind(),r.runtimeSide(),r.target(),r.group(),r.effectScopes(),r.resourceKeys(),r.interventionFamily(),r.accessMode(),r.contextIdentity(),r.evidenceIdentity(),r.serverSessionId(),r.reloadEpoch(),r.createdAtEpochMs(),r.expiresAtEpochMs(),r.state(),r.provenanceIdentity());}
/**
 * Maps any identity to one path segment: each character outside letters, digits, dot, underscore
 * and hyphen becomes an underscore, so "a/b" becomes "a_b", and null becomes empty. A result over
 * 180 characters becomes its first 80, an underscore and 32 characters of the hash of the
 * unsanitized text, 113 in all.
 */
private static String safe(String text){String v=text==null?"":text.replaceAll("[^A-Za-z0-9._-]","_");if(v.length()>180)v=v.substring(0,80)+"_"+ContractValues.sha256(text).substring(0,32);return v;}}
