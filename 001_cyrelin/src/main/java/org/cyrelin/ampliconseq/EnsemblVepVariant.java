package org.cyrelin.ampliconseq;

import htsjdk.variant.variantcontext.VariantContext;

/**
 * A VCF variant written as a line of Ensembl VEP's default input format: chromosome, start, end,
 * REF/ALT alleles and strand, separated by tabs.
 */
public class EnsemblVepVariant extends Variant {
    
    public EnsemblVepVariant(VariantContext variantContext) {
        super(variantContext);
    }
    
    /**
     * As VEP converts VCF: when an alternate allele differs in length from the reference and all
     * alleles share their first base, that base is dropped and the start moves one on; an empty
     * allele is written as "-". So 20 2 TC T becomes "20 3 3 C/- +" and 20 3 C CA becomes
     * "20 4 3 -/A +".
     */
    public String toVepInputString() {
        boolean unbalanced = false;
        boolean sharedFirstBase = !referenceAllele.isEmpty();
        for (String alternateAllele : alternateAlleles) {
            unbalanced |= alternateAllele.length() != referenceAllele.length();
            sharedFirstBase &= !alternateAllele.isEmpty() && alternateAllele.charAt(0) == referenceAllele.charAt(0);
        }
        int trim = unbalanced && sharedFirstBase ? 1 : 0;
        int vepStart = start + trim;
        String reference = referenceAllele.substring(trim);
        StringBuilder alleles = new StringBuilder(reference.isEmpty() ? "-" : reference);
        for (String alternateAllele : alternateAlleles) {
            String allele = alternateAllele.substring(trim);
            alleles.append("/").append(allele.isEmpty() ? "-" : allele);
        }
        return chromosome + "\t" + vepStart + "\t" + (vepStart + reference.length() - 1) + "\t" + alleles + "\t+";
    }
    
}
