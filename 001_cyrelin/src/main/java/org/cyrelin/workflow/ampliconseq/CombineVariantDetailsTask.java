/*
 * Merges per-barcode variant calls from single-sample VCFs into one tab-separated table, with one
 * row per distinct variant per sample, annotated from an Ensembl VEP VCF. execute reads sample
 * metadata, optional target intervals and the VEP annotations, collects the barcode of each VCF,
 * indexes every call by variant, barcode and amplicon, then hands everything to
 * writeCombinedDetailsFile. Barcodes that share a "Sample" value are treated as replicates: their
 * calls collapse onto the lowest-sorted barcode for one row, and per-replicate filter, allele
 * fraction, depth and quality columns sit side by side with a confidence summary. Optional columns
 * depend on configuration: patient, sample and sample type only when populated in the metadata,
 * IGV links when enabled, and flanking reference sequence when a reference file is set.
 */
package org.cyrelin.workflow.ampliconseq;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.samtools.util.Interval;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.cyrelin.ampliconseq.Metadata;
import org.cyrelin.ampliconseq.SampleMetadata;
import org.cyrelin.ampliconseq.TargetedAmpliconVariant;
import org.cyrelin.ampliconseq.Variant;
import org.cyrelin.pixie.interval.IntervalUtils;
import org.cyrelin.workflow.execution.TaskMonitor;
import org.cyrelin.workflow.tasks.AbstractJavaTask;

public class CombineVariantDetailsTask extends AbstractJavaTask
{
	/**
	 * Parallel to the three-letter array: index i in one matches index i in the other, which
	 * convertThreeLetterToOneLetterAminoAcidCodes relies on.
	 */
	private static final String[] AMINO_ACID_ONE_LETTER_CODES =
		{ "A", "C", "D", "E", "F", "G", "H", "I", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "V", "W", "Y" };
	private static final String[] AMINO_ACID_THREE_LETTER_CODES =
		{ "Ala", "Cys", "Asp", "Glu", "Phe", "Gly", "His", "Ile", "Lys", "Leu", "Met", "Asn", "Pro", "Gln", "Arg", "Ser", "Thr", "Val", "Trp", "Tyr" };

	/**
	 * Each file must hold calls for exactly one sample (barcode); getBarcodes and readVariants
	 * throw otherwise.
	 */
	private File[] vcfFiles;
	/**
	 * Must carry a CSQ INFO header whose description ends in a "Format:" list of pipe-separated
	 * field names; unlike the target and reference files it is required.
	 */
	private File vepVcfFile;
	private File combinedVariantsFile;
	private File samplesFile;
	/**
	 * Optional; when null no targets are loaded and the offset-from-primer-end column is left
	 * blank on every row.
	 */
	private File targetIntervalsFile;
	/**
	 * Optional indexed FASTA; when null the three sequence context columns are omitted from both
	 * header and rows.
	 */
	private File referenceSequenceFile;
	/**
	 * Number of reference bases shown on each side of the variant.
	 */
	private int sequenceContextLength = 5;
	/**
	 * Minimum DP a passing replicate needs to count towards confidence.
	 */
	private int coverageThreshold = 100;
	private boolean addIGVExcelHyperlinks = false;
	
	public File[] getVcfFiles()
	{
		return vcfFiles;
	}

	public void setVcfFiles(File[] vcfFiles)
	{
		this.vcfFiles = vcfFiles;
	}

	public File getVepVcfFile()
	{
		return vepVcfFile;
	}

	public void setVepVcfFile(File vepVcfFile)
	{
		this.vepVcfFile = vepVcfFile;
	}

	public File getCombinedVariantsFile()
	{
		return combinedVariantsFile;
	}

	public void setCombinedVariantsFile(File combinedVariantsFile)
	{
		this.combinedVariantsFile = combinedVariantsFile;
	}

	public File getSamplesFile()
	{
		return samplesFile;
	}

	public void setSamplesFile(File samplesFile)
	{
		this.samplesFile = samplesFile;
	}

	public File getTargetIntervalsFile()
	{
		return targetIntervalsFile;
	}

	public void setTargetIntervalsFile(File targetIntervalsFile)
	{
		this.targetIntervalsFile = targetIntervalsFile;
	}

	public File getReferenceSequenceFile()
	{
		return referenceSequenceFile;
	}

	public void setReferenceSequenceFile(File referenceSequenceFile)
	{
		this.referenceSequenceFile = referenceSequenceFile;
	}

