/*
 * Lists three sequence file types: fastq, compressedfastq and bam.
 */
package org.cyrelin.pixie.sam;

public enum SequenceFileType { fastq, compressedfastq, bam }
