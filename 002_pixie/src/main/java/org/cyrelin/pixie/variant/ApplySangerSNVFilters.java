/*
 * Adds three tumour/normal filters to each SNV in a VCF by examining the reads at that position in
 * the coordinate-sorted, indexed alignment files. For each SNP record, run() fetches the reads
 * overlapping that single base. It finds the base in each read with getPositionInRead and sorts
 * reads into case and control with isFromCaseSample. It then counts mutant alleles, their base
 * qualities and where in the read they fall. These counts decide whether TMAQ, TMAP or NMA is
 * added before the record is written. The filter header lines are added before writeHeader, so
 * every filter a record receives is declared.
 */
package org.cyrelin.pixie.variant;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.IOUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.Log;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFFilterHeaderLine;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyrelin.pixie.sam.MergingSAMFileReader;
import org.cyrelin.pixie.sam.SAMUtils;
import org.cyrelin.pixie.util.CommandLineProgram;

import picard.cmdline.Option;
import picard.cmdline.Usage;

public class ApplySangerSNVFilters
	extends CommandLineProgram
{
	private static final Log log = Log.getInstance(ApplySangerSNVFilters.class);
	
	@Usage
	public String USAGE =
		getStandardUsagePreamble()
		+ "Applies post-processing single nucleotide variant (SNV) filters used by the Sanger Institute in their "
		+ "Nature 2011 renal carcinoma exome sequencing paper.";
		
	@Option(shortName = "I",
	        doc = "SAM or BAM input file(s), which must be in coordinate sort order and indexed.",
	        minElements = 1)
	public List<File> INPUT = new ArrayList<File>();
	
	@Option(doc = "The VCF file containing single nucleotide variants.")
	public File VCF_FILE;

	@Option(doc = "The output file containing metrics for use in creating variant filters.", 
		    shortName = "O",
			optional = true)
	public File OUTPUT;
	
	/**
	 * Reads whose read group sample is in this set count as tumour; every other read, including
	 * one with no read group or no sample, counts as normal.
	 */
	@Option(doc = "The case samples for which the minimum number of split reads applies.")
	public Set<String> CASE_SAMPLE = new HashSet<String>();
	
	@Option(doc = "The minimum mapping quality for reads to be included in calculation of metrics.")
	public int MIN_MAPPING_QUALITY = 1;
	
	/**
	 * Used as a modulus in run(), so it must be positive.
	 */
	@Option(doc = "The logging interval (number of records between logging progress information).")
	public int LOGGING_INTERVAL = 100;
	
	
	
	public static void main(String[] args)
	{
		new ApplySangerSNVFilters().instanceMainWithExit(args);
	}
	
	@Override
	protected int run()
	{
		IOUtil.assertFileIsReadable(VCF_FILE);
		if (OUTPUT != null)
			IOUtil.assertFileIsWritable(OUTPUT);
		
		// All inputs must be coordinate sorted; their individual readers are queried once per
		// variant below.
		MergingSAMFileReader samFileReader = new MergingSAMFileReader(INPUT, SAMFileHeader.SortOrder.coordinate);
		VCFFileReader vcfReader = new VCFFileReader(VCF_FILE, false);
		
		// Without OUTPUT the VCF goes to standard output, as the SAM tools' optional outputs do.
		VariantContextWriterBuilder builder =
			new VariantContextWriterBuilder()
				.unsetOption(Options.INDEX_ON_THE_FLY);
		VariantContextWriter vcfWriter = 
			(OUTPUT == null ? builder.setOutputVCFStream(System.out) : builder.setOutputFile(OUTPUT)).build();
		
		VCFHeader header = vcfReader.getFileHeader();
		header.addMetaDataLine(
			new VCFFilterHeaderLine("TMAQ",
				"At least 1/3 of mutant alleles in tumour reads are of quality >= 25."));
		header.addMetaDataLine(
			new VCFFilterHeaderLine("TMAP",
				" At least 1 mutant allele in a tumour read must fall in the middle third of the read, "
				+ "unless the tumour read depth is less than 10, when a mutant allele the first third is acceptable."));
		header.addMetaDataLine(
			new VCFFilterHeaderLine("NMA",
				"There is no more than 1 high quality (>= 20) mutant allele in a normal read."));
		
		vcfWriter.writeHeader(header);
		
		int variantCount = 0;
		
		for (VariantContext variant : vcfReader)
		{
			// The count is checked before it is incremented, so progress is logged after every
			// LOGGING_INTERVAL variants and never before the first.
			if (variantCount != 0)
			{
				if (variantCount % LOGGING_INTERVAL == 0)
					log.info("Processed " + variantCount + " variants");
			}
			
			++variantCount;
			
			// Records that are not SNPs skip the analysis and are not written to the output.
			if (!variant.isSNP())
				continue;
			
			String chromosome = variant.getChr();
			int position = variant.getStart();
			
			if (variant.getAlternateAlleles().size() > 1)
				log.warn("Warning multiple alternate alleles for variant " + getDisplayString(variant));
			
			// Only the first base of the most frequent alternate allele is compared with read
			// bases; other alternates are never counted.
			byte alternateAllele = variant.getAltAlleleWithHighestAlleleCount().getBases()[0];
			
			int depth = 0;
			int mutantAlleleCount = 0;
			int highQualityMutantAlleleCount = 0;
			int controlMutantAlleleCount = 0;
			boolean firstThirdMutantRead = false;
			boolean middleThirdMutantRead = false;
			
			Interval interval = new Interval(chromosome, position, position);
			CloseableIterator<SAMRecord> recordIterator =
				SAMUtils.getIterator(samFileReader.getReaders(), interval, false);
			
			while (recordIterator.hasNext())
			{
				SAMRecord record = recordIterator.next();
				
				if (record.getReadUnmappedFlag() || record.getMappingQuality() < MIN_MAPPING_QUALITY)
					continue;
				
				// Zero means no base of this read aligns to the position, for example when the
				// position falls in a deletion.
				int positionInRead = getPositionInRead(record, position);
				if (positionInRead == 0)
					continue;
				
				byte[] readBases = record.getReadBases();
				// positionInRead is 1-based, hence the minus one.
				byte base = readBases[positionInRead - 1];
				
				byte[] baseQualities = record.getBaseQualities();
				byte baseQuality = baseQualities[positionInRead - 1];
				
				boolean caseSample = isFromCaseSample(record);
				// Depth counts every usable tumour read at the position, mutant or not.
				if (caseSample)
					++depth;
				
				if (base == alternateAllele)
				{
					if (caseSample)
					{
						++mutantAlleleCount;
						if (baseQuality >= 25)
							++highQualityMutantAlleleCount;
						
						int readLength = record.getReadLength();
						if (record.getReadNegativeStrandFlag())
						{
							// Reverse strand reads are stored reversed, so the position is counted
							// from the other end; base 10 of a 100-base read becomes 91.
							positionInRead = readLength - positionInRead + 1;
						}
						
						// A value of at most 1 is the first third, at most 2 the middle third, and
						// anything higher the last third, which sets neither flag; position 40 of
						// 100 gives 1.2, the middle third.
						double third = 3 * (double)positionInRead / (double)readLength;
						if (third  <= 1)
						{
							firstThirdMutantRead = true;
						}
						else if (third <= 2)
						{
							middleThirdMutantRead = true;
						}
					}
					else
					{
						// Normal reads count only mutant bases of quality 20 or more, whatever
						// their position in the read.
						if (baseQuality >= 20)
							++controlMutantAlleleCount;
					}
				}
			}
			
			recordIterator.close();
			
			// TMAQ is added when fewer than a third of tumour mutant bases reach quality 25; 2 of
			// 9 gives 0.67. With no tumour mutant reads the ratio is NaN, the comparison is false
			// and TMAQ is not added.
			if (3 * (double)highQualityMutantAlleleCount / (double)mutantAlleleCount < 1)
				variant.getCommonInfo().addFilter("TMAQ");
			// TMAP is added unless a mutant base lies in the middle third, or depth is under 10
			// and one lies in the first third; depth 8 with only a first-third hit passes.
			if (!middleThirdMutantRead && (depth >= 10 || !firstThirdMutantRead))
				variant.getCommonInfo().addFilter("TMAP");
			// NMA needs two or more high-quality mutant bases in normal reads; a single one is
			// tolerated.
			if (controlMutantAlleleCount > 1)
				variant.getCommonInfo().addFilter("NMA");
			
			vcfWriter.add(variant);
		}
		
		log.info("Processed " + variantCount + " variants");
		
		samFileReader.close();
		vcfReader.close();
		vcfWriter.close();
		
		return 0;
	}
	
	/**
	 * Scans read positions 1 to the read length for the one aligned to the reference position and
	 * returns that 1-based offset, or 0 when none matches.
	 */
	private int getPositionInRead(SAMRecord record, int referencePosition)
	{
		for (int i = 1; i <= record.getReadLength(); ++i)
		{
			if (record.getReferencePositionAtReadPosition(i) == referencePosition)
				return i;
		}
		
		return 0;
	}
	
	private boolean isFromCaseSample(SAMRecord record)
	{
		SAMReadGroupRecord readGroupRecord = record.getReadGroup();
		if (readGroupRecord == null)
			return false;
		
		String sample = readGroupRecord.getSample();
		if (sample == null)
			return false;
		
		return CASE_SAMPLE.contains(sample);
	}
	
	/**
	 * Formats the variant as chr:start_REF/ALT1/ALT2 for log messages.
	 */
	private String getDisplayString(VariantContext variantContext)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(variantContext.getChr());
		sb.append(":");
		sb.append(variantContext.getStart());
		sb.append("_");
		sb.append(variantContext.getReference().getBaseString());
		for (Allele allele : variantContext.getAlternateAlleles())
		{
			sb.append("/");
			sb.append(allele.getBaseString());
		}
		
		return sb.toString();
	}
}
