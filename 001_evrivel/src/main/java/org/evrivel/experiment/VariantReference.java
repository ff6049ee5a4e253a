/*
 * Wraps a variant reference string, which must pass ContractValues.requireText.
 */
package org.evrivel.experiment;

public record VariantReference(String value) {
    public VariantReference { value = ContractValues.requireText(value, "variantReference"); }
}
