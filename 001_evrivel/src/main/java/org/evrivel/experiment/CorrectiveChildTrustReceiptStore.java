/*
 * Persists trust receipts as one JSON line each, keyed by request, with the fifteen fields stored
 * as v0 to v14. inspect rereads and re-validates the whole file on every call. It rebuilds each
 * receipt through create, so any stored field that does not match recomputes to a different
 * identity. append first inspects, then either reports an existing receipt or writes the new line
 * in two halves and forces it to disk. An injectable hook can throw at three commit points to
 * simulate crashes.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Durable append-only idempotent store of child-trust receipts. */
public final class CorrectiveChildTrustReceiptStore {
  private final Path path; private final FaultInjector faults;
  public CorrectiveChildTrustReceiptStore(Path file){this(file,FaultInjector.NONE);}
  /**
   * The path is made absolute and normalized, and a null injector falls back to the no-op NONE.
   */
  public CorrectiveChildTrustReceiptStore(Path file,FaultInjector injector){this.path=file.toAbsolutePath().normalize();this.faults=injector==null?FaultInjector.NONE:injector;}
  public enum CommitPoint{BEFORE_APPEND,MID_APPEND,AFTER_FORCE}
  public enum AppendStatus{COMMITTED,ALREADY_COMMITTED,CONFLICT}
  public enum Health{ABSENT,READY,CORRUPT}
  public record Receipt(String request,String candidate,String decision,String facts,String review,String lifecycle,String event,String eventHash,String evidence,String scopeIdentity,String effectiveScope,String runtimeSide,String parent,String quarantine,String policy,String canonical,String identity){
    /**
     * The compact constructor recomputes the canonical form from the fifteen fields and rejects
     * any receipt whose canonical string or identity does not match.
     */
    public Receipt {var c=CorrectiveChildTrustReceiptStore.canonical(request,candidate,decision,facts,review,lifecycle,event,eventHash,evidence,scopeIdentity,effectiveScope,runtimeSide,parent,quarantine,policy); if(!c.equals(canonical)||!("sha256:"+ContractValues.sha256(c)).equals(identity))throw new IllegalArgumentException("receipt identity mismatch");}
    /**
     * v[0] to v[14] map to the fields in declaration order, and the identity is "sha256:" plus the
     * hash of the canonical string.
     */
    public static Receipt create(String...v){var c=CorrectiveChildTrustReceiptStore.canonical(v);return new Receipt(v[0],v[1],v[2],v[3],v[4],v[5],v[6],v[7],v[8],v[9],v[10],v[11],v[12],v[13],v[14],c,"sha256:"+ContractValues.sha256(c));}}
  public record Inspection(Health health, Map<String,Receipt> receipts, String detail){public Inspection {receipts=Collections.unmodifiableMap(new TreeMap<>(receipts));}}
  public record AppendResult(AppendStatus status, String identity){}
  public synchronized Inspection inspect(){
    if(!Files.exists(path))return new Inspection(Health.ABSENT,Map.of(),"absent");
    // A file that does not end in a newline is treated as truncated, for example after a crash at
    // MID_APPEND leaves half a line. An empty file counts as READY with no receipts.
    try{var b=Files.readAllBytes(path); if(b.length>0&&b[b.length-1]!='\n')throw new IOException("truncated");
      // A missing vN key throws and marks the file CORRUPT. A second line with the same request
      // key also marks it CORRUPT rather than overwriting the first.
      var m=new TreeMap<String,Receipt>(); for(var line:new String(b,StandardCharsets.UTF_8).split("\n")){ if(line.isEmpty())continue; var o=JsonParser.parseString(line).getAsJsonObject(); var v=new String[15]; for(int i=0;i<v.length;i++)v[i]=o.get("v"+i).getAsString(); var r=Receipt.create(v); if(m.putIfAbsent(r.request(),r)!=null)throw new IOException("duplicate");}
      // Any failure turns into CORRUPT with no receipts, and the exception message becomes the
      // detail.
      return new Inspection(Health.READY,m,"ready"); }catch(Exception e){return new Inspection(Health.CORRUPT,Map.of(),e.getMessage());}}
  /**
   * A CORRUPT file refuses appends. An existing request returns its stored identity, as
   * ALREADY_COMMITTED if the identities are equal or CONFLICT otherwise, and writes nothing. New
   * data is split at max(1, length/2) so that a MID_APPEND fault leaves a partial line.
   * force(true) runs before AFTER_FORCE, so a fault there happens after the bytes are durable.
   */
  public synchronized AppendResult append(Receipt r)throws IOException{var i=inspect();if(i.health()==Health.CORRUPT)throw new IOException("corrupt");var old=i.receipts().get(r.request());if(old!=null)return new AppendResult(old.identity().equals(r.identity())?AppendStatus.ALREADY_COMMITTED:AppendStatus.CONFLICT,old.identity());var o=new JsonObject();String[] v={r.request(),r.candidate(),r.decision(),r.facts(),r.review(),r.lifecycle(),r.event(),r.eventHash(),r.evidence(),r.scopeIdentity(),r.effectiveScope(),r.runtimeSide(),r.parent(),r.quarantine(),r.policy()};for(int n=0;n<v.length;n++)o.addProperty("v"+n,v[n]);var b=(o+"\n").getBytes(StandardCharsets.UTF_8);Files.createDirectories(this.path.getParent());faults.at(CommitPoint.BEFORE_APPEND);try(var c=FileChannel.open(this.path,StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.APPEND)){int n=Math.max(1,b.length/2);write(c,ByteBuffer.wrap(b,0,n));faults.at(CommitPoint.MID_APPEND);write(c,ByteBuffer.wrap(b,n,b.length-n));c.force(true);}faults.at(CommitPoint.AFTER_FORCE);return new AppendResult(AppendStatus.COMMITTED,r.identity());}
  /**
   * Keys are positional, so v0 is the request, and ContractValues decides how each pair is
   * encoded.
   */
  private static String canonical(String...v){var b=new StringBuilder();for(int i=0;i<v.length;i++)ContractValues.appendCanonical(b,"v"+i,v[i]);return b.toString();}
  /**
   * FileChannel.write may write only part of the buffer, so it loops until the buffer is empty.
   */
  private static void write(FileChannel c,ByteBuffer b)throws IOException{while(b.hasRemaining())c.write(b);}
  /**
   * NONE ignores every commit point.
   */
  @FunctionalInterface public interface FaultInjector{FaultInjector NONE=p->{};void at(CommitPoint p)throws IOException;}
}
