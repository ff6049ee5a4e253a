/*
 * Describes the running platform coarsely: processor count and maximum heap rounded down to powers
 * of two, the OS architecture, and sha256 identities for the hardware and JVM descriptions.
 * capture reads these from the running JVM and computes the combined identity. The compact
 * constructor recomputes that identity from the fields and rejects any mismatch, so a profile
 * cannot claim an identity that disagrees with its buckets.
 */
package org.evrivel.experiment;

import java.util.Locale;

public record RuntimePlatformKnowledgeProfile(int schemaVersion, int processorBucket,
        long maxMemoryGiBBucket, String osArch, String hardwareIdentity,
        String jvmIdentity, String identity) {
    public static final int SCHEMA_VERSION = 1;

    /**
     * osArch is trimmed and lowercased before the identity is recomputed, so a matching identity
     * must have been computed over the normalized value. The hardware and JVM identities are only
     * checked for format here.
     */
    public RuntimePlatformKnowledgeProfile {
        if (schemaVersion != SCHEMA_VERSION || processorBucket <= 0
                || maxMemoryGiBBucket <= 0L) {
            throw new IllegalArgumentException("valid runtime platform buckets are required");
        }
        osArch = text(osArch).toLowerCase(Locale.ROOT);
        requireHash(hardwareIdentity, "hardwareIdentity");
        requireHash(jvmIdentity, "jvmIdentity");
        requireHash(identity, "identity");
        final String expected = identity(processorBucket, maxMemoryGiBBucket, osArch,
            hardwareIdentity, jvmIdentity);
        if (!expected.equals(identity)) {
            throw new IllegalArgumentException("runtime platform identity mismatch");
        }
    }

    /**
     * For example, 12 processors give bucket 8, and a 6 GiB heap gives 6 after the shift and
     * bucket 4. A heap under 1 GiB shifts to 0 and is raised to 1.
     */
    public static RuntimePlatformKnowledgeProfile capture() {
        final int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
        final long bytes = Math.max(1L, Runtime.getRuntime().maxMemory());
        final int processorBucket = powerOfTwoBucket(processors);
        final long gib = Math.max(1L, bytes >>> 30);
        final long memoryBucket = powerOfTwoBucket(gib);
        final String arch = text(System.getProperty("os.arch", "unknown"))
            .toLowerCase(Locale.ROOT);
        final String vendor = text(System.getProperty("java.vendor", "unknown"));
        final String vm = text(System.getProperty("java.vm.name", "unknown"));
        // Falls back to java.version, then to "unknown", when java.runtime.version is absent.
        final String version = text(System.getProperty("java.runtime.version",
            System.getProperty("java.version", "unknown")));
        final StringBuilder hardware = new StringBuilder(192);
        ContractValues.appendCanonical(hardware, "schema", "ao-hardware-profile-v1");
        ContractValues.appendCanonical(hardware, "processors",
            Integer.toString(processorBucket));
        ContractValues.appendCanonical(hardware, "maxMemoryGiB",
            Long.toString(memoryBucket));
        ContractValues.appendCanonical(hardware, "arch", arch);
        final String hardwareIdentity = "sha256:"
            + ContractValues.sha256(hardware.toString());
        final StringBuilder jvm = new StringBuilder(192);
        ContractValues.appendCanonical(jvm, "schema", "ao-jvm-profile-v1");
        ContractValues.appendCanonical(jvm, "vendor", vendor);
        ContractValues.appendCanonical(jvm, "vm", vm);
        ContractValues.appendCanonical(jvm, "version", version);
        final String jvmIdentity = "sha256:"
            + ContractValues.sha256(jvm.toString());
        return new RuntimePlatformKnowledgeProfile(SCHEMA_VERSION, processorBucket,
            memoryBucket, arch, hardwareIdentity, jvmIdentity,
            identity(processorBucket, memoryBucket, arch, hardwareIdentity, jvmIdentity));
    }

    private static String identity(int processors, long memory, String arch,
            String hardware, String jvm) {
        final StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "processors", Integer.toString(processors));
        ContractValues.appendCanonical(out, "memoryGiB", Long.toString(memory));
        ContractValues.appendCanonical(out, "arch", arch);
        ContractValues.appendCanonical(out, "hardware", hardware);
        ContractValues.appendCanonical(out, "jvm", jvm);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * highestOneBit rounds down to a power of two: 12 gives 8 and 1 gives 1. Values below 1 are
     * treated as 1.
     */
    private static int powerOfTwoBucket(int value) {
        return Integer.highestOneBit(Math.max(1, value));
    }

    private static long powerOfTwoBucket(long value) {
        final long v = Math.max(1L, value);
        return Long.highestOneBit(v);
    }

    /**
     * Null or blank input becomes "unknown", and anything else is trimmed.
     */
    private static String text(String value) {
        final String normalized = value == null ? "" : value.trim();
        return normalized.isEmpty() ? "unknown" : normalized;
    }

    private static void requireHash(String value, String name) {
        // Only lowercase hex is accepted after the prefix, exactly 64 characters.
        if (value == null || !value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a sha256 identity");
        }
    }
}
