/*
 * Turns a corrective child admission into a reservation result. reserve first requires a ready or
 * already-admitted admission and recaptures it through Recapture. It then requires the fresh
 * admission, child candidate and trace identities to match the original ones, asks Authority to
 * reserve, and maps the reservation status onto four outcomes. Every Result it builds has the
 * inherited, arm, apply, start and parallel-store flags set to false. The default constructor
 * wires recapture to a new admission bridge and authority to Existing; the package-private
 * constructor lets both be replaced.
 */
package org.evrivel.experiment;

/** Durable admission-time reservation bridge; no load/arm/apply/start authority. */
public final class RuntimeAdmissionReservationBridge {
  private final Recapture recapture;
  private final Authority authority;

  public RuntimeAdmissionReservationBridge() {
    this(inputs -> new RuntimeCorrectiveChildAdmissionBridge().admit(inputs),new Existing());
  }

  RuntimeAdmissionReservationBridge(Recapture recapture,Authority authority) {
    this.recapture=recapture;this.authority=authority;
  }

  public Result reserve(Inputs inputs) {
    if(inputs==null||inputs.admission()==null||inputs.admissionInputs()==null) return blocked("exact admission required");
    // A deferred admission passes through as deferred, without recapture or reservation, and with
    // empty lease and request identities.
    if(inputs.admission().status()==RuntimeCorrectiveChildAdmissionBridge.Status.ADMISSION_DEFERRED)
      return out(Status.RESERVATION_DEFERRED,"","",inputs.admission(),null,"admission deferred");
    if(inputs.admission().status()!=RuntimeCorrectiveChildAdmissionBridge.Status.ADMISSION_READY
        &&inputs.admission().status()!=RuntimeCorrectiveChildAdmissionBridge.Status.ALREADY_ADMITTED)
      return blocked("ready CLOSED admission required");
    // The admission is evaluated again from the same inputs, so a reservation is made only while
    // the earlier result still holds.
    RuntimeCorrectiveChildAdmissionBridge.Result fresh=recapture.get(inputs.admissionInputs());
    if(fresh==null||(fresh.status()!=RuntimeCorrectiveChildAdmissionBridge.Status.ADMISSION_READY
        &&fresh.status()!=RuntimeCorrectiveChildAdmissionBridge.Status.ALREADY_ADMITTED)
        ||!fresh.admissionIdentity().equals(inputs.admission().admissionIdentity())
        ||!fresh.childCandidateId().equals(inputs.admission().childCandidateId())
        ||!fresh.runtimeTraceIdentity().equals(inputs.admission().runtimeTraceIdentity()))
      return blocked("child, opportunity, admission, context, side, or trace mismatch");
    GeneratedAdmissionReservationBridge.Result reserved=authority.reserve(inputs);
    // Any arm, apply, experiment start, or lifecycle, trust or evidence write that the authority
    // reports is treated as a block, even when a reservation came back.
    if(reserved==null||reserved.armed()||reserved.applied()||reserved.experimentStarted()||reserved.lifecycleWrite()||reserved.trustWrite()
        ||reserved.evidenceWrite())
      return blocked("reservation unavailable or authority overflow");
    AutonomousAdmissionReservationResult reservation=reserved.reservation();
    // Without a reservation object the result is a deferral carrying the authority's detail text.
    if(reservation==null) return out(Status.RESERVATION_DEFERRED,"","",fresh,reserved,reserved.detail());
    Result result=switch(reservation.status()){
      case ALLOW_RESERVED->out(Status.RESERVATION_READY,reservation.leaseIdentity(),reservation.requestIdentity(),fresh,reserved,reserved.detail());
      case DUPLICATE_SUPPRESSED->out(Status.ALREADY_RESERVED,reservation.leaseIdentity(),reservation.requestIdentity(),fresh,reserved,reserved.detail());
      case BLOCKED,CONTEXT_MISMATCH,SESSION_MISMATCH,RESERVATION_CONFLICT,PERSISTENCE_FAILED->
        blocked(reserved.detail());
      // Any other reservation status defers, keeping the request identity but no lease.
      default->out(Status.RESERVATION_DEFERRED,"",reservation.requestIdentity(),fresh,reserved,reserved.detail());
    };
    return result;
  }

  private static Result out(Status status,String lease,String request,
      RuntimeCorrectiveChildAdmissionBridge.Result admission,GeneratedAdmissionReservationBridge.Result reserved,String detail){
    // The child candidate and trace identity come from the admission passed in, which is the
    // recaptured one except on the early deferral path.
    return new Result(status,lease,request,admission.childCandidateId(),admission.runtimeTraceIdentity(),reserved,false,false,false,false,false,false,false,detail);
  }
  private static Result blocked(String detail){
    // A blocked result carries only the detail text; all identities are empty and no authority
    // result is attached.
    return new Result(Status.BLOCKED,"","","","",null,false,false,false,false,false,false,false,detail);
  }

  public enum Status{RESERVATION_READY,ALREADY_RESERVED,RESERVATION_DEFERRED,BLOCKED}

  public record Inputs(
      RuntimeCorrectiveChildAdmissionBridge.Result admission,
      RuntimeCorrectiveChildAdmissionBridge.Inputs admissionInputs,
      ExperimentCoordinator coordinator,
      long ttlNanos) {}

  public record Result(
      Status status,
      String leaseIdentity,
      String requestIdentity,
      String childCandidateId,
      String runtimeTraceIdentity,
      GeneratedAdmissionReservationBridge.Result reservation,
      boolean trustInherited,
      boolean evidenceInherited,
      boolean quarantineInherited,
      boolean arm,
      boolean apply,
      boolean experimentStarted,
      boolean parallelStore,
      String detail) {}

  interface Recapture{RuntimeCorrectiveChildAdmissionBridge.Result get(RuntimeCorrectiveChildAdmissionBridge.Inputs inputs);}
  interface Authority{GeneratedAdmissionReservationBridge.Result reserve(Inputs inputs);}
  private static final class Existing implements Authority{
    @Override public GeneratedAdmissionReservationBridge.Result reserve(Inputs inputs){
      RuntimeCorrectiveChildAdmissionBridge.Inputs admissionInputs=inputs.admissionInputs();
      // Reserves against the supplied admission's inner admission. It passes a supplier that
      // re-runs admission on the same inputs, plus the current, supplied, probe, session and
      // reload values, the coordinator and the TTL.
      return new GeneratedAdmissionReservationBridge().reserve(inputs.admission().admission(),
          ()->new RuntimeCorrectiveChildAdmissionBridge().admit(admissionInputs).admission(),
          admissionInputs.current(),admissionInputs.supplied(),admissionInputs.probe(),inputs.coordinator(),admissionInputs.session(),admissionInputs.reload(),inputs.ttlNanos());
    }
  }
}
