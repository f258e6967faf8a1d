/*
 * Adds the barcode and amplicon a call came from to a variant, so the same change called in two
 * barcodes or two amplicons stays two distinct objects in hash sets, maps and sorted collections.
 * Both fields join equality, hashing and ordering, with the variant itself compared first and
 * barcode before amplicon. The copy constructor rebuilds the variant from the other's fields and
 * clones its alternate allele array. toString adds the barcode and amplicon in brackets after the
 * plain variant string.
 */
package org.cyrelin.ampliconseq;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.Objects;

/**
 * A variant called in one barcode within one amplicon. Barcode and amplicon take part in equals,
 * hashCode and compareTo; the string representation is that of the plain variant.
 */
public class TargetedAmpliconVariant extends Variant {
    
    private String barcode;
    
    private String amplicon;
    
    public TargetedAmpliconVariant(VariantContext variantContext, String barcode, String amplicon) {
        super(variantContext);
        this.barcode = barcode;
        this.amplicon = amplicon;
    }
    
    public TargetedAmpliconVariant(TargetedAmpliconVariant other) {
        // The alleles array is cloned, so a copy does not share it with the original.
        super(other.chromosome, other.start, other.end, other.referenceAllele, other.alternateAlleles.clone());
        this.barcode = other.barcode;
        this.amplicon = other.amplicon;
    }
    
    public String getBarcode() {
        return barcode;
    }
    
    /**
     * The barcode is part of hashCode, so change it only on a variant not currently held in a hash
     * set or used as a map key.
     */
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
    
    public String getAmplicon() {
        return amplicon;
    }
    
    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + Objects.hashCode(barcode)) + Objects.hashCode(amplicon);
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TargetedAmpliconVariant) || !super.equals(other)) {
            return false;
        }
        TargetedAmpliconVariant otherVariant = (TargetedAmpliconVariant) other;
        return Objects.equals(barcode, otherVariant.barcode) && Objects.equals(amplicon, otherVariant.amplicon);
    }
    
    /**
     * Variant order, then barcode, then amplicon (null first). A plain Variant at the same place
     * sorts first.
     */
    @Override
    public int compareTo(Variant otherVariant) {
        int cmp = super.compareTo(otherVariant);
        if (cmp != 0) {
            return cmp;
        }
        if (!(otherVariant instanceof TargetedAmpliconVariant)) {
            return 1;
        }
        TargetedAmpliconVariant other = (TargetedAmpliconVariant) otherVariant;
        cmp = compare(barcode, other.barcode);
        if (cmp != 0) {
            return cmp;
        }
        return compare(amplicon, other.amplicon);
    }
    
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts first: compare(null, "BC01") is -1, compare("BC01", null) is 1, and two
            // nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
    
    @Override
    public String toString() {
        return getStringRepresentation() + " [" + barcode + " " + amplicon + "]";
    }
    
}