	public int getSequenceContextLength()
	{
		return sequenceContextLength;
	}

	public void setSequenceContextLength(int sequenceContextLength)
	{
		this.sequenceContextLength = sequenceContextLength;
	}

	public int getCoverageThreshold()
	{
		return coverageThreshold;
	}

	public void setCoverageThreshold(int coverageThreshold)
	{
		this.coverageThreshold = coverageThreshold;
	}

	public boolean isAddIGVExcelHyperlinks()
	{
		return addIGVExcelHyperlinks;
	}

	public void setAddIGVExcelHyperlinks(boolean addIGVExcelHyperlinks)
	{
		this.addIGVExcelHyperlinks = addIGVExcelHyperlinks;
	}

	@Override
	public void execute(TaskMonitor taskMonitor) throws Throwable
	{
		// All inputs are read, and any malformed input throws, before writeCombinedDetailsFile
		// opens the output file.
		SampleMetadata sampleMetadata = new SampleMetadata(samplesFile);
		
		Map<String, Interval> targets = readTargets(targetIntervalsFile);
		Metadata vepAnnotations = readVepAnnotations(vepVcfFile);

		Set<String> barcodes = getBarcodes(vcfFiles);
		Map<TargetedAmpliconVariant, VariantContext> variants = readVariants(vcfFiles);
		
		writeCombinedDetailsFile(combinedVariantsFile, barcodes, sampleMetadata, targets, variants, vepAnnotations);
	}

