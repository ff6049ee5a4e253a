/*
 * Turns physical intervention driver descriptors into capability templates and decides which
 * capability identities a synthesized tool or generated program can rely on. Drivers are read from
 * a supplier on each query. baseDrivers drops nulls and composite keys, and every query then
 * applies the player-intent policy before matching. A Snapshot holds the templates keyed by
 * identity plus a SHA-256 over their canonical form; snapshot() rebuilds it on each call but swaps
 * it in only when that hash changes. When no single driver matches a tool exactly, a bounded
 * search joins two to four drivers whose primitive kinds partition the tool's kinds and whose
 * resources do not overlap, and fixed latent descriptions let assess report domains that are
 * described but not executable.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

public final class GeneratedCapabilityKernel {
  public static final String FBB_VARINT_ADD_CAPABILITY = "ao:capability/fbb-varint-add-v1";
  public static final String NBT_IO_WRAP_CAPABILITY = "ao:capability/latent/nbt-io-wrap-v1";
  public static final String RESOURCE_RELOAD_IO_WRAP_CAPABILITY =
      "ao:capability/latent/resource-reload-io-wrap-v1";
  public static final String JSON_RELOAD_CACHE_CAPABILITY =
      "ao:capability/latent/json-reload-cache-v1";
  public static final String RESOURCE_LOCATION_CACHE_CAPABILITY =
      "ao:capability/latent/resource-location-cache-v1";
  public static final String FBB_IMPLEMENTATION_KEY =
      "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1";
  /**
   * Caps how many compositions compose collects; once out reaches this size every remaining branch
   * returns at once, so a search may report fewer than all valid sets.
   */
  private static final int MAX_DRIVER_COMPOSITIONS = 32;
  /**
   * When more candidates than this survive filtering, matchingDriverCompositions returns an empty
   * list and does not search, which keeps the subset search bounded.
   */
  private static final int MAX_COMPOSITION_CANDIDATE_DRIVERS = 24;

  /**
   * assess picks EXECUTABLE when an allowed driver covers the domain, DESCRIBED_ONLY when only
   * latent descriptions cover it, and UNDISCOVERED otherwise.
   */
  public enum Coverage {
    EXECUTABLE,
    DESCRIBED_ONLY,
    UNDISCOVERED
  }

  public record CapabilityTemplate(
      String identity,
      StrategySpec.RuntimeCapability runtimeCapability,
      StrategySpec.RollbackLevel rollbackLevel,
      SortedSet<String> primitiveKinds,
      boolean exactReadbackRequired) {
    /**
     * Rejects templates with no primitive kinds, UNSUPPORTED rollback or no exact readback.
     * buildSnapshot builds one per allowed driver, so a driver that breaks these rules makes
     * buildSnapshot throw instead of being skipped. A null primitiveKinds becomes an empty set and
     * is then rejected.
     */
    public CapabilityTemplate {
      identity = ContractValues.requireText(identity, "capability identity");
      runtimeCapability = Objects.requireNonNull(runtimeCapability, "runtimeCapability");
      rollbackLevel = Objects.requireNonNull(rollbackLevel, "rollbackLevel");
      primitiveKinds = immutable(primitiveKinds);
      if (primitiveKinds.isEmpty()) {
        throw new IllegalArgumentException("capability requires primitive kinds");
      }
      if (rollbackLevel == StrategySpec.RollbackLevel.UNSUPPORTED) {
        throw new IllegalArgumentException("unsafe capability rollback");
      }
      if (!exactReadbackRequired) {
        throw new IllegalArgumentException("generated capability requires exact readback");
      }
    }
  }

  public record Snapshot(SortedMap<String, CapabilityTemplate> templates, String identity) {
    /**
     * Copying into a TreeMap keeps the templates in key order and detaches them from the caller's
     * map; a null map becomes empty.
     */
    public Snapshot {
      templates =
          Collections.unmodifiableSortedMap(
              new TreeMap<>(templates == null ? Map.of() : templates));
      identity = ContractValues.requireText(identity, "kernel identity");
    }
  }

  public record DriverComposition(
      String identity, List<PhysicalInterventionDriver.Descriptor> drivers) {
    /**
     * The 2 to 4 size bound matches compose, which records a set only with at least two drivers
     * and stops growing one at four.
     */
    public DriverComposition(
        String identity, List<PhysicalInterventionDriver.Descriptor> drivers) {
      identity = ContractValues.requireText(identity, "driver composition identity");
      drivers = List.copyOf(drivers == null ? List.of() : drivers);
      if (drivers.size() < 2 || drivers.size() > 4) {
        throw new IllegalArgumentException("bounded composite driver set required");
      }
      this.identity = identity;
      this.drivers = drivers;
    }
  }

  public record CoverageAssessment(
      Coverage coverage,
      SortedSet<String> templateIdentities,
      SortedSet<String> executableTemplateIdentities,
      String identity) {
    /**
     * Keeps coverage consistent with the sets. For example, EXECUTABLE with executable {x} needs x
     * in templateIdentities too, and DESCRIBED_ONLY needs at least one description and no
     * executable entry.
     */
    public CoverageAssessment {
      coverage = Objects.requireNonNull(coverage, "coverage");
      templateIdentities = immutable(templateIdentities);
      executableTemplateIdentities = immutable(executableTemplateIdentities);
      identity = ContractValues.requireText(identity, "coverage identity");
      if (!templateIdentities.containsAll(executableTemplateIdentities)) {
        throw new IllegalArgumentException("executable capability must also be described");
      }
      if (coverage == Coverage.EXECUTABLE && executableTemplateIdentities.isEmpty()) {
        throw new IllegalArgumentException("EXECUTABLE requires executable template");
      }
      if (coverage == Coverage.DESCRIBED_ONLY
          && (templateIdentities.isEmpty() || !executableTemplateIdentities.isEmpty())) {
        throw new IllegalArgumentException("DESCRIBED_ONLY requires non-executable description");
      }
      if (coverage == Coverage.UNDISCOVERED && !templateIdentities.isEmpty()) {
        throw new IllegalArgumentException("UNDISCOVERED cannot carry templates");
      }
    }
  }

  /**
   * Domains are ordered by enum name rather than ordinal. A null domain element throws, and a null
   * or empty domain set is rejected.
   */
  private record DescribedCapability(
      String identity, SortedSet<ProactiveEcosystemSurface.Domain> domains) {
    DescribedCapability {
      identity = ContractValues.requireText(identity, "described capability identity");
      TreeSet<ProactiveEcosystemSurface.Domain> copy = new TreeSet<>(
          Comparator.comparing(Enum::name));
      if (domains != null) {
        for (ProactiveEcosystemSurface.Domain domain : domains) {
          copy.add(Objects.requireNonNull(domain, "domain"));
        }
      }
      if (copy.isEmpty()) {
        throw new IllegalArgumentException("described capability requires domains");
      }
      domains = Collections.unmodifiableSortedSet(copy);
    }
  }

  /**
   * Read again on every query through safeDrivers, so matches and snapshots follow whatever the
   * supplier returns at that moment.
   */
  private final Supplier<Collection<PhysicalInterventionDriver.Descriptor>> driverSupplier;
  private final SortedMap<String, DescribedCapability> latentDescriptions;
  /**
   * Volatile because it is replaced inside the synchronized snapshot() yet read through that
   * method by assess on any thread.
   */
  private volatile Snapshot snapshot;

  /**
   * The default kernel serves only FbbPhysicalInterventionDriver's template descriptor.
   */
  public GeneratedCapabilityKernel() {
    this(() -> List.of(FbbPhysicalInterventionDriver.templateDescriptor()));
  }

  public GeneratedCapabilityKernel(Collection<PhysicalInterventionDriver.Descriptor> drivers) {
    // The caller's collection is copied once, so later changes to it are never seen by this
    // kernel.
    Collection<PhysicalInterventionDriver.Descriptor> frozen =
        drivers == null ? List.of() : List.copyOf(drivers);
    this.driverSupplier = () -> frozen;
    this.latentDescriptions = latentDescriptions();
    // The initial snapshot is built straight from the frozen copy with the same null and
    // composite-key filter that baseDrivers applies.
    this.snapshot =
        buildSnapshot(
            frozen.stream()
                .filter(
                    driver ->
                        driver != null
                            && !CompositePhysicalInterventionDriver.isCompositeKey(
                                driver.implementationKey()))
                .toList());
  }

  public GeneratedCapabilityKernel(
      Supplier<Collection<PhysicalInterventionDriver.Descriptor>> driverSupplier) {
    this.driverSupplier = Objects.requireNonNull(driverSupplier, "driverSupplier");
    this.latentDescriptions = latentDescriptions();
    this.snapshot = buildSnapshot(baseDrivers());
  }

  /**
   * Rebuilds from the current drivers on every call but keeps the existing instance while the
   * content hash is unchanged, so repeated calls return the same object until the driver set
   * changes. Any conflict or invalid-template exception from buildSnapshot reaches the caller.
   */
  public synchronized Snapshot snapshot() {
    Snapshot fresh = buildSnapshot(baseDrivers());
    if (!fresh.identity().equals(snapshot.identity())) {
      snapshot = fresh;
    }
    return snapshot;
  }

  /**
   * Exact single-driver matches take precedence, and compositions are tried only when there are
   * none. Each identity is bound to the tool's target and group, so one template gives different
   * identities for different targets.
   */
  public SortedSet<String> capabilitiesFor(SynthesizedOptimizationTool tool) {
    TreeSet<String> out = new TreeSet<>();
    if (tool == null) return Collections.unmodifiableSortedSet(out);
    var exact = matchingDriverDescriptors(tool);
    if (!exact.isEmpty()) {
      for (PhysicalInterventionDriver.Descriptor driver : exact) {
        out.add(boundIdentity(templateIdentity(driver), tool.target(), tool.group()));
      }
      return Collections.unmodifiableSortedSet(out);
    }
    for (DriverComposition composition : matchingDriverCompositions(tool)) {
      out.add(boundIdentity(composition.identity(), tool.target(), tool.group()));
    }
    return Collections.unmodifiableSortedSet(out);
  }

  public SortedSet<PhysicalInterventionDriver.Descriptor> matchingDriverDescriptors(
      SynthesizedOptimizationTool tool) {
    // The set is ordered by driverIdentity, so two descriptors with the same driverIdentity
    // collapse into the one added first.
    TreeSet<PhysicalInterventionDriver.Descriptor> out =
        new TreeSet<>(
            Comparator.comparing(PhysicalInterventionDriver.Descriptor::driverIdentity));
    if (tool == null) return Collections.unmodifiableSortedSet(out);
    PlayerIntentProtectionPolicy policy = new PlayerIntentProtectionPolicy();
    for (PhysicalInterventionDriver.Descriptor driver : baseDrivers()) {
      // An exact match needs the same runtime capability and rollback level, and a primitive kind
      // set equal to the tool's, not merely contained in it.
      if (!policy.evaluate(driver).allowed()
          || driver.runtimeCapability() != tool.runtimeCapability()
          || driver.rollbackLevel() != tool.rollbackLevel()
          || !driver.primitiveKinds().equals(tool.primitiveKinds())) {
        continue;
      }
      out.add(driver);
    }
    return Collections.unmodifiableSortedSet(out);
  }

  public List<DriverComposition> matchingDriverCompositions(SynthesizedOptimizationTool tool) {
    // Compositions are offered only to tools whose rollback level is EXACT; any other tool gets an
    // empty list.
    if (tool == null
        || tool.rollbackLevel() != StrategySpec.RollbackLevel.EXACT) {
      return List.of();
    }
    PlayerIntentProtectionPolicy policy = new PlayerIntentProtectionPolicy();
    ArrayList<PhysicalInterventionDriver.Descriptor> candidates = new ArrayList<>();
    for (PhysicalInterventionDriver.Descriptor driver : baseDrivers()) {
      // Unlike exact matching, a candidate's kinds need only be a subset of the tool's kinds. Only
      // DRIVER_BOUND drivers take part.
      if (driver.semanticProofMode()
              != PhysicalInterventionDriver.SemanticProofMode.DRIVER_BOUND
          || !policy.evaluate(driver).allowed()
          || driver.runtimeCapability() != tool.runtimeCapability()
          || driver.rollbackLevel() != tool.rollbackLevel()
          || !tool.primitiveKinds().containsAll(driver.primitiveKinds())) {
        continue;
      }
      candidates.add(driver);
    }
    // Sorting by implementation key makes the search order independent of supplier order, so the
    // capped result set is stable.
    candidates.sort(Comparator.comparing(PhysicalInterventionDriver.Descriptor::implementationKey));
    if (candidates.size() > MAX_COMPOSITION_CANDIDATE_DRIVERS) return List.of();
    ArrayList<DriverComposition> out = new ArrayList<>();
    compose(
        candidates,
        tool.primitiveKinds(),
        0,
        new ArrayList<>(),
        new TreeSet<>(),
        new TreeSet<>(),
        out);
    // Sorted by composition identity so the returned list does not depend on search order.
    out.sort(Comparator.comparing(DriverComposition::identity));
    return List.copyOf(out);
  }

  /**
   * Depth-first backtracking over candidates from index onward, so each subset is tried once, in
   * sorted order. Example: with required {a,b,c} and candidates X{a}, Y{b,c}, Z{a,b}, X plus Y
   * reaches {a,b,c} and is recorded. After Z only c is missing, Y overlaps on b and is skipped, so
   * the result is the single composition X plus Y.
   */
  private static void compose(
      List<PhysicalInterventionDriver.Descriptor> candidates,
      SortedSet<String> required,
      int index,
      List<PhysicalInterventionDriver.Descriptor> chosen,
      Set<String> primitives,
      Set<String> resources,
      List<DriverComposition> out) {
    if (out.size() >= MAX_DRIVER_COMPOSITIONS) return;
    // The union must equal the required kinds exactly. A single driver covering everything reaches
    // this with one chosen driver and is not recorded, since exact matches are handled by
    // matchingDriverDescriptors.
    if (primitives.equals(required)) {
      if (chosen.size() >= 2) {
        out.add(new DriverComposition(compositionIdentity(chosen), List.copyOf(chosen)));
      }
      return;
    }
    // Depth limit of four drivers, matching the DriverComposition bound.
    if (chosen.size() >= 4) return;
    for (int i = index; i < candidates.size(); i++) {
      PhysicalInterventionDriver.Descriptor driver = candidates.get(i);
      // Drivers that repeat a primitive kind already covered, or that share a resource with a
      // chosen driver, cannot join this set.
      if (!Collections.disjoint(primitives, driver.primitiveKinds())
          || !Collections.disjoint(resources, driver.resources())) {
        continue;
      }
      TreeSet<String> nextPrimitives = new TreeSet<>(primitives);
      nextPrimitives.addAll(driver.primitiveKinds());
      if (!required.containsAll(nextPrimitives)) continue;
      TreeSet<String> nextResources = new TreeSet<>(resources);
      nextResources.addAll(driver.resources());
      // Add, recurse, then remove the last element, so chosen is restored before the next i is
      // tried.
      chosen.add(driver);
      compose(candidates, required, i + 1, chosen, nextPrimitives, nextResources, out);
      chosen.remove(chosen.size() - 1);
    }
  }

  /**
   * Hashes driver identity and implementation key per driver after sorting by implementation key,
   * so the identity does not depend on the order the drivers are passed in.
   */
  private static String compositionIdentity(
      Collection<PhysicalInterventionDriver.Descriptor> drivers) {
    StringBuilder out = new StringBuilder();
    drivers.stream()
        .sorted(Comparator.comparing(PhysicalInterventionDriver.Descriptor::implementationKey))
        .forEach(
            driver -> {
              ContractValues.appendCanonical(out, "driver", driver.driverIdentity());
              ContractValues.appendCanonical(out, "implementation", driver.implementationKey());
            });
    return "ao:capability/composite:sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * A program is supported only if its required identities equal exactly what capabilitiesFor
   * derives now for the live tool. A driver change that alters the match therefore turns this
   * false, and the program must also declare both the target and the group effect scopes.
   */
  public boolean supports(
      GeneratedMiniOptimizerProgram program, SynthesizedOptimizationTool liveTool) {
    if (program == null || liveTool == null) return false;
    if (!program.target().equals(liveTool.target())
        || !program.group().equals(liveTool.group())) {
      return false;
    }
    if (!program.requiredCapabilityIdentities().equals(capabilitiesFor(liveTool))) return false;
    return program.effectScopes().contains("target:" + liveTool.target())
        && program.effectScopes().contains("group:" + liveTool.group());
  }

  public CoverageAssessment assess(ProactiveEcosystemSurface.Domain domain) {
    // A null domain is assessed as UNKNOWN.
    if (domain == null) domain = ProactiveEcosystemSurface.Domain.UNKNOWN;
    TreeSet<String> described = new TreeSet<>();
    TreeSet<String> executable = new TreeSet<>();
    for (DescribedCapability latent : latentDescriptions.values()) {
      if (latent.domains().contains(domain)) described.add(latent.identity());
    }
    PlayerIntentProtectionPolicy policy = new PlayerIntentProtectionPolicy();
    // Every allowed driver covering the domain is added to both sets, which satisfies the
    // CoverageAssessment rule that executable identities are also described.
    for (PhysicalInterventionDriver.Descriptor driver : baseDrivers()) {
      if (!driver.domains().contains(domain) || !policy.evaluate(driver).allowed()) continue;
      String id = templateIdentity(driver);
      described.add(id);
      executable.add(id);
    }
    Coverage coverage =
        !executable.isEmpty()
            ? Coverage.EXECUTABLE
            : !described.isEmpty() ? Coverage.DESCRIBED_ONLY : Coverage.UNDISCOVERED;
    StringBuilder canonical = new StringBuilder();
    // Calling snapshot() here may replace the stored snapshot, so the assessment identity carries
    // the current kernel hash.
    ContractValues.appendCanonical(canonical, "kernel", snapshot().identity());
    ContractValues.appendCanonical(canonical, "domain", domain.name());
    ContractValues.appendCanonical(canonical, "coverage", coverage.name());
    described.forEach(value -> ContractValues.appendCanonical(canonical, "described", value));
    executable.forEach(value -> ContractValues.appendCanonical(canonical, "executable", value));
    return new CoverageAssessment(
        coverage,
        described,
        executable,
        "capability-coverage:sha256:" + ContractValues.sha256(canonical.toString()));
  }

  /**
   * A supplier that throws or returns null yields an empty list, so queries report no capabilities
   * instead of failing. A returned collection with a null element makes List.copyOf throw, and
   * that is caught here as well, so the whole list becomes empty.
   */
  private Collection<PhysicalInterventionDriver.Descriptor> safeDrivers() {
    try {
      var values = driverSupplier.get();
      return values == null ? List.of() : List.copyOf(values);
    } catch (RuntimeException unavailable) {
      return List.of();
    }
  }

  private Collection<PhysicalInterventionDriver.Descriptor> baseDrivers() {
    ArrayList<PhysicalInterventionDriver.Descriptor> out = new ArrayList<>();
    for (PhysicalInterventionDriver.Descriptor driver : safeDrivers()) {
      if (driver == null
          || CompositePhysicalInterventionDriver.isCompositeKey(driver.implementationKey())) {
        continue;
      }
      out.add(driver);
    }
    return List.copyOf(out);
  }

  /**
   * Policy-rejected drivers are skipped. Two drivers mapping to the same identity must give equal
   * templates, or the build fails with an identity conflict.
   */
  private static Snapshot buildSnapshot(
      Collection<PhysicalInterventionDriver.Descriptor> drivers) {
    TreeMap<String, CapabilityTemplate> templates = new TreeMap<>();
    PlayerIntentProtectionPolicy intent = new PlayerIntentProtectionPolicy();
    if (drivers != null) {
      for (PhysicalInterventionDriver.Descriptor driver : drivers) {
        if (driver == null || !intent.evaluate(driver).allowed()) continue;
        String identity = templateIdentity(driver);
        CapabilityTemplate template =
            new CapabilityTemplate(
                identity,
                driver.runtimeCapability(),
                driver.rollbackLevel(),
                driver.primitiveKinds(),
                driver.exactReadbackRequired());
        CapabilityTemplate prior = templates.putIfAbsent(template.identity(), template);
        if (prior != null && !prior.equals(template)) {
          throw new IllegalArgumentException("capability identity conflict");
        }
      }
    }
    // The canonical string follows the sorted map and sorted primitive kinds, so the snapshot hash
    // does not depend on driver order.
    StringBuilder canonical = new StringBuilder();
    templates.forEach(
        (identity, template) -> {
          ContractValues.appendCanonical(canonical, "capability", identity);
          ContractValues.appendCanonical(canonical, "runtime", template.runtimeCapability().name());
          ContractValues.appendCanonical(canonical, "rollback", template.rollbackLevel().name());
          template
              .primitiveKinds()
              .forEach(
                  primitive -> ContractValues.appendCanonical(canonical, "primitive", primitive));
        });
    return new Snapshot(
        templates,
        "capability-kernel:sha256:" + ContractValues.sha256(canonical.toString()));
  }

  /**
   * The driver with the FBB implementation key maps to the fixed public identity. Every other
   * driver gets a hash over its driver identity, implementation key, domains and primitive kinds.
   */
  private static String templateIdentity(PhysicalInterventionDriver.Descriptor driver) {
    if (FBB_IMPLEMENTATION_KEY.equals(driver.implementationKey())) return FBB_VARINT_ADD_CAPABILITY;
    StringBuilder canonical = new StringBuilder();
    ContractValues.appendCanonical(canonical, "driver", driver.driverIdentity());
    ContractValues.appendCanonical(canonical, "implementation", driver.implementationKey());
    driver
        .domains()
        .forEach(domain -> ContractValues.appendCanonical(canonical, "domain", domain.name()));
    driver
        .primitiveKinds()
        .forEach(primitive -> ContractValues.appendCanonical(canonical, "primitive", primitive));
    return "ao:capability/driver:sha256:" + ContractValues.sha256(canonical.toString());
  }

  /**
   * Four described capabilities that no driver backs; only assess reads them, to tell
   * DESCRIBED_ONLY apart from UNDISCOVERED.
   */
  private static SortedMap<String, DescribedCapability> latentDescriptions() {
    TreeMap<String, DescribedCapability> out = new TreeMap<>();
    add(out, NBT_IO_WRAP_CAPABILITY, Set.of(ProactiveEcosystemSurface.Domain.IO));
    add(
        out,
        RESOURCE_RELOAD_IO_WRAP_CAPABILITY,
        Set.of(ProactiveEcosystemSurface.Domain.IO, ProactiveEcosystemSurface.Domain.RESOURCE));
    add(
        out,
        JSON_RELOAD_CACHE_CAPABILITY,
        Set.of(ProactiveEcosystemSurface.Domain.RESOURCE, ProactiveEcosystemSurface.Domain.IO));
    add(
        out,
        RESOURCE_LOCATION_CACHE_CAPABILITY,
        Set.of(ProactiveEcosystemSurface.Domain.RESOURCE));
    return Collections.unmodifiableSortedMap(out);
  }

  private static void add(
      Map<String, DescribedCapability> out,
      String identity,
      Collection<ProactiveEcosystemSurface.Domain> domains) {
    out.put(identity, new DescribedCapability(identity, new TreeSet<>(domains)));
  }

  /**
   * Keeps the template identity as a readable prefix and appends a hash over template, target and
   * group.
   */
  private static String boundIdentity(String template, String target, String group) {
    StringBuilder out = new StringBuilder();
    ContractValues.appendCanonical(out, "template", template);
    ContractValues.appendCanonical(out, "target", target);
    ContractValues.appendCanonical(out, "group", group);
    return template + ":sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * A null source becomes an empty set. Each value must pass ContractValues.requireText, and
   * duplicates collapse in the sorted copy.
   */
  private static SortedSet<String> immutable(Collection<String> source) {
    TreeSet<String> out = new TreeSet<>();
    if (source != null) {
      for (String value : source) {
        out.add(ContractValues.requireText(value, "value"));
      }
    }
    return Collections.unmodifiableSortedSet(out);
  }
}
