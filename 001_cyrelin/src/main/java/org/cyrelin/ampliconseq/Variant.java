/*
 * Holds one variant as chromosome, start, end, reference allele and an array of alternate alleles,
 * built either from plain values or from an htsjdk VariantContext. Equality, hashing and ordering
 * all work from these same fields, so variants can be sorted and also kept in hash-based sets. The
 * text form is a tab-separated line of chromosome, start, reference and comma-joined alternates,
 * and the end coordinate is left out of it.
 */
package org.cyrelin.ampliconseq;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.List;

/**
 * Variant base class. Represents a VCF (or similar) variant in a simple format.
 */
public class Variant implements Comparable<Variant> {
    
    protected String chromosome;
    
    protected int start;
    
    /**
     * The position-only constructors set end equal to start.
     */
    protected int end;
    
    protected String referenceAllele;
    
    /**
     * Order matters here, because equals and compareTo match alternates position by position.
     */
    protected String[] alternateAlleles;
    
    /**
     * Wraps the single alternate in a one-element array, so ("1", 100, "A", "G") gives start = end
     * = 100 and alternates {"G"}.
     */
    public Variant(String chromosome, int position, String referenceAllele, String alternateAllele) {
        this(chromosome, position, referenceAllele, new String[] {alternateAllele});
    }
    
    public Variant(String chromosome, int position, String referenceAllele, String[] alternateAlleles) {
        this(chromosome, position, position, referenceAllele, alternateAlleles);
    }
    
    public Variant(String chromosome, int start, int end, String referenceAllele, String alternateAllele) {
        this(chromosome, start, end, referenceAllele, new String[] {alternateAllele});
    }
    
    public Variant(String chromosome, int start, int end, String referenceAllele, String[] alternateAlleles) {
        this.chromosome = chromosome;
        this.start = start;
        this.end = end;
        this.referenceAllele = referenceAllele;
        // The alternates array is kept by reference, so later changes to the caller's array show
        // up in this variant.
        this.alternateAlleles = alternateAlleles;
    }
    
    /**
     * Copies the coordinates and reference bases from the context and turns each alternate Allele
     * into its base string, keeping the context's allele order.
     */
    public Variant(VariantContext variantContext) {
        this.chromosome = variantContext.getChr();
        this.start = variantContext.getStart();
        this.end = variantContext.getEnd();
        this.referenceAllele = variantContext.getReference().getBaseString();
        List<Allele> alternateAlleleList = variantContext.getAlternateAlleles();
        this.alternateAlleles = new String[alternateAlleleList.size()];
        int i = 0;
        for (Allele alternateAllele : alternateAlleleList) {
            this.alternateAlleles[i++] = alternateAllele.getBaseString();
        }
    }
    
    public String getChromosome() {
        return chromosome;
    }
    
    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
    }
    
    public int getStart() {
        return start;
    }
    
    public void setStart(int start) {
        this.start = start;
    }
    
    public int getEnd() {
        return end;
    }
    
    public void setEnd(int end) {
        this.end = end;
    }
    
    public String getReferenceAllele() {
        return referenceAllele;
    }
    
    public void setReferenceAllele(String referenceAllele) {
        this.referenceAllele = referenceAllele;
    }
    
    /**
     * Returns the internal array itself, so changing its elements changes this variant's equality
     * and ordering.
     */
    public String[] getAlternateAlleles() {
        return alternateAlleles;
    }
    
    public void setAlternateAlleles(String[] alternateAlleles) {
        this.alternateAlleles = alternateAlleles;
    }
    
    /**
     * Uses only chromosome and start, a subset of what equals compares, so equal variants always
     * share a hash, while variants that differ only in end or alleles share one too.
     */
    @Override
    public int hashCode() {
        return chromosome.hashCode() + start;
    }
    
    /**
     * Any object that is not a Variant, null included, gives false. Alternates must match in both
     * count and order, so {"G","T"} does not equal {"T","G"}.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Variant) {
            Variant otherVariant = (Variant) other;
            if (!this.chromosome.equals(otherVariant.getChromosome())) {
                return false;
            }
            if (this.start != otherVariant.getStart()) {
                return false;
            }
            if (this.end != otherVariant.getEnd()) {
                return false;
            }
            if (!this.referenceAllele.equals(otherVariant.getReferenceAllele())) {
                return false;
            }
            String[] otherAlternateAlleles = otherVariant.getAlternateAlleles();
            if (this.alternateAlleles.length != otherAlternateAlleles.length) {
                return false;
            }
            for (int i = 0; i < this.alternateAlleles.length; i++) {
                if (!this.alternateAlleles[i].equals(otherAlternateAlleles[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * For alternates {"G","T"} this builds "chr1\t100\tA\tG,T". With an empty alternates array the
     * line stops after the reference.
     */
    public String getStringRepresentation() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.chromosome);
        stringBuilder.append("\t");
        stringBuilder.append(this.start);
        stringBuilder.append("\t");
        stringBuilder.append(this.referenceAllele);
        boolean first = true;
        for (String alternateAllele : this.alternateAlleles) {
            stringBuilder.append(first ? "\t" : ",");
            stringBuilder.append(alternateAllele);
            first = false;
        }
        return stringBuilder.toString();
    }
    
    @Override
    public String toString() {
        return getStringRepresentation();
    }

    /**
     * Chromosomes are compared in string order, so "chr10" sorts before "chr2". Ties then go to
     * start, end, reference and the alternates taken pairwise.
     */
    @Override
    public int compareTo(Variant otherVariant) {
        int cmp;
        cmp = this.chromosome.compareTo(otherVariant.getChromosome());
        if (cmp != 0) {
            return cmp;
        }
        cmp = this.start - otherVariant.getStart();
        if (cmp != 0) {
            return cmp;
        }
        cmp = this.end - otherVariant.getEnd();
        if (cmp != 0) {
            return cmp;
        }
        cmp = this.referenceAllele.compareTo(otherVariant.getReferenceAllele());
        if (cmp != 0) {
            return cmp;
        }
        String[] otherAlternateAlleles = otherVariant.getAlternateAlleles();
        int n = Math.min(this.alternateAlleles.length, otherAlternateAlleles.length);
        for (int i = 0; i < n; i++) {
            cmp = this.alternateAlleles[i].compareTo(otherAlternateAlleles[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        // When every shared alternate matches, the variant with fewer alternates sorts first, so
        // {"G"} comes before {"G","T"}.
        return this.alternateAlleles.length - otherAlternateAlleles.length;
    }
    
}