	/**
	 * Local driver: builds paths from a run identifier and a variant type, picks every VCF in the
	 * run's vcf directory whose name ends in ".<type>.vcf", and places the VEP input and combined
	 * output in the same run directory. A null monitor is accepted because execute does not use
	 * it.
	 */
	public static void main(String[] args) throws Throwable
	{
		String id = "SLX-8843";
		String type = "snp";
		
		CombineVariantDetailsTask task = new CombineVariantDetailsTask();
		task.setSamplesFile(new File(id + "/samples.txt"));
		task.setTargetIntervalsFile(new File("targets.bed"));
		task.setReferenceSequenceFile(new File("/jdoe/reference_data/Genomes/homo_sapiens/GRCh37_g1k/fasta/singlefile/homo_sapiens.fa"));
		
		File dir = new File(id + "/output/vcf");
		File[] vcfFiles = dir.listFiles(
			new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					return name.endsWith("." + type + ".vcf");
				}
			}
		);
		
		task.setVcfFiles(vcfFiles);
		task.setVepVcfFile(new File(id + "/temp/" + id + ".vep.vcf"));
		task.setCombinedVariantsFile(new File(id + "/" + id + "." + type + ".txt"));
		task.setAddIGVExcelHyperlinks(true);
		
		task.execute(null);
	}

	/**
	 * Maps each barcode to its "Sample" value; barcodes with an empty sample name are left out,
	 * and later code then treats each as a sample with a single replicate. Returns an empty map
	 * when the metadata has no Sample column, so every barcode stands alone.
	 */
	private Map<String, String> createBarcodeSampleMapping(Collection<String> barcodes, SampleMetadata sampleMetadata)
	{
		Map<String, String> barcodeSampleMapping = new HashMap<String, String>();
		
		if (sampleMetadata.hasField("Sample"))
		{
			for (String barcode: barcodes)
			{
				String sampleName = sampleMetadata.getValue(barcode, "Sample");
				if (!sampleName.isEmpty())
				{
					barcodeSampleMapping.put(barcode, sampleName);
				}
			}
		}
		
		return barcodeSampleMapping;
	}

	/**
	 * Inverts the barcode-to-sample map into sample to sorted, duplicate-free barcode list.
	 * Sorting fixes which barcode represents the sample (index 0) and the order of replicate
	 * columns: barcodes B2 and B1 both in sample S give S -> [B1, B2].
	 */
	private Map<String, List<String>> createSampleBarcodeMapping(Map<String, String> barcodeSampleMapping, Set<String> barcodes)
	{
		Map<String, List<String>> sampleBarcodeMapping = new HashMap<String, List<String>>();

		for (String barcode: barcodeSampleMapping.keySet())
		{
			if (barcodes.contains(barcode))
			{
				String sample = barcodeSampleMapping.get(barcode);
				List<String> barcodeList = sampleBarcodeMapping.get(sample);
				if (barcodeList == null)
				{
					barcodeList = new ArrayList<String>();
					sampleBarcodeMapping.put(sample, barcodeList);
				}
				if (!barcodeList.contains(barcode))
				{
					barcodeList.add(barcode);
				}
			}
		}
		
		for (String sample: sampleBarcodeMapping.keySet())
		{
			List<String> barcodeList = sampleBarcodeMapping.get(sample);
			Collections.sort(barcodeList);
		}
		
		return sampleBarcodeMapping;
	}

	/**
	 * Reads only the first record of each file to learn its barcode, so a VCF with no records
	 * contributes no barcode and its sample gets no replicate slot.
	 */
	private Set<String> getBarcodes(File[] vcfFiles)
	{
		Set<String> barcodes = new HashSet<String>();

		for (File vcfFile: vcfFiles)
		{
			VCFFileReader reader = new VCFFileReader(vcfFile, false);
			try
			{
				CloseableIterator<VariantContext> iterator = reader.iterator();
				VariantContext variantContext = iterator.hasNext() ? iterator.next() : null;

				if (variantContext != null)
				{
					List<String> barcodeList = variantContext.getSampleNamesOrderedByName();
					if (barcodeList.size() != 1)
					{
						logger.error("Only expecting one sample in the VCF file: "+vcfFile.getName());
						throw new RuntimeException("VCF file "+vcfFile.getName()+" should only have calls for a single sample");
					}
					String barcode = barcodeList.get(0);
					barcodes.add(barcode);
				}

				iterator.close();
			}
			finally
			{
				reader.close();
			}
		}
		
		return barcodes;
	}

	/**
	 * Indexes intervals by name; every target must be named and names must be unique, since
	 * amplicon names in the calls are resolved through this map.
	 */
	private Map<String, Interval> readTargets(File targetsFile)
	{
		Map<String, Interval> targetLookup = new HashMap<String, Interval>();
		
		if (targetsFile == null) return targetLookup;
		List<Interval> targets = new ArrayList<Interval>();
		IntervalUtils.readIntervalFile(targetsFile, targets);

		for (Interval target: targets)
		{
			String name = target.getName();
			if (name == null || name.isEmpty())
			{
				throw new RuntimeException("Targets with missing identifiers found in " + targetsFile.getName());
			}
			else if (targetLookup.containsKey(name))
			{
				throw new RuntimeException("Multiple targets with name " + name + " in " + targetsFile.getName());
			}
			
			targetLookup.put(name, target);
		}
		
		return targetLookup;
	}

	/**
	 * Builds one lookup of every call across all files, keyed by variant, barcode and amplicon, so
	 * a replicate's call can later be found by copying a key and swapping its barcode.
	 */
	private Map<TargetedAmpliconVariant, VariantContext> readVariants(File[] vcfFiles)
	{
		Map<TargetedAmpliconVariant, VariantContext> variantLookup = new HashMap<TargetedAmpliconVariant, VariantContext>();

		for (File vcfFile: vcfFiles)
		{
			readVariants(vcfFile, variantLookup);
		}

		return variantLookup;
	}

	private void readVariants(File vcfFile, Map<TargetedAmpliconVariant, VariantContext> variantLookup)
	{
		VCFFileReader reader = new VCFFileReader(vcfFile, false);
		
		try
		{
			for (VariantContext variantContext: reader)
			{
				List<String> barcodes = variantContext.getSampleNamesOrderedByName();
				if (barcodes.size() != 1)
				{
					logger.error("Only expecting one sample in the VCF file: "+vcfFile.getName());
					throw new RuntimeException("VCF file "+vcfFile.getName()+" should only have calls for a single sample");
				}
				String barcode = barcodes.get(0);

				// Calls without the Amplicon INFO attribute get "N/A", which
				// getOffsetFromPrimerEnd treats as having no amplicon.
				String amplicon = variantContext.getAttributeAsString("Amplicon", "N/A");

				TargetedAmpliconVariant variant = new TargetedAmpliconVariant(variantContext, barcode, amplicon);
				// When the same key appears twice, the first call read is kept and later ones are
				// only logged.
				if (variantLookup.containsKey(variant))
				{
					logger.warn("Multiple variants found: " + variant.toString());
					continue;
				}

				variantLookup.put(variant, variantContext);
			}
		}
		finally
		{
			reader.close();
		}
	}
	
	/**
	 * Collapses replicate calls onto one key per sample: each key's barcode is replaced by the
	 * first barcode of its sample's sorted list, and the set merges duplicates. For sample S with
	 * barcodes [B1, B2], a variant called in both B1 and B2 yields a single B1 key, and one called
	 * only in B2 also yields a B1 key. The result follows the natural order of
	 * TargetedAmpliconVariant.
	 */
	private List<TargetedAmpliconVariant> getPrimaryVariants(Map<String, String> barcodeSampleMapping, Map<String, List<String>> sampleBarcodeMapping, Map<TargetedAmpliconVariant, VariantContext> variantLookup)
	{
		Set<TargetedAmpliconVariant> variantSet = new HashSet<TargetedAmpliconVariant>();
		
		for (TargetedAmpliconVariant variant: variantLookup.keySet())
		{
			VariantContext variantContext = variantLookup.get(variant);
			String amplicon = variant.getAmplicon();
			String barcode = variant.getBarcode();
			String sample = barcodeSampleMapping.get(barcode);
			
			if (sample != null)
			{
				barcode = sampleBarcodeMapping.get(sample).get(0);
			}
			
			variantSet.add(new TargetedAmpliconVariant(variantContext, barcode, amplicon));
		}
		
		List<TargetedAmpliconVariant> variantList = new ArrayList<TargetedAmpliconVariant>();
		
		variantList.addAll(variantSet);
		Collections.sort(variantList);
		
		return variantList;
	}

	/**
	 * Barcodes whose columns fill a row: all of the sample's sorted barcodes, or the barcode alone
	 * when it has no sample.
	 */
	private List<String> getReplicateBarcodes(String barcode, Map<String, String> barcodeSampleMapping, Map<String, List<String>> sampleBarcodeMapping)
	{
		List<String> barcodes = new ArrayList<String>();
		String sample = barcodeSampleMapping.get(barcode);
		
		if (sample == null)
		{
			barcodes.add(barcode);
		}
		else
		{
			barcodes.addAll(sampleBarcodeMapping.get(sample));
		}

		return barcodes;
	}
	
	/**
	 * Builds a table keyed by each record's Variant string representation, with one column per
	 * field named in the CSQ header.
	 */
	private Metadata readVepAnnotations(File vcfFile)
	{
		Metadata annotation = new Metadata();
		
		VCFFileReader reader = new VCFFileReader(vcfFile, false);
		
		try
		{
			VCFInfoHeaderLine header = reader.getFileHeader().getInfoHeaderLine("CSQ");
			if (header == null)
			{
				throw new RuntimeException("Could not find Ensembl VEP header line in VCF file " + vcfFile.getName());
			}
	
			String description = header.getDescription();
			// Keeps only the pipe-separated field list that follows "Format:" in the header
			// description.
			description = description.replaceFirst(".*Format: *", "");
			String[] fields = description.split("\\|");
			int fieldCount = fields.length;
	
			// One field or fewer means no pipe was found, so the description could not be parsed.
			if (fieldCount <= 1)
			{
				throw new RuntimeException("Could not parse Ensembl VEP header line in VCF file " + vcfFile.getName());
			}
			
			annotation.setFields(fields);
	
			for (VariantContext variantContext: reader)
			{
				String csq = variantContext.getCommonInfo().getAttributeAsString("CSQ", null);
				if (csq == null)
				{
					throw new RuntimeException("Could not find Ensembl VEP annotations for " + variantContext.toString());
				}
				
				// '&' joins several terms inside one field, so it becomes a comma before
				// splitting; the -1 limit keeps trailing empty fields so the count matches the
				// header. Example: "A|splice_region_variant&intron_variant||" splits into four
				// values, the last two empty.
				String[] values = csq.replaceAll("&", ",").split("\\|", -1);
				if (values.length != fieldCount)
				{
					throw new RuntimeException("Unexpected number of Ensembl VEP fields in variant " + variantContext.toString());
				}
				
				Variant variant = new Variant(variantContext);
				annotation.addValues(variant.getStringRepresentation(), values, true);
			}
		}
		finally
		{
			reader.close();
		}
		
		return annotation;
	}

	/**
	 * Returns an empty string, logging a warning on each call, when the VEP header lacks the
	 * field, so a missing field leaves a blank column instead of stopping the output.
	 */
	private String getValue(String key, String field, Metadata metadata)
	{
		if (!metadata.hasField(field))
		{
			logger.warn("Could not find annotation: " + field);
			return "";
		}
		return metadata.getValue(key, field);
	}

	private void writeCombinedDetailsFile(File combinedVariantsFile,
			Set<String> barcodes,
			SampleMetadata sampleMetadata,
			Map<String, Interval> targets,
			Map<TargetedAmpliconVariant, VariantContext> variantLookup,
			Metadata vepAnnotations)
	throws IOException
	{
		Map<String, String> barcodeSampleMapping = createBarcodeSampleMapping(barcodes, sampleMetadata);
		Map<String, List<String>> sampleBarcodeMapping = createSampleBarcodeMapping(barcodeSampleMapping, barcodes);
		// At least one set of replicate columns is written even when no sample groups several
		// barcodes.
		int maxReplicates = 1;

		for (List<String> barcodeList : sampleBarcodeMapping.values())
		{
			maxReplicates = Math.max(maxReplicates, barcodeList.size());
		}
		
		List<TargetedAmpliconVariant> variants =
			getPrimaryVariants(barcodeSampleMapping, sampleBarcodeMapping, variantLookup);

		IndexedFastaSequenceFile referenceSequenceIndex = referenceSequenceFile == null ?
			null : new IndexedFastaSequenceFile(referenceSequenceFile);
		
		// The output file is created here, only after every input has been read.
		PrintWriter writer = new PrintWriter(new FileWriter(combinedVariantsFile));
		
		try
		{
			boolean writePatientId = sampleMetadata.isFieldPopulated("Patient");
			boolean writeSampleName = sampleMetadata.isFieldPopulated("Sample");
			boolean writeSampleType = sampleMetadata.isFieldPopulated("Sample type");
			
			if (writePatientId)
			{
				writer.print("Patient\t");
			}
			if (writeSampleName)
			{
				writer.print("Sample\t");
			}
			// Replicate column names are numbered only when some sample has more than one barcode:
			// "Barcode 1", "Barcode 2" for two, plain "Barcode" for one.
			for (int i = 1; i <= maxReplicates; i++)
			{
				writer.print("Barcode" + (maxReplicates > 1 ? " " + i : "") + "\t");
			}
			writer.print("Variant type/consequence\tSymbol (Gene ID)\tcDNA effect\tProtein effect\tCodons\tChromosome\tPosition\tRef\tAlt");
			if (addIGVExcelHyperlinks)
			{
				writer.print("\tIGV links");
			}
			writer.print("\tConfidence");
			// Each group has maxReplicates columns; this header order must match the row loops
			// that print the grid from getReplicateVariantDetails.
			for (int i = 1; i <= maxReplicates; i++)
			{
				writer.print("\tAllele fraction" + (maxReplicates > 1 ? " " + i : ""));
			}
			for (int i = 1; i <= maxReplicates; i++)
			{
				writer.print("\tDepth" + (maxReplicates > 1 ? " " + i : ""));
			}
			for (int i = 1; i <= maxReplicates; i++)
			{
				writer.print("\tFilter" + (maxReplicates > 1 ? " " + i : ""));
			}
			for (int i = 1; i <= maxReplicates; i++)
			{
				writer.print("\tQuality" + (maxReplicates > 1 ? " " + i : ""));
			}
			writer.print("\tAmplicon\tPubMed\tGene\tExon\tIntron\tExisting variation\tSIFT\tPolyPhen\tClinical significance\tGMAF");
			writer.print("\tOffset from primer end");
			if (writeSampleType)
			{
				writer.print("\tSample type");
			}
			writer.print("\tIndel length");
			if (referenceSequenceIndex != null)
			{
				writer.print("\t5' context\tAlleles\t3' context");
			}
			writer.println();

			for (TargetedAmpliconVariant variant: variants)
			{
				// Row fields come from all replicates of the representative barcode, not only the
				// replicate that made the call.
				List<String> replicateBarcodeList = getReplicateBarcodes(variant.getBarcode(), barcodeSampleMapping, sampleBarcodeMapping);

				if (writePatientId)
				{
					writer.print(sampleMetadata.getConcatenatedUniqueValues(replicateBarcodeList, "Patient", ",") + "\t");
				}
				if (writeSampleName)
				{
					writer.print(sampleMetadata.getConcatenatedUniqueValues(replicateBarcodeList, "Sample", ",") + "\t");
				}

				for (String barcode: replicateBarcodeList)
				{
					writer.print(barcode + "\t");
				}
				// Pads with empty cells so rows of samples with fewer replicates than
				// maxReplicates keep later columns aligned.
				for (int i = replicateBarcodeList.size(); i < maxReplicates; i++)
				{
					writer.print("\t");
				}
				
				String annotationKey = variant.getStringRepresentation();
				// VEP consequence terms are shortened, for example "missense_variant" becomes
				// "nonsynonymous" and "splice_region_variant,intron_variant" becomes
				// "splice_region,intron".
				writer.print(getValue(annotationKey, "Consequence", vepAnnotations).replaceAll("_variant", "").replace("missense", "nonsynonymous"));
				writer.print("\t");
				writer.print(getValue(annotationKey, "SYMBOL", vepAnnotations));
				
				writer.print("\t");
				// Strips the leading identifier and colon from HGVS notation, so
				// "ENST00000256078.4:c.35G>A" becomes "c.35G>A".
				String hgvsc = getValue(annotationKey, "HGVSc", vepAnnotations).replaceFirst("[A-Z0-9\\.]+:", "");
				writer.print(hgvsc);
				writer.print("\t");
				String hgvsp = getValue(annotationKey, "HGVSp", vepAnnotations).replaceFirst("[A-Z0-9\\.]+:", "");
				// Three-letter amino acids become one-letter codes, then the first "Ter" becomes
				// "*": "p.Gly12Asp" gives "p.G12D" and "p.Arg196Ter" gives "p.R196*".
				hgvsp = convertThreeLetterToOneLetterAminoAcidCodes(hgvsp);
				hgvsp = hgvsp.replaceFirst("Ter", "*");
				writer.print(hgvsp);
				writer.print("\t");

				writer.print(getValue(annotationKey, "Codons", vepAnnotations));
				writer.print("\t");
				writer.print(variant.getChromosome());
				writer.print("\t");
				writer.print(variant.getStart());
				writer.print("\t");
				writer.print(variant.getReferenceAllele());
				writer.print("\t");
				boolean first = true;
				for (String alternateAllele: variant.getAlternateAlleles())
				{
					if (!first) writer.print(",");
					writer.print(alternateAllele);
					first = false;
				}
				
				if (addIGVExcelHyperlinks)
				{
					// Written as a spreadsheet HYPERLINK formula that asks a locally running IGV
					// to jump to the variant's chromosome and start.
					writer.print("\t=hyperlink(\"http://localhost:60151/goto?locus=" + variant.getChromosome() + ":" + variant.getStart() + "\", \"IGV\")");
				}
				
				// One grid row per replicate slot, with columns filter, allele fraction, depth and
				// quality; the loops below print them in the header's order 1, 2, 0, 3.
				String[][] variantDetails = getReplicateVariantDetails(variant, maxReplicates, replicateBarcodeList, variantLookup);
				
				writer.print("\t" + getConfidence(variantDetails, replicateBarcodeList.size(), maxReplicates));
				for (int i = 0; i < maxReplicates; i++)
				{
					writer.print("\t" + variantDetails[i][1]);
				}
				for (int i = 0; i < maxReplicates; i++)
				{
					writer.print("\t" + variantDetails[i][2]);
				}
				for (int i = 0; i < maxReplicates; i++)
				{
					writer.print("\t" + variantDetails[i][0]);
				}
				for (int i = 0; i < maxReplicates; i++)
				{
					writer.print("\t" + variantDetails[i][3]);
				}
				
				writer.print("\t");
				writer.print(variant.getAmplicon());
				writer.print("\t");
				// Commas in list-valued fields get a following space, and "/" in exon and intron
				// numbers reads as " of ", so "2/5" becomes "2 of 5".
				writer.print(getValue(annotationKey, "PUBMED", vepAnnotations).replace(",", ", "));
				writer.print("\t");
				writer.print(getValue(annotationKey, "Gene", vepAnnotations));
				writer.print("\t");
				writer.print(getValue(annotationKey, "EXON", vepAnnotations).replace("/", " of "));
				writer.print("\t");
				writer.print(getValue(annotationKey, "INTRON", vepAnnotations).replace("/", " of "));
				writer.print("\t");
				writer.print(getValue(annotationKey, "Existing_variation", vepAnnotations).replace(",", ", "));
				writer.print("\t");
				writer.print(getValue(annotationKey, "SIFT", vepAnnotations));
				writer.print("\t");
				writer.print(getValue(annotationKey, "PolyPhen", vepAnnotations));
				writer.print("\t");
				writer.print(getValue(annotationKey, "CLIN_SIG", vepAnnotations));
				writer.print("\t");
				writer.print(getValue(annotationKey, "GMAF", vepAnnotations));
				
				// Takes the call of the first replicate that has one, since the representative
				// barcode may have no call of its own when only a later replicate called the
				// variant; this context supplies the indel lengths below.
				VariantContext variantContext = null;
				for (String barcode: replicateBarcodeList)
				{
					TargetedAmpliconVariant replicateVariant = new TargetedAmpliconVariant(variant);
					replicateVariant.setBarcode(barcode);
					variantContext = variantLookup.get(replicateVariant);
					if (variantContext != null) break;
				}
				
				writer.print("\t");
				// Left blank when getOffsetFromPrimerEnd returns null, but the column is still
				// written.
				Integer offsetFromPrimerEnd = getOffsetFromPrimerEnd(variant, targets);
				if (offsetFromPrimerEnd != null)
				{
					writer.print(offsetFromPrimerEnd);
				}

				if (writeSampleType)
				{
					writer.print("\t" + sampleMetadata.getConcatenatedUniqueValues(replicateBarcodeList, "Sample type", ","));
				}
				
				writer.print("\t");
				// Indel lengths are listed comma-separated, one per alternate allele as htsjdk
				// reports them.
				List<Integer> indelLengths = variantContext.getIndelLengths();
				if (indelLengths != null && !indelLengths.isEmpty())
				{
					first = true;
					for (int length: indelLengths)
					{
						if (!first) writer.print(",");
						writer.print(length);
						first = false;
					}
				}
				
				if (referenceSequenceIndex != null)
				{
					writer.print("\t");
					// getSubsequenceAt uses 1-based inclusive coordinates, so with the default
					// length 5 and a variant starting at 1000 the 5' context is bases 995 to 999.
					String context = new String(referenceSequenceIndex.getSubsequenceAt(variant.getChromosome(), variant.getStart() - sequenceContextLength, variant.getStart() - 1).getBases());
					writer.print(context);
					
					writer.print("\t");
					writer.print(variant.getReferenceAllele() + "/");
					first = true;
					for (String allele: variant.getAlternateAlleles())
					{
						if (!first) writer.print(",");
						writer.print(allele);
						first = false;
					}
					
					writer.print("\t");
					// The 3' context starts just after the variant's end: end 1000 gives bases
					// 1001 to 1005.
					context = new String(referenceSequenceIndex.getSubsequenceAt(variant.getChromosome(), variant.getEnd() + 1, variant.getEnd() + sequenceContextLength).getBases());
					writer.print(context);
				}
				
				writer.println();
			}
		}
		finally
		{
			writer.close();
			// Both the writer and the reference index are closed even if writing a row throws.
			if (referenceSequenceIndex != null)
			{
				referenceSequenceIndex.close();
			}
		}
	}

	/**
	 * Distance in bases, counting from 1, between the variant and the nearer end of its amplicon.
	 * Target 1000-1100 with an SNV at 1003 gives min(3, 97) + 1 = 4. It is null when there are no
	 * targets or the variant has no amplicon (blank or the N/A placeholder of a record without the
	 * Amplicon attribute). It fails when the amplicon is unknown or on another chromosome.
	 */
	private Integer getOffsetFromPrimerEnd(TargetedAmpliconVariant variant, Map<String, Interval> targets)
	{
		if (targets.isEmpty()) return null;

		String amplicon = variant.getAmplicon();
		if (amplicon == null || amplicon.isEmpty() || amplicon.equals("N/A")) return null;
		
		Interval target = targets.get(amplicon);
		if (target == null)
		{
			throw new RuntimeException("Could not find target interval for amplicon " + amplicon);
		}
		else if (!target.getSequence().equals(variant.getChromosome()))
		{
			throw new RuntimeException("Mismatching chromosomes for variant " + variant.getStringRepresentation() + " and associated amplicon " + amplicon);
		}
		
		int start = variant.getStart();
		int end = variant.getEnd();
		// An insertion's alt allele is longer than its ref, and end moves one base past the anchor
		// so inserted bases count as lying after it: ref A to alt AT with start and end 1099 in
		// target 1000-1100 gives min(99, 1100 - 1100) + 1 = 1.
		for (String alternateAllele: variant.getAlternateAlleles())
		{
			if (alternateAllele.length() > variant.getReferenceAllele().length())
			{
				// Insertion
				end++;
				break;
			}
		}

		return Math.min(start - target.getStart(), target.getEnd() - end) + 1;
	}

	/**
	 * Returns a maxReplicates by 4 grid of strings: filter, allele fraction, depth, quality. Slots
	 * past the sample's replicate count stay empty, and a replicate without a call gets "no call"
	 * with the rest blank.
	 */
	private String[][] getReplicateVariantDetails(TargetedAmpliconVariant variant, int maxReplicates, List<String> replicateBarcodes, Map<TargetedAmpliconVariant, VariantContext> variantLookup)
	{
		int fieldsPerReplicate = 4;
		String[][] values = new String[maxReplicates][];
		
		for (int i = 0; i < maxReplicates; i++)
		{
			values[i] = new String[fieldsPerReplicate];
			for (int j = 0; j < fieldsPerReplicate; j++)
			{
				values[i][j] = "";
			}
		}
		
		List<String> filters = new ArrayList<String>();
		for (int i = 0; i < replicateBarcodes.size(); i++)
		{
			String barcode = replicateBarcodes.get(i);
			TargetedAmpliconVariant replicate = new TargetedAmpliconVariant(variant);
			replicate.setBarcode(barcode);
			VariantContext replicateVariantContext = variantLookup.get(replicate);
			
			if (replicateVariantContext == null)
			{
				values[i][0] = "no call";
			}
			else
			{
				// The list is reused across replicates, so it is cleared first; sorted filter
				// names are joined with commas, and an unfiltered call reads "pass".
				filters.clear();
				filters.addAll(replicateVariantContext.getFilters());
				Collections.sort(filters);
				if (filters.isEmpty()) filters.add("pass");
				values[i][0] = StringUtils.join(filters, ",");

				Double alleleFraction = getVariantAlleleFrequency(replicateVariantContext);
				if (alleleFraction != null)
				{
					// Three decimals, so 0.12345 is written as 0.123; left empty when no fraction
					// can be derived.
					values[i][1] = String.format("%.3f", alleleFraction);
				}

				// Left empty when DP is absent, which getConfidence then does not count.
				values[i][2] = replicateVariantContext.getAttributeAsString("DP", "");
				// Phred quality rounded to a whole number, 57.6 giving 58.
				values[i][3] = Long.toString(Math.round(replicateVariantContext.getPhredScaledQual()));
			}
		}
		
		return values;
	}
	
	/**
	 * Prefers the VariantAlleleFrequency INFO value; the -1 default marks it absent since a real
	 * fraction is never negative. Otherwise uses the first sample's AD and DP, taking the first
	 * alternate allele's depth: AD [80, 20] with DP 100 gives 0.2. Returns null when neither
	 * source is available or AD holds only the reference count.
	 */
	private Double getVariantAlleleFrequency(VariantContext variantContext)
	{
		double af = variantContext.getAttributeAsDouble("VariantAlleleFrequency", -1);
		if (af >= 0d)
		{
			return af;
		}

		Genotype genotype = variantContext.getGenotype(0);
		if (genotype.hasAD() && genotype.hasDP())
		{
			int[] ad = genotype.getAD();
			int dp = genotype.getDP();
			
			if (ad.length > 1)
			{
				return (double) ad[1] / dp;
			}
		}
		
		return null;
	}
	
	/**
	 * Counts replicates that pass and have depth at or above coverageThreshold; a call without DP
	 * has no depth and is not counted. None gives "low", all of them "high", and some "medium".
	 * Only the sample's actual replicates are counted, not the padded slots.
	 */
	private String getConfidence(String[][] values, int numberOfReplicates, int maxReplicates)
	{
		int passCount = 0;
		
		// Example with threshold 100: two replicates, one passing at depth 150 and one passing at
		// depth 80, count 1 of 2 and give "medium"; a "no call" slot never counts.
		for (int i = 0; i < numberOfReplicates; i++)
		{
			if (values[i][0].equalsIgnoreCase("pass") && !values[i][2].isEmpty())
			{
				int depth = Integer.parseInt(values[i][2]);
				if (depth >= coverageThreshold)
				{
					passCount++;
				}
			}
		}
		
		if (passCount == 0)
		{
			return "low";
		}
		else if (passCount == numberOfReplicates)
		{
			return "high";
		}
		else
		{
			return "medium";
		}
	}

	/**
	 * Replaces each three-letter code everywhere in the string, one code at a time in array order;
	 * matching is case-sensitive, so "Ter" and anything not in the table pass through unchanged.
	 */
	private String convertThreeLetterToOneLetterAminoAcidCodes(String s)
	{
		for (int i = 0; i < AMINO_ACID_THREE_LETTER_CODES.length; i++)
		{
			String aa3 = AMINO_ACID_THREE_LETTER_CODES[i];
			String aa1 = AMINO_ACID_ONE_LETTER_CODES[i];
			s = s.replaceAll(aa3, aa1);
		}
		return s;
	}
}
