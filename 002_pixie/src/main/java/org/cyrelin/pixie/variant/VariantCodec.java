/*
 * Reads a tab-delimited SNV text format by rewriting each data line as a minimal VCF line and
 * passing it to a wrapped VCFCodec. readActualHeader primes that codec with a fixed header instead
 * of the file's own header lines. decode relies on that header state, so the header call must come
 * first.
 */
package org.cyrelin.pixie.variant;

import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.StringUtil;
import htsjdk.tribble.AbstractFeatureReader;
import htsjdk.tribble.AsciiFeatureCodec;
import htsjdk.tribble.FeatureReader;
import htsjdk.tribble.readers.AsciiLineReader;
import htsjdk.tribble.readers.LineIterator;
import htsjdk.tribble.readers.LineIteratorImpl;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Codec for a simple tab-delimited SNV format, decoded by converting each line to VCF.
 *
 */
public class VariantCodec
	extends AsciiFeatureCodec<VariantContext>
{
	/**
	 * Shared by readActualHeader and decode, and holds the header they both depend on.
	 */
	VCFCodec vcfCodec;

	public VariantCodec()
	{
		super(VariantContext.class);
		vcfCodec = new VCFCodec();
	}

	@Override
	public VariantContext decode(String line)
	{
		// Comment lines and the column-title line return null, so no feature is produced for them.
		if ((line.startsWith("#")) || line.startsWith("Chrom"))
			return null;
		else
		{
			String[] fields = line.split("\t");
			List<String> vcfFields = new ArrayList<String>();
			vcfFields.add(fields[0]); // chr
			vcfFields.add(fields[1]); // start
			vcfFields.add(".");       // id
			vcfFields.add(fields[2]); // ref
			vcfFields.add(fields[3].replaceAll("/", ",")); // alt
			vcfFields.add(".");       // qual
			vcfFields.add(".");       // filter
			vcfFields.add(".");       // info

			String vcfLine = StringUtil.join("\t", vcfFields);

			return vcfCodec.decode(vcfLine);
		}
	}

	/**
	 * Ignores the incoming lines and gives the VCF codec a two-line header with no sample columns,
	 * matching the eight fields that decode emits.
	 */
	public Object readActualHeader(LineIterator lineIterator) {
		try {
			List<String> vcfHeaderLines = new ArrayList<String>();
			vcfHeaderLines.add("##fileformat=VCFv4.1");
			vcfHeaderLines.add("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO");

			String vcfHeader = StringUtil.join("\n", vcfHeaderLines);

			InputStream inputStream = IOUtils.toInputStream(vcfHeader, "UTF-8");
			AsciiLineReader lineReader = new AsciiLineReader(inputStream);
			lineIterator = new LineIteratorImpl(lineReader);

			Object header = vcfCodec.readActualHeader(lineIterator);
			lineReader.close();

			return header;
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}


	/**
	 * Decodes a fixed text file and prints each variant, followed by its coordinates and alleles
	 * separated by tabs.
	 */
	public static void main(String[] args)
		throws IOException {
		String file = "/analyst/icgc/benchmark1.2/assessment/test.snvs.txt";
		FeatureReader<VariantContext> reader = AbstractFeatureReader.getFeatureReader(file, new VariantCodec(), false);
		for (VariantContext variantContext : reader.iterator()) {
			System.out.println(variantContext);
			System.out.print(variantContext.getChr() + "\t" + variantContext.getStart() + "\t" + variantContext.getEnd() + "\t" + variantContext.getReference().getBaseString());
			for (Allele alt : variantContext.getAlternateAlleles()) {
				System.out.print("\t" + alt.getBaseString());
			}
			System.out.println();
		}
		reader.close();
	}

}
