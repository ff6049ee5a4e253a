/*
 * Keeps supersession receipts as one JSON line each, with the seventeen fields under keys v0 to
 * v16 and keyed by request identity. inspect rebuilds every receipt, re-deriving its canonical
 * text and identity, and reports the file as ABSENT, READY or CORRUPT. append inspects first and
 * refuses a corrupt file. It answers a repeated request from the stored receipt, or else writes
 * the line in two parts, with fault hooks around the writes.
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

public final class QuarantinedParentSupersessionReceiptStore {
  public enum CommitPoint { BEFORE_APPEND, MID_APPEND, AFTER_FORCE }
  public enum Health { ABSENT, READY, CORRUPT }
  public enum AppendStatus { COMMITTED, ALREADY_COMMITTED, CONFLICT }
  @FunctionalInterface public interface FaultInjector { FaultInjector NONE = point -> {}; void at(CommitPoint point) throws IOException; }
  /**
   * create needs exactly 17 values: fewer throws an index error, and more put extra text into the
   * canonical form, which the constructor then rejects after recomputing it from 17 fields.
   */
  public record Receipt(String request,String parent,String child,String decision,String reviewFacts,String review,String lifecycle,String event,String eventHash,String lineage,String quarantine,String trust,String parentEvidence,String childEvidence,String coverage,String scope,String policy,String canonical,String identity){public Receipt{String c=QuarantinedParentSupersessionReceiptStore.canonical(request,parent,child,decision,reviewFacts,review,lifecycle,event,eventHash,lineage,quarantine,trust,parentEvidence,childEvidence,coverage,scope,policy);if(!c.equals(canonical)||!("sha256:"+ContractValues.sha256(c)).equals(identity))throw new IllegalArgumentException("receipt mismatch");} public static Receipt create(String...v){String c=QuarantinedParentSupersessionReceiptStore.canonical(v);return new Receipt(v[0],v[1],v[2],v[3],v[4],v[5],v[6],v[7],v[8],v[9],v[10],v[11],v[12],v[13],v[14],v[15],v[16],c,"sha256:"+ContractValues.sha256(c));}}
  /**
   * Receipts are copied into a read-only TreeMap, so they are sorted by request.
   */
  public record Inspection(Health health,Map<String,Receipt> receipts){public Inspection{receipts=Collections.unmodifiableMap(new TreeMap<>(receipts));}} public record AppendResult(AppendStatus status,String identity){}
  private final Path path; private final FaultInjector faults;
  public QuarantinedParentSupersessionReceiptStore(Path path){this(path,FaultInjector.NONE);} public QuarantinedParentSupersessionReceiptStore(Path path,FaultInjector faults){this.path=path.toAbsolutePath().normalize(); this.faults=faults==null?FaultInjector.NONE:faults;}
  /**
   * A missing final newline means a torn append and, like bad JSON, a missing key, an invalid
   * receipt or a duplicate request, makes the file CORRUPT with an empty map. An empty file is
   * READY.
   */
  public synchronized Inspection inspect(){if(!Files.exists(path)) return new Inspection(Health.ABSENT,Map.of()); try{byte[] b=Files.readAllBytes(path); if(b.length>0&&b[b.length-1]!='\n') throw new IOException("truncated"); TreeMap<String,Receipt> m=new TreeMap<>(); for(String line:new String(b,StandardCharsets.UTF_8).split("\n")) if(!line.isEmpty()){JsonObject o=JsonParser.parseString(line).getAsJsonObject(); String[] v=new String[17]; for(int i=0;i<v.length;i++) v[i]=o.get("v"+i).getAsString(); Receipt r=Receipt.create(v); if(m.putIfAbsent(r.request(),r)!=null) throw new IOException("duplicate");} return new Inspection(Health.READY,m);}catch(Exception e){return new Inspection(Health.CORRUPT,Map.of());}}
  /**
   * A stored request gives ALREADY_COMMITTED when the identities match and CONFLICT otherwise. The
   * split is max(1, length/2): a 9-byte line writes 4 bytes, then 5. A MID_APPEND fault leaves a
   * torn line that later reads as CORRUPT.
   */
  public synchronized AppendResult append(Receipt r) throws IOException{Inspection i=inspect(); if(i.health()==Health.CORRUPT) throw new IOException("corrupt"); Receipt old=i.receipts().get(r.request()); if(old!=null) return new AppendResult(old.identity().equals(r.identity())?AppendStatus.ALREADY_COMMITTED:AppendStatus.CONFLICT,old.identity()); JsonObject o=new JsonObject(); String[] v={r.request(),r.parent(),r.child(),r.decision(),r.reviewFacts(),r.review(),r.lifecycle(),r.event(),r.eventHash(),r.lineage(),r.quarantine(),r.trust(),r.parentEvidence(),r.childEvidence(),r.coverage(),r.scope(),r.policy()}; for(int n=0;n<v.length;n++) o.addProperty("v"+n,v[n]); byte[] b=(o+"\n").getBytes(StandardCharsets.UTF_8); Files.createDirectories(path.getParent()); faults.at(CommitPoint.BEFORE_APPEND); try(FileChannel c=FileChannel.open(path,StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.APPEND)){int n=Math.max(1,b.length/2);write(c,ByteBuffer.wrap(b,0,n));faults.at(CommitPoint.MID_APPEND);write(c,ByteBuffer.wrap(b,n,b.length-n));c.force(true);} faults.at(CommitPoint.AFTER_FORCE); return new AppendResult(AppendStatus.COMMITTED,r.identity());}
  /**
   * FileChannel.write may write only part of the buffer, so write loops until nothing remains.
   */
  private static String canonical(String...v){StringBuilder b=new StringBuilder("corrective-supersession-receipt-v1|"); for(int i=0;i<v.length;i++) ContractValues.appendCanonical(b,"v"+i,v[i]); return b.toString();} private static void write(FileChannel c,java.nio.ByteBuffer b) throws IOException{while(b.hasRemaining()) c.write(b);}
}
